// Stand-in for Minecraft's ItemStack: plain, only what the mod and host call (see README).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.ItemAbility;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components());
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.components = new LinkedHashMap<>();
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    // ---- item and count -------------------------------------------------------------------

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) {
            setCount(max);
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Shrinks the stack unless the entity is a creative-mode player. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.getAbilities().instabuild)) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(ItemLike item) {
        return getItem() == item.asItem();
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Item> item) {
        return getItem() == item.value();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- data components ------------------------------------------------------------------

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) {
            return null;
        }
        if (value == null) {
            return (T) components.remove(type);
        }
        return (T) components.put(type, value);
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    /** The stack's components, read-only. */
    public Map<DataComponentType<?>, Object> getComponents() {
        return java.util.Collections.unmodifiableMap(components);
    }

    // ---- damage ---------------------------------------------------------------------------

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /**
     * Wears the stack by the given amount (not for creative players); when it breaks, one item is
     * taken and the callback runs with the broken item.
     */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        // Unlike the game, enchantments such as Unbreaking never cut the amount, no durability
        // advancement trigger fires, and a zero or negative amount changes nothing instead of
        // being applied.
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Only a sound plays and slot is never read, while the game's break event also shows
        // item-crumb particles.
        if (entity.level() instanceof ServerLevel serverLevel) {
            // The break is heard where the wearer stands (the game sends it as an entity event).
            hurtAndBreak(amount, serverLevel, entity, broken -> serverLevel.playSound(null, entity.getX(), entity.getY(),
                    entity.getZ(), SoundEvents.ITEM_BREAK, entity.getSoundSource(), 0.8F,
                    0.8F + serverLevel.getRandom().nextFloat() * 0.4F));
        }
    }

    // ---- use and combat (delegating to the item, as the game does) -----------------------

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void releaseUsing(net.minecraft.world.level.Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void onUseTick(net.minecraft.world.level.Level level, LivingEntity entity, int remainingUseDuration) {
        getItem().onUseTick(level, entity, this, remainingUseDuration);
    }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, Player player,
            net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Hands straight to the item, while the game's stack also turns away adventure-mode
        // players where the stack may not be placed and awards an item-used stat on success.
        return getItem().useOn(context);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        // Unlike the game's stack, no item-used stat is awarded to the attacker when the item
        // reports a hit.
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, Player attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public boolean canPerformAction(ItemAbility itemAbility) {
        return !isEmpty() && getItem().canPerformAction(this, itemAbility);
    }

    public boolean canDisableShield(ItemStack shield, LivingEntity entity, LivingEntity attacker) {
        return !isEmpty() && getItem().canDisableShield(this, shield, entity, attacker);
    }

    @Nullable
    public EquipmentSlot getEquipmentSlot() {
        return getItem().getEquipmentSlot(this);
    }

    // ---- attribute modifiers --------------------------------------------------------------

    public ItemAttributeModifiers getAttributeModifiers() {
        return getItem().getDefaultAttributeModifiers(this);
    }

    /**
     * Neither overload adds the attribute modifiers that enchantments give, which the game's stack
     * reports after the item's own.
     */
    public void forEachModifier(EquipmentSlotGroup group, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (ItemAttributeModifiers.Entry entry : getAttributeModifiers().modifiers()) {
            if (entry.slot().equals(group)) {
                action.accept(entry.attribute(), entry.modifier());
            }
        }
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (ItemAttributeModifiers.Entry entry : getAttributeModifiers().modifiers()) {
            if (entry.slot().test(slot)) {
                action.accept(entry.attribute(), entry.modifier());
            }
        }
    }

    // ---- enchantments ---------------------------------------------------------------------

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        enchantments.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchantable() {
        return getItem().isEnchantable(this) && !isEnchanted();
    }

    // ---- names ----------------------------------------------------------------------------

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Rarity getRarity() {
        // Gives the stored rarity as is, while the game's stack raises common and uncommon to
        // rare, and rare to epic, once enchanted.
        return getOrDefault(DataComponents.RARITY, Rarity.COMMON);
    }

    // ---- saving ---------------------------------------------------------------------------

    /** Writes id, count and the components that differ from the item's defaults. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag patch = new CompoundTag();
        Map<DataComponentType<?>, Object> defaults = getItem().components();
        for (DataComponentType<?> type : defaults.keySet()) {
            if (!components.containsKey(type)) {
                // A removed default is written as "!id", as the game's component patch does.
                ResourceLocation typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (typeId != null) {
                    patch.put("!" + typeId, new CompoundTag());
                }
            }
        }
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            if (Objects.equals(defaults.get(entry.getKey()), entry.getValue())) {
                continue;
            }
            ResourceLocation typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
            Tag encoded = entry.getKey() == DataComponents.ENCHANTMENTS
                    ? encodeEnchantments((ItemEnchantments) entry.getValue())
                    : encode(entry.getKey(), entry.getValue());
            if (typeId != null && encoded != null) {
                patch.put(typeId.toString(), encoded);
            }
        }
        if (!patch.isEmpty()) {
            tag.put("components", patch);
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            return Optional.empty();
        }
        int count = compound.contains("count") ? compound.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        if (compound.contains("components")) {
            CompoundTag patch = compound.getCompound("components");
            for (String key : patch.getAllKeys()) {
                boolean removal = key.startsWith("!");
                ResourceLocation typeId = ResourceLocation.tryParse(removal ? key.substring(1) : key);
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                if (type == null) {
                    continue;
                }
                if (removal) {
                    stack.components.remove(type);
                } else {
                    Object value = type == DataComponents.ENCHANTMENTS
                            ? decodeEnchantments(registries, patch.getCompound(key))
                            : decode(type, patch.get(key));
                    if (value != null) {
                        stack.components.put(type, value);
                    }
                }
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    /** Enchantments are saved as {levels: {id: level}}, their holders looked up again on load. */
    private static Tag encodeEnchantments(ItemEnchantments enchantments) {
        CompoundTag levels = new CompoundTag();
        for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet()) {
            entry.getKey().unwrapKey().ifPresent(key -> levels.putInt(key.location().toString(), entry.getValue()));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("levels", levels);
        return tag;
    }

    private static ItemEnchantments decodeEnchantments(HolderLookup.Provider registries, CompoundTag tag) {
        CompoundTag levels = tag.getCompound("levels");
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        Optional<HolderLookup.RegistryLookup<Enchantment>> lookup = registries.lookup(Registries.ENCHANTMENT);
        if (lookup.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        for (String id : levels.getAllKeys()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location != null) {
                lookup.get().get(ResourceKey.create(Registries.ENCHANTMENT, location))
                        .ifPresent(holder -> enchantments.set(holder, levels.getInt(id)));
            }
        }
        return enchantments.toImmutable();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) {
            return null;
        }
        return codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    @Nullable
    private static <T> T decode(DataComponentType<T> type, Tag tag) {
        Codec<T> codec = type.codec();
        if (codec == null) {
            return null;
        }
        return codec.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
