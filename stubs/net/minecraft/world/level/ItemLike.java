// Stand-in for Minecraft's ItemLike: plain, only what the mod calls (see README).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
