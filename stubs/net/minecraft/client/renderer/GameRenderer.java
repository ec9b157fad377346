// Stand-in for Minecraft's GameRenderer: sets up the camera (with NeoForge's angle event) and draws the level and GUI of a frame (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private int tick;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void tick() {
        tick++;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (!renderLevel || minecraft.level == null || minecraft.player == null) {
            return;
        }
        renderLevel(deltaTracker);
        Window window = minecraft.getWindow();
        GuiGraphics guiGraphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        minecraft.gui.render(guiGraphics, deltaTracker);
        guiGraphics.flush();
    }

    /** Places the camera on the player, lets ComputeCameraAngles turn it, then draws the level from there. */
    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.getCameraEntity(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                mainCamera.getYRot(), mainCamera.getXRot(), mainCamera.getRoll());
        NeoForge.EVENT_BUS.post(angles);
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        mainCamera.setRoll(angles.getRoll());
        // The projection uses the fov option unchanged, whereas the game also widens or narrows it
        // (under water, while moving, through NeoForge's fov event) and adds its hurt and walking
        // view bobbing, none of which happens here.
        Matrix4f projection = getProjectionMatrix(minecraft.options.fov().get());
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, this, modelView, projection);
    }

    public Matrix4f getProjectionMatrix(double fov) {
        Window window = minecraft.getWindow();
        return new Matrix4f().perspective((float) fov * Mth.DEG_TO_RAD, (float) window.getWidth() / (float) window.getHeight(),
                0.05F, getDepthFar());
    }

    public float getDepthFar() {
        return minecraft.options.getEffectiveRenderDistance() * 16.0F * 4.0F;
    }

    public int getTick() {
        return tick;
    }
}
