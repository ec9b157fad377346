// Stand-in for NeoForge's EventHooks: the hooks the game calls to post NeoForge events, as far as the mod uses them (see README).
package net.neoforged.neoforge.event;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class EventHooks {
    private EventHooks() {}

    /** Finishes a mob's spawn as the game does: the mob's own finalizeSpawn runs. */
    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // No FinalizeSpawnEvent is posted here, unlike NeoForge, so listeners cannot change or
        // cancel the spawn.
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    /** Whether the entity may change blocks: the mobGriefing rule. */
    public static boolean canEntityGrief(Level level, @Nullable Entity entity) {
        // The entity is ignored and no griefing event is posted, unlike NeoForge.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /** Called after an entity turned into another; no listener in the mod, nothing else to do. */
    public static void onLivingConvert(LivingEntity entity, LivingEntity outcome) {
    }

    /** Posts ExplosionEvent.Start; true when a listener cancelled the explosion. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
    }

    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, double diameter) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, list));
    }

    public static PlayLevelSoundEvent.AtPosition onPlaySoundAtPosition(Level level, double x, double y, double z,
                                                                       Holder<SoundEvent> sound, SoundSource source,
                                                                       float volume, float pitch) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(level, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    public static PlayLevelSoundEvent.AtEntity onPlaySoundAtEntity(Entity entity, Holder<SoundEvent> sound,
                                                                   SoundSource source, float volume, float pitch) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(entity, sound, source, volume, pitch));
    }
}
