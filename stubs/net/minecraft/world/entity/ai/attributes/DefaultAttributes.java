// Stand-in for Minecraft's DefaultAttributes: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    /** The vanilla mobs' suppliers, built on first use so the entity types exist by then. */
    private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> vanilla;
    /** Suppliers handed in through EntityAttributeCreationEvent (NeoForge keeps these beside the vanilla ones). */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> MODDED = new HashMap<>();

    /**
     * Only the types listed below get a supplier here, so any other living type gives null and
     * hasSupplier false unless one was put; the game supplies every vanilla living type.
     */
    private static synchronized Map<EntityType<? extends LivingEntity>, AttributeSupplier> vanilla() {
        if (vanilla == null) {
            Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new HashMap<>();
            map.put(EntityType.BLAZE, Blaze.createAttributes().build());
            map.put(EntityType.COW, Cow.createAttributes().build());
            map.put(EntityType.CREEPER, Creeper.createAttributes().build());
            map.put(EntityType.HOGLIN, Hoglin.createAttributes().build());
            map.put(EntityType.HORSE, AbstractHorse.createBaseHorseAttributes().build());
            map.put(EntityType.HUSK, Zombie.createAttributes().build());
            map.put(EntityType.IRON_GOLEM, IronGolem.createAttributes().build());
            map.put(EntityType.PIG, Pig.createAttributes().build());
            map.put(EntityType.PIGLIN, Piglin.createAttributes().build());
            map.put(EntityType.PIGLIN_BRUTE, PiglinBrute.createAttributes().build());
            map.put(EntityType.PILLAGER, Pillager.createAttributes().build());
            map.put(EntityType.PLAYER, Player.createAttributes().build());
            map.put(EntityType.SHEEP, Sheep.createAttributes().build());
            map.put(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
            map.put(EntityType.SKELETON_HORSE, SkeletonHorse.createAttributes().build());
            map.put(EntityType.SPIDER, Spider.createAttributes().build());
            map.put(EntityType.VILLAGER, Villager.createAttributes().build());
            map.put(EntityType.VINDICATOR, Vindicator.createAttributes().build());
            map.put(EntityType.WITHER_SKELETON, WitherSkeleton.createAttributes().build());
            map.put(EntityType.ZOMBIE, Zombie.createAttributes().build());
            map.put(EntityType.ZOMBIE_VILLAGER, Zombie.createAttributes().build());
            map.put(EntityType.ZOMBIFIED_PIGLIN, ZombifiedPiglin.createAttributes().build());
            map.put(EntityType.ZOGLIN, Zoglin.createAttributes().build());
            vanilla = map;
        }
        return vanilla;
    }

    /** The supplier for a living type: the one registered through the event, else the vanilla one, else null. */
    @Nullable
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = MODDED.get(type);
        return supplier != null ? supplier : vanilla().get(type);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return MODDED.containsKey(type) || vanilla().containsKey(type);
    }

    /** Stand-in plumbing: the launcher puts here what EntityAttributeCreationEvent collected. */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        MODDED.put(type, supplier);
    }
}
