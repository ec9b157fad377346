package com.cybero.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ground cracking around an impact. The same crack-frames blocks show as they are mined are
 * pushed to everyone watching, at spots around the center with a crack depth falling off
 * toward the edge; each crack holds a while and then knits itself shut.
 * Purely cosmetic and mob-agnostic.
 */
public class GroundCracks {
    /**
     * At 20 ticks a second, 30 ticks is a hold of one and a half seconds.
     */
    private static final int HOLD_TICKS = 30;  // how long a crack waits before knitting
    /**
     * A stage-9 crack then fades in 10 steps of 4 ticks, about 40 ticks, so it is gone some 70
     * ticks after its last deepening.
     */
    private static final int FADE_TICKS = 4;   // ticks per crack-frame stepping back down
    /**
     * Counts down from -1000 and is shared by every instance, so each crack gets its own negative
     * id; static and unsynchronized, so only touched from the server thread.
     */
    private static int nextId = -1000;         // its own id space: never tracks a real block break

    /**
     * Gives the level and the random source; cracks are only made while it is in a ServerLevel.
     */
    private final Entity owner;
    private final List<Crack> cracks = new ArrayList<>();

    /**
     * One cracked block: stage is the crack-frame shown (0-9), timer the ticks since it was last
     * set or deepened.
     */
    private static final class Crack {
        final int id;
        final BlockPos pos;
        int stage;
        int timer;

        Crack(int id, BlockPos pos, int stage) {
            this.id = id;
            this.pos = pos;
            this.stage = stage;
        }
    }

    /**
     * Nothing is pushed until burst is called; tick must be called every tick for cracks to fade.
     */
    public GroundCracks(Entity owner) {
        this.owner = owner;
    }

    /** Crack the ground out to radius around center, deepest at the center, fading toward the edge. */
    public void burst(Vec3 center, double radius, int centerStage) {
        // Crack frames are sent from the server; on a client this does nothing.
        if (!(owner.level() instanceof ServerLevel server)) return;
        RandomSource rand = owner.getRandom();
        // The 0.5 lifts the probe so a center sitting just below a block top still starts from
        // that block's column height.
        int cx = Mth.floor(center.x), cy = Mth.floor(center.y + 0.5), cz = Mth.floor(center.z);
        int reach = Mth.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Distance from the center to the middle of each column, not its corner.
                double dist = Math.sqrt(Mth.square(cx + dx + 0.5 - center.x) + Mth.square(cz + dz + 0.5 - center.z));
                if (dist > radius) continue; // the square's corners stay whole
                double f = dist / radius;
                // Keep chance is 1 - 0.55f: every column at the center, about 45% at the very
                // edge.
                if (rand.nextFloat() > 1.0 - 0.55 * f) continue; // crack chance fades toward the edge
                // the crack is deepest at the center and feathers off toward the edge
                int stage = (int) Math.round(centerStage - (centerStage - 1) * f) + rand.nextInt(3) - 1;
                BlockPos ground = findGround(server, cx + dx, cy, cz + dz);
                if (ground != null) add(server, ground, Mth.clamp(stage, 0, 9));
            }
        }
    }

    /** Add or deepen the crack on one block and push its frame out to the watchers. */
    private void add(ServerLevel server, BlockPos pos, int stage) {
        // Linear scan; one crack per block, so overlapping bursts deepen a crack rather than stack
        // a second id on it.
        for (Crack crack : cracks) {
            if (crack.pos.equals(pos)) {
                // A shallower later hit never makes an existing crack look lighter.
                crack.stage = Math.max(crack.stage, stage);
                crack.timer = 0; // hold again from the start
                server.destroyBlockProgress(crack.id, pos, crack.stage);
                return;
            }
        }
        // Ids are never reused, so a removed crack's frame cannot be confused with a new one.
        Crack crack = new Crack(nextId--, pos, stage);
        cracks.add(crack);
        server.destroyBlockProgress(crack.id, pos, stage);
    }

    public void tick() {
        if (cracks.isEmpty() || !(owner.level() instanceof ServerLevel server)) return;
        Iterator<Crack> it = cracks.iterator();
        while (it.hasNext()) {
            Crack crack = it.next();
            // Waits out the hold, then steps down once every FADE_TICKS ticks: with the defaults
            // at timers 34, 38, 42 and so on.
            if (++crack.timer <= HOLD_TICKS || (crack.timer - HOLD_TICKS) % FADE_TICKS != 0) continue;
            crack.stage--;
            // -1 clears the crack frame from the block once it has knitted back together
            server.destroyBlockProgress(crack.id, crack.pos, crack.stage < 0 ? -1 : crack.stage);
            // Removed only after its -1 was sent, so no frame is left behind on the block.
            if (crack.stage < 0) it.remove();
        }
    }

    /** Heal every crack at once. */
    public void clear() {
        // Off the server nothing was ever sent, so the list is only emptied.
        if (owner.level() instanceof ServerLevel server) {
            for (Crack crack : cracks) server.destroyBlockProgress(crack.id, crack.pos, -1);
        }
        cracks.clear();
    }

    /** The solid surface block at or up to three below y in a column; null if there is none. */
    @Nullable
    public static BlockPos findGround(Level level, int x, int y, int z) {
        // dy from 1 to -2 tests blocks at y, y-1, y-2 and y-3, top first, so the highest surface
        // wins.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos pos = new BlockPos(x, y + dy - 1, z);
            // A surface is a solid-render block with a non-solid one above it; a column buried or
            // open to the void gives null.
            if (level.getBlockState(pos).isSolidRender(level, pos)
                    && !level.getBlockState(pos.above()).isSolidRender(level, pos.above())) {
                return pos;
            }
        }
        return null;
    }
}
