// Stand-in for Minecraft's SyncedDataHolder: plain, only what the mod calls (see README).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
