package com.cybero.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cybero.CybeRo;
import com.cybero.block.DragonfireBlock;
import com.cybero.config.ClientConfig;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.registry.ModParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

/**
 * Client-side heat effects near dragonfire and inside a dragon's breath: a screen glow, ember and
 * ash particles, and fire sounds.
 */
@EventBusSubscriber(modid = "sundered_realms", value = Dist.CLIENT)
public final class DragonFireEffects {
    private static final ResourceLocation GLOW = CybeRo.id("textures/misc/heat_glow.png");

    private static float heat;
    private static float heatO;
    private static int nearFire;
    private static boolean wasInBreath;
    private static int breathTicks;
    private static int roarTimer;

    private DragonFireEffects() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // heatO keeps the previous tick's heat so the GUI pass can interpolate between the two; it
        // is copied before any early return so the glow lerps down smoothly when effects stop.
        heatO = heat;
        // With no player, no level, or effects turned off in the config, heat drops straight to
        // zero rather than easing out.
        if (player == null || mc.level == null || !ClientConfig.FIRE_SCREEN_EFFECTS.get()) {
            heat = 0;
            return;
        }
        // Pausing freezes heat where it is, and heatO now equals it, so the glow holds steady
        // instead of flickering.
        if (mc.isPaused()) return;
        Level level = mc.level;
        RandomSource rand = level.getRandom();

        // Scanning a 15x15x8 volume for fire is the expensive part, so it's throttled.
        if (player.tickCount % 5 == 0) nearFire = countFire(level, player.blockPosition());

        boolean standingInFire = level.getBlockState(player.blockPosition()).getBlock() instanceof DragonfireBlock;
        boolean inBreath = inBreath(level, player);
        // Each contribution is capped on its own: nearby fire adds up to 0.55, standing in it adds
        // 0.45, and the breath adds a surge on top.
        float target = Math.min(0.55f, nearFire / 18f) + (standingInFire ? 0.45f : 0) + (inBreath ? 0.9f : 0);
        target = Math.min(1f, target);
        // Heat rises quickly (30% of the gap per tick) and cools slowly (5% per tick), so a brief
        // exposure lingers.
        heat += (target - heat) * (target > heat ? 0.3f : 0.05f);

        // Movement is measured on the vehicle when riding, because the rider's own position moves
        // with the mount.
        double moved = player.getVehicle() != null
            ? player.getVehicle().position().distanceTo(new Vec3(player.getVehicle().xo, player.getVehicle().yo, player.getVehicle().zo))
            : player.position().distanceTo(new Vec3(player.xo, player.yo, player.zo));
        // Particles only spawn while the player moves less than 0.35 blocks a tick, since at speed
        // they would trail behind the camera.
        boolean standingStill = moved < 0.35;

        if (heat > 0.04f && standingStill) {
            // Embers and ash spawn in front of the camera so they stay in view wherever it looks.
            Camera cam = mc.gameRenderer.getMainCamera();
            Vec3 eye = cam.getPosition();
            Vector3f look = cam.getLookVector();
            float rate = heat * 4f;
            // The fractional part of rate becomes a chance of one extra particle; for example,
            // heat 0.6 gives rate 2.4, so 2 particles plus a 40% chance of a third.
            for (int i = 0; i < Mth.floor(rate) + (rand.nextFloat() < (rate % 1f) ? 1 : 0); i++) {
                double d = 1.2 + rand.nextDouble() * 3.5;
                double x = eye.x + look.x() * d + (rand.nextDouble() - 0.5) * 3.0;
                double y = eye.y + look.y() * d + (rand.nextDouble() - 0.5) * 2.0;
                double z = eye.z + look.z() * d + (rand.nextDouble() - 0.5) * 3.0;
                if (rand.nextFloat() < 0.6f) {
                    // Embers start a block low and drift upward, while ash starts a block high and
                    // falls, so both cross the view.
                    level.addParticle(ModParticles.DRAGON_EMBER.get(), x, y - 1.0, z,
                        (rand.nextDouble() - 0.5) * 0.08, 0.05 + rand.nextDouble() * 0.08, (rand.nextDouble() - 0.5) * 0.08);
                } else {
                    level.addParticle(ModParticles.ASH_FLAKE.get(), x, y + 1.0, z,
                        (rand.nextDouble() - 0.5) * 0.05, -0.02, (rand.nextDouble() - 0.5) * 0.05);
                }
            }
        }

        // The flames' own voice, kept quiet, once enough fire is nearby.
        if (nearFire >= 4 && --roarTimer <= 0) {
            roarTimer = 30 + rand.nextInt(25);
            level.playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_BURN,
                SoundSource.AMBIENT, 0.3f + Math.min(0.8f, nearFire / 20f), 0.45f + rand.nextFloat() * 0.2f, false);
        }

        // Inside the breath, fire sounds play at the player's eyes on entry and every 30 ticks after.
        if (inBreath && (!wasInBreath || ++breathTicks % 30 == 0)) {
            level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(), SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 1.0f, 0.5f + rand.nextFloat() * 0.1f, false);
            level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(), SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, 0.8f, 0.6f, false);
        }
        // Resetting here makes each new entry into the breath start its 30-tick cadence again.
        if (!inBreath) breathTicks = 0;
        wasInBreath = inBreath;

        if (standingInFire && player.tickCount % 12 == 0) {
            level.playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_BURN,
                SoundSource.PLAYERS, 0.6f, 0.8f + rand.nextFloat() * 0.4f, false);
        }
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        // Interpolating heatO to heat with the frame's partial tick keeps the glow smooth between
        // 20 Hz ticks.
        float h = Mth.lerp(event.getPartialTick().getGameTimeDeltaPartialTick(false), heatO, heat);
        // Below 0.02 the glow would be invisible, so blend state is left alone.
        if (h < 0.02f) return;
        GuiGraphics g = event.getGuiGraphics();
        Minecraft mc = Minecraft.getInstance();
        float time = (mc.player != null ? mc.player.tickCount : 0) + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Two sines at odd rates shimmer like flame without ever flashing.
        float flicker = 0.88f + 0.12f * Mth.sin(time * 0.9f) * Mth.sin(time * 0.37f + 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        // Alpha is capped at 0.9 so the glow never fully hides the screen.
        g.setColor(1f, 1f, 1f, Math.min(0.9f, h * flicker));
        int w = g.guiWidth();
        int hh = g.guiHeight();
        g.blit(GLOW, 0, 0, 0f, 0f, w, hh, w, hh);
        // The shader colour and blend/depth state are global, so they are restored for the layers
        // drawn after this one.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * Scans x and z from -7 to 7 and y from -3 to 4 around the player: 15 by 15 by 8, or 1800
     * block lookups.
     */
    private static int countFire(Level level, BlockPos center) {
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -7; x <= 7; x++)
        for (int z = -7; z <= 7; z++)
        for (int y = -3; y <= 4; y++) {
            if (level.getBlockState(p.setWithOffset(center, x, y, z)).getBlock() instanceof DragonfireBlock) n++;
        }
        return n;
    }

    /**
     * Is a breath pointed at the player? The player's eye is projected onto the beam's axis and
     * judged against the beam's length and a cone that widens with distance from the mouth.
     */
    private static boolean inBreath(Level level, Player player) {
        Vec3 eye = player.getEyePosition();
        for (FireDragonEntity dragon : level.getEntitiesOfClass(FireDragonEntity.class,
                player.getBoundingBox().inflate(48.0))) {
            FireDragonEntity.Breath b = dragon.getBreath();
            Vec3 look = dragon.getLook();
            if (b == FireDragonEntity.Breath.NONE || look == null || dragon.isDeadOrDying()) continue;
            // The client-side mouth position is used when set; otherwise mouthPos() is the
            // fallback.
            Vec3 mouth = dragon.clientMouth != null ? dragon.clientMouth : dragon.mouthPos();
            Vec3 dir = look.subtract(mouth).normalize();
            // Clamps the beam direction to within 35 degrees of the snout, so the beam cannot
            // point far off from where the head faces.
            if (dragon.clientSnout != null) dir = FireDragonEntity.within(dir, dragon.clientSnout,
                35.0);
            boolean inferno = b == FireDragonEntity.Breath.INFERNO;
            double length = inferno ? 72.0 : 54.0;
            double half = Math.toRadians(inferno ? 32.0 : 20.0);
            double tan = Math.tan(half);
            // Perpendicular distance from the beam's axis, against a cone that widens with distance.
            Vec3 d = eye.subtract(mouth);
            double along = d.dot(dir);
            // Allows up to a block behind the mouth and stops at the beam's length.
            if (along <= -1.0 || along >= length) continue;
            double cross = d.subtract(dir.scale(along)).length();
            // The radius is at least tan plus one block even right at the mouth; for example, an
            // inferno 10 blocks out allows about 10·tan32° + 1 ≈ 7.2 blocks.
            if (cross < Math.max(along, 1.0) * tan + 1.0) return true;
        }
        return false;
    }
}
