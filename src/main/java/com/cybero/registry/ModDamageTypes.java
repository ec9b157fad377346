package com.cybero.registry;

import com.cybero.CybeRo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/**
 * Custom damage types for the Sundered Realms.
 */
public final class ModDamageTypes {

    /** Fire damage dealt by the dragon. */
    public static final ResourceKey<DamageType> DRAGON_FIRE =
            ResourceKey.create(Registries.DAMAGE_TYPE, CybeRo.id("dragon_fire"));

    /** Damage dealt by the dragon's breath. */
    public static final ResourceKey<DamageType> DRAGON_BREATH =
            ResourceKey.create(Registries.DAMAGE_TYPE, CybeRo.id("dragon_breath"));

    /**
     * Only resource keys live here. The damage types themselves come from data, so each key needs
     * a matching entry under the same id or lookups fail at runtime.
     */
    private ModDamageTypes() {}
}
