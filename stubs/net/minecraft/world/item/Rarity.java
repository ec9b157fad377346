// Stand-in for Minecraft's Rarity: plain, only what the mod calls (see README).
package net.minecraft.world.item;

public enum Rarity {
    COMMON("common"),
    UNCOMMON("uncommon"),
    RARE("rare"),
    EPIC("epic");

    private final String name;

    Rarity(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }
}
