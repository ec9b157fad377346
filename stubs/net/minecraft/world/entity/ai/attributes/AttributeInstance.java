// Stand-in for Minecraft's AttributeInstance: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<AttributeModifier.Operation, Map<ResourceLocation, AttributeModifier>> modifiersByOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<ResourceLocation, AttributeModifier> modifierById = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanentModifiers = new LinkedHashMap<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            setDirty();
        }
    }

    Map<ResourceLocation, AttributeModifier> getModifiers(AttributeModifier.Operation operation) {
        return modifiersByOperation.computeIfAbsent(operation, op -> new HashMap<>());
    }

    public Set<AttributeModifier> getModifiers() {
        return Set.copyOf(modifierById.values());
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) {
        return modifierById.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifierById.containsKey(id);
    }

    private void addModifier(AttributeModifier modifier) {
        AttributeModifier old = modifierById.putIfAbsent(modifier.id(), modifier);
        if (old != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        getModifiers(modifier.operation()).put(modifier.id(), modifier);
        setDirty();
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        AttributeModifier old = modifierById.put(modifier.id(), modifier);
        if (modifier != old) {
            if (old != null) getModifiers(old.operation()).remove(old.id());
            getModifiers(modifier.operation()).put(modifier.id(), modifier);
            setDirty();
        }
    }

    public void addTransientModifier(AttributeModifier modifier) {
        addModifier(modifier);
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
        addModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    protected void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier modifier = modifierById.remove(id);
        if (modifier == null) return false;
        getModifiers(modifier.operation()).remove(id);
        permanentModifiers.remove(id);
        setDirty();
        return true;
    }

    public void removeModifiers() {
        for (AttributeModifier modifier : getModifiers()) removeModifier(modifier);
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = getBaseValue();
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_VALUE)) base += m.amount();
        double value = base;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) value += base * m.amount();
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }

    private Collection<AttributeModifier> getModifiersOrEmpty(AttributeModifier.Operation operation) {
        Map<ResourceLocation, AttributeModifier> map = modifiersByOperation.get(operation);
        return map == null ? Collections.emptySet() : map.values();
    }

    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifierById.clear();
        modifierById.putAll(other.modifierById);
        permanentModifiers.clear();
        permanentModifiers.putAll(other.permanentModifiers);
        modifiersByOperation.clear();
        other.modifiersByOperation.forEach((op, map) -> getModifiers(op).putAll(map));
        setDirty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
        tag.putString("id", String.valueOf(id));
        tag.putDouble("base", baseValue);
        if (!permanentModifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier modifier : permanentModifiers.values()) list.add(modifier.save());
            tag.put("modifiers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        if (tag.contains("modifiers")) {
            ListTag list = tag.getList("modifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier modifier = AttributeModifier.load(list.getCompound(i));
                if (modifier != null) {
                    AttributeModifier old = modifierById.get(modifier.id());
                    if (old != null) removeModifier(old.id());
                    addModifier(modifier);
                    permanentModifiers.put(modifier.id(), modifier);
                }
            }
        }
        setDirty();
    }
}
