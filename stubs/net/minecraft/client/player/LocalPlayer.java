// Stand-in for Minecraft's LocalPlayer: the client's own player, mirroring the server player each client tick (see README).
package net.minecraft.client.player;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * In the game the server sends the player's movement and state to the client; the stand-in runs both in
 * one process, so each client tick copies them straight from the server's player.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    /** Host plumbing: takes the server player's position, motion, rotations and age. */
    public void syncFromServer() {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        this.xo = serverPlayer.xo;
        this.yo = serverPlayer.yo;
        this.zo = serverPlayer.zo;
        this.xOld = serverPlayer.xOld;
        this.yOld = serverPlayer.yOld;
        this.zOld = serverPlayer.zOld;
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        this.yRotO = serverPlayer.yRotO;
        this.xRotO = serverPlayer.xRotO;
        this.yHeadRot = serverPlayer.yHeadRot;
        this.yHeadRotO = serverPlayer.yHeadRotO;
        this.yBodyRot = serverPlayer.yBodyRot;
        this.yBodyRotO = serverPlayer.yBodyRotO;
        setDeltaMovement(serverPlayer.getDeltaMovement());
        setOnGround(serverPlayer.onGround());
        this.tickCount = serverPlayer.tickCount;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** The client sees the server's entities, so the player rides what the server player rides. */
    @Nullable
    @Override
    public Entity getVehicle() {
        return serverPlayer.getVehicle();
    }

    @Override
    public boolean isSpectator() {
        return serverPlayer.isSpectator();
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }
}
