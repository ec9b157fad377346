/*
 * Places, breaks and uses the throne, ash and crown through the server player's game mode, as
 * clicks and mining would. useOn puts a stack in the main hand, clicks a block face and empties
 * the hand again, and as switches the game mode for one action and restores it afterwards even if
 * the action throws. Each test works three blocks south of a fresh site, and drops found within
 * three blocks are discarded so the next count starts at zero.
 */
package com.cybero.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.block.AshLayerBlock;
import com.cybero.block.ThroneBlock;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModItems;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The throne, ash in the hand and the crown, as a player breaks, places, uses and wears them. */
class ThroneAndCrownTest {

    @Test
    void aThroneBrokenByItsBackComesOffWholeAsOneThroneOfItsColour() {
        // Three blocks south of the player, who looks south.
        BlockPos site = TestGame.freshSite().south(3);
        ServerLevel level = TestGame.level();
        // ThroneBlock.place sets both halves; the upper one must carry the same colour.
        ThroneBlock.place(level, site, Direction.SOUTH, DyeColor.BLUE);
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(site.above()).getValue(ThroneBlock.HALF));
        assertEquals(DyeColor.BLUE, level.getBlockState(site.above()).getValue(ThroneBlock.COLOR));

        // Survival mining of the back must take the seat with it and drop the item.
        as(GameType.SURVIVAL, () -> TestGame.GAME.player.gameMode.destroyBlock(site.above()));
        assertTrue(level.getBlockState(site).isAir() && level.getBlockState(site.above()).isAir());
        List<ItemEntity> drops = TestGame.near(ItemEntity.class, site, 3);
        assertEquals(1, drops.size());
        ItemStack throne = drops.get(0).getItem();
        // Discarded so the next count near this spot does not see it.
        drops.get(0).discard();
        assertEquals(ModItems.THRONE.get(), throne.getItem());

        // The dropped throne, placed again, is blue again, whole, and faces the player.
        assertTrue(useOn(throne, site.below(), Direction.UP).consumesAction());
        BlockState seat = level.getBlockState(site);
        assertEquals(DyeColor.BLUE, seat.getValue(ThroneBlock.COLOR));
        assertEquals(Direction.NORTH, seat.getValue(ThroneBlock.FACING));
        // The back must be the seat's state with only HALF changed, so colour and facing carry up.
        assertEquals(seat.setValue(ThroneBlock.HALF, DoubleBlockHalf.UPPER), level.getBlockState(site.above()));
    }

    @Test
    void aThroneNeedsRoomAboveAndItsSeatTakesTheBackWithIt() {
        BlockPos site = TestGame.freshSite().south(3);
        ServerLevel level = TestGame.level();
        level.setBlock(site.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Stone where the back would go makes the placement fail and leaves the seat's spot empty.
        assertEquals(InteractionResult.FAIL, useOn(new ItemStack(ModItems.THRONE.get()), site.below(), Direction.UP));
        assertTrue(level.getBlockState(site).isAir());

        // Three blocks east, clear of the stone left above the first spot.
        BlockPos open = site.offset(3, 0, 0);
        ThroneBlock.place(level, open, Direction.EAST, DyeColor.GREEN);
        as(GameType.SURVIVAL, () -> TestGame.GAME.player.gameMode.destroyBlock(open));
        assertTrue(level.getBlockState(open.above()).isAir());
        // The back drops nothing of its own: one throne in all.
        List<ItemEntity> drops = TestGame.near(ItemEntity.class, open, 3);
        assertEquals(1, drops.size());
        // Cleared so the creative check below starts with no drops nearby.
        drops.forEach(ItemEntity::discard);

        // Broken in creative, it drops nothing at all.
        ThroneBlock.place(level, open, Direction.EAST, DyeColor.GREEN);
        // This time the back is broken, and the seat must go with it.
        as(GameType.CREATIVE, () -> TestGame.GAME.player.gameMode.destroyBlock(open.above()));
        assertTrue(level.getBlockState(open).isAir());
        assertEquals(0, TestGame.near(ItemEntity.class, open, 3).size());
    }

    @Test
    void ashUsedOnAshAddsALayerUntilThePileIsFull() {
        BlockPos site = TestGame.freshSite().south(3);
        ServerLevel level = TestGame.level();
        level.setBlock(site, ModBlocks.ASH.get().defaultBlockState().setValue(AshLayerBlock.LAYERS, 3), Block.UPDATE_ALL);
        // Clicked on its side, the pile still grows in place.
        assertTrue(useOn(new ItemStack(ModItems.ASH.get()), site, Direction.NORTH).consumesAction());
        // One use adds one layer: 3 becomes 4.
        assertEquals(4, level.getBlockState(site).getValue(AshLayerBlock.LAYERS));

        // A full pile takes no more: a fresh layer goes on top of it, and in survival the ash is used up.
        level.setBlock(site, level.getBlockState(site).setValue(AshLayerBlock.LAYERS, 8), Block.UPDATE_ALL);
        // Two ash, so that in survival one is left after the use.
        ItemStack ash = new ItemStack(ModItems.ASH.get(), 2);
        as(GameType.SURVIVAL, () -> useOn(ash, site, Direction.UP));
        assertEquals(8, level.getBlockState(site).getValue(AshLayerBlock.LAYERS));
        // The new pile on top starts at one layer.
        assertEquals(1, level.getBlockState(site.above()).getValue(AshLayerBlock.LAYERS));
        // useOn keeps the caller's reference to the stack, so its count shows the use took one.
        assertEquals(1, ash.getCount());
    }

    @Test
    void theCrownGoesOnTheHeadAndGivesItsArmour() {
        TestGame.freshSite();
        ServerPlayer player = TestGame.GAME.player;
        // The old helmet and armour are kept so the test can restore the head slot and check the
        // difference.
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        double armour = player.getAttributeValue(Attributes.ARMOR);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CROWN.get()));
        // Using the crown in the air, as a right click does, is what moves it to the head slot.
        player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        TestGame.run("tick 1");
        assertEquals(ModItems.CROWN.get(), player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        // The crown adds 2 armour to what the player had before.
        assertEquals(armour + 2.0, player.getAttributeValue(Attributes.ARMOR));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestGame.run("tick 1");
    }

    /** The player uses the stack on a face of a block, as a right click does. */
    private static InteractionResult useOn(ItemStack stack, BlockPos pos, Direction face) {
        ServerPlayer player = TestGame.GAME.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the block's centre moved half a block along the face normal, onto that
        // face; for UP on a block at (x, y, z) that is (x+0.5, y+1, z+0.5).
        Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        try {
            return player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(hit, face, pos, false));
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    private static void as(GameType mode, Runnable run) {
        ServerPlayer player = TestGame.GAME.player;
        // The old mode is restored in finally, so a failing action cannot leave the player in
        // creative for later tests.
        GameType before = player.gameMode.getGameModeForPlayer();
        player.setGameMode(mode);
        try {
            run.run();
        } finally {
            player.setGameMode(before);
        }
    }
}
