// Stand-in for NeoForge's ConfigurationScreen: the generic screen over a mod's registered configs, not drawn (see README).
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
    }

    /** The configs the screen offers to edit: the mod's registered ones. */
    public List<ModConfig> getConfigs() {
        return mod.getConfigs();
    }

    public Screen getParent() {
        return parent;
    }
}
