/*
 * Registers an attribute set for each of the mod's living entity types and appends the mod's spawn
 * eggs, weapons and blocks to vanilla creative tabs. Both handlers are static and are found
 * through the subscriber annotation, so nothing here needs to be called directly. The two handlers
 * share no state and run independently of each other.
 */
package com.cybero.event;

import com.cybero.entity.dragon.FireDragonEntity;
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
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;

import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Setup events: entity attribute registration and creative tab contents.
 */
@EventBusSubscriber(modid = "sundered_realms")
public final class ModSetupEvents {

    /**
     * Never instantiated, because every handler is static.
     */
    private ModSetupEvents() {
    }

    /**
     * Each put pairs a registered entity type with the attribute map built from its class's
     * builder. A living entity type left out of this list would have no default attributes to
     * spawn with, so any new mob type must be added here.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.PIGLIN_WARLORD.get(), PiglinWarlordEntity.createAttributes().build());
        event.put(ModEntityTypes.PIGLIN_BERSERKER.get(), PiglinBerserkerEntity.createAttributes().build());
        event.put(ModEntityTypes.PIGLIN_CHIEFTAIN.get(), PiglinChieftainEntity.createAttributes().build());
        // The hoglin rider has no builder of its own here and takes the vanilla hoglin's attribute
        // set unchanged.
        event.put(ModEntityTypes.HOGLIN_RIDER.get(), Hoglin.createAttributes().build());
        event.put(ModEntityTypes.GUARD.get(), GuardEntity.createAttributes().build());
        event.put(ModEntityTypes.BUILDER.get(), BuilderEntity.createAttributes().build());
        event.put(ModEntityTypes.KNIGHT.get(), KnightEntity.createAttributes().build());
        event.put(ModEntityTypes.PLATE_KNIGHT.get(), PlateKnightEntity.createAttributes().build());
        event.put(ModEntityTypes.MOUNTED_KNIGHT.get(), MountedKnightEntity.createAttributes().build());
        event.put(ModEntityTypes.MOUNTED_PLATE_KNIGHT.get(), MountedPlateKnightEntity.createAttributes().build());
        event.put(ModEntityTypes.KING.get(), KingEntity.createAttributes().build());
        event.put(ModEntityTypes.PRISONER.get(), PrisonerEntity.createAttributes().build());
        event.put(ModEntityTypes.FIRE_DRAGON.get(), FireDragonEntity.createAttributes().build());
    }

    /**
     * This event is raised once per creative tab, so each block checks the tab key and adds only
     * its own items. The separate ifs are harmless because a tab key matches at most one of them.
     * Items are appended in call order, which is the order they appear in the tab.
     */
    @SubscribeEvent
    public static void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(ModItems.PIGLIN_WARLORD_SPAWN_EGG.get());
            event.accept(ModItems.PIGLIN_BERSERKER_SPAWN_EGG.get());
            event.accept(ModItems.PIGLIN_CHIEFTAIN_SPAWN_EGG.get());
            event.accept(ModItems.HOGLIN_RIDER_SPAWN_EGG.get());
            event.accept(ModItems.GUARD_SPAWN_EGG.get());
            event.accept(ModItems.BUILDER_SPAWN_EGG.get());
            // The knight eggs are listed in a different order from the attribute list above, so
            // reordering one list does not affect the other.
            event.accept(ModItems.KNIGHT_SPAWN_EGG.get());
            event.accept(ModItems.MOUNTED_KNIGHT_SPAWN_EGG.get());
            event.accept(ModItems.PLATE_KNIGHT_SPAWN_EGG.get());
            event.accept(ModItems.MOUNTED_PLATE_KNIGHT_SPAWN_EGG.get());
            event.accept(ModItems.KING_SPAWN_EGG.get());
            event.accept(ModItems.PRISONER_SPAWN_EGG.get());
            event.accept(ModItems.FIRE_DRAGON_SPAWN_EGG.get());
        }
        // Besides the weapons, the crown and the sceptre also go to the combat tab.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(ModItems.IRON_LONGSWORD.get());
            event.accept(ModItems.DIAMOND_LONGSWORD.get());
            event.accept(ModItems.CROWN.get());
            event.accept(ModItems.WARLORD_GREATAXE.get());
            event.accept(ModItems.CHIEFTAIN_HAMMER.get());
            event.accept(ModItems.ROYAL_SCEPTER.get());
        }
        // The dragon egg and the throne are listed under functional blocks rather than spawn eggs
        // or combat.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModItems.FIRE_DRAGON_EGG.get());
            event.accept(ModItems.THRONE.get());
        }
        if (event.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) {
            event.accept(ModItems.SCORCHED_EARTH.get());
            event.accept(ModItems.ASH.get());
            event.accept(ModItems.CHARRED_LOG.get());
        }
    }
}
