/*
 * Checks the mod's server and client config specs, both as a container loads them and as the mod's
 * config screen lists them. The first test builds its own container under the mod id, registers
 * both specs, loads each type, then reads the server defaults and tries to set a value out of
 * range. The second takes the container the test game already holds for the mod and asks its
 * screen factory for the screen, checking the configs it lists and their order.
 */
package com.cybero.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;

import java.util.List;

import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** The server and client configs as the host loads them and the mod reads them. */
class ConfigTest {

    @Test
    void loadedConfigsReadTheirDefaultsAndKeepTheirRanges() {
        // This test uses a new container with its own EventBus, while the second test uses the one
        // the game already holds.
        ModContainer container = new ModContainer("sundered_realms", new EventBus());
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        container.loadConfigs(ModConfig.Type.SERVER);
        container.loadConfigs(ModConfig.Type.CLIENT);

        assertTrue(ServerConfig.SPEC.isLoaded());
        // The defaults read back are false, true, 10 and 4.0, so changing a default in
        // ServerConfig means changing these expected values.
        assertFalse(ServerConfig.PIGLINS_ZOMBIFY_IN_OVERWORLD.get());
        assertTrue(ServerConfig.STRONGHOLDS_REBUILD.get());
        assertEquals(10, ServerConfig.INCURSION_TIME_LIMIT.get());
        assertEquals(4.0, ServerConfig.DRAGON_FIRE_VS_KNIGHTS.get());
        // A value outside its range is refused, as the config file would be corrected.
        assertThrows(IllegalArgumentException.class, () -> ServerConfig.INCURSION_TIME_LIMIT.set(121));
        // The refused set leaves the stored value at its default of 10.
        assertEquals(10, ServerConfig.INCURSION_TIME_LIMIT.get());
        assertTrue(ClientConfig.SPEC.isLoaded());
    }

    @Test
    void theConfigScreenListsTheModsTwoConfigs() {
        // CybeRo registers the configs and CybeRoClient the screen, on the mod's one container.
        ModContainer mod = TestGame.GAME.containers.stream()
                .filter(c -> c.getModId().equals("sundered_realms")).findFirst().orElseThrow();
        // orElseThrow fails the test if no screen factory is registered on the container; null is
        // passed as the parent screen, and the result is cast to ConfigurationScreen to reach its
        // configs.
        ConfigurationScreen screen = (ConfigurationScreen) mod.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow().createScreen(mod, null);
        // The order counts: SERVER must be listed before CLIENT.
        assertEquals(List.of(ModConfig.Type.SERVER, ModConfig.Type.CLIENT),
                screen.getConfigs().stream().map(ModConfig::getType).toList());
    }
}
