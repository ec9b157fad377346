// Stand-in for Minecraft's DamageTypes: plain, only what the mod calls (see README).
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> CAMPFIRE = key("campfire");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> ENDER_PEARL = key("ender_pearl");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> DRY_OUT = key("dry_out");
    ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    ResourceKey<DamageType> STING = key("sting");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> TRIDENT = key("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> SPIT = key("spit");
    ResourceKey<DamageType> WIND_CHARGE = key("wind_charge");
    ResourceKey<DamageType> FIREWORKS = key("fireworks");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    ResourceKey<DamageType> WITHER_SKULL = key("wither_skull");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    // Fills the damage type registry of a RegistryAccess with the vanilla types (message id, exhaustion)
    // and binds the vanilla tags that the game's damage code and the mod check.
    static void bootstrap(Registry<DamageType> registry) {
        // The game's damage types also carry difficulty scaling, effects and a death message type;
        // this stub keeps only the message id and the exhaustion.
        Object[][] types = {
            {IN_FIRE, "inFire", 0.1F}, {CAMPFIRE, "inFire", 0.1F}, {LIGHTNING_BOLT, "lightningBolt", 0.1F},
            {ON_FIRE, "onFire", 0.0F}, {LAVA, "lava", 0.1F}, {HOT_FLOOR, "hotFloor", 0.1F},
            {IN_WALL, "inWall", 0.0F}, {CRAMMING, "cramming", 0.0F}, {DROWN, "drown", 0.0F},
            {STARVE, "starve", 0.0F}, {CACTUS, "cactus", 0.1F}, {FALL, "fall", 0.0F},
            {ENDER_PEARL, "fall", 0.0F}, {FLY_INTO_WALL, "flyIntoWall", 0.0F}, {FELL_OUT_OF_WORLD, "outOfWorld", 0.0F},
            {GENERIC, "generic", 0.0F}, {MAGIC, "magic", 0.0F}, {WITHER, "wither", 0.0F},
            {DRAGON_BREATH, "dragonBreath", 0.0F}, {DRY_OUT, "dryout", 0.1F}, {SWEET_BERRY_BUSH, "sweetBerryBush", 0.1F},
            {FREEZE, "freeze", 0.0F}, {STALAGMITE, "stalagmite", 0.0F}, {FALLING_BLOCK, "fallingBlock", 0.1F},
            {FALLING_ANVIL, "anvil", 0.1F}, {FALLING_STALACTITE, "fallingStalactite", 0.1F}, {STING, "sting", 0.1F},
            {MOB_ATTACK, "mob", 0.1F}, {MOB_ATTACK_NO_AGGRO, "mob", 0.1F}, {PLAYER_ATTACK, "player", 0.1F},
            {ARROW, "arrow", 0.1F}, {TRIDENT, "trident", 0.1F}, {MOB_PROJECTILE, "mob", 0.1F},
            {SPIT, "mob", 0.1F}, {WIND_CHARGE, "mob", 0.1F}, {FIREWORKS, "fireworks", 0.1F},
            {FIREBALL, "fireball", 0.1F}, {UNATTRIBUTED_FIREBALL, "onFire", 0.1F}, {WITHER_SKULL, "witherSkull", 0.1F},
            {THROWN, "thrown", 0.1F}, {INDIRECT_MAGIC, "indirectMagic", 0.0F}, {THORNS, "thorns", 0.1F},
            {EXPLOSION, "explosion", 0.1F}, {PLAYER_EXPLOSION, "explosion.player", 0.1F}, {SONIC_BOOM, "sonic_boom", 0.0F},
            {BAD_RESPAWN_POINT, "badRespawnPoint", 0.1F}, {OUTSIDE_BORDER, "outsideBorder", 0.0F}, {GENERIC_KILL, "genericKill", 0.0F},
        };
        for (Object[] t : types) {
            @SuppressWarnings("unchecked")
            ResourceKey<DamageType> key = (ResourceKey<DamageType>) t[0];
            Registry.register(registry, key, new DamageType((String) t[1], (Float) t[2]));
        }

        Map<String, List<ResourceKey<DamageType>>> tags = new HashMap<>();
        tags.put("is_fire", List.of(IN_FIRE, CAMPFIRE, ON_FIRE, LAVA, HOT_FLOOR, UNATTRIBUTED_FIREBALL, FIREBALL));
        tags.put("is_projectile", List.of(ARROW, TRIDENT, MOB_PROJECTILE, UNATTRIBUTED_FIREBALL, FIREBALL, WITHER_SKULL, THROWN, WIND_CHARGE));
        tags.put("is_explosion", List.of(FIREWORKS, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, WIND_CHARGE));
        List<ResourceKey<DamageType>> bypassesArmor = List.of(ON_FIRE, IN_WALL, CRAMMING, DROWN, FLY_INTO_WALL, GENERIC,
                WITHER, DRAGON_BREATH, STARVE, FALL, ENDER_PEARL, FREEZE, STALAGMITE, MAGIC, INDIRECT_MAGIC,
                FELL_OUT_OF_WORLD, GENERIC_KILL, SONIC_BOOM, OUTSIDE_BORDER);
        tags.put("bypasses_armor", bypassesArmor);
        List<ResourceKey<DamageType>> bypassesShield = new ArrayList<>(bypassesArmor);
        bypassesShield.add(FALLING_ANVIL);
        bypassesShield.add(FALLING_STALACTITE);
        tags.put("bypasses_shield", bypassesShield);
        tags.put("bypasses_invulnerability", List.of(FELL_OUT_OF_WORLD, GENERIC_KILL));
        tags.put("bypasses_cooldown", List.of());
        tags.put("bypasses_effects", List.of(STARVE));
        tags.put("bypasses_resistance", List.of(FELL_OUT_OF_WORLD, GENERIC_KILL));
        tags.put("bypasses_enchantments", List.of(SONIC_BOOM));
        tags.put("is_fall", List.of(FALL, ENDER_PEARL, STALAGMITE));
        tags.put("is_drowning", List.of(DROWN));
        tags.put("is_freezing", List.of(FREEZE));
        tags.put("is_lightning", List.of(LIGHTNING_BOLT));
        tags.put("witch_resistant_to", List.of(MAGIC, INDIRECT_MAGIC, SONIC_BOOM, THORNS));
        tags.put("no_anger", List.of(MOB_ATTACK_NO_AGGRO));
        tags.put("no_impact", List.of(DROWN));
        tags.put("always_hurts_ender_dragons", List.of(EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, FIREWORKS));
        tags.put("no_knockback", List.of(EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, IN_FIRE, LIGHTNING_BOLT,
                ON_FIRE, LAVA, HOT_FLOOR, IN_WALL, CRAMMING, DROWN, STARVE, CACTUS, FALL, ENDER_PEARL, FLY_INTO_WALL,
                FELL_OUT_OF_WORLD, GENERIC_KILL, MAGIC, WITHER, DRAGON_BREATH, DRY_OUT, SWEET_BERRY_BUSH, FREEZE,
                STALAGMITE, OUTSIDE_BORDER, GENERIC, CAMPFIRE));
        tags.put("is_player_attack", List.of(PLAYER_ATTACK));
        tags.put("burns_armor_stands", List.of(ON_FIRE));
        tags.put("avoids_guardian_thorns", List.of(MAGIC, THORNS, EXPLOSION));
        tags.put("panic_causes", List.of(IN_FIRE, ON_FIRE, LAVA, HOT_FLOOR, CACTUS, SWEET_BERRY_BUSH, FREEZE,
                LIGHTNING_BOLT, MOB_ATTACK, PLAYER_ATTACK, ARROW, TRIDENT, MOB_PROJECTILE, FIREBALL, THROWN, EXPLOSION));

        // In the game these tags come from data pack tag files loaded at startup or reload, and
        // there are more of them; here only the tags named above are bound, in code, when
        // bootstrap runs.
        Map<TagKey<DamageType>, List<Holder<DamageType>>> bound = new HashMap<>();
        tags.forEach((name, keys) -> {
            List<Holder<DamageType>> holders = new ArrayList<>();
            for (ResourceKey<DamageType> k : keys) holders.add(registry.getHolderOrThrow(k));
            bound.put(tag(name), holders);
        });
        registry.bindTags(bound);
    }
}
