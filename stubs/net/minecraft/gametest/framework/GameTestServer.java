// Stand-in for Minecraft's GameTestServer: the server that runs game tests (see README).
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;

public class GameTestServer extends MinecraftServer {
    /**
     * This constructor is public here; the game's is private.
     */
    public GameTestServer(LevelSettings settings, long seed) {
        super(settings, seed);
    }
}
