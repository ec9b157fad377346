// Stand-in for Minecraft's ServerPlayer: plain, only what the mod calls (see README).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

/**
 * Imitates the server-side player with no network: the game mode and abilities live in a
 * ServerPlayerGameMode, and a teleport to another level takes the player out of the old level and
 * adds it to the new one directly, with no packets.
 */
public class ServerPlayer extends Player {
    // Where the text a player reads goes; the launcher may replace it (the real host sends packets).
    public static MessageSink messageSink = (player, message, actionBar) ->
            System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = new PlayerAdvancements(this);
        return advancements;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messageSink.accept(this, message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messageSink.accept(this, message, actionBar);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level == level()) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
        } else {
            ServerLevel old = serverLevel();
            old.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            level.addDuringTeleport(this);
        }
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, getYRot(), getXRot());
    }

    @Override
    protected int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    // The death message goes to every player, as with the showDeathMessages rule on.
    @Override
    public void die(DamageSource source) {
        // Unlike the game, which sends the death message to every player on the server through its
        // player list, this stub gives it only to players in the dying player's own level.
        boolean wasAlive = !dead;
        super.die(source);
        if (wasAlive && dead && serverLevel().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            Component message = source.getLocalizedDeathMessage(this);
            for (ServerPlayer player : serverLevel().players()) player.sendSystemMessage(message);
        }
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return super.isAlliedTo(entity);
    }

    /**
     * Unlike the game, which returns the player's own bed or anchor respawn point and null when
     * none is set, this stub always returns the level's shared spawn.
     */
    public BlockPos getRespawnPosition() {
        return serverLevel().getSharedSpawnPos();
    }

    @FunctionalInterface
    public interface MessageSink {
        void accept(ServerPlayer player, Component message, boolean actionBar);
    }
}
