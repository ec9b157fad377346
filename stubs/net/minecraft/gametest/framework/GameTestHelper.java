// Stand-in for Minecraft's GameTestHelper: what a game test calls on its world and its run (see README).
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    public long getTick() {
        return testInfo.getTick();
    }

    // Positions: a test's relative 0,0,0 is its structure block position (tests here are not rotated).
    public BlockPos absolutePos(BlockPos relative) {
        return testInfo.getStructureBlockPos().offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(testInfo.getStructureBlockPos());
    }

    private Vec3 absoluteVec(Vec3 relative) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) {
        return spawn(type, new BlockPos(x, y, z));
    }

    private <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        ServerLevel level = getLevel();
        E entity = type.create(level);
        if (entity == null) {
            throw new NullPointerException("Failed to create entity " + EntityType.getKey(type));
        }
        // Test mobs must not despawn while the test runs.
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        Vec3 at = absoluteVec(relative);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    /** A creative player with no one behind it, joined to the server's player list in this level. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerLevel level = getLevel();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return true;
            }
        };
        // The player is placed with no network connection here. The game's helper first builds a
        // Connection bound to an embedded channel and passes it to placeNewPlayer with a login
        // cookie.
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getLevel().setBlock(absolutePos(pos), state, 3);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        testInfo.succeed();
    }

    /** Succeeds on the first tick the criterion runs without a failed assertion; until then it keeps trying. */
    public void succeedWhen(Runnable criterion) {
        testInfo.addSuccessCriterion(criterion);
    }

    public void onEachTick(Runnable task) {
        testInfo.addEachTick(task);
    }

    public void runAfterDelay(long delay, Runnable task) {
        runAtTickTime(testInfo.getTick() + delay, task);
    }

    public void runAtTickTime(long tick, Runnable task) {
        testInfo.setRunAtTickTime(tick, task);
    }
}
