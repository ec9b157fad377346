/*
 * Registers all of the mod's entity types through one deferred register in the "sundered_realms"
 * namespace, grouped as nether foes, village NPCs and dragon-related entities. Each entry builds
 * an EntityType from a constructor reference, a mob category, a hitbox size and client tracking
 * settings. The string passed to build repeats the registry path. Hostile entries use
 * MobCategory.MONSTER, while village NPCs, the rift, the thrown axe, the firestorm and the
 * fireball use MISC. No supplier here has a value until register has attached the register to the
 * mod event bus.
 */
package com.cybero.registry;

import com.cybero.entity.dragon.DragonFireballEntity;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.entity.dragon.FirestormEntity;
import com.cybero.entity.nether.BerserkerAxeEntity;
import com.cybero.entity.nether.HoglinRiderEntity;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.entity.nether.PiglinBerserkerEntity;
import com.cybero.entity.nether.PiglinChieftainEntity;
import com.cybero.entity.nether.PiglinWarlordEntity;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KingEntity;
import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.entity.village.PrisonerEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder of entity type suppliers; class loading only queues registrations in ENTITY_TYPES.
 */
public final class ModEntityTypes {

    /**
     * Registers into the vanilla entity type registry key. Each returned Supplier yields the built
     * EntityType only after registration has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "sundered_realms");

    // ===== NETHER =====

    public static final Supplier<EntityType<PiglinWarlordEntity>> PIGLIN_WARLORD =
            ENTITY_TYPES.register("piglin_warlord", () -> EntityType.Builder.of(PiglinWarlordEntity::new, MobCategory.MONSTER)
                    .sized(2.0f, 3.0f)
                    .eyeHeight(2.5f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build("piglin_warlord"));

    /**
     * A humanoid-sized 0.6 by 1.95 hitbox with eyes at 1.79. It is tracked within a range of 8
     * (the builder counts this in chunks). Unlike the warlord, it has no fireImmune call.
     */
    public static final Supplier<EntityType<PiglinBerserkerEntity>> PIGLIN_BERSERKER =
            ENTITY_TYPES.register("piglin_berserker", () -> EntityType.Builder.of(PiglinBerserkerEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.79f)
                    .clientTrackingRange(8)
                    .build("piglin_berserker"));

    /**
     * Same hitbox and eye height as the berserker, but tracked at 10 instead of 8.
     */
    public static final Supplier<EntityType<PiglinChieftainEntity>> PIGLIN_CHIEFTAIN =
            ENTITY_TYPES.register("piglin_chieftain", () -> EntityType.Builder.of(PiglinChieftainEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.79f)
                    .clientTrackingRange(10)
                    .build("piglin_chieftain"));

    /**
     * No eyeHeight call, so the builder's default eye height derived from the 1.4 height applies.
     * passengerAttachments sets one attachment point at 1.49375, the height where a passenger is
     * placed.
     */
    public static final Supplier<EntityType<HoglinRiderEntity>> HOGLIN_RIDER =
            ENTITY_TYPES.register("hoglin_rider", () -> EntityType.Builder.of(HoglinRiderEntity::new, MobCategory.MONSTER)
                    .sized(1.396484375f, 1.4f)
                    .passengerAttachments(1.49375f)
                    .clientTrackingRange(8)
                    .build("hoglin_rider"));

    /**
     * A tall, narrow 1 by 7 box. updateInterval(20) sends position updates every 20 ticks, about
     * once a second, compared with every tick for the axe, dragon and fireball.
     */
    public static final Supplier<EntityType<NetherRiftEntity>> NETHER_RIFT =
            ENTITY_TYPES.register("nether_rift", () -> EntityType.Builder.of(NetherRiftEntity::new, MobCategory.MISC)
                    .sized(1.0f, 7.0f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("nether_rift"));

    /** Thrown berserker axe; not saved with the world. */
    public static final Supplier<EntityType<BerserkerAxeEntity>> BERSERKER_AXE =
            ENTITY_TYPES.register("berserker_axe", () -> EntityType.Builder.<BerserkerAxeEntity>of(BerserkerAxeEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.6f)
                    .clientTrackingRange(4)
                    .updateInterval(1)
                    .noSave()
                    .build("berserker_axe"));

    // ===== VILLAGE NPCs =====

    public static final Supplier<EntityType<GuardEntity>> GUARD =
            ENTITY_TYPES.register("guard", () -> EntityType.Builder.of(GuardEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("guard"));

    /**
     * Same hitbox, eye height and tracking range as the guard; only the entity class differs.
     */
    public static final Supplier<EntityType<KnightEntity>> KNIGHT =
            ENTITY_TYPES.register("knight", () -> EntityType.Builder.of(KnightEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("knight"));

    /**
     * Builder settings match the knight's exactly, so size-related changes need to be made to
     * both.
     */
    public static final Supplier<EntityType<PlateKnightEntity>> PLATE_KNIGHT =
            ENTITY_TYPES.register("plate_knight", () -> EntityType.Builder.of(PlateKnightEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("plate_knight"));

    /**
     * The wide 1.396484375 by 1.6 box is paired with an eye height of 2.55. That eye height is
     * above the top of the box, so the line of sight starts higher than the hitbox.
     */
    public static final Supplier<EntityType<MountedKnightEntity>> MOUNTED_KNIGHT =
            ENTITY_TYPES.register("mounted_knight", () -> EntityType.Builder.of(MountedKnightEntity::new, MobCategory.MISC)
                    .sized(1.396484375f, 1.6f)
                    .eyeHeight(2.55f)
                    .clientTrackingRange(10)
                    .build("mounted_knight"));

    /**
     * Uses the same size, eye height and tracking range as the mounted knight.
     */
    public static final Supplier<EntityType<MountedPlateKnightEntity>> MOUNTED_PLATE_KNIGHT =
            ENTITY_TYPES.register("mounted_plate_knight", () -> EntityType.Builder.of(MountedPlateKnightEntity::new, MobCategory.MISC)
                    .sized(1.396484375f, 1.6f)
                    .eyeHeight(2.55f)
                    .clientTrackingRange(10)
                    .build("mounted_plate_knight"));

    /**
     * Uses the standard 0.6 by 1.95 village NPC settings with eyes at 1.62.
     */
    public static final Supplier<EntityType<KingEntity>> KING =
            ENTITY_TYPES.register("king", () -> EntityType.Builder.of(KingEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("king"));

    /**
     * Uses the same village NPC settings; the MISC category applies here as for the guards.
     */
    public static final Supplier<EntityType<PrisonerEntity>> PRISONER =
            ENTITY_TYPES.register("prisoner", () -> EntityType.Builder.of(PrisonerEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("prisoner"));

    /**
     * Uses the same village NPC settings as the other MISC humanoids above.
     */
    public static final Supplier<EntityType<BuilderEntity>> BUILDER =
            ENTITY_TYPES.register("builder", () -> EntityType.Builder.of(BuilderEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .build("builder"));

    // ===== DRAGONS =====

    public static final Supplier<EntityType<FireDragonEntity>> FIRE_DRAGON =
            ENTITY_TYPES.register("fire_dragon", () -> EntityType.Builder.of(FireDragonEntity::new, MobCategory.MONSTER)
                    .sized(9.6f, 9.6f)
                    .eyeHeight(12.4f)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("fire_dragon"));

    /** Firestorm; fire immune and not saved with the world. */
    public static final Supplier<EntityType<FirestormEntity>> FIRESTORM =
            ENTITY_TYPES.register("firestorm", () -> EntityType.Builder.<FirestormEntity>of(FirestormEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .fireImmune()
                    .noSave()
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build("firestorm"));

    /** Dragon fireball projectile. */
    public static final Supplier<EntityType<DragonFireballEntity>> DRAGON_FIREBALL =
            ENTITY_TYPES.register("dragon_fireball", () -> EntityType.Builder.<DragonFireballEntity>of(DragonFireballEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("dragon_fireball"));

    /**
     * Private constructor; the class is never instantiated.
     */
    private ModEntityTypes() {}

    /**
     * Call this once during mod construction with the mod event bus. Without it no entity type is
     * registered, and every supplier in this class has nothing to return.
     */
    public static void register(IEventBus modEventBus) {
        // Attaches the register to the bus, so its entries are created when the entity type
        // registry event fires.
        ENTITY_TYPES.register(modEventBus);
    }
}
