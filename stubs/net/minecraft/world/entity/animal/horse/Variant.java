// Stand-in for Minecraft's Variant (horse coat): plain, only what the mod calls (see README).
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE(0, "white"),
    CREAMY(1, "creamy"),
    CHESTNUT(2, "chestnut"),
    BROWN(3, "brown"),
    BLACK(4, "black"),
    GRAY(5, "gray"),
    DARK_BROWN(6, "dark_brown");

    private final int id;
    private final String name;

    Variant(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getSerializedName() {
        return name;
    }

    /** The coat with this id; an unknown id wraps around the list, as the game's ById lookup does. */
    public static Variant byId(int id) {
        Variant[] values = values();
        return values[Math.floorMod(id, values.length)];
    }
}
