// Stand-in for Minecraft's ArmorItem: worn armour giving armour points in its slot (see README).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    private final Type type;
    private final Holder<SoundEvent> equipSound;

    /** Armour of the given type with its defence points (the material is reduced to these facts). */
    public ArmorItem(Type type, int defense, int enchantmentValue, Holder<SoundEvent> equipSound, Item.Properties properties) {
        // Only an armour-points modifier is added here; the game's ArmorItem also adds armour
        // toughness, and knockback resistance when the material has any.
        super(properties.attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR,
                        new AttributeModifier(ResourceLocation.withDefaultNamespace("armor." + type.getName()), defense,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.bySlot(type.getSlot()))
                .build()));
        this.type = type;
        this.equipSound = equipSound;
        this.enchantmentValue = enchantmentValue;
    }

    private final int enchantmentValue;

    public Type getType() {
        return type;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return equipSound;
    }

    @Override
    public int getEnchantmentValue() {
        return enchantmentValue;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots"),
        BODY(EquipmentSlot.BODY, "body");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }

        public int getDurability(int multiplier) {
            int base = switch (this) {
                case HELMET -> 11;
                case CHESTPLATE -> 16;
                case LEGGINGS -> 15;
                // Body armour gets a base of 13 here, unlike the game, where the body type's base
                // is 16.
                case BOOTS, BODY -> 13;
            };
            return base * multiplier;
        }
    }
}
