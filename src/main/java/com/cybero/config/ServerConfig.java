package com.cybero.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Tunables for the mod (mostly about the world around the villages). */
public final class ServerConfig {
    /**
     * Shared by every value below; the defines must all run before SPEC is built from it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Vanilla piglins and hoglins turn into zombified piglins / zoglins outside the Nether.
     * In The Sundering the Nether kingdom's armies cross the rifts as living fighters: so by
     * default our invaders stay themselves anywhere.
     */
    public static final ModConfigSpec.BooleanValue PIGLINS_ZOMBIFY_IN_OVERWORLD = BUILDER
            .comment("If true, piglins and hoglins turn into zombified piglins and zoglins outside the Nether, like in",
                     "vanilla. Off by default: The Sundering's Nether invaders come to the Overworld.",
                     "Only affects piglins and hoglins that appear after the change (the immunity is saved with them).")
            .define("piglinsZombifyInOverworld", false);

    /**
     * Whether Nether invaders start fires in villages: fire-starter piglins with flint and
     * steel, burning crossbow arrows, and the burning of a plundered village.
     */
    public static final ModConfigSpec.BooleanValue INVADERS_START_FIRES = BUILDER
            .comment("If true, Nether invaders set villages on fire: fire-starter piglins with flint and steel, burning",
                     "crossbow arrows, and the burning of a plundered village. Normal fire, which spreads.",
                     "Only when the mobGriefing game rule is on as well.")
            .define("invadersStartFires", true);

    /**
     * Whether conquering invaders take a village: a big village (10 or more beds) that loses
     * to an incursion is not simply plundered, the piglins stay and hold it as a stronghold:
     * their leader, a garrison, the rift left open.
     */
    public static final ModConfigSpec.BooleanValue PIGLINS_CAPTURE_VILLAGES = BUILDER
            .comment("If true, when a Nether Incursion beats a big village (10+ beds) the piglins don't just plunder it:",
                     "they stay and hold it as a stronghold (their leader, a garrison, the rift left open).",
                     "Only when the mobGriefing game rule is on as well.")
            .define("piglinsCaptureVillages", true);

    /**
     * Whether a held village is remade in the piglins' own style (blackstone, crimson wood...),
     * block by block over about three in-game days.
     */
    public static final ModConfigSpec.BooleanValue STRONGHOLDS_REBUILD = BUILDER
            .comment("If true, piglins rebuild the villages they hold in their own style (blackstone, crimson wood...),",
                     "block by block over about 3 in-game days. Only with the mobGriefing game rule on as well.")
            .define("strongholdsRebuild", true);

    /**
     * Minutes a village has to defeat a Nether Incursion's commander once its first wave is up.
     * When time runs out, the invaders win.
     */
    public static final ModConfigSpec.IntValue INCURSION_TIME_LIMIT = BUILDER
            .comment("Minutes the village has to defeat a Nether Incursion's commander, from the first wave on.",
                     "When time runs out, the invaders win: they plunder the village and go back through the rift.")
            .defineInRange("incursionTimeLimit", 10, 3, 120);

    /** Whether invaders come on their own: rifts open early in the night near a village a player is in. */
    public static final ModConfigSpec.BooleanValue NATURAL_INCURSIONS = BUILDER
            .comment("If true, Nether rifts open on their own: early in the night (dusk to midnight), near a village a",
                     "player is in. If false they only open by command.")
            .define("naturalIncursions", true);

    /** Whether incursions wait until a player has been to the Nether. */
    public static final ModConfigSpec.BooleanValue INCURSIONS_NEED_NETHER = BUILDER
            .comment("If true, rifts only open on their own once a player has been to the Nether (from the next night on).")
            .define("incursionsNeedNether", true);

    /**
     * On average, this many nights (counted as the player spends them in the village holding
     * a little gold) before a rift opens there. More gold makes it likelier; none, less likely.
     */
    public static final ModConfigSpec.DoubleValue INCURSION_NIGHTS = BUILDER
            .comment("On average, how many nights a player spends in a village holding a little gold before a rift opens",
                     "there. Gold makes it likelier: 20+ gold twice, 64+ three times (and a Great Rift); none half as likely.")
            .defineInRange("incursionNights", 5.0, 1.0, 1000.0);

    /** In-game days a village is left alone after a Nether incursion. */
    public static final ModConfigSpec.IntValue INCURSION_VILLAGE_REST = BUILDER
            .comment("In-game days a village is left alone after a Nether incursion.")
            .defineInRange("incursionVillageRest", 7, 0, 1000);

    /**
     * The share of villages the rifts simply never open near, so some corners of the world
     * stay safe no matter how much gold passes through them. Which villages they are is
     * decided once per village from the world seed.
     */
    public static final ModConfigSpec.DoubleValue INCURSION_SPARED_VILLAGES = BUILDER
            .comment("The share of villages rifts never open near (chosen once per village from the world seed), so some",
                     "places stay safe even with gold. 0 = none spared, 1 = all.")
            .defineInRange("incursionSparedVillages", 0.33, 0.0, 1.0);

    /** Whether the fire dragon's fire actually sets the land alight and scorches it. */
    public static final ModConfigSpec.BooleanValue DRAGONS_BURN_BLOCKS = BUILDER
            .comment("If true, the fire dragon's fire sets the land alight and scorches it: dragonfire (lasts 30-60",
                     "seconds, spreads normal fire to what burns), grass and dirt turn to scorched earth (hot for a while,",
                     "then charred, then dirt again after a few days), snow melts, ice turns to water, sand to glass here",
                     "and there. Only when the mobGriefing game rule is on as well.")
            .define("dragonsBurnBlocks", true);

    /** Whether the fire dragon smashes up soft blocks flying or walking through them. */
    public static final ModConfigSpec.BooleanValue DRAGONS_BREAK_BLOCKS = BUILDER
            .comment("If true, the fire dragon smashes through soft blocks it flies or walks into, or that its target",
                     "hides behind (leaves, wood, glass, dirt, sand, wool...): never stone, bricks, ores, metal or",
                     "obsidian, nor its own keep. Only when the mobGriefing game rule is on as well.")
            .define("dragonsBreakBlocks", true);

    /**
     * Whether the fire dragon's fireballs blast craters (else they only burn). The
     * normal ones blast like a creeper's, the big ones like TNT: craters come only with this
     * on and mobGriefing enabled.
     */
    public static final ModConfigSpec.BooleanValue DRAGON_FIREBALLS_BREAK_BLOCKS = BUILDER
            .comment("If true, the fire dragon's fireballs blast craters (the normal ones like a creeper, the big ones",
                     "like TNT). Only when the mobGriefing game rule is on as well. If false they only burn.")
            .define("dragonFireballsBreakBlocks", true);

    /**
     * Whether the dragon's fire destroys what burns: trees, wood, leaves, wool and plants
     * close up turn to dust and ash; farther off they are only charred. Needs the land to
     * burn at all (dragonsBurnBlocks) and mobGriefing on.
     */
    public static final ModConfigSpec.BooleanValue DRAGON_FIRE_CONSUMES = BUILDER
            .comment("If true, the fire dragon's fire CONSUMES what burns up close (trees, wood, leaves, wool, plants",
                     "within half its breath's reach, three quarters when enraged, and round its fireballs' blasts): it",
                     "turns to dust and ash. Farther off it only chars it. Only with dragonsBurnBlocks and mobGriefing.")
            .define("dragonFireConsumes", true);

    /**
     * How many times harder the fire hits knights, kings and this mod's piglin chiefs. Steel
     * is no shelter from fire: at the default of 4 a knight dies to roughly 2 breath hits,
     * a plate knight or a king to roughly 3, any of them to a fireball.
     */
    public static final ModConfigSpec.DoubleValue DRAGON_FIRE_VS_KNIGHTS = BUILDER
            .comment("How many times harder a fire dragon's fire (breath, fireballs, firestorm) hits knights",
                     "and kings (it goes through their shields and plate too: steel is no shelter from it) and the",
                     "piglin chiefs of this mod (the Warlord, the Berserker, the Chieftain, the Hoglin Rider). At 4 a",
                     "knight dies in about 2 breath hits, a plate knight or a king in about 3, any of them to a fireball.")
            .defineInRange("dragonFireVsKnights", 4.0, 1.0, 20.0);

    /**
     * Whether a rare firestorm may follow a dragon's supernova (1 in 3) or break out over a
     * huge fire: for 30-60 seconds a strong wind and gusts of flame rush over the burning
     * land, burning and throwing whatever they sweep over, the fire leaping ahead of them
     * (only with dragonsBurnBlocks and mobGriefing), under a red sky.
     */
    public static final ModConfigSpec.BooleanValue DRAGON_FIRESTORMS = BUILDER
            .comment("If true, a rare FIRESTORM may follow a fire dragon's supernova (1 in 3) or break out over a huge",
                     "fire: for 30-60 seconds a strong wind and gusts of flame rush across the burning land, burning and",
                     "throwing what they sweep over, the fire leaping ahead (only with dragonsBurnBlocks and",
                     "mobGriefing), the sky red.")
            .define("dragonFirestorms", true);

    /**
     * Whether a fire dragon attacks the world's civilization on sight, as it does players:
     * villagers and traders, guards and builders, knights and kings, iron golems, illagers
     * and ravagers, piglins and their brutes and chiefs. Off, it only ever fights players and
     * whatever hurts it.
     */
    public static final ModConfigSpec.BooleanValue DRAGONS_ATTACK_CIVILIZATION = BUILDER
            .comment("If true, a fire dragon attacks the world's civilization on sight (villagers and traders, guards,",
                     "builders, knights and kings, iron golems, illagers and ravagers, piglins and their brutes and",
                     "chiefs), as it does players. If false it only fights players and whatever hurts it.")
            .define("dragonsAttackCivilization", true);

    /**
     * Whether the fire dragon of the nearest ruined keep now and then attacks a big village
     * (7 or more beds) a player is in, by day: a far scream, the village bell, then a few
     * minutes of fire.
     */
    public static final ModConfigSpec.BooleanValue DRAGON_VILLAGE_ATTACKS = BUILDER
            .comment("If true, now and then the fire dragon of the nearest ruined keep (even thousands of blocks away)",
                     "attacks a BIG village (7+ beds) where a player is, by day: a far scream, the village bell, then 2-4",
                     "minutes of fire. Killing it leaves its keep unguarded.")
            .define("dragonVillageAttacks", true);

    /**
     * On average, in-game days a player spends by a big village before a dragon attacks it
     * (only the daytime someone is there counts).
     */
    public static final ModConfigSpec.DoubleValue DRAGON_VILLAGE_ATTACK_DAYS = BUILDER
            .comment("On average, how many in-game days a player spends by a big village before a dragon attacks it",
                     "(only the daytime someone is there counts). An attacked village is then left alone for 5 days.")
            .defineInRange("dragonVillageAttackDays", 10.0, 1.0, 1000.0);

    /**
     * Whether a fire dragon may dive at a player, carry them off and drop them, or throw
     * them up and bite. Off, it only rakes players with its claws as it dives, and what it
     * carries off is animals only.
     */
    public static final ModConfigSpec.BooleanValue DRAGONS_GRAB_PLAYERS = BUILDER
            .comment("If true, a fire dragon can dive at a player, carry them off and drop them or throw them up and bite.",
                     "If false it only rakes players with its claws when it dives (it still carries off animals).")
            .define("dragonsGrabPlayers", true);

    /**
     * Built last, from every value defined above; a define placed after this line would be left
     * out of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Holds only static config values; never instantiated.
     */
    private ServerConfig() {}
}
