package com.cybero.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.cybero.CybeRo;
import com.cybero.block.AshenLeavesBlock;
import com.cybero.block.CharredLogBlock;
import com.cybero.block.DragonfireBlock;
import com.cybero.block.ScorchedEarthBlock;
import com.cybero.config.ClientConfig;
import com.cybero.entity.dragon.FirestormEntity;
import com.cybero.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The burning world, client side.
 * <p>
 * A coarse scan of the loaded terrain near the player feeds one intensity
 * number which falling ash, embers, smoke over fires and a thick sulfurous
 * fog all scale with.
 * <p>
 * Nearby firestorms raise that intensity as well, tint the fog red, blow ash
 * and embers along their wind, and send flames and a roar along the gust line
 * as it crosses the player.
 */
@EventBusSubscriber(modid = CybeRo.MOD_ID, value = Dist.CLIENT)
public final class BurningAir {

    /**
     * With STEP 4, the grid covers 17 x 17 = 289 columns.
     */
    private static final int SCAN = 32;     // scan radius in blocks
    private static final int STEP = 4;      // every fourth column
    private static final float FROM = 5.0f; // less fire than this leaves the air clear
    /**
     * The scan total at which the air target reaches 1.
     */
    private static final float FULL = 45.0f;
    private static final float[] SULFUR = {0.60f, 0.45f, 0.22f};

    private static final float FOG_FAR = 26.0f;      // view distance when fully burning
    private static final float SKY_FAR = 10.0f;      // horizon when fully burning

    private static final float[] STORM_RED = {0.80f, 0.26f, 0.08f};

    /**
     * The plain fields hold this tick's value and the O fields the previous tick's, for
     * partial-tick interpolation.
     */
    private static float storm, stormO, stormTarget;
    private static float air, airO;            // 0..1
    private static float target;
    private static final List<BlockPos> burning = new ArrayList<>();

    private BurningAir() {}

    public static float air(float partial) {
        return Mth.lerp(partial, airO, air);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The previous values are copied before any early return, so interpolation never jumps.
        airO = air;
        stormO = storm;
        // With the feature off or no world loaded, everything drops to zero at once instead of
        // clearing slowly.
        if (player == null || mc.level == null || !ClientConfig.FIRE_ATMOSPHERE.get()) {
            air = target = storm = 0.0f;
            burning.clear();
            return;
        }
        // While paused, the values are held and the O copies equal the current ones, so the fog
        // stays still.
        if (mc.isPaused()) return;

        Level level = mc.level;

        // 80 blocks matches the outer edge of the storm field's falloff.
        List<FirestormEntity> storms = level.getEntitiesOfClass(FirestormEntity.class,
                new AABB(player.blockPosition()).inflate(80.0));

        // Scan and re-target only once a second.
        if (player.tickCount % 20 == 0) {
            // For example, a scan total of 25 gives (25 - 5) / 40 = 0.5.
            target = Mth.clamp((scan(level, player.blockPosition()) - FROM) / (FULL - FROM), 0.0f, 1.0f);

            // The storm field: full strength within 48 blocks of a storm,
            // fading to nothing at 80.
            stormTarget = 0.0f;
            for (FirestormEntity s : storms) {
                double d = Math.sqrt(player.distanceToSqr(s));
                // For example, a storm 64 blocks away gives 1 - 16/32 = 0.5 times its strength.
                stormTarget = Math.max(stormTarget, s.strength()
                        * (float) Mth.clamp(1.0 - (d - 48.0) / 32.0, 0.0, 1.0));
            }
        }
        // The storm value rises by at most 0.01 per tick and falls by at most 0.004.
        storm += Mth.clamp(stormTarget - storm, -0.004f, 0.01f);

        // A storm alone tops out at 0.95 of full air.
        float want = Math.max(target, storm * 0.95f);

        // Thickens quickly, clears slowly.
        air += want > air ? Math.min(want - air, 0.010f) : Math.max(want - air, -0.0018f);

        // Storm effects: ember and ash slung horizontally, the roar of the
        // flames, and the gust line where it is bearing down.
        for (FirestormEntity s : storms) {
            stormEffects(level, player, s);
        }

        // Below this, no ambient particles spawn, although the storm effects above have already
        // run.
        if (air < 0.03f) return;

        RandomSource random = level.getRandom();
        Vec3 eye = player.getEyePosition();
        // True when the player moved less than 0.6 blocks this tick; ambient
        // ash and embers are skipped while moving faster.
        boolean slow = player.position().distanceTo(new Vec3(player.xo, player.yo, player.zo)) < 0.6;

        // Ash drifting down around the player, denser the thicker the air.
        if (slow) {
            float flakes = air * 7.0f;
            // The fractional part is rolled; for example, 2.3 flakes gives 2, plus a 30% chance of
            // a third.
            for (int i = 0; i < Mth.floor(flakes) + (random.nextFloat() < (flakes % 1.0f) ? 1 : 0); i++) {
                double x = eye.x + (random.nextDouble() - 0.5) * 28.0;
                double z = eye.z + (random.nextDouble() - 0.5) * 28.0;
                double y = eye.y + 3.0 + random.nextDouble() * 7.0;
                level.addParticle(ModParticles.ASH_FLAKE.get(), x, y, z,
                        (random.nextDouble() - 0.5) * 0.03, -0.035, (random.nextDouble() - 0.5) * 0.03);
            }
        }

        // Embers rising around the player.
        if (slow && random.nextFloat() < air * 0.8f) {
            level.addParticle(ModParticles.DRAGON_EMBER.get(),
                    eye.x + (random.nextDouble() - 0.5) * 16.0,
                    eye.y - 1.5 + random.nextDouble() * 2.0,
                    eye.z + (random.nextDouble() - 0.5) * 16.0,
                    (random.nextDouble() - 0.5) * 0.04, 0.06 + random.nextDouble() * 0.06,
                    (random.nextDouble() - 0.5) * 0.04);
        }

        // Smoke rising over the burning spots the last scan found, always visible.
        if (!burning.isEmpty()) {
            float puffs = air * 3.0f;
            for (int i = 0; i < Mth.floor(puffs) + (random.nextFloat() < (puffs % 1.0f) ? 1 : 0); i++) {
                // The emptiness check above keeps the bound of nextInt positive.
                BlockPos p = burning.get(random.nextInt(burning.size()));
                level.addAlwaysVisibleParticle(ModParticles.DRAGON_SMOKE.get(), true,
                        p.getX() + 0.2 + random.nextDouble() * 0.6,
                        p.getY() + 1.0,
                        p.getZ() + 0.2 + random.nextDouble() * 0.6,
                        (random.nextDouble() - 0.5) * 0.01, 0.07 + random.nextDouble() * 0.06,
                        (random.nextDouble() - 0.5) * 0.01);
            }
        }
    }

    /**
     * Counts open fire over a coarse grid of the landscape, with a burn weight
     * per block: the fires themselves at full, then charred logs, hot earth
     * and smouldering canopy in proportion. Also notes up to 40 spots worth
     * showing smoke above, weight-one flames only.
     */
    private static float scan(Level level, BlockPos at) {
        // The list is refilled on every scan, so smoke only ever uses the latest spots.
        burning.clear();
        float found = 0.0f;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -SCAN; dx <= SCAN; dx += STEP) {
            for (int dz = -SCAN; dz <= SCAN; dz += STEP) {
                int x = at.getX() + dx;
                int z = at.getZ() + dz;
                // Columns in unloaded chunks are skipped, not counted as clear.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Columns whose surface lies more than 48 blocks above or below the player are
                // ignored.
                if (Math.abs(top - at.getY()) > 48) continue;
                // The heightmap top is the first free block, so both it (flames) and the block
                // under it (the surface) are checked. Taking the max means each column counts
                // once.
                float burns = Math.max(burns(level.getBlockState(p.set(x, top, z))),
                                       burns(level.getBlockState(p.set(x, top - 1, z))));
                if (burns > 0.0f) {
                    found += burns;
                    if (burns >= 1.0f && burning.size() < 40) {
                        // The spot recorded is top - 1, and smoke spawns at its y + 1, which is
                        // the heightmap top.
                        burning.add(new BlockPos(x, top - 1, z));
                    }
                }
            }
        }
        return found;
    }

    /**
     * Weights are 1 for flames and burning logs, and 0.5 for smouldering logs, hot earth and
     * smouldering leaves.
     */
    private static float burns(BlockState state) {
        if (state.getBlock() instanceof DragonfireBlock || state.getBlock() instanceof BaseFireBlock) {
            return 1.0f;
        }
        if (state.getBlock() instanceof CharredLogBlock) {
            return switch (state.getValue(CharredLogBlock.STAGE)) {
                case BURNING -> 1.0f;
                case SMOLDERING -> 0.5f;
                default -> 0.0f;
            };
        }
        if (state.getBlock() instanceof ScorchedEarthBlock && state.getValue(ScorchedEarthBlock.HOT)) {
            return 0.5f;
        }
        if (state.getBlock() instanceof AshenLeavesBlock && state.getValue(AshenLeavesBlock.SMOLDERING)) {
            return 0.5f;
        }
        return 0.0f;
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        float a = air((float) event.getPartialTick());
        // Below 0.01, the vanilla fog is left untouched.
        if (a < 0.01f) return;
        boolean sky = event.getMode() == FogRenderer.FogMode.FOG_SKY;
        // At full air, the far plane is 26 blocks, or 10 for sky fog.
        float far = Mth.lerp(a, event.getFarPlaneDistance(), sky ? SKY_FAR : FOG_FAR);
        // The near plane comes in as well, so the murk starts right at the camera.
        float near = Mth.lerp(a, event.getNearPlaneDistance(), sky ? 0.0f : -4.0f);
        // Only ever pull the fog in, never push it out.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), far));
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), near));
        event.setFogShape(FogShape.SPHERE);
        // Cancelling the event is what makes the changed planes and shape take effect.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float a = air((float) event.getPartialTick());
        if (a < 0.01f) return;
        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();
        // The tint follows the brightness of the original fog, so night fog
        // stays dark but never fully black.
        float light = Mth.clamp((r * 0.30f + g * 0.59f + b * 0.11f) * 1.6f, 0.28f, 1.0f);
        // The fog moves at most 85% of the way toward the tint.
        float k = a * 0.85f;
        // The storm field also shifts the tint from sulfur toward red.
        float red = Mth.lerp((float) event.getPartialTick(), stormO, storm);
        // A firestorm's glow keeps the fog lit.
        light = Math.max(light, red * 0.7f);
        event.setRed(Mth.lerp(k, r, Mth.lerp(red, SULFUR[0], STORM_RED[0]) * light));
        event.setGreen(Mth.lerp(k, g, Mth.lerp(red, SULFUR[1], STORM_RED[1]) * light));
        event.setBlue(Mth.lerp(k, b, Mth.lerp(red, SULFUR[2], STORM_RED[2]) * light));
    }

    /** Effects of one storm for a player within 72 blocks of it. */
    private static void stormEffects(Level level, Player player, FirestormEntity s) {
        double reach = 72.0;
        // Storms between 72 and 80 blocks away still count toward the storm field, but they show
        // no effects.
        if (player.distanceToSqr(s) > reach * reach) return;
        RandomSource random = level.getRandom();
        Vec3 dir = s.wind();
        float strength = s.strength();
        Vec3 eye = player.getEyePosition();

        // Ash and embers blown along the wind around the player, more the
        // stronger the storm.
        for (int i = 0; i < Mth.ceil(8.0f * strength); i++) {
            // Particles start 8 blocks upwind so they drift through the player.
            double x = eye.x + (random.nextDouble() - 0.5) * 24.0 - dir.x * 8.0;
            double z = eye.z + (random.nextDouble() - 0.5) * 24.0 - dir.z * 8.0;
            double y = eye.y - 1.0 + random.nextDouble() * 6.0;
            double speed = 0.35 + random.nextDouble() * 0.3;
            level.addParticle(i % 3 == 0 ? ModParticles.DRAGON_EMBER.get() : ModParticles.ASH_FLAKE.get(),
                    x, y, z, dir.x * speed, (random.nextDouble() - 0.4) * 0.05, dir.z * speed);
        }

        // A low wind roar every three seconds.
        if (player.tickCount % 60 == 0) {
            level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT,
                    0.5f * strength, 0.5f, false);
        }

        // The gust line, if the storm has one right now.
        double front = s.gustFront(0.0f);
        // NaN means there is no gust right now. Resetting the flag lets the next gust be heard.
        if (Double.isNaN(front)) {
            s.gustHeard = false;
            return;
        }
        // The horizontal direction perpendicular to the wind.
        Vec3 across = new Vec3(-dir.z, 0.0, dir.x);
        Vec3 centre = s.position().add(dir.scale(front));
        // Flames along the gust line, within 36 blocks either side of the
        // player and inside the gust's width.
        Vec3 rel = eye.subtract(centre);
        // The player's offset across the line; the flame loop is centred on this.
        double sideOfPlayer = rel.x * across.x + rel.z * across.z;
        double half = FirestormEntity.gustWidth() / 2.0;
        for (double side = sideOfPlayer - 36.0; side <= sideOfPlayer + 36.0; side += 1.6) {
            if (Math.abs(side) > half) continue;
            Vec3 at = centre.add(across.scale(side + (random.nextDouble() - 0.5) * 1.2));
            // Only within 48 blocks of the storm itself.
            if (at.distanceToSqr(s.position()) > 48 * 48) continue;
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(at.x), Mth.floor(at.z));
            double speed = 0.6 + random.nextDouble() * 0.4;
            // Flame just above the ground, driven along the wind.
            level.addParticle(ModParticles.DRAGON_FLAME.get(), at.x, ground + 0.2 + random.nextDouble() * 2.8,
                    at.z, dir.x * speed, 0.04 + random.nextDouble() * 0.06, dir.z * speed);
        }

        // The gust sound plays once as the line passes over the player.
        double alongPlayer = rel.x * dir.x + rel.z * dir.z;
        // Triggers within 8 blocks along the wind and inside the gust's width, once per gust.
        if (!s.gustHeard && Math.abs(alongPlayer) < 8.0 && Math.abs(sideOfPlayer) < half) {
            s.gustHeard = true;
            level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.FIRECHARGE_USE, SoundSource.AMBIENT, 1.5f, 0.5f, false);
            level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.BLAZE_SHOOT, SoundSource.AMBIENT, 1.2f, 0.4f, false);
        }
    }
}
