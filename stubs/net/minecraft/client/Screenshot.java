// Stand-in for Minecraft's Screenshot: the stand-in has no pixels, so a grab reports failure as the game does (see README).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String screenshotName, RenderTarget buffer, Consumer<Component> messageConsumer) {
        // Nothing is drawn into the target, so there is no image to write; the game answers a failed save this way.
        messageConsumer.accept(Component.translatable("screenshot.failure",
                "the stand-in host draws nothing (" + new File(new File(gameDirectory, "screenshots"), screenshotName) + ")"));
    }
}
