// Stand-in for Minecraft's LevelSettings: the settings a new world is made with (see README).
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/**
 * Holds the name, game mode, hardcore flag, difficulty, command permission, game rules and data
 * configuration that a world is created with.
 */
public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                         boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.difficulty = difficulty;
        this.allowCommands = allowCommands;
        this.gameRules = gameRules;
        this.dataConfiguration = dataConfiguration;
    }

    public String levelName() {
        return levelName;
    }

    public GameType gameType() {
        return gameType;
    }

    public boolean hardcore() {
        return hardcore;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    public boolean allowCommands() {
        return allowCommands;
    }

    public GameRules gameRules() {
        return gameRules;
    }

    public WorldDataConfiguration getDataConfiguration() {
        return dataConfiguration;
    }
}
