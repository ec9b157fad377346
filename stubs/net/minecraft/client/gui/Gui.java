// Stand-in for Minecraft's Gui: the in-game GUI's layers (vanilla names, mod layers among them) drawn each frame (see README).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final List<RegisterGuiLayersEvent.NamedLayer> layers = new ArrayList<>();
    @Nullable
    private GuiGraphics lastFrame;

    public Gui() {
        // The vanilla layers draw nothing in the stand-in; they hold the places mod layers are put around.
        for (ResourceLocation name : VanillaGuiLayers.ORDER) {
            layers.add(new RegisterGuiLayersEvent.NamedLayer(name, (graphics, delta) -> {
            }));
        }
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Host plumbing: the layer list RegisterGuiLayersEvent edits. */
    public List<RegisterGuiLayersEvent.NamedLayer> layers() {
        return layers;
    }

    /** RenderGuiEvent.Pre, every layer bottom first, then RenderGuiEvent.Post; a cancelled Pre skips the rest. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        lastFrame = guiGraphics;
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        for (RegisterGuiLayersEvent.NamedLayer layer : List.copyOf(layers)) {
            guiGraphics.pose().pushPose();
            layer.layer().render(guiGraphics, deltaTracker);
            guiGraphics.pose().popPose();
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    /** Host plumbing: what the last frame drew. */
    @Nullable
    public GuiGraphics lastFrame() {
        return lastFrame;
    }
}
