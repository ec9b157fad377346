// Stand-in for Minecraft's StructurePlacementType: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface StructurePlacementType<SP extends StructurePlacement> {
    /**
     * Only random_spread is registered here; Minecraft also registers concentric_rings.
     */
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = register("random_spread", () -> RandomSpreadStructurePlacement.CODEC);

    MapCodec<SP> codec();

    private static <SP extends StructurePlacement> StructurePlacementType<SP> register(String name, StructurePlacementType<SP> type) {
        return Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, ResourceLocation.withDefaultNamespace(name), type);
    }
}
