// Stand-in for Minecraft's StructurePieceType: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Rebuilds a saved piece from its tag; registered under the id the tag's "id" names. */
@FunctionalInterface
public interface StructurePieceType {
    StructurePieceType JIGSAW = setTemplatePieceId(PoolElementStructurePiece::new, "jigsaw");

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);

    private static StructurePieceType setPieceId(StructurePieceType type, String name) {
        return Registry.register(BuiltInRegistries.STRUCTURE_PIECE, ResourceLocation.withDefaultNamespace(name), type);
    }

    private static StructurePieceType setTemplatePieceId(StructureTemplateType type, String name) {
        return setPieceId(type, name);
    }

    /** A piece rebuilt from its tag alone. */
    @FunctionalInterface
    interface ContextlessType extends StructurePieceType {
        StructurePiece load(CompoundTag tag);

        @Override
        default StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag) {
            return this.load(tag);
        }
    }

    /** A piece rebuilt from its tag with the template manager (template pieces reload their template). */
    @FunctionalInterface
    interface StructureTemplateType extends StructurePieceType {
        StructurePiece load(StructureTemplateManager templates, CompoundTag tag);

        @Override
        default StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag) {
            return this.load(context.structureTemplateManager(), tag);
        }
    }
}
