package com.cybero.entity.dragon;

import com.cybero.block.AshLayerBlock;
import com.cybero.block.CharredLogBlock;
import com.cybero.block.DragonfireBlock;
import com.cybero.block.ScorchedEarthBlock;
import com.cybero.config.ServerConfig;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModParticles;
import com.cybero.world.dragon.DragonLairs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side dragon breath: burns living entities inside a cone and
 * consumes and scorches the blocks the breath reaches.
 */
public final class DragonFire {

    /** Reach of the breath (blocks), measured from the mouth. */
    public static final double LENGTH = 54.0;
    /** Reach of the inferno breath (blocks). */
    public static final double LENGTH_INFERNO = 72.0;

    /** Multiplier applied to the radii of the consume and scorch areas. */
    static final double FIRE_WIDER = 2.0;
    /**
     * Fraction of the breath length covered by the block-consuming rays,
     * for a normal and an enraged dragon.
     */
    static final double DUST_REACH = 0.5;
    static final double DUST_REACH_ENRAGED = 0.75;

    private DragonFire() {
    }

    /**
     * The breath for this tick, from mouth toward the target: burns entities
     * in the cone every fourth tick, and consumes and scorches blocks every
     * second tick when the dragon may burn blocks.
     */
    static void breathe(FireDragonEntity dragon, ServerLevel level, Vec3 mouth, Vec3 toward, boolean inferno) {
        // Without a usable direction the breath does nothing this tick; normalising a near-zero
        // vector would give no usable heading.
        Vec3 dir = toward.subtract(mouth);
        if (dir.lengthSqr() < 1.0E-4) {
            return;
        }
        dir = dir.normalize();
        double length = inferno ? LENGTH_INFERNO : LENGTH;
        double halfAngle = inferno ? 32.0 : 20.0;
        float hot = dragon.isEnraged() ? 1.5F : 1.0F;
        // Every fourth tick the cone burns the entities inside it.
        if (dragon.tickCount % 4 == 0) {
            burnCone(dragon, level, mouth, dir, length, halfAngle, (inferno ? 10.0F : 6.0F) * hot, inferno ? 8 : 6);
        }
        // Every second tick the breath works on the blocks it reaches.
        if (dragon.tickCount % 2 != 0 || !dragon.mayBurnBlocks()) {
            return;
        }
        RandomSource random = dragon.getRandom();
        // Shorter rays consume flammable blocks until the budget is spent.
        double reach = length * (dragon.isEnraged() ? DUST_REACH_ENRAGED : DUST_REACH);
        int budget = dragon.isEnraged() ? 90 : 50;
        for (int i = 0; i < (dragon.isEnraged() ? 5 : 3) && budget > 0; i++) {
            // tan is only ever used here for half-angles of 20 or 32 degrees, far from 90, so the
            // spread stays finite.
            double spread = i == 0 ? 0.0 : Math.tan(halfAngle * Mth.DEG_TO_RAD) * 0.7;
            // Only the first ray runs straight down the centreline; later rays get Gaussian jitter
            // of 0.7 times the cone's half-angle tangent on each axis, about 0.25 for a 20 degree
            // cone, and are renormalised to unit length.
            Vec3 d = dir.add(random.nextGaussian() * spread, random.nextGaussian() * spread, random.nextGaussian() * spread).normalize();
            BlockHitResult hit = level.clip(new ClipContext(
                    mouth, mouth.add(d.scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // consume never returns more than the budget it is given, so the budget cannot go
                // negative; the loop ends early once it reaches zero.
                budget -= consume(level, Vec3.atCenterOf(hit.getBlockPos()),
                        (dragon.isEnraged() ? 4.0 : 3.0) * FIRE_WIDER, budget, random, dragon.isEnraged());
            }
        }
        // The centreline and a few spread rays scorch wherever they hit a block.
        BlockHitResult middle = level.clip(new ClipContext(mouth, mouth.add(dir.scale(length)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, dragon));
        if (middle.getType() == HitResult.Type.BLOCK) {
            scorch(level, middle.getLocation(), (inferno ? 3.5 : 2.6) * FIRE_WIDER, random, dragon.isEnraged());
        }
        int rays = inferno ? 6 : 3;
        for (int i = 0; i < rays; i++) {
            double spread = Math.tan(halfAngle * Mth.DEG_TO_RAD) * 0.7;
            // Vertical jitter is halved, which flattens the scorch rays into a wider horizontal
            // fan.
            Vec3 d = dir.add(random.nextGaussian() * spread, random.nextGaussian() * spread * 0.5,
                    random.nextGaussian() * spread).normalize();
            BlockHitResult hit = level.clip(new ClipContext(
                    mouth, mouth.add(d.scale(length)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, dragon));
            if (hit.getType() == HitResult.Type.BLOCK) {
                scorch(level, hit.getLocation(), (inferno ? 3.0 : 2.0) * FIRE_WIDER, random, dragon.isEnraged());
            }
        }
    }

    /**
     * Removes up to max consumable blocks inside the sphere, skipping sealed
     * lairs, with ash, smoke and ember particles and sounds. Does nothing when
     * disabled in the config. Returns the number of blocks consumed.
     */
    public static int consume(ServerLevel level, Vec3 center, double radius, int max, RandomSource random, boolean blue) {
        // A zero budget or disabled config returns 0, which leaves the caller's budget unchanged.
        if (max <= 0 || !ServerConfig.DRAGON_FIRE_CONSUMES.get()) {
            return 0;
        }
        int r = Mth.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        DragonLairs lairs = DragonLairs.get(level);
        int n = 0;
        // betweenClosed walks the cube around the centre and reuses one mutable position, so pos
        // is used only within this iteration and never kept.
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            // The cap is checked before each position, so at most max blocks are removed even when
            // more are eligible.
            if (n >= max) {
                break;
            }
            // The sphere test uses the block's centre, so a radius of 6 reaches blocks whose
            // centres are within 6 blocks of the hit block's centre.
            if (pos.distToCenterSqr(center) > radius * radius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (consumable(state, level, pos) && !lairs.isSealed(pos)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.sendParticles(ModParticles.ASH_FLAKE.get(),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        3, 0.35, 0.35, 0.35, 0.02);
                if (random.nextInt(3) == 0) {
                    level.sendParticles(ParticleTypes.LARGE_SMOKE,
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            1, 0.2, 0.2, 0.2, 0.01);
                    level.sendParticles(blue ? ModParticles.SOUL_DRAGON_EMBER.get() : ModParticles.DRAGON_EMBER.get(),
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            2, 0.3, 0.3, 0.3, 0.02);
                    // Ash falls for about one in three consumed blocks, together with the smoke
                    // and embers.
                    AshLayerBlock.fall(level, pos, 1);
                }
                n++;
            }
        }
        if (n > 0) {
            level.playSound(null, c, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS,
                    Math.min(2.0F, 0.5F + n * 0.05F), 0.5F + random.nextFloat() * 0.3F);
            if (n > 6) {
                level.playSound(null, c, SoundEvents.SAND_BREAK, SoundSource.BLOCKS, 1.5F, 0.6F);
            }
        }
        return n;
    }

    /** Logs, leaves, their burnt forms and flammable blocks - never air, fire,
     *  fluids, block entities or dragon-immune blocks. */
    static boolean consumable(BlockState state, ServerLevel level, BlockPos pos) {
        // Fire blocks, fluids and block entities are excluded first, so the flammability checks
        // below never remove them.
        if (state.isAir() || state.hasBlockEntity()
                || state.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock
                || !state.getFluidState().isEmpty()
                || state.is(BlockTags.DRAGON_IMMUNE)) {
            return false;
        }
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(ModBlocks.CHARRED_LOG.get()) || state.is(ModBlocks.ASHEN_LEAVES.get())
                || state.ignitedByLava() || state.isFlammable(level, pos, Direction.UP);
    }

    /** Hurts and ignites every living body inside the cone whose eyes, centre
     *  or feet are in line of sight of the mouth. */
    static void burnCone(FireDragonEntity dragon, ServerLevel level, Vec3 mouth, Vec3 dir,
                         double length, double halfAngle, float damage, int fireSeconds) {
        double tan = Math.tan(halfAngle * Mth.DEG_TO_RAD);
        // The box spans mouth to tip and is widened by the cone's radius at full length plus one
        // block, so it holds every point the cone test below can accept; for a 54 block, 20 degree
        // breath that is about 54 * 0.364 + 1 = 20.7 blocks.
        AABB box = new AABB(mouth, mouth.add(dir.scale(length))).inflate(length * tan + 1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != dragon && !dragon.hasPassenger(e) && !(e instanceof FireDragonEntity))) {
            boolean hit = false;
            for (Vec3 c : new Vec3[]{e.getEyePosition(), e.getBoundingBox().getCenter(), e.position().add(0, 0.2, 0)}) {
                Vec3 v = c.subtract(mouth);
                double along = v.dot(dir);
                // Points up to one block behind the mouth still count, so a body overlapping the
                // dragon's head is not missed.
                if (along < -1.0 || along > length) {
                    continue;
                }
                double off = v.subtract(dir.scale(along)).length();
                // The allowed radius grows with distance along the axis but is at least the
                // one-block radius, so bodies right at the mouth are still caught; half the body
                // width and one more block give it some slack.
                if (off > Math.max(along, 1.0) * tan + e.getBbWidth() * 0.5 + 1.0) {
                    continue;
                }
                // A point counts only if the line from the mouth reaches it without a colliding
                // block; fluids do not block it, so bodies under water can burn.
                if (level.clip(new ClipContext(mouth, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon))
                        .getType() == HitResult.Type.MISS) {
                    hit = true;
                    break;
                }
            }
            // Fire is set only when the hurt call reports damage was taken.
            if (hit && e.hurt(dragon.breathDamage(), damage)) {
                e.igniteForSeconds(fireSeconds);
            }
        }
    }

    /** Scorches the blocks inside the sphere: removes snow and plants, melts
     *  ice, chars logs and leaves, scorches dirt, heats scorched earth, turns
     *  some sand to glass and may light dragonfire above. `blue` selects the
     *  blue dragonfire. */
    public static void scorch(ServerLevel level, Vec3 center, double radius, RandomSource random, boolean blue) {
        int r = Mth.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            // About 15% of the positions in range are skipped at random on each call, which leaves
            // a ragged edge instead of a perfect sphere.
            if (pos.distToCenterSqr(center) > radius * radius || random.nextFloat() > 0.85f) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            Block block = state.getBlock();
            // Replaceable, dry, non-fire blocks count as plants; fire is excluded here, so the
            // fire test below handles it without removing it.
            boolean plant = state.canBeReplaced() && state.getFluidState().isEmpty()
                    && !(block instanceof net.minecraft.world.level.block.BaseFireBlock);
            if (state.is(Blocks.SNOW) || state.is(Blocks.POWDER_SNOW) || plant
                    || state.is(BlockTags.SMALL_FLOWERS)) {
                // Snow, plants and flowers are removed outright.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                continue;
            }
            if (state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE)) {
                // In an ultra-warm dimension melted ice leaves air rather than water.
                level.setBlock(pos, level.dimensionType().ultraWarm()
                        ? Blocks.AIR.defaultBlockState()
                        : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                continue;
            }
            if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.PACKED_ICE)) {
                if (random.nextFloat() < 0.3f) {
                    level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                }
                continue;
            }
            if (block instanceof net.minecraft.world.level.block.BaseFireBlock) {
                continue;
            }
            // Burnable logs keep their axis when one is present and are placed upright otherwise;
            // like leaves, they skip the dragonfire step below.
            if (state.is(BlockTags.LOGS_THAT_BURN)) {
                level.setBlock(pos, CharredLogBlock.burning(ModBlocks.CHARRED_LOG.get(),
                        state.hasProperty(RotatedPillarBlock.AXIS)
                                ? state.getValue(RotatedPillarBlock.AXIS) : Direction.Axis.Y),
                        Block.UPDATE_ALL);
                continue;
            } else if (state.is(BlockTags.LEAVES)) {
                level.setBlock(pos, ModBlocks.ASHEN_LEAVES.get().defaultBlockState(), Block.UPDATE_ALL);
                level.sendParticles(ModParticles.ASH_FLAKE.get(),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        4, 0.4, 0.4, 0.4, 0.01);
                if (random.nextFloat() < 0.3f && level.getBlockState(pos.above()).isAir()) {
                    AshLayerBlock.pile(level, pos.above(), 1);
                }
                continue;
            } else if (state.is(BlockTags.DIRT) || block == Blocks.FARMLAND || block == Blocks.DIRT_PATH) {
                level.setBlock(pos, ModBlocks.SCORCHED_EARTH.get().defaultBlockState()
                        .setValue(ScorchedEarthBlock.HOT, true), Block.UPDATE_ALL);
            } else if (block instanceof ScorchedEarthBlock && !state.getValue(ScorchedEarthBlock.HOT)) {
                level.setBlock(pos, state.setValue(ScorchedEarthBlock.HOT, true), Block.UPDATE_ALL);
            } else if ((block == Blocks.SAND || block == Blocks.RED_SAND) && random.nextFloat() < 0.05f) {
                level.setBlock(pos, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Dragonfire may catch on a free space above the block.
            BlockPos above = pos.above();
            BlockState aboveState = level.getBlockState(above);
            boolean vacant = aboveState.isAir()
                    || (aboveState.canBeReplaced() && aboveState.getFluidState().isEmpty()
                            && !(aboveState.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock));
            // Dirt, scorched earth, sand and any block that matched nothing above fall through to
            // here and may get dragonfire on top.
            if (random.nextFloat() < 0.8f && vacant
                    && DragonfireBlock.canBurnAt(level, above)) {
                level.setBlock(above, DragonfireBlock.of(blue), Block.UPDATE_ALL);
            }
        }
    }
}
