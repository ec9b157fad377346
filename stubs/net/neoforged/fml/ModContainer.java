// Stand-in for FML's ModContainer: a mod's id, event bus, configs and extension points (see README).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new IdentityHashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    /** CLIENT, COMMON and STARTUP configs load at once; SERVER ones when the server starts (see loadConfigs). */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        // Empty specs are registered and loaded like any other here, while NeoForge skips a spec
        // whose isEmpty is true.
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.add(config);
        if (type != ModConfig.Type.SERVER) {
            spec.acceptConfig(config);
        }
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable((T) extensionPoints.get(point));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** Host plumbing: the server loads its SERVER configs as it starts and unloads them when it stops. */
    public void loadConfigs(ModConfig.Type type) {
        configs.stream().filter(c -> c.getType() == type).forEach(c -> c.getSpec().acceptConfig(c));
    }

    public void unloadConfigs(ModConfig.Type type) {
        configs.stream().filter(c -> c.getType() == type).forEach(c -> c.getSpec().acceptConfig(null));
    }
}
