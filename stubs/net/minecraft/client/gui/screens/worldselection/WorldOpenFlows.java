// Stand-in for Minecraft's WorldOpenFlows: creating a world from the menus; the stand-in's world comes from its launcher (see README).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** The launcher starts the stand-in's only world before the client runs, so a new one cannot be made here. */
    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
                                 Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {
        throw new UnsupportedOperationException("The stand-in host cannot create the world '" + levelName
                + "' from the client: its launcher starts the one world it runs");
    }
}
