// Stand-in for Minecraft's Ingredient: a test for matching item stacks (see README).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * A null stack is handled like an empty one, so EMPTY accepts null, where the game's Ingredient
 * rejects null before anything else.
 */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<ItemStack> stacks;
    @Nullable
    private final TagKey<Item> tag;

    private Ingredient(List<ItemStack> stacks, @Nullable TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                kept.add(stack);
            }
        }
        return kept.isEmpty() ? EMPTY : new Ingredient(List.copyOf(kept), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    /** The stacks this ingredient accepts (for a tag: the items the registry has in it). */
    public ItemStack[] getItems() {
        if (tag == null) {
            return stacks.stream().map(ItemStack::copy).toArray(ItemStack[]::new);
        }
        List<ItemStack> members = new ArrayList<>();
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            members.add(new ItemStack(holder.value()));
        }
        return members.toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return isEmpty();
        }
        if (tag != null) {
            return stack.is(tag);
        }
        for (ItemStack candidate : stacks) {
            if (stack.is(candidate.getItem())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return tag == null && stacks.isEmpty();
    }
}
