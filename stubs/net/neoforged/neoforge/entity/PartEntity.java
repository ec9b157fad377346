// Stand-in for NeoForge's PartEntity: plain, only what the mod calls (see README).
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

// A part of a multipart entity: not stored in the level on its own; the level finds it through
// its parent's getParts() (for hits and queries), as NeoForge does.
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
