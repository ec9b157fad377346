/*
 * Registers the fire dragon's sound events on a deferred register through one helper that turns
 * each dotted path into both the registry name and the event's location.
 */
package com.cybero.registry;

import com.cybero.CybeRo;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "sundered_realms");

    /**
     * The path is used twice, as the registry name and inside CybeRo.id as the event location, so
     * the two stay in step. For example, entity.fire_dragon.roar becomes
     * sundered_realms:entity.fire_dragon.roar, provided CybeRo.id uses this namespace.
     * createVariableRangeEvent makes hearing distance scale with the volume a sound is played at,
     * not a fixed range.
     */
    private static Supplier<SoundEvent> event(String path) {
        return SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(CybeRo.id(path)));
    }

    // ── Fire dragon ───────────────────────────────────────────────
    public static final Supplier<SoundEvent> DRAGON_ROAR = event("entity.fire_dragon.roar");
    public static final Supplier<SoundEvent> DRAGON_AMBIENT = event("entity.fire_dragon.ambient");
    public static final Supplier<SoundEvent> DRAGON_HURT = event("entity.fire_dragon.hurt");
    public static final Supplier<SoundEvent> DRAGON_DEATH = event("entity.fire_dragon.death");
    public static final Supplier<SoundEvent> DRAGON_FLAP = event("entity.fire_dragon.flap");
    public static final Supplier<SoundEvent> DRAGON_STEP = event("entity.fire_dragon.step");
    public static final Supplier<SoundEvent> DRAGON_BITE = event("entity.fire_dragon.bite");
    public static final Supplier<SoundEvent> DRAGON_SNORT = event("entity.fire_dragon.snort");
    public static final Supplier<SoundEvent> DRAGON_BREATH = event("entity.fire_dragon.breath");
    public static final Supplier<SoundEvent> DRAGON_FIREBALL = event("entity.fire_dragon.fireball");
    public static final Supplier<SoundEvent> DRAGON_INFERNO_CHARGE = event("entity.fire_dragon.inferno_charge");
    public static final Supplier<SoundEvent> DRAGON_INFERNO = event("entity.fire_dragon.inferno");

    private ModSounds() {}

    /**
     * Call once on the mod bus; until then, get() on any field above has nothing to return.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
