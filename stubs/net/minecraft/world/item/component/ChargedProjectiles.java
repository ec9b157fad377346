// Stand-in for Minecraft's ChargedProjectiles: the projectiles a loaded crossbow holds (see README).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/**
 * Has no codec or stream codec, unlike the game's record, and hashes by size alone, so crossbows
 * loaded with different projectiles share a hash while comparing unequal.
 */
public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(ItemStack projectile) {
        return new ChargedProjectiles(List.of(projectile.copy()));
    }

    public static ChargedProjectiles of(List<ItemStack> projectiles) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : projectiles) {
            copies.add(stack.copy());
        }
        return new ChargedProjectiles(List.copyOf(copies));
    }

    public boolean contains(net.minecraft.world.item.Item item) {
        for (ItemStack stack : items) {
            if (stack.is(item)) {
                return true;
            }
        }
        return false;
    }

    /** Copies of the held projectiles. */
    public List<ItemStack> getItems() {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) {
            copies.add(stack.copy());
        }
        return copies;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChargedProjectiles that) || that.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), that.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
