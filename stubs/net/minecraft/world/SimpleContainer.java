// Stand-in for Minecraft's SimpleContainer: a plain list of slots (see README).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(java.util.Collections.nCopies(size, ItemStack.EMPTY));
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = new ArrayList<>(Arrays.asList(stacks));
    }

    public void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = items.get(slot).split(amount);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The game limits the stack by the smaller of the container limit and the item's own
        // limit; this stub uses only the container limit (99 by default), so items that stack to
        // 16 or 1 are not cut down here.
        stack.limitSize(getMaxStackSize());
        setChanged();
    }

    /** Merges the stack into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack held = items.get(i);
            if (ItemStack.isSameItemSameComponents(held, rest)) {
                int room = Math.min(getMaxStackSize(), held.getMaxStackSize()) - held.getCount();
                int moved = Math.min(room, rest.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    rest.shrink(moved);
                    setChanged();
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.copyAndClear());
                setChanged();
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack held : items) {
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, stack) && held.getCount() < held.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    public List<ItemStack> getItems() {
        return java.util.Collections.unmodifiableList(items);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setChanged() {
        for (ContainerListener listener : listeners) {
            listener.containerChanged(this);
        }
    }

    @Override
    public void clearContent() {
        java.util.Collections.fill(items, ItemStack.EMPTY);
        setChanged();
    }
}
