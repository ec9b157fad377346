/*
 * Registers the mod's simple particle types on a deferred particle register, one supplier per
 * type, and hooks that register to the mod bus through register.
 */
package com.cybero.registry;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {

    /**
     * Uses the same namespace string as the other registers, so particle ids share the mod id.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "sundered_realms");

    /** Dragon flames, normal and soul-fired. Both bypass the particle limiter. */
    public static final Supplier<SimpleParticleType> DRAGON_FLAME =
            PARTICLE_TYPES.register("dragon_flame", () -> new SimpleParticleType(true));
    public static final Supplier<SimpleParticleType> SOUL_DRAGON_FLAME =
            PARTICLE_TYPES.register("soul_dragon_flame", () -> new SimpleParticleType(true));

    /**
     * Passing false means these embers, like the ash flake and burning leaf below, stay under the
     * normal particle limiter, unlike the flame and smoke types.
     */
    public static final Supplier<SimpleParticleType> DRAGON_EMBER =
            PARTICLE_TYPES.register("dragon_ember", () -> new SimpleParticleType(false));
    public static final Supplier<SimpleParticleType> SOUL_DRAGON_EMBER =
            PARTICLE_TYPES.register("soul_dragon_ember", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> ASH_FLAKE =
            PARTICLE_TYPES.register("ash_flake", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> BURNING_LEAF =
            PARTICLE_TYPES.register("burning_leaf", () -> new SimpleParticleType(false));

    /** Dragon smoke; also bypasses the particle limiter. */
    public static final Supplier<SimpleParticleType> DRAGON_SMOKE =
            PARTICLE_TYPES.register("dragon_smoke", () -> new SimpleParticleType(true));

    private ModParticles() {}

    /**
     * Call once with the mod bus; the static fields above fill the register when the class loads.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }
}
