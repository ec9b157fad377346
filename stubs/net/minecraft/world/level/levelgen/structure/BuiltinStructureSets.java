// Stand-in for Minecraft's BuiltinStructureSets: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface BuiltinStructureSets {
    ResourceKey<StructureSet> VILLAGES = register("villages");

    private static ResourceKey<StructureSet> register(String name) {
        return ResourceKey.create(Registries.STRUCTURE_SET, ResourceLocation.withDefaultNamespace(name));
    }
}
