package com.cybero.world.village;

import com.cybero.registry.ModStructures;
import com.cybero.world.dragon.DragonKeepStructure;
import com.cybero.world.kingdom.KingdomColorsProcessor;
import com.cybero.world.kingdom.Kingdoms;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * One piece of a village: a single structure-template copy, placed at its world-space position with
 * its rotation. Data markers in the templates are ignored.
 */
public class VillageBuildingPiece extends TemplateStructurePiece implements PieceBeardifierModifier {
    /** Livestock spawned in pens and stables: {building → [(type, local spawn position)]}. */
    private static final java.util.Map<String, java.util.List<java.util.Map.Entry<EntityType<?>, BlockPos>>> ANIMALS =
            java.util.Map.of(
                    "animal_pen", java.util.List.of(
                            java.util.Map.entry(EntityType.COW, new BlockPos(4, 1, 4)),
                            java.util.Map.entry(EntityType.COW, new BlockPos(8, 1, 6)),
                            java.util.Map.entry(EntityType.SHEEP, new BlockPos(6, 1, 3)),
                            java.util.Map.entry(EntityType.SHEEP, new BlockPos(10, 1, 4)),
                            java.util.Map.entry(EntityType.PIG, new BlockPos(7, 1, 8)),
                            java.util.Map.entry(EntityType.PIG, new BlockPos(10, 1, 7))),
                    "stable", java.util.List.of(
                            java.util.Map.entry(EntityType.HORSE, new BlockPos(4, 1, 5)),
                            java.util.Map.entry(EntityType.HORSE, new BlockPos(8, 1, 5))),
                    "town_stables", java.util.List.of(
                            java.util.Map.entry(EntityType.HORSE, new BlockPos(4, 1, 5)),
                            java.util.Map.entry(EntityType.HORSE, new BlockPos(8, 1, 5)),
                            java.util.Map.entry(EntityType.HORSE, new BlockPos(12, 1, 5))));

    /** Blocks this building is sunk into the ground. */
    private int under;
    /**
     * Structures built inside a hollowed-out cave get no terrain adjustment (no beard) around them.
     */
    private boolean buried;

    /**
     * Every piece starts with no village, depth 0 and not buried; the longer constructors below
     * fill those in one after another.
     */
    public VillageBuildingPiece(StructureTemplateManager templates, ResourceLocation templateName, Rotation rotation, BlockPos position) {
        super(ModStructures.VILLAGE_BUILDING.get(), 0, templates, templateName, templateName.toString(),
                settings(rotation), position);
    }

    /** A piece that remembers the village it belongs to. */
    public VillageBuildingPiece(StructureTemplateManager templates, ResourceLocation templateName,
                                Rotation rotation, BlockPos position, BlockPos village) {
        this(templates, templateName, rotation, position);
        this.village = village;
    }

    /** A component piece built {@code under} blocks into the ground. */
    public VillageBuildingPiece(StructureTemplateManager templates, ResourceLocation templateName,
                                Rotation rotation, BlockPos position, BlockPos village, int under) {
        this(templates, templateName, rotation, position, village);
        this.under = under;
    }

    public VillageBuildingPiece(StructureTemplateManager templates, ResourceLocation templateName,
                                Rotation rotation, BlockPos position, BlockPos village, int under,
                                boolean buried) {
        this(templates, templateName, rotation, position, village, under);
        this.buried = buried;
    }

    /**
     * Rebuilds a piece from chunk save data. Missing "Under" and "Buried" read back as 0 and
     * false, which matches the save side that skips writing those defaults.
     */
    public VillageBuildingPiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ModStructures.VILLAGE_BUILDING.get(), tag, templates,
                ignored -> settings(Rotation.valueOf(tag.getString("Rotation"))));
        // An absent "Village" key restores null, so a village's own structure stays
        // distinguishable after reload.
        this.village = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Village").orElse(null);
        this.under = tag.getInt("Under");
        this.buried = tag.getBoolean("Buried");
    }

    /** Which village this piece came from, or {@code null} for a village's own structure. */
    @Nullable
    private BlockPos village;

    /**
     * Rotation is the only transform; the same settings are rebuilt on load from the saved
     * rotation name, so both paths place the template identically.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().setRotation(rotation).setKnownShape(true);
    }

    /** The template this piece places. */
    public String templateName() {
        return this.templateName;
    }

    public Rotation rotation() {
        return this.placeSettings.getRotation();
    }

    /**
     * A point two blocks in front of the template's low-Z side, at its horizontal center and
     * {@link #under()} + 1 blocks up.
     */
    public BlockPos front() {
        // Local Z of -2 lies outside the template on its low-Z side; worldPos then rotates it, so
        // "front" follows the building's rotation. Example: a 9-wide template with under 2 gives
        // local (4, 3, -2).
        return worldPos(new BlockPos(this.template.getSize().getX() / 2, this.under + 1, -2));
    }

    /** Blocks this building is sunk into the ground (0 = on the surface). */
    public int under() {
        return this.under;
    }

    /** The village this piece came from, or {@code null} for a village's own structure. */
    @Nullable
    public BlockPos village() {
        return this.village;
    }

    /** Local template position → world position (rotation + translation applied). */
    public BlockPos worldPos(BlockPos local) {
        // Rotation is applied before translation, so the result matches where placeInWorld puts
        // that template block.
        return StructureTemplate.calculateRelativePosition(this.placeSettings, local).offset(this.templatePosition);
    }

    public net.minecraft.core.Vec3i size() {
        return this.template.getSize();
    }

    public BlockPos position() {
        return this.templatePosition;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        // Rotation is written by enum name and read back with Rotation.valueOf, so renaming an
        // enum constant would break loading of saved pieces.
        tag.putString("Rotation", this.placeSettings.getRotation().name());
        if (this.village != null) {
            tag.put("Village", net.minecraft.nbt.NbtUtils.writeBlockPos(this.village));
        }
        if (this.under != 0) tag.putInt("Under", this.under);
        if (this.buried) tag.putBoolean("Buried", true);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos) {
        // Clipping to the chunk box keeps each chunk's postProcess pass writing only its own
        // blocks.
        this.placeSettings.setBoundingBox(chunkBox);
        this.boundingBox = this.template.getBoundingBox(this.placeSettings, this.templatePosition);

        var colors = palette(level.getLevel());
        // Kingdom colors for village, town and castle templates.
        this.placeSettings.clearProcessors();
        if (colors != null) {
            this.placeSettings.addProcessor(new KingdomColorsProcessor(colors.main(), colors.trim(), colors.banner()));
        }
        // flag 18 = client sync without neighbour shape updates.
        this.template.placeInWorld(level, this.templatePosition, referencePos, this.placeSettings, random, 18);

        // Live livestock lives in the pens.
        String kind = this.templateName.substring(this.templateName.lastIndexOf('/') + 1);
        for (java.util.Map.Entry<EntityType<?>, BlockPos> animal : ANIMALS.getOrDefault(kind, java.util.List.of())) {
            // Animal positions are template-local and pass through the same rotation and offset as
            // the blocks.
            BlockPos spawnPos = StructureTemplate.calculateRelativePosition(this.placeSettings, animal.getValue())
                    .offset(this.templatePosition);
            // The chunk-box test means each animal is spawned by exactly one chunk pass, never
            // once per chunk the piece overlaps, and never into a chunk that is not being
            // generated.
            if (chunkBox.isInside(spawnPos) && animal.getKey().create(level.getLevel()) instanceof net.minecraft.world.entity.Mob mob) {
                mob.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), net.minecraft.world.entity.MobSpawnType.STRUCTURE, null);
                // Persistence keeps generated livestock from despawning like naturally spawned
                // animals.
                mob.setPersistenceRequired();
                // Sheep wear the building's main color.
                if (mob instanceof net.minecraft.world.entity.animal.Sheep sheep && colors != null) {
                    sheep.setColor(colors.main());
                }
                level.addFreshEntityWithPassengers(mob);
            }
        }
    }

    /** Data markers are ignored. */
    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox chunkBox) {
    }

    /** The box the terrain is smoothed around. */
    @Override
    public BoundingBox getBeardifierBox() {
        return boundingBox;
    }

    /** No smoothing when buried. */
    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        // Buried buildings sit in a hollowed cave, so any beard would fill or reshape the space
        // around them.
        return buried ? TerrainAdjustment.NONE : TerrainAdjustment.BEARD_THIN;
    }

    public boolean buried() {
        return buried;
    }

    /** Dragon keeps use the keep's footprint-derived digging depth; other buildings their own {@code under} depth. */
    @Override
    public int getGroundLevelDelta() {
        // For dragon keeps the larger horizontal span picks the size class, whose own depth
        // replaces this piece's under; every other piece reports under + 1.
        if (templateName.contains("dragon_keep/")) {
            int extent = Math.max(boundingBox.getXSpan(), boundingBox.getZSpan());
            return DragonKeepStructure.Size.of(extent).under + 1;
        }
        return under + 1;
    }

    /** The colors a building's dyed parts are painted in. */
    private record Palette(net.minecraft.world.item.DyeColor main, net.minecraft.world.item.DyeColor trim,
                           java.util.List<Kingdoms.Layer> banner) {}

    /** Colors used where no villager kingdom holds the ground. */
    private static final Palette DEFAULT_PALETTE = new Palette(
            com.cybero.entity.village.GuardEntity.DEFAULT_SURCOAT,
            com.cybero.entity.village.GuardEntity.DEFAULT_TRIM,
            java.util.List.of(new Kingdoms.Layer("minecraft:border",
                    com.cybero.entity.village.GuardEntity.DEFAULT_TRIM)));

    /**
     * Colors for village, town and castle templates: those of the villager kingdom at the village
     * (or at this piece), else the default palette. {@code null} for any other template.
     */
    @Nullable
    private Palette palette(net.minecraft.server.level.ServerLevel level) {
        // Only these three namespaced folders are recolored; every other template places with no
        // color processor.
        if (!templateName.startsWith("sundered_realms:village/")
                && !templateName.startsWith("sundered_realms:town/")
                && !templateName.startsWith("sundered_realms:castle/")) return null;
        // The kingdom holding the village position, or this piece's own.
        Kingdoms.Kingdom kingdom = Kingdoms.at(level, village != null ? village : templatePosition);
        // Only villager kingdoms paint with their own colors.
        return kingdom != null && kingdom.isVillager()
                ? new Palette(kingdom.main(), kingdom.trim(), kingdom.banner())
                : DEFAULT_PALETTE;
    }

    /**
     * The exact blocks this piece places into the world, processed and transformed like
     * {@code placeInWorld}. Memoized.
     */
    public java.util.List<StructureTemplate.StructureBlockInfo>
    expectedBlocks(net.minecraft.server.level.ServerLevel level) {
        // The memo ignores the level passed on later calls; the first call's palette is fixed for
        // this piece's lifetime.
        if (expected == null) {
            // Fresh settings without a chunk bounding box, so the result covers the whole template
            // instead of one chunk.
            var settings = settings(rotation());
            var colors = palette(level);
            if (colors != null) {
                settings.addProcessor(new KingdomColorsProcessor(colors.main(), colors.trim(), colors.banner()));
            }
            var blocks = StructureTemplate.processBlockInfos(
                    level, this.templatePosition, this.templatePosition, settings, templateBlocks(level, this.template), this.template);
            var out = new java.util.ArrayList<StructureTemplate.StructureBlockInfo>(blocks.size());
            // processBlockInfos moves positions but leaves states unturned, so the mirror and
            // rotation are applied here to match placed blocks.
            for (var info : blocks) out.add(new StructureTemplate.StructureBlockInfo(
                    info.pos(), info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt()));
            expected = out;
        }
        return expected;
    }

    /** All blocks of a template, read from its saved form; cached per template. */
    private static java.util.List<StructureTemplate.StructureBlockInfo>
    templateBlocks(net.minecraft.server.level.ServerLevel level, StructureTemplate template) {
        // Weak keys let templates drop out once they are unloaded; the map is synchronized because
        // the cache is static.
        return TEMPLATE_BLOCKS.computeIfAbsent(template, unused -> {
            var nbt = template.save(new CompoundTag());
            // Templates with one palette store "palette"; those with several store "palettes" and
            // the first is used. NBT type 9 is a list and 10 a compound.
            var palette = nbt.contains("palette", 9)
                    ? nbt.getList("palette", 10) : nbt.getList("palettes", 9).getList(0);
            var lookup = level.holderLookup(net.minecraft.core.registries.Registries.BLOCK);
            var states = new java.util.ArrayList<BlockState>();
            for (var entry : palette) states.add(net.minecraft.nbt.NbtUtils.readBlockState(lookup, (CompoundTag) entry));
            var blocks = new java.util.ArrayList<StructureTemplate.StructureBlockInfo>();
            for (var entry : nbt.getList("blocks", 10)) {
                var block = (CompoundTag) entry;
                // Type 3 is an int list of x, y, z.
                var pos = block.getList("pos", 3);
                blocks.add(new StructureTemplate.StructureBlockInfo(
                        new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                        states.get(block.getInt("state")),
                        block.contains("nbt") ? block.getCompound("nbt") : null));
            }
            return blocks;
        });
    }

    @Nullable
    private java.util.List<StructureTemplate.StructureBlockInfo> expected;
    private static final java.util.Map<StructureTemplate,
            java.util.List<StructureTemplate.StructureBlockInfo>>
            TEMPLATE_BLOCKS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
}
