// Stand-in for Minecraft's PrimaryLevelData: the world's time, rules, difficulty and seed, shared by its levels (see README).
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;

public class PrimaryLevelData {
    private final LevelSettings settings;
    private final long seed;
    private long gameTime;
    private long dayTime;
    private Difficulty difficulty;
    private GameType gameType;
    private net.minecraft.core.BlockPos spawnPos;
    private float spawnAngle;

    public PrimaryLevelData(LevelSettings settings, long seed) {
        this.settings = settings;
        this.seed = seed;
        this.difficulty = settings.difficulty();
        this.gameType = settings.gameType();
    }

    public String getLevelName() {
        return settings.levelName();
    }

    public long getSeed() {
        return seed;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public GameRules getGameRules() {
        return settings.gameRules();
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public boolean isHardcore() {
        return settings.hardcore();
    }

    public boolean isAllowCommands() {
        return settings.allowCommands();
    }

    /** The world spawn; null until the overworld sets it. */
    public net.minecraft.core.BlockPos getSpawnPos() {
        return spawnPos;
    }

    public float getSpawnAngle() {
        return spawnAngle;
    }

    public void setSpawn(net.minecraft.core.BlockPos spawnPos, float spawnAngle) {
        this.spawnPos = spawnPos.immutable();
        this.spawnAngle = spawnAngle;
    }

    /**
     * Weather is fixed here: rain and thunder always read false and nothing sets them, while the
     * game stores and changes both flags.
     */
    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }
}
