package com.cybero.world.village;

import com.cybero.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finding and repairing damage to village buildings.
 */
public final class VillageRepairs {
    private VillageRepairs() {}

    /** One block to repair: where it goes, what it should be, and block entity data for banners. */
    public record Fix(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    /** Everything that is wrong with a piece, in an order worth fixing in. */
    public static List<Fix> damage(ServerLevel level, VillageBuildingPiece building) {
        List<Fix> fixes = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : building.expectedBlocks(level)) {
            BlockState want = info.state();
            // Structure voids and jigsaws are never repaired.
            if (want.is(Blocks.STRUCTURE_VOID) || want.is(Blocks.JIGSAW)) continue;
            // Unloaded positions are left out rather than read, so a damage list may be partial.
            if (!level.isLoaded(info.pos())) continue;

            BlockState now = level.getBlockState(info.pos());
            // Where the template expects air, only burn remains count; anything else built there
            // is left alone.
            if (want.isAir() ? isLeftover(now) : isDamage(want, now)) {
                fixes.add(new Fix(info.pos(), want,
                        want.getBlock() instanceof AbstractBannerBlock ? info.nbt() : null));
            }
        }
        // Full solid blocks first, then from the bottom up.
        fixes.sort(Comparator.comparingInt((Fix f) -> solid(level, f) ? 0 : 1)
                .thenComparingInt(f -> f.pos().getY()));
        return fixes;
    }

    /** Whether the repaired block is a full solid block. */
    private static boolean solid(ServerLevel level, Fix fix) {
        return fix.state().isCollisionShapeFullBlock(level, fix.pos());
    }

    /**
     * Whether a block differs from the template in a way worth repairing: it is
     * missing, burning, burnt, or flooded. Plants are never counted.
     */
    public static boolean isDamage(BlockState want, BlockState now) {
        // Template plants never count as damage, so trampled or eaten crops and flowers are not
        // replanted.
        if (want.getBlock() instanceof BushBlock) return false;
        // Only the block is compared, not its properties, so a door left open or rotated stair
        // still counts as intact.
        if (want.getBlock() == now.getBlock()) return false;
        return now.isAir() || now.is(BlockTags.FIRE)
                || isLeftover(now)
                || now.getBlock() instanceof LiquidBlock && !(want.getBlock() instanceof LiquidBlock);
    }

    /** What burning leaves behind. */
    public static boolean isLeftover(BlockState state) {
        return state.is(ModBlocks.SCORCHED_EARTH.get()) || state.is(ModBlocks.ASH.get())
                || state.is(ModBlocks.CHARRED_LOG.get()) || state.is(ModBlocks.ASHEN_LEAVES.get());
    }

    /** Whether the fix is still needed. */
    public static boolean stillDamaged(ServerLevel level, Fix fix) {
        BlockState now = level.getBlockState(fix.pos());
        return fix.state().isAir() ? isLeftover(now) : isDamage(fix.state(), now);
    }

    /** Whether there is fire within a few blocks of the position. */
    public static boolean fireNear(ServerLevel level, BlockPos pos) {
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 2, 2))) {
            if (level.getBlockState(p).is(BlockTags.FIRE)) return true;
        }
        return false;
    }

    /**
     * Make the fix, optionally with sound and particles. Returns the other half
     * of a two-block piece (door, bed, tall plant) if it was placed too.
     */
    @Nullable
    public static Fix apply(ServerLevel level, Fix fix, List<Fix> others, boolean effects) {
        // For air, the leftover is broken with no drops.
        if (fix.state().isAir()) {
            level.destroyBlock(fix.pos(), false);
            return null;
        }

        Fix half = null;
        if (twoPart(fix.state())) {
            for (Fix other : others) {
                // The other half is the neighbouring fix one block away with the same block.
                if (other != fix && other.state().getBlock() == fix.state().getBlock()
                        && other.pos().distManhattan(fix.pos()) == 1) {
                    half = other;
                    break;
                }
            }
            set(level, fix, 18);
            // Place both halves before updating their shapes.
            if (half != null) {
                set(level, half, 18);
                half.state().updateNeighbourShapes(level, half.pos(), Block.UPDATE_ALL);
            }
            fix.state().updateNeighbourShapes(level, fix.pos(), Block.UPDATE_ALL);
        } else {
            set(level, fix, Block.UPDATE_ALL);
        }

        if (effects) {
            SoundType sound = fix.state().getSoundType();
            level.playSound(null, fix.pos(), sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            Vec3 c = Vec3.atCenterOf(fix.pos());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, fix.state()),
                    c.x, c.y, c.z, 12, 0.3, 0.3, 0.3, 0.05);
        }
        // The caller marks the returned half as done so it is not placed a second time.
        return half;
    }

    /** Doors, beds and tall plants. */
    private static boolean twoPart(BlockState state) {
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof BedBlock
                || state.getBlock() instanceof DoublePlantBlock;
    }

    private static void set(ServerLevel level, Fix fix, int flags) {
        level.setBlock(fix.pos(), fix.state(), flags);
        if (fix.nbt() != null) {
            BlockEntity entity = level.getBlockEntity(fix.pos());
            if (entity != null) {
                // Only banner fixes carry data, so other block entities keep their default state.
                entity.loadWithComponents(fix.nbt(), level.registryAccess());
                entity.setChanged();
            }
        }
    }

    /**
     * Removes every block of the building within the radius of a point near its
     * front, with explosion sound and particles.
     *
     * @return how many blocks were removed
     */
    public static int blast(ServerLevel level, VillageBuildingPiece building, double radius) {
        // The centre is picked in template coordinates and turned into world space by the piece,
        // in the middle of the width, three up, one row in from the front.
        BlockPos center = building.worldPos(new BlockPos(building.size().getX() / 2 + 1, 3, 1));
        int gone = 0;
        // The cube is rounded up to whole blocks and then cut to a sphere by the distance check;
        // radius 2.5 scans 3 each way.
        int r = (int) Math.ceil(radius);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            if (pos.distSqr(center) <= radius * radius && building.getBoundingBox().isInside(pos)
                    && !level.getBlockState(pos).isAir()) {
                // Block entities go first so that setting air leaves no contents behind.
                level.removeBlockEntity(pos);
                // Neither UPDATE_KNOWN_SHAPE nor drops are used, so neighbours still react, but
                // nothing drops.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                gone++;
            }
        }
        Vec3 c = Vec3.atCenterOf(center);
        level.playSound(null, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2.0F, 0.9F);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 30, 1.5, 1.5, 1.5, 0.02);
        return gone;
    }

    /**
     * Repairs the village's buildings at once, without effects, up to the
     * budget. Spots near fire, or occupied by a living entity, are skipped.
     *
     * @return how many fixes were made
     */
    public static int catchUp(ServerLevel level, StructureStart village, int budget) {
        int done = 0;
        for (StructurePiece piece : village.getPieces()) {
            if (!(piece instanceof VillageBuildingPiece building)) continue;
            List<Fix> fixes = damage(level, building);
            List<Fix> taken = new ArrayList<>();
            for (Fix fix : fixes) {
                // The budget is shared by all buildings; once used up, the rest wait for a later
                // call.
                if (done >= budget) return done;
                if (taken.contains(fix)) continue;
                if (fireNear(level, fix.pos())) continue;
                // A living entity blocks only a solid placement; clearing a leftover to air goes
                // ahead anyway.
                if (!fix.state().isAir()
                        && !level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(fix.pos())).isEmpty()) continue;

                Fix half = apply(level, fix, fixes, false);
                if (half != null) taken.add(half);
                // A door or bed placed with its other half counts as one fix.
                done++;
            }
        }
        return done;
    }
}
