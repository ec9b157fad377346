/*
 * Makes the crown a head-slot wearable: Equipable reports the head slot and the gold equip sound,
 * and using the item in hand swaps it with whatever is worn there.
 */
package com.cybero.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The king's crown: worn on the head, where its armour counts.
 */
public class CrownItem extends Item implements Equipable {

    public CrownItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_GOLD;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The swap goes to the slot that getEquipmentSlot reports, so changing that slot also
        // changes where using the item puts the crown.
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
