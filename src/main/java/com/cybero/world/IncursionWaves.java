/*
 * Holds the fixed wave tables for Nether Incursions, one list of waves for small rifts and one for
 * great rifts, built once at class load through a small fluent builder. Each wave is an
 * unmodifiable list of entries pairing an entity-type supplier with a role. Adding by count
 * expands into that many FIGHTER entries, while adding by role contributes exactly one entry.
 * Callers get a whole table from forSize and read waves by index.
 */
package com.cybero.world;

import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Wave composition for Nether Incursions: one table per rift size (small and
 * great), each wave a list of mobs with the {@link Role} they spawn with.
 */
public final class IncursionWaves {

    /**
     * In these tables FIGHTER comes only from adds by count; every other role is attached one mob
     * at a time.
     */
    public enum Role { FIGHTER, FIRE_STARTER, THIEF, BANNER_BEARER, COMMANDER }

    /** One mob to spawn and its role. */
    public record Entry(Supplier<? extends EntityType<? extends Mob>> type, Role role) {}

    /**
     * Vanilla types are wrapped as suppliers so they share the Supplier shape of the mod's
     * registered types, letting both mix in one wave.
     */
    private static final Supplier<EntityType<? extends Mob>> PIGLIN = () -> EntityType.PIGLIN;
    private static final Supplier<EntityType<? extends Mob>> BRUTE = () -> EntityType.PIGLIN_BRUTE;

    /** Small rifts: 3 waves. */
    private static final List<List<Entry>> SMALL = List.of(
            wave()
                    .add(PIGLIN, 3)
                    .add(PIGLIN, Role.FIRE_STARTER)
                    .add(PIGLIN, Role.THIEF)
                    .build(),
            wave()
                    .add(PIGLIN, 3)
                    .add(PIGLIN, Role.BANNER_BEARER)
                    .add(BRUTE, 1)
                    .add(ModEntityTypes.PIGLIN_BERSERKER, 1)
                    .add(PIGLIN, Role.FIRE_STARTER)
                    .add(PIGLIN, Role.THIEF)
                    .build(),
            wave()
                    .add(PIGLIN, 3)
                    .add(PIGLIN, Role.BANNER_BEARER)
                    .add(BRUTE, 1)
                    .add(ModEntityTypes.HOGLIN_RIDER, 1)
                    .add(ModEntityTypes.PIGLIN_CHIEFTAIN, Role.COMMANDER)
                    .build()
    );

    /** Great rifts: 4 waves. */
    private static final List<List<Entry>> GREAT = List.of(
            wave()
                    .add(PIGLIN, 4)
                    .add(BRUTE, 1)
                    .add(PIGLIN, Role.FIRE_STARTER)
                    .add(PIGLIN, Role.THIEF)
                    .build(),
            wave()
                    .add(PIGLIN, 4)
                    .add(PIGLIN, Role.BANNER_BEARER)
                    .add(BRUTE, 1)
                    .add(ModEntityTypes.PIGLIN_BERSERKER, 1)
                    .add(ModEntityTypes.HOGLIN_RIDER, 1)
                    .add(PIGLIN, Role.FIRE_STARTER)
                    .add(PIGLIN, Role.THIEF)
                    .build(),
            wave()
                    .add(PIGLIN, 3)
                    .add(PIGLIN, Role.BANNER_BEARER)
                    .add(BRUTE, 2)
                    .add(ModEntityTypes.PIGLIN_BERSERKER, 2)
                    .add(ModEntityTypes.HOGLIN_RIDER, 2)
                    .add(PIGLIN, Role.FIRE_STARTER)
                    .add(PIGLIN, Role.THIEF)
                    .add(ModEntityTypes.PIGLIN_CHIEFTAIN, 1)
                    .build(),
            wave()
                    .add(PIGLIN, 4)
                    .add(PIGLIN, Role.BANNER_BEARER)
                    .add(BRUTE, 1)
                    .add(ModEntityTypes.PIGLIN_BERSERKER, 1)
                    .add(ModEntityTypes.PIGLIN_WARLORD, Role.COMMANDER)
                    .build()
    );

    private IncursionWaves() {}

    /**
     * Any size other than GREAT falls back to SMALL. For example, GREAT gives four waves, the
     * first holding 4 piglins, a brute, a fire starter and a thief, which is 7 entries.
     */
    public static List<List<Entry>> forSize(NetherRiftEntity.Size size) {
        return size == NetherRiftEntity.Size.GREAT ? GREAT : SMALL;
    }

    private static Builder wave() {
        return new Builder();
    }

    private static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        /**
         * Appends count FIGHTER entries in a row, so add(PIGLIN, 3) yields three entries; a count
         * of zero or less adds nothing.
         */
        Builder add(Supplier<? extends EntityType<? extends Mob>> type, int count) {
            for (int i = 0; i < count; i++) {
                entries.add(new Entry(type, Role.FIGHTER));
            }
            return this;
        }

        /**
         * Adds a single mob with the given role, used for the special piglins and commanders.
         */
        Builder add(Supplier<? extends EntityType<? extends Mob>> type, Role role) {
            entries.add(new Entry(type, role));
            return this;
        }

        List<Entry> build() {
            // Copies the entries so the stored wave stays unmodifiable; the tables never reuse a
            // builder, and each wave() call starts a fresh one.
            return List.copyOf(entries);
        }
    }
}
