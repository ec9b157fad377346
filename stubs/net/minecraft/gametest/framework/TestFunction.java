// Stand-in for Minecraft's TestFunction: one registered game test, its template and settings (see README).
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public record TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks,
                           boolean required, int maxAttempts, int requiredSuccesses,
                           Consumer<GameTestHelper> function) {
    public void run(GameTestHelper helper) {
        function.accept(helper);
    }

    @Override
    public String toString() {
        return testName;
    }
}
