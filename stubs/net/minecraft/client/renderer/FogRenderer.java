// Stand-in for Minecraft's FogRenderer: works out the fog colour and planes per frame and lets NeoForge's events change them (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;
    private static float fogStart;
    private static float fogEnd;
    private static FogShape fogShape = FogShape.CYLINDER;
    // The last planes and shape of each mode: a frame sets the sky's first, then the terrain's.
    private static final java.util.Map<FogMode, float[]> PLANES = new java.util.EnumMap<>(FogMode.class);
    private static final java.util.Map<FogMode, FogShape> SHAPES = new java.util.EnumMap<>(FogMode.class);

    private FogRenderer() {
    }

    /** The fog colour: the dimension's colour dimmed by the time of day, then ComputeFogColor. */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount,
                                  GameRenderer renderer) {
        Vec3 base;
        float light = 1.0F;
        // Only the dimension and time of day count here; the game also mixes in biome, sky,
        // sunrise, weather, fluid and effect colours.
        if (level.dimension() == Level.NETHER) {
            base = new Vec3(0.2, 0.03, 0.03);
        } else {
            base = new Vec3(0.7529412, 0.84705883, 1.0);
            // The sun's height: full colour by day, down to 6% at midnight.
            light = Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
            light = light * 0.94F + 0.06F;
        }
        fogRed = (float) base.x * light;
        fogGreen = (float) base.y * light;
        fogBlue = (float) base.z * light;
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick, renderer,
                fogRed, fogGreen, fogBlue);
        NeoForge.EVENT_BUS.post(event);
        fogRed = event.getRed();
        fogGreen = event.getGreen();
        fogBlue = event.getBlue();
    }

    /** The fog planes for sky or terrain; a cancelled RenderFog replaces them with what its listeners set. */
    public static void setupFog(Camera camera, FogMode fogMode, float renderDistance, boolean isFoggy, float partialTick,
                                GameRenderer renderer) {
        float start;
        float end;
        FogShape shape = FogShape.SPHERE;
        // Camera fluid, blindness and darkness never change these planes here, unlike the game.
        if (isFoggy) {
            start = renderDistance * 0.05F;
            end = Math.min(renderDistance, 192.0F) * 0.5F;
        } else if (fogMode == FogMode.FOG_SKY) {
            start = 0.0F;
            end = renderDistance;
            shape = FogShape.CYLINDER;
        } else {
            float fade = Mth.clamp(renderDistance / 10.0F, 4.0F, 64.0F);
            start = renderDistance - fade;
            end = renderDistance;
            shape = FogShape.CYLINDER;
        }
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(fogMode, renderer, camera, partialTick, start, end, shape);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            start = event.getNearPlaneDistance();
            end = event.getFarPlaneDistance();
            shape = event.getFogShape();
        }
        fogStart = start;
        fogEnd = end;
        fogShape = shape;
        PLANES.put(fogMode, new float[] {start, end});
        SHAPES.put(fogMode, shape);
    }

    /** Host plumbing: the fog in effect after the last setupColor / setupFog. */
    public static float[] getFogColor() {
        return new float[] {fogRed, fogGreen, fogBlue};
    }

    public static float getFogStart() {
        return fogStart;
    }

    public static float getFogEnd() {
        return fogEnd;
    }

    public static FogShape getFogShape() {
        return fogShape;
    }

    /** Host plumbing: the near and far planes last set for that mode (zeros before any frame). */
    public static float[] getFogPlanes(FogMode mode) {
        return PLANES.getOrDefault(mode, new float[2]).clone();
    }

    public static FogShape getFogShape(FogMode mode) {
        return SHAPES.getOrDefault(mode, FogShape.CYLINDER);
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
