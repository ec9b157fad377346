// Stand-in for Minecraft's BannerBlockEntity: a banner's base colour, pattern layers and name (see README).
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;
    @Nullable
    private Component name;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, ((AbstractBannerBlock) state.getBlock()).getColor());
    }

    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor baseColor) {
        super(BlockEntityType.BANNER, pos, state);
        this.baseColor = baseColor;
    }

    public void fromItem(ItemStack stack, DyeColor color) {
        this.baseColor = color;
        this.patterns = stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        this.name = stack.get(DataComponents.CUSTOM_NAME);
    }

    public BannerPatternLayers getPatterns() {
        return patterns;
    }

    public DyeColor getBaseColor() {
        return baseColor;
    }

    @Nullable
    public Component getCustomName() {
        return name;
    }

    // Layers are kept as {pattern: id, color: name}, the game's layout; unknown patterns are dropped.
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The custom name is not written here, and loadAdditional reads none back, so a save and
        // reload loses it. The game stores the name under a CustomName key.
        super.saveAdditional(tag, registries);
        if (!patterns.layers().isEmpty()) {
            ListTag list = new ListTag();
            for (BannerPatternLayers.Layer layer : patterns.layers()) {
                Optional<ResourceKey<BannerPattern>> key = layer.pattern().unwrapKey();
                if (key.isPresent()) {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("pattern", key.get().location().toString());
                    entry.putString("color", layer.color().getSerializedName());
                    list.add(entry);
                }
            }
            tag.put("patterns", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
        ListTag list = tag.getList("patterns", 10);
        HolderLookup.RegistryLookup<BannerPattern> lookup = registries.lookupOrThrow(Registries.BANNER_PATTERN);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("pattern"));
            DyeColor color = DyeColor.byName(entry.getString("color"), null);
            if (id == null || color == null) {
                continue;
            }
            Optional<? extends Holder<BannerPattern>> holder = lookup.get(ResourceKey.create(Registries.BANNER_PATTERN, id));
            holder.ifPresent(h -> builder.add(h, color));
        }
        this.patterns = builder.build();
    }
}
