package com.cybero.world.dragon;

import com.cybero.event.KingdomEvents;
import com.cybero.world.VillageScan;
import com.cybero.world.village.VillageGuards;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for dragon attacks on villages: size, name, alarm, directions and messages.
 */
public final class DragonAttacks {

    public static final double TELL = 160.0;

    public static final int ALARM_REACH = 64;

    private DragonAttacks() {
    }

    /** A village counts as big from seven beds on. */
    public static boolean isBig(ServerLevel level, BlockPos bell) {
        return VillageScan.countBeds(level, bell) >= 7;
    }

    public static int radius(ServerLevel level, BlockPos bell) {
        // This is the farthest home point within 64 blocks of the bell, or 24 when there is none.
        double far = level.getPoiManager()
            .findAll(type -> type.is(PoiTypes.HOME), pos -> true, bell, 64, PoiManager.Occupancy.ANY)
            .mapToDouble(pos -> Math.sqrt(pos.distSqr(bell))).max().orElse(24.0);
        // Four blocks of margin are added, and the result is kept within 24 to 64. A farthest bed
        // at 30.7 gives 34.
        return Mth.clamp((int) far + 4, 24, 64);
    }

    public static Component villageName(ServerLevel level, BlockPos bell) {
        // When no village structure of these kinds covers the bell, a generic "the village" name
        // is used.
        StructureStart start = level.structureManager().getStructureWithPieceAt(bell, VillageGuards.OUR_VILLAGES);
        return start.isValid() ? KingdomEvents.settlementName(level, start)
            : Component.translatable("sundered_realms.dragon.attack.the_village");
    }

    /**
     * Optionally rings the bell, and makes every living villager within reach remember hearing it now.
     */
    public static void alarm(ServerLevel level, BlockPos bell, int reach, boolean ring) {
        // An unloaded bell does nothing at all, so no ring and no memory update.
        if (!level.isLoaded(bell)) {
            return;
        }
        if (ring && level.getBlockState(bell).getBlock() instanceof BellBlock bellBlock) {
            // The bell only rings when the block there is still a bell; villagers are alerted
            // either way.
            bellBlock.attemptToRing(level, bell, null);
        }
        long now = level.getGameTime();
        for (Villager villager : level.getEntitiesOfClass(Villager.class,
            new AABB(bell).inflate(reach, 32, reach), LivingEntity::isAlive)) {
            villager.getBrain().setMemory(MemoryModuleType.HEARD_BELL_TIME, now);
        }
    }

    /** The compass direction from one point to another, in eight steps. */
    public static Component direction(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // The angle is measured clockwise from north, which is negative z: 0 is north and 90 is
        // east.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Rounding to the nearest 45° sector, with floorMod folding negatives. Minus 100° rounds
        // to -2, which becomes 6, so west.
        int k = Math.floorMod((int) Math.round(angle / 45), 8);
        String[] names = {
            "north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"
        };
        return Component.translatable("sundered_realms.direction." + names[k]);
    }

    /** Sends the message to every player closer than reach to the given point. */
    public static void tell(ServerLevel level, Vec3 at, double reach, Component message) {
        for (ServerPlayer player : level.players()) {
            // A strict less-than, so a player exactly at the reach distance is not told.
            if (player.distanceToSqr(at) < reach * reach) {
                player.sendSystemMessage(message);
            }
        }
    }

    /** A distance rounded to tens below 300 blocks, otherwise to hundreds, with digit grouping. */
    public static String roughly(double blocks) {
        long step = blocks < 300 ? 10 : 100;
        // For example, 247 becomes "250" and 1234 becomes "1,200". A value just under 300 can
        // round up to "300".
        return String.format(Locale.ROOT, "%,d", Math.round(blocks / step) * step);
    }

}
