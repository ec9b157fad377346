// Stand-in for Minecraft's AnimalArmorItem: body armour for horses and wolves (see README).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class AnimalArmorItem extends ArmorItem {
    private final BodyType bodyType;

    public AnimalArmorItem(int defense, BodyType bodyType, Item.Properties properties) {
        super(ArmorItem.Type.BODY, defense, 0, equipSound(), properties);
        this.bodyType = bodyType;
    }

    private static Holder<SoundEvent> equipSound() {
        // Always the generic equip sound here, unlike the game, which takes it from the armour
        // material.
        return SoundEvents.ARMOR_EQUIP_GENERIC;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public enum BodyType {
        EQUESTRIAN,
        CANINE
    }
}
