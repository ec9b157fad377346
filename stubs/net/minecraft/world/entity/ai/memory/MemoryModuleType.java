// Stand-in for Minecraft's MemoryModuleType: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    /**
     * Unlike the game, which gives HOME, JOB_SITE, POTENTIAL_JOB_SITE, MEETING_POINT and ANGRY_AT
     * codecs so brains can save them, no type here has a codec.
     */
    public static final MemoryModuleType<GlobalPos> HOME = register("home");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = register("job_site");
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = register("potential_job_site");
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = register("meeting_point");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = register("walk_target");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = register("attack_target");
    public static final MemoryModuleType<Long> CANT_REACH_WALK_TARGET_SINCE = register("cant_reach_walk_target_since");
    public static final MemoryModuleType<Long> HEARD_BELL_TIME = register("heard_bell_time");
    public static final MemoryModuleType<UUID> ANGRY_AT = register("angry_at");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    private static <U> MemoryModuleType<U> register(String name) {
        return Registry.register(BuiltInRegistries.MEMORY_MODULE_TYPE, ResourceLocation.withDefaultNamespace(name), new MemoryModuleType<U>(name));
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
