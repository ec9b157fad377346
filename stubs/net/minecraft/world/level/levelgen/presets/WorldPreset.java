// Stand-in for Minecraft's WorldPreset: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** A kind of new world (normal, flat), named by the generator its overworld gets. */
public class WorldPreset {
    private final ChunkGenerator overworld;

    /**
     * Only an overworld here; the game keeps every dimension.
     */
    public WorldPreset(ChunkGenerator overworld) {
        this.overworld = overworld;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(this.overworld);
    }
}
