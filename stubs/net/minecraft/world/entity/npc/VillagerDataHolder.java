// Stand-in for Minecraft's VillagerDataHolder: plain, only what the mod calls (see README).
package net.minecraft.world.entity.npc;

public interface VillagerDataHolder {
    VillagerData getVillagerData();

    void setVillagerData(VillagerData data);
}
