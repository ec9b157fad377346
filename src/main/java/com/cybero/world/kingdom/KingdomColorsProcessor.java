package com.cybero.world.kingdom;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.cybero.block.ThroneBlock;
import com.cybero.registry.ModStructures;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Structure processor: paint a piece in its kingdom's colours.
 *
 * <p>White wool, carpets, beds and banners take the kingdom's <b>main</b>
 * colour; light gray ones take the <b>trim</b> colour. Banners that end
 * up in the main colour also carry the kingdom's seal. Thrones left white
 * take the main colour.</p>
 */
public class KingdomColorsProcessor extends StructureProcessor {

    /** A banner layer: pattern id + color. */
    private static final Codec<Kingdoms.Layer> LAYER = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("pattern").forGetter(Kingdoms.Layer::pattern),
        DyeColor.CODEC.fieldOf("color").forGetter(Kingdoms.Layer::color)
    ).apply(i, Kingdoms.Layer::new));

    /**
     * The field names main, trim and banner are the keys in processor JSON. Renaming one breaks
     * every processor list that uses them.
     */
    public static final MapCodec<KingdomColorsProcessor> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        DyeColor.CODEC.fieldOf("main").forGetter(p -> p.main),
        DyeColor.CODEC.fieldOf("trim").forGetter(p -> p.trim),
        LAYER.listOf().fieldOf("banner").forGetter(p -> p.banner)
    ).apply(i, KingdomColorsProcessor::new));

    /** The block kinds (path after the colour prefix) that get recoloured. */
    private static final Set<String> KINDS = Set.of("wool", "carpet", "bed", "banner", "wall_banner");

    private final DyeColor main;
    private final DyeColor trim;
    /** The kingdom's seal, dressed onto its own banners. */
    private final List<Kingdoms.Layer> banner;

    public KingdomColorsProcessor(DyeColor main, DyeColor trim, List<Kingdoms.Layer> banner) {
        this.main = main;
        this.trim = trim;
        this.banner = banner;
    }

    @Override
    public @Nullable StructureTemplate.StructureBlockInfo processBlock(
        LevelReader level, BlockPos offset, BlockPos pos,
        StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
        StructurePlaceSettings settings
    ) {
        BlockState state = current.state();

        // A throne left white takes the kingdom's main colour.
        if (state.getBlock() instanceof ThroneBlock && state.getValue(ThroneBlock.COLOR) == DyeColor.WHITE) {
            // A throne keeps its colour in a block-state property, so only that property changes.
            // Position and block-entity NBT are kept, and the prefix logic below is skipped.
            return new StructureTemplate.StructureBlockInfo(
                current.pos(), state.setValue(ThroneBlock.COLOR, this.main), current.nbt());
        }

        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();

        // The colour prefix picks the role: white = main, light_gray = trim.
        // Recolouring swaps only the prefix; any other block passes through
        // untouched.
        DyeColor target;
        String kind;
        // Only the registry path is compared. For example, "light_gray_carpet" gives the trim
        // colour and kind "carpet".
        if (path.startsWith("white_")) {
            target = this.main;
            kind = path.substring("white_".length());
        } else if (path.startsWith("light_gray_")) {
            target = this.trim;
            kind = path.substring("light_gray_".length());
        } else {
            return current;
        }
        // Other dyed blocks such as concrete or stained glass keep their colour. "wall_banner" is
        // listed separately because stripping the prefix leaves that whole suffix.
        if (!KINDS.contains(kind)) {
            return current;
        }

        // For example, a RED trim on "light_gray_bed" looks up "minecraft:red_bed". Every vanilla
        // dye colour has all five kinds, so the lookup finds a block.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(target.getName() + "_" + kind));
        CompoundTag nbt = current.nbt();
        // Banners painted the main colour carry the kingdom's seal.
        if (kind.endsWith("banner") && target == this.main) {
            // Copying leaves the template's stored tag unchanged for later placements. An absent
            // tag starts empty.
            nbt = nbt == null ? new CompoundTag() : nbt.copy();
            nbt.putString("id", "minecraft:banner");  // block entity id shared by floor and wall banners
            // This replaces any patterns the template's banner already had.
            nbt.put("patterns", KingdomBanners.nbt(this.banner));
        }
        // withPropertiesOf carries over shared state such as facing, rotation and bed part, so the
        // new block sits as the old one did.
        return new StructureTemplate.StructureBlockInfo(current.pos(), block.withPropertiesOf(state), nbt);
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return ModStructures.KINGDOM_COLORS.get();
    }
}
