package com.cybero.client;

import com.cybero.CybeRo;
import com.cybero.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Screen shake, entirely client-side: a decaying wobble added to the camera's
 * angles. There is a single shake at a time; a new one replaces it only if it
 * is at least as strong as what is left of the current one.
 */
@EventBusSubscriber(modid = CybeRo.MOD_ID, value = Dist.CLIENT)
public final class CameraShake {

    // Degrees of wobble at full strength.
    private static final float MAX_YAW = 2.5f;
    private static final float MAX_PITCH = 2.5f;
    private static final float MAX_ROLL = 3.0f;

    private static float strength;
    private static int duration;
    private static int remaining;

    private CameraShake() {}

    /**
     * Starts a shake of the given strength (clamped to 0..1) lasting this many
     * client ticks, unless the current shake is still stronger.
     */
    public static void add(float newStrength, int ticks) {
        // What is left of the current shake; for example, strength 0.8 with 10 of 40 ticks left
        // gives 0.2.
        float current = remaining > 0 ? strength * remaining / duration : 0.0f;
        if (newStrength >= current) {
            // The comparison uses the unclamped new strength, and only the stored value is
            // clamped.
            strength = Mth.clamp(newStrength, 0.0f, 1.0f);
            // Keeping the duration at least 1 avoids dividing by zero above and below.
            duration = Math.max(1, ticks);
            remaining = duration;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (remaining > 0) remaining--;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (remaining <= 0 || Minecraft.getInstance().isPaused()) return;
        // Ease out to the end of its life, and scale by the client config.
        float life = Math.max(0.0f, (remaining - (float) event.getPartialTick()) / duration);
        float intensity = strength * life * life * ClientConfig.CAMERA_SHAKE.get().floatValue();
        // A config scale of zero or less turns the shake off.
        if (intensity <= 0.0f) return;
        // Elapsed ticks, including the partial tick, serve as the phase of the sines.
        float t = (duration - remaining) + (float) event.getPartialTick();
        // Sines at unrelated frequencies per axis: smooth, but not rhythmic.
        event.setYaw(event.getYaw() + intensity * MAX_YAW
                * (0.6f * Mth.sin(t * 1.9f) + 0.4f * Mth.sin(t * 3.7f + 1.0f)));
        event.setPitch(event.getPitch() + intensity * MAX_PITCH
                * (0.6f * Mth.sin(t * 2.3f + 2.0f) + 0.4f * Mth.sin(t * 4.1f)));
        event.setRoll(event.getRoll() + intensity * MAX_ROLL * Mth.sin(t * 2.9f + 0.5f));
    }
}
