package com.cybero.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cybero.CybeRo;
import com.cybero.config.ClientConfig;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;

/**
 * A shockwave of the dragon that ripples the world on the screen.
 *
 * <p>The screen is run through a {@link PostChain} shader,
 * {@code assets/sundered_realms/shaders/post/shockwave.json}.
 *
 * <p>If the chain fails to load, the warp is skipped until the next resource
 * reload.
 */
@EventBusSubscriber(modid = "sundered_realms", value = Dist.CLIENT)
public final class ScreenShockwave {

    /**
     * Post-effect definition loaded through the client resource manager, so resource packs can
     * replace it.
     */
    private static final ResourceLocation POST =
            CybeRo.id("shaders/post/shockwave.json");

    /** Seconds the warp lasts. */
    private static final float DURATION = 1.1f;

    /**
     * Built on first use and dropped on every resource reload; null until then or after a failed
     * load.
     */
    @Nullable
    private static PostChain chain;
    /**
     * Set after a failed load so no rebuild is tried each frame; only reset() clears it.
     */
    private static boolean broken;
    /**
     * -1 never equals a real window size, so the first call to chain() always resizes.
     */
    private static int width = -1;
    private static int height = -1;

    @Nullable
    private static Vec3 source;
    private static float strength;
    private static long startNanos;
    /** Whether the impact point projects onto the screen this frame. */
    private static boolean onScreen;
    /**
     * Screen fractions from 0 to 1, kept from the last projected frame.
     */
    private static float centerX = 0.5f;
    private static float centerY = 0.5f;

    private ScreenShockwave() {}

    /**
     * Starts the warp at {@code at}. No-op when the screen shockwave is turned
     * off in the client config.
     */
    public static void start(Vec3 at, float newStrength) {
        if (!ClientConfig.SCREEN_SHOCKWAVE.get()) return;
        // A new start replaces any running wave and restarts its timer.
        source = at;
        strength = Mth.clamp(newStrength, 0f, 1f);
        startNanos = Util.getNanos();
    }

    /**
     * Projects the impact point through this frame's view and projection so
     * the shader knows where on screen the wave is.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs once per frame after the world is drawn, when the camera and matrices match what is
        // on screen.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || source == null) return;

        Vec3 camera = event.getCamera().getPosition();
        // Subtracting the camera in double before the cast to float keeps precision far from the
        // world origin.
        Vector4f p = new Vector4f((float) (source.x - camera.x),
                (float) (source.y - camera.y),
                (float) (source.z - camera.z), 1.0f);
        // JOML multiplies the matrix on the left, so this order gives projection * modelView *
        // point, which is clip space.
        p.mul(event.getModelViewMatrix());
        p.mul(event.getProjectionMatrix());

        // A w at or below zero means the point is behind the camera, where dividing by w would
        // mirror it onto the screen; the margin also avoids huge values near zero.
        onScreen = p.w > 0.05f;
        if (onScreen) {
            // Maps device coordinates -1..1 to 0..1, e.g. x/w = 0.2 gives 0.6.
            centerX = p.x / p.w * 0.5f + 0.5f;
            centerY = p.y / p.w * 0.5f + 0.5f;
            // Centres far beyond the screen edge are treated as off screen.
            onScreen = centerX > -0.4f && centerX < 1.4f && centerY > -0.4f && centerY < 1.4f;
        }
    }

    /** Runs before the HUD is drawn, so only the world is warped. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        if (source == null) return;

        // Seconds since start, e.g. 550,000,000 ns gives 0.55.
        float age = (Util.getNanos() - startNanos) / 1_000_000_000f;
        // Expiry is checked before the on-screen and broken tests, so a wave that is never drawn
        // still ends on time.
        if (age > DURATION) {
            source = null;
            return;
        }
        if (!onScreen || broken) return;

        Minecraft minecraft = Minecraft.getInstance();
        PostChain post = chain(minecraft);
        if (post == null) return;

        // Runs from 0 to 1 over the wave; at age 0.03 s the ramp is 0.5, and at k = 0.5 the fade
        // is 0.25.
        float k = age / DURATION;
        post.setUniform("CenterX", centerX);
        post.setUniform("CenterY", centerY);
        // Grows from 0.04 to 1.74; at k = 0.5 it is 0.89.
        post.setUniform("Radius", 0.04f + k * 1.7f);
        // Ramps in over 0.06 s, then fades quadratically.
        post.setUniform("Strength", strength * (1f - k) * (1f - k)
                * Mth.clamp(age / 0.06f, 0f, 1f));

        // With blend and depth test off, the full-screen passes overwrite their targets instead of
        // mixing with them or being depth-culled.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        post.process(event.getPartialTick().getGameTimeDeltaTicks());
        // Rebinds the main target, with its viewport, so the HUD drawn next goes into it.
        minecraft.getMainRenderTarget().bindWrite(true);
    }

    /**
     * Returns the chain sized to the window, or null when it can't be loaded.
     */
    @Nullable
    private static PostChain chain(Minecraft minecraft) {
        if (chain == null) {
            try {
                chain = new PostChain(minecraft.getTextureManager(),
                        minecraft.getResourceManager(),
                        minecraft.getMainRenderTarget(), POST);
            } catch (IOException | RuntimeException e) {
                // Marked broken so the warning isn't repeated every frame.
                CybeRo.LOGGER.warn(
                        "The dragon's shockwave screen effect couldn't be loaded; it is skipped", e);
                broken = true;
                return null;
            }
            width = -1; // the resize below must run against this chain
        }

        // Framebuffer size in pixels, which the chain's targets must match.
        int w = minecraft.getWindow().getWidth();
        int h = minecraft.getWindow().getHeight();
        if (w != width || h != height) {
            chain.resize(w, h);
            width = w;
            height = h;
        }
        return chain;
    }

    /**
     * Closes the chain to free its render targets, and clears broken so the next wave retries the
     * load.
     */
    private static void reset() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        broken = false;
    }

    @EventBusSubscriber(modid = "sundered_realms", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {}

        /** A resource reload drops the chain, so the next shockwave builds it
         *  from the current resources. */
        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // Runs on each client resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) m -> reset());
        }
    }
}
