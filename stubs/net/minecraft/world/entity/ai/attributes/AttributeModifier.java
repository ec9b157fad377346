// Stand-in for Minecraft's AttributeModifier: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {

    public boolean is(ResourceLocation id) {
        return id.equals(this.id);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        // A missing or unknown operation falls back to ADD_VALUE here, where the game's codec
        // rejects the tag and load returns null.
        Operation operation = Operation.ADD_VALUE;
        for (Operation op : Operation.values()) {
            if (op.getSerializedName().equals(tag.getString("operation"))) operation = op;
        }
        return new AttributeModifier(id, tag.getDouble("amount"), operation);
    }

    public enum Operation {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() {
            return id;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
