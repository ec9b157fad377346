// Stand-in for Minecraft's PlayerList: the players on the server; broadcast messages go to the log and to every player (see README).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds a player to the list and to its level, and tells everyone it joined. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        // A new player plays the world's game type, as the game sets it on joining.
        player.setGameMode(server.getWorldData().getGameType());
        ServerLevel level = player.serverLevel();
        level.addNewPlayer(player);
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getDisplayName()), false);
    }

    /** Takes the player out of the list and out of its level. */
    public void remove(ServerPlayer player) {
        // Unlike the game, where the connection handler sends it, this stub's remove broadcasts
        // the left message itself.
        if (players.remove(player)) {
            player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
            broadcastSystemMessage(Component.translatable("multiplayer.player.left", player.getDisplayName()), false);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /**
     * Unlike the game, the single-player owner is not op here unless added.
     */
    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** The server logs the message and each player is sent it. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            if (overlay) {
                player.displayClientMessage(message, true);
            } else {
                player.sendSystemMessage(message);
            }
        }
    }
}
