// Stand-in for Minecraft's TemplateStructurePiece: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece that places one structure template at a position with its settings. */
public abstract class TemplateStructurePiece extends StructurePiece {
    private static final ResourceLocation STRUCTURE_BLOCK = ResourceLocation.withDefaultNamespace("structure_block");

    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager templates,
            ResourceLocation location, String templateName, StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        super(type, genDepth, templates.getOrCreate(location).getBoundingBox(placeSettings, templatePosition));
        this.setOrientation(Direction.NORTH);
        this.templateName = templateName;
        this.templatePosition = templatePosition;
        this.template = templates.getOrCreate(location);
        this.placeSettings = placeSettings;
    }

    /** Reads "Template" and "TPX/TPY/TPZ"; the settings come from the caller, keyed by the template id. */
    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager templates,
            Function<ResourceLocation, StructurePlaceSettings> settingsFactory) {
        super(type, tag);
        this.setOrientation(Direction.NORTH);
        this.templateName = tag.getString("Template");
        this.templatePosition = new BlockPos(tag.getInt("TPX"), tag.getInt("TPY"), tag.getInt("TPZ"));
        ResourceLocation location = this.makeTemplateLocation();
        this.template = templates.getOrCreate(location);
        this.placeSettings = settingsFactory.apply(location);
        this.boundingBox = this.template.getBoundingBox(this.placeSettings, this.templatePosition);
    }

    protected ResourceLocation makeTemplateLocation() {
        return ResourceLocation.parse(this.templateName);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", this.templatePosition.getX());
        tag.putInt("TPY", this.templatePosition.getY());
        tag.putInt("TPZ", this.templatePosition.getZ());
        tag.putString("Template", this.templateName);
    }

    /**
     * Places the template clipped to the chunk's box (flags 2), then hands every data-mode structure
     * block in it to {@link #handleDataMarker}.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        this.placeSettings.setBoundingBox(box);
        this.boundingBox = this.template.getBoundingBox(this.placeSettings, this.templatePosition);
        // After a successful placement Minecraft also swaps every jigsaw block of the template for
        // the block state named in its "final_state" tag, falling back to air when that fails to
        // parse; this stub skips that step, so jigsaw blocks stay as placed.
        if (this.template.placeInWorld(level, this.templatePosition, pos, this.placeSettings, random, 2)) {
            for (StructureTemplate.StructureBlockInfo info : this.template.blocks()) {
                if (info.nbt() == null || !STRUCTURE_BLOCK.equals(BuiltInRegistries.BLOCK.getKey(info.state().getBlock()))) {
                    continue;
                }
                // Minecraft reads "mode" as a structure mode constant, which throws on an
                // unrecognised name; here any mode other than DATA is just passed over.
                if ("DATA".equals(info.nbt().getString("mode"))) {
                    BlockPos at = StructureTemplate.calculateRelativePosition(this.placeSettings, info.pos()).offset(this.templatePosition);
                    this.handleDataMarker(info.nbt().getString("metadata"), at, level, random, box);
                }
            }
        }
    }

    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random,
            BoundingBox box);

    @Override
    public void move(int x, int y, int z) {
        super.move(x, y, z);
        this.templatePosition = this.templatePosition.offset(x, y, z);
    }

    @Override
    public Rotation getRotation() {
        return this.placeSettings.getRotation();
    }

    public StructureTemplate template() {
        return this.template;
    }

    public BlockPos templatePosition() {
        return this.templatePosition;
    }

    public StructurePlaceSettings placeSettings() {
        return this.placeSettings;
    }
}
