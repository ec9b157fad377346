// Stand-in for Minecraft's AttributeMap: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToSync = new HashSet<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        attributesToUpdate.add(instance);
        if (instance.getAttribute().value().isClientSyncable()) attributesToSync.add(instance);
    }

    /** The instances changed since the last call (LivingEntity uses it to react, e.g. clamp health). */
    public Set<AttributeInstance> getAttributesToUpdate() {
        return attributesToUpdate;
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            instance = supplier.createInstance(this::onAttributeModified, attribute);
            if (instance != null) attributes.put(attribute, instance);
        }
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getModifier(id) != null : supplier.hasModifier(attribute, id);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public double getModifierValue(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getModifier(id).amount() : supplier.getModifierValue(attribute, id);
    }

    /** Copies every value of another map (used when a mob is converted into another). */
    public void assignAllValues(AttributeMap other) {
        other.attributes.values().forEach(theirs -> {
            AttributeInstance mine = getInstance(theirs.getAttribute());
            if (mine != null) mine.replaceFrom(theirs);
        });
    }

    public void assignBaseValues(AttributeMap other) {
        other.attributes.values().forEach(theirs -> {
            AttributeInstance mine = getInstance(theirs.getAttribute());
            if (mine != null) mine.setBaseValue(theirs.getBaseValue());
        });
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            // Unlike the game, which logs a warning for each skipped entry, an id that does not
            // parse or names no registered attribute is dropped silently here.
            if (id == null) continue;
            BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(holder -> {
                AttributeInstance instance = getInstance(holder);
                if (instance != null) instance.load(tag);
            });
        }
    }
}
