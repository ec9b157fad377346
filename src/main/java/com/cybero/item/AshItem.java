package com.cybero.item;

import com.cybero.block.AshLayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ash in the hand: used on ash it adds a layer to that pile, wherever on the pile it is clicked;
 * anywhere else it places a fresh layer as a block item does.
 */
public class AshItem extends BlockItem {

    public AshItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Ash that is not clicked, or a full pile, falls back to normal placement, which puts a
        // new layer beside the clicked block.
        if (!state.is(getBlock()) || state.getValue(AshLayerBlock.LAYERS) >= AshLayerBlock.MAX_HEIGHT) {
            return super.useOn(context);
        }
        // Only the server changes the pile and the stack. The client just reports success so the
        // arm swings.
        if (!level.isClientSide()) {
            AshLayerBlock.pile(level, pos, 1);
            // Without a player the stack shrinks; a creative player keeps it.
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
