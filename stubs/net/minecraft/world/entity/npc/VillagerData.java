// Stand-in for Minecraft's VillagerData: plain, only what the mod calls (see README).
package net.minecraft.world.entity.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;

public class VillagerData {
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;
    public static final Codec<VillagerData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.VILLAGER_TYPE.byNameCodec().optionalFieldOf("type", VillagerType.PLAINS).forGetter(data -> data.type),
            BuiltInRegistries.VILLAGER_PROFESSION.byNameCodec().optionalFieldOf("profession", VillagerProfession.NONE)
                    .forGetter(data -> data.profession),
            Codec.INT.optionalFieldOf("level", 1).forGetter(data -> data.level)
    ).apply(instance, VillagerData::new));

    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType getType() {
        return type;
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setType(VillagerType type) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData setLevel(int level) {
        return new VillagerData(type, profession, level);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VillagerData data && data.type == type && data.profession == profession && data.level == level;
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + profession.hashCode()) * 31 + level;
    }

    @Override
    public String toString() {
        return "VillagerData{" + type + ", " + profession + ", " + level + "}";
    }
}
