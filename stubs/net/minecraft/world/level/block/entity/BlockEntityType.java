// Stand-in for Minecraft's BlockEntityType: makes a block entity for its blocks, registered by id (see README).
package net.minecraft.world.level.block.entity;

import java.util.Set;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each type builds its entity through a factory and is registered under a default-namespace id.
 * Only five types exist here, and the bed and banner block sets list fewer blocks than the game's,
 * so isValid tests those two by block class.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new,
            () -> Set.of(Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", BarrelBlockEntity::new,
            () -> Set.of(Blocks.BARREL));
    public static final BlockEntityType<BedBlockEntity> BED = register("bed", BedBlockEntity::new,
            () -> Set.of(Blocks.RED_BED, Blocks.WHITE_BED));
    public static final BlockEntityType<BannerBlockEntity> BANNER = register("banner", BannerBlockEntity::new,
            () -> Set.of(Blocks.BLACK_BANNER));
    public static final BlockEntityType<BellBlockEntity> BELL = register("bell", BellBlockEntity::new,
            () -> Set.of(Blocks.BELL));

    private final BlockEntitySupplier<? extends T> factory;
    private final Supplier<Set<Block>> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Supplier<Set<Block>> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> factory,
                                                                       Supplier<Set<Block>> blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name),
                new BlockEntityType<>(factory, blocks));
    }

    @Nullable
    public static ResourceLocation getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }

    @Nullable
    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        Block block = state.getBlock();
        // Every bed and banner colour shares the one type, as in the game.
        if (this == BED) {
            return block instanceof BedBlock;
        }
        if (this == BANNER) {
            return block instanceof AbstractBannerBlock;
        }
        return validBlocks.get().contains(block);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getBlockEntity(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && blockEntity.getType() == this ? (T) blockEntity : null;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
