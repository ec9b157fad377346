// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; in-process, it moves the player and knows every channel (see README).
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    /** Moves the player; the coordinates and angles named in {@code relative} are added to the current ones. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double nx = relative.contains(RelativeMovement.X) ? player.getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? player.getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? player.getZ() + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot;
        // Moves the player at once; the game instead sends a packet and awaits the client's
        // confirmation.
        player.teleportTo(nx, ny, nz);
        player.setYRot(ny2);
        player.setXRot(nx2);
    }

    /** The client runs in the same process: a channel is open once the mod registered that payload type. */
    public boolean hasChannel(CustomPacketPayload payload) {
        return NetworkRegistry.hasChannel(payload);
    }
}
