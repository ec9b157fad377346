// Stand-in for Minecraft's WorldDataConfiguration: the enabled data packs of a world (see README).
package net.minecraft.world.level;

import java.util.List;

/**
 * Holds only pack names, unlike Minecraft's, which holds a data pack config and feature flags.
 */
public record WorldDataConfiguration(List<String> enabledPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(List.of("vanilla"));
}
