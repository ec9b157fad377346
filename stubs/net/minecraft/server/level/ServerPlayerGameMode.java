// Stand-in for Minecraft's ServerPlayerGameMode: plain, only what the mod calls (see README).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        Abilities abilities = player.getAbilities();
        abilities.instabuild = gameType == GameType.CREATIVE;
        abilities.mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        abilities.invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        abilities.flying = gameType == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
        abilities.mayBuild = gameType != GameType.ADVENTURE && gameType != GameType.SPECTATOR;
        return true;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    // Breaking a block: BlockEvent.BreakEvent first (cancelling keeps the block), then the block's
    // playerWillDestroy (a two-block throne or door takes its other half), then the block goes,
    // dropping its items unless the player is in creative.
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        // Drops ignore the held tool and the tool takes no wear, unlike the game, which drops only
        // with the correct tool.
        return level.destroyBlock(pos, !isCreative(), player);
    }

    // Right-clicking a block: PlayerInteractEvent.RightClickBlock is posted (cancelling skips the use).
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        // The stand-in's blocks have no use action of their own (the mod's blocks define none), so the
        // item is used on the block; in creative the stack keeps its count.
        if (stack.isEmpty() || gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (isCreative()) stack.setCount(count);
        return result;
    }
}
