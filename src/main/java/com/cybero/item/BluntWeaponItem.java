package com.cybero.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * A sword-based weapon that supports no item abilities.
 */
public class BluntWeaponItem extends SwordItem {

    public BluntWeaponItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    /** No item ability, sweeping included, is ever available. */
    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility action) {
        return false;
    }
}
