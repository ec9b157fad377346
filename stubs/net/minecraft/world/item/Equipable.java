// Stand-in for Minecraft's Equipable: items worn in a fixed slot (see README).
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_GENERIC;
    }

    /** Swaps the held stack with what the player wears in this item's slot. */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        // Unlike the game, there is no slot-usable or binding-enchantment check and no item-used
        // stat, so the item argument goes unused.
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = player.getEquipmentSlotForItem(held);
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        ItemStack wornCopy = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack toWear = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, toWear);
        return InteractionResultHolder.sidedSuccess(wornCopy, level.isClientSide());
    }

    @Nullable
    static Equipable get(ItemStack stack) {
        if (stack.getItem() instanceof Equipable equipable) {
            return equipable;
        }
        return null;
    }
}
