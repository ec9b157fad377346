// Stand-in for Minecraft's WorldDimensions: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** The generators a new world is made with (the stand-in keeps the overworld's; the nether is always flat). */
public record WorldDimensions(ChunkGenerator overworld) {
}
