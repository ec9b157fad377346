// Stand-in for Minecraft's ProfilerFiller: plain, only what the mod calls (see README).
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    void startTick();

    void endTick();

    void push(String name);

    void push(Supplier<String> nameSupplier);

    void pop();

    void popPush(String name);

    void incrementCounter(String name);
}
