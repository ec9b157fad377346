// Stand-in for FML's IConfigSpec: a config specification that a ModConfig loads (see README).
package net.neoforged.fml.config;

import javax.annotation.Nullable;

public interface IConfigSpec {
    boolean isEmpty();

    /** Loads the spec from its config (null unloads it). */
    void acceptConfig(@Nullable ModConfig config);
}
