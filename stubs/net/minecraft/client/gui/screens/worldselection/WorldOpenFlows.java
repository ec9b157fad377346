// Stand-in for Minecraft's WorldOpenFlows: creating a new single-player world from the menus (see README).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /**
     * Makes the world and enters it, as single player does: a running world is stopped first, then a new
     * integrated server starts with the settings (their game rules, game type, commands) and the options'
     * seed, one player joins it at the world's spawn (an operator when commands are allowed), and the
     * client joins that player. The stand-in's server always makes its flat overworld and nether, so the
     * dimensions asked for are not applied.
     */
    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
                                 Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {
        // Nothing is saved here and levelName goes unused; the real flow creates a save for it.
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer running = minecraft.getSingleplayerServer();
        if (running != null) {
            running.stopServer();
            minecraft.setLevel(null);
        }
        IntegratedServer server = new IntegratedServer(levelSettings, worldOptions.seed());
        ServerLevel overworld = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.moveTo(0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0.0F, 0.0F);
        if (levelSettings.allowCommands()) {
            server.getPlayerList().op(profile);
        }
        server.getPlayerList().placeNewPlayer(player);
        minecraft.joinWorld(server, player);
    }
}
