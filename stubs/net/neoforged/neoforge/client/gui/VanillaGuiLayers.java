// Stand-in for NeoForge's VanillaGuiLayers: the names of the vanilla GUI layers, in draw order (see README).
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    /**
     * NeoForge names more layers, such as PLAYER_HEALTH; this stub has six.
     */
    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.withDefaultNamespace("camera_overlays");
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation BOSS_OVERLAY = ResourceLocation.withDefaultNamespace("boss_overlay");
    public static final ResourceLocation TITLE = ResourceLocation.withDefaultNamespace("title");
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");

    /** Host plumbing: the vanilla layers the stand-in's Gui starts with, bottom first. */
    public static final List<ResourceLocation> ORDER = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, BOSS_OVERLAY, TITLE, CHAT);

    private VanillaGuiLayers() {
    }
}
