package com.cybero.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side preferences (what you see and feel). */
public final class ClientConfig {
    /**
     * Every value below is defined on this one builder, so their order here is the order the
     * entries take in the client config file.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * How strong the camera shake from a heavy blow landing nearby is (0 = never shake,
     * 1 = the full shove).
     */
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE = BUILDER
            .comment("How much the camera shakes when a heavy blow lands nearby (0 = never, 1 = full).")
            .defineInRange("cameraShake", 1.0, 0.0, 1.0);

    /** Whether a dragon's scream shows a shockwave rippling over the screen. */
    public static final ModConfigSpec.BooleanValue SCREEN_SHOCKWAVE = BUILDER
            .comment("Show the shockwave rippling over the screen when a dragon screams.")
            .define("screenShockwave", true);

    /** Whether you see and hear a dragon's fire while it is close: embers, ash, an orange glow, its sounds. */
    public static final ModConfigSpec.BooleanValue FIRE_SCREEN_EFFECTS = BUILDER
            .comment("In or near a dragon's fire: embers and ash drifting past the view, an orange glow at the screen's",
                     "edges, and the sounds of the fire.")
            .define("fireScreenEffects", true);

    /** Whether burning areas dirty the air around you: smoke haze, dark rising plumes, drifting ash. */
    public static final ModConfigSpec.BooleanValue FIRE_ATMOSPHERE = BUILDER
            .comment("Where much of a dragon's fire burns round you, the air changes: a sulfur-brown smoke haze closing",
                     "in (the sky hazed over), dark smoke rising in columns, ash snowing down.")
            .define("fireAtmosphere", true);

    /** Whether a title shows when you cross into a kingdom's or a village's land (or "The Wilds"). */
    public static final ModConfigSpec.BooleanValue KINGDOM_TITLES = BUILDER
            .comment("Show a kingdom's name when you cross into it (and a village's, and \"The Wilds\").")
            .define("kingdomTitles", true);

    /**
     * Built after all the defines; a value defined after this line would not be part of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Only static holders; never instantiated.
     */
    private ClientConfig() {}
}
