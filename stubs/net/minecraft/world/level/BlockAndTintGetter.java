// Stand-in for Minecraft's BlockAndTintGetter: plain, only what the mod calls (see README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
