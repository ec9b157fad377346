// Stand-in for Minecraft's TieredItem: plain, only what the mod calls (see README).
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    /**
     * This stub does not check repairs against the tier's ingredient, unlike the game.
     */
    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.defaultDurability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }

    @Override
    public int getEnchantmentValue() {
        return tier.getEnchantmentValue();
    }
}
