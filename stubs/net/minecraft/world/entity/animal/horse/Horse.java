// Stand-in for Minecraft's Horse: plain, only what the mod calls (see README).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    private Variant variant = Variant.WHITE;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves only the coat id, while the game's Horse also packs the markings into the bits
        // above the low byte.
        tag.putInt("Variant", variant.getId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        variant = Variant.byId(tag.getInt("Variant") & 255);
    }
}
