package com.cybero.gametest;

import com.mojang.authlib.GameProfile;
import com.cybero.CybeRo;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.PrisonerEntity;
import com.cybero.world.town.Jail;
import com.cybero.world.town.TownPeoplePiece;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The {@code jail} batch.
 *
 * <p>Each test places the half-timbered {@code jail} template, fills it
 * through {@link Jail}, and checks one behaviour:</p>
 * <ul>
 *   <li>{@link #prisonersKeepToTheirCells} — the prisoners stay in their
 *       cells, chained ones by their posts, unhurt, and take up more than one
 *       act over the watch.</li>
 *   <li>{@link #brokenBarsFreeThePrisoners} — breaking the bars frees the
 *       pillager, vindicator and villager unarmed; the chained piglin is freed
 *       only once its chain breaks, and then sides with the invaders.</li>
 *   <li>{@link #jailGuardsStandWatchAndTurnOnAJailbreaker} — the two jail
 *       guards hold their posts and watch, ignore a broken block that held
 *       nobody, and turn on a player who breaks a cell's bars.</li>
 *   <li>{@link #jailStairIsOpen} — the stair down from the barracks into the
 *       jail is not blocked.</li>
 * </ul>
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class JailTests {
    private JailTests() {}

    /** How long the prisoners are watched, in ticks. */
    private static final int WATCH = 2400;

    /** Places the jail template in its own patch of the grid, apart by slot
     *  and by run, and returns its origin. */
    static BlockPos placeJail(GameTestHelper helper, int slot) {
        ServerLevel level = helper.getLevel();
        // The run number changes once a second and wraps at 100,000, so a new run lands on fresh
        // ground instead of on blocks and entities a crashed earlier run left behind; 300 runs
        // share a row, 48 blocks apart.
        long run = (System.currentTimeMillis() / 1000) % 100_000;
        // Each slot is 20,000 blocks further along z, so the jail tests in one batch never share
        // chunks; with run 1234 and slot 1 the origin is (24,000 + 34*48, -44, 36,000 + 4*48 +
        // 20,000) = (25,632, -44, 56,192).
        BlockPos origin = new BlockPos(
            24_000 + (int) ((run % 300) * 48),
            -44,
            36_000 + (int) ((run / 300) * 48) + slot * 20_000);
        StructureTemplate jail = level.getStructureManager()
            .get(CybeRo.id("town/half_timbered/jail")).orElse(null);
        // A missing template fails the test here, before placeInWorld could be called on null.
        helper.assertTrue(jail != null, "no template town/half_timbered/jail");
        // Keep the chunks around the jail loaded for the whole test.
        for (int cx = (origin.getX() - 16) >> 4; cx <= (origin.getX() + 48) >> 4; cx++) {
            for (int cz = (origin.getZ() - 16) >> 4; cz <= (origin.getZ() + 40) >> 4; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        // Flag 2 sends the changes to clients without block updates, so the placed blocks do not
        // react to their neighbours while the template goes in.
        jail.placeInWorld(level, origin, origin,
            new StructurePlaceSettings(), level.getRandom(), 2);
        return origin;
    }

    /** Releases the chunks {@link #placeJail} forced. */
    static void unforce(ServerLevel level, BlockPos origin) {
        for (int cx = (origin.getX() - 16) >> 4; cx <= (origin.getX() + 48) >> 4; cx++) {
            for (int cz = (origin.getZ() - 16) >> 4; cz <= (origin.getZ() + 40) >> 4; cz++) {
                level.setChunkForced(cx, cz, false);
            }
        }
    }

    /**
     * Breaking the bars frees the prisoners behind them.
     *
     * <p>The pillager, the vindicator and the villager walk out unarmed; the
     * villager is flagged as freed, and the pillager gets a melee attack. The
     * chained piglin stays a prisoner until its chain breaks, then comes out
     * unarmed and on the invaders' side.</p>
     */
    @GameTest(template = "empty_test", timeoutTicks = 200, batch = "jail")
    public static void brokenBarsFreeThePrisoners(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = placeJail(helper, 1);
        for (TownPeoplePiece.Person prisoner : Jail.prisoners(local -> local.offset(origin))) {
            TownPeoplePiece.spawnPrisoner(level, prisoner, level.getRandom());
        }
        // Every entity count and search in this test looks only inside this box, which spans the
        // whole jail from its origin.
        AABB jailBox = new AABB(origin).expandTowards(30, 6, 22);
        // The bars in front of four cells, and the block the piglin is chained to.
        BlockPos pillagerWindow = origin.offset(2, 2, 14);
        BlockPos vindicatorWindow = origin.offset(23, 2, 17);
        BlockPos villagerWindow = origin.offset(2, 2, 17);
        BlockPos piglinWindow = origin.offset(10, 2, 14);
        BlockPos bench = origin.offset(10, 2, 12);

        // The bars are broken after a short delay so the prisoners have settled into their cells
        // first.
        helper.runAfterDelay(20, () -> {
            for (BlockPos bars : List.of(
                    pillagerWindow, vindicatorWindow, villagerWindow, piglinWindow)) {
                level.destroyBlock(bars, false);
            }
        });
        // Thirty ticks after the bars break gives the three unchained prisoners time to walk out
        // before they are counted.
        helper.runAfterDelay(50, () -> {
            // Three walked out; the chained piglin is still a prisoner.
            helper.assertTrue(
                level.getEntitiesOfClass(PrisonerEntity.class, jailBox).size() == 5,
                level.getEntitiesOfClass(PrisonerEntity.class, jailBox).size()
                    + " prisoners left, not 5");
            // Only the chained piglin is expected this close to the block it is chained to, so the
            // first prisoner found there is taken as it.
            PrisonerEntity chained = level.getEntitiesOfClass(
                    PrisonerEntity.class, new AABB(bench).inflate(2.0)).stream()
                .findFirst().orElse(null);
            helper.assertTrue(chained != null && chained.chain().isPresent(),
                "the chained piglin is gone or unchained");
            Pillager soldier = level.getEntitiesOfClass(Pillager.class, jailBox)
                .stream().findFirst().orElse(null);
            helper.assertTrue(soldier != null, "no pillager freed");
            helper.assertTrue(soldier.getMainHandItem().isEmpty(),
                "the freed pillager holds " + soldier.getMainHandItem());
            helper.assertTrue(soldier.goalSelector.getAvailableGoals().stream()
                    .anyMatch(g -> g.getGoal() instanceof MeleeAttackGoal),
                "the freed pillager has no blow");
            Vindicator shouter = level.getEntitiesOfClass(Vindicator.class, jailBox)
                .stream().findFirst().orElse(null);
            helper.assertTrue(shouter != null && shouter.getMainHandItem().isEmpty(),
                "no unarmed vindicator freed");
            Villager neighbour = level.getEntitiesOfClass(Villager.class, jailBox)
                .stream().findFirst().orElse(null);
            helper.assertTrue(neighbour != null
                    && neighbour.getPersistentData().getBoolean("sundered_realms:freed"),
                "no villager freed");
            // Break what the piglin is chained to.
            level.destroyBlock(bench, false);
        });
        // Thirty ticks after its chain broke the piglin must be out and no longer a prisoner.
        helper.runAfterDelay(80, () -> {
            Piglin rat = level.getEntitiesOfClass(Piglin.class, jailBox).stream()
                .findFirst().orElse(null);
            helper.assertTrue(rat != null, "no piglin freed after its chain broke");
            helper.assertTrue(rat.getMainHandItem().isEmpty(),
                "the freed piglin holds " + rat.getMainHandItem());
            helper.assertTrue(NetherInvaders.isInvaderSide(rat),
                "the freed piglin is not after the town");
            // The freed piglin is no longer counted among the prisoners.
            helper.assertTrue(level.getEntitiesOfClass(PrisonerEntity.class, jailBox)
                    .size() == 4,
                "the piglin is still a prisoner");

            // Players are spared so the test does not discard a real player who happens to stand
            // nearby.
            for (Entity leftover : level.getEntitiesOfClass(Entity.class, jailBox,
                    e -> !(e instanceof Player))) {
                leftover.discard();
            }
            unforce(level, origin);
            helper.succeed();
        });
    }

    /**
     * The jail guards hold their watch and turn on a jailbreaker.
     *
     * <p>At night the two guards stand at their posts, facing their watch and
     * angry at nobody. Breaking a block that holds no prisoner changes
     * nothing; breaking a cell's bars turns both guards on the breaker.</p>
     */
    @GameTest(template = "empty_test", timeoutTicks = 500, batch = "jail")
    public static void jailGuardsStandWatchAndTurnOnAJailbreaker(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = placeJail(helper, 2);
        for (TownPeoplePiece.Person prisoner : Jail.prisoners(local -> local.offset(origin))) {
            TownPeoplePiece.spawnPrisoner(level, prisoner, level.getRandom());
        }
        List<GuardEntity> guards = new ArrayList<>();
        for (TownPeoplePiece.Person keeper : Jail.guards(local -> local.offset(origin), Rotation.NONE)) {
            guards.add(TownPeoplePiece.spawnGuard(level, keeper, level.getRandom()));
        }
        // Both guards must exist, as every later check loops over this list and would pass
        // vacuously if it were empty.
        helper.assertTrue(guards.size() == 2 && !guards.contains(null), "not two jail guards");
        // Night is set because the guards are expected to stand their watch at night.
        level.setDayTime(18_000); // night

        FakePlayer thief = FakePlayerFactory.get(level,
            new GameProfile(UUID.randomUUID(), "jailbreaker"));
        // Survival mode makes the player's block breaking go through the normal breaking path,
        // which is what the guards react to.
        thief.setGameMode(GameType.SURVIVAL);
        // Stand the player inside the jail, within reach of the bars.
        thief.moveTo(origin.getX() + 7.5, origin.getY() + 1.0,
            origin.getZ() + 15.5, 0f, 0f);

        // After the guards have settled: each one on his post, facing his
        // watch, and angry at nobody.
        helper.runAfterDelay(300, () -> {
            for (GuardEntity keeper : guards) {
                BlockPos post = keeper.getHome();
                // Only the horizontal distance to the post's centre is measured; the guard's own
                // height is used for y.
                double off = Math.sqrt(keeper.distanceToSqr(
                    post.getX() + 0.5, keeper.getY(), post.getZ() + 0.5));
                // The facing error is wrapped to -180..180 before its size is taken, so 350
                // degrees off counts as 10.
                float turn = Math.abs(Mth.wrapDegrees(keeper.getYRot() - keeper.getWatch().toYRot()));
                CybeRo.LOGGER.info(
                    "JAIL GUARD at {} ({} off its post), facing {} off its watch {}",
                    keeper.blockPosition(), off, turn, keeper.getWatch());
                helper.assertTrue(off < 0.6, "a jail guard " + off + " off its post");
                helper.assertTrue(turn < 25.0f, "a jail guard faces " + turn + " degrees off its watch");
                helper.assertTrue(!keeper.isAngryAt(thief), "a guard angry before anything was broken");
            }
            // A broken block that holds no prisoner angers nobody.
            thief.gameMode.destroyBlock(origin.offset(6, 2, 14));
        });
        // Ten ticks after each break is allowed for the guards to react before their anger is
        // checked.
        helper.runAfterDelay(310, () -> {
            for (GuardEntity keeper : guards) {
                helper.assertTrue(!keeper.isAngryAt(thief),
                    "a guard angry at a broken block that held nobody");
            }
            // Now break a cell's bars.
            thief.gameMode.destroyBlock(origin.offset(2, 2, 14));
        });
        helper.runAfterDelay(320, () -> {
            for (GuardEntity keeper : guards) {
                helper.assertTrue(keeper.isAngryAt(thief),
                    "a jail guard not angry at the jailbreaker");
            }
            for (Entity leftover : level.getEntitiesOfClass(Entity.class,
                    new AABB(origin).expandTowards(30, 6, 22), e -> !(e instanceof Player))) {
                leftover.discard();
            }
            unforce(level, origin);
            helper.succeed();
        });
    }

    /**
     * The stair from the barracks down into the jail is open.
     *
     * <p>The jail and the barracks above it are placed on a stone block; the
     * stair wall must have its door, and every step of the stair must have
     * three blocks of free room over it.</p>
     */
    @GameTest(template = "empty_test", batch = "jail")
    public static void jailStairIsOpen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Negative x keeps this test apart from the ones placed through placeJail, which all use
        // positive x.
        long run = (System.currentTimeMillis() / 1000) % 100_000;
        BlockPos jail = new BlockPos(
            -24_000 - (int) ((run % 300) * 48), -44,
            36_000 + (int) ((run / 300) * 48));
        for (int cx = (jail.getX() - 16) >> 4; cx <= (jail.getX() + 48) >> 4; cx++) {
            for (int cz = (jail.getZ() - 16) >> 4; cz <= (jail.getZ() + 40) >> 4; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        // Fill the footprint with stone before the templates go in.
        for (BlockPos below : BlockPos.betweenClosed(
                jail.offset(-2, -1, -2), jail.offset(31, 9, 23))) {
            level.setBlock(below, Blocks.STONE.defaultBlockState(), 2);
        }
        // The barracks stands six blocks over the jail.
        BlockPos barracks = jail.above(6);
        // The barracks goes in first and the jail second, so any blocks the two templates share
        // end up as the jail has them.
        for (String name : new String[] {"barracks", "jail"}) {
            StructureTemplate piece = level.getStructureManager()
                .get(CybeRo.id("town/half_timbered/" + name)).orElse(null);
            helper.assertTrue(piece != null, "no template town/half_timbered/" + name);
            BlockPos at = name.equals("jail") ? jail : barracks;
            piece.placeInWorld(level, at, at,
                new StructurePlaceSettings(), level.getRandom(), 2);
        }

        List<String> blocked = new ArrayList<>();
        // The door's lower and upper halves both need to be a door block.
        for (int y = 7; y <= 8; y++) { // the stair wall's door
            BlockPos door = jail.offset(13, y, 9);
            if (!level.getBlockState(door).is(BlockTags.DOORS)) {
                blocked.add("no door at " + door);
            }
        }
        // The stair runs down from z 10 to z 15; over each tread the three
        // blocks above it must have no collision.
        for (int z = 10; z <= 15; z++) {
            // The tread height falls one block per step of z: z 10 is the top tread at y 6, and z
            // 15 the bottom one at y 1.
            int tread = 16 - z;
            for (int y = tread + 1; y <= tread + 3; y++) {
                BlockPos c = jail.offset(13, y, z);
                if (!level.getBlockState(c).getCollisionShape(level, c).isEmpty()) {
                    blocked.add(level.getBlockState(c).getBlock().getName().getString()
                        + " at step z " + z + ", y " + (y - tread) + " over it");
                }
            }
        }
        // Chunks are released before the final assertion, because a failing assertion would leave
        // them forced.
        for (int cx = (jail.getX() - 16) >> 4; cx <= (jail.getX() + 48) >> 4; cx++) {
            for (int cz = (jail.getZ() - 16) >> 4; cz <= (jail.getZ() + 40) >> 4; cz++) {
                level.setChunkForced(cx, cz, false);
            }
        }
        helper.assertTrue(blocked.isEmpty(), "the way down is blocked: " + blocked);
        helper.succeed();
    }

    /**
     * The prisoners keep to their cells.
     *
     * <p>Every second for {@link #WATCH} ticks each prisoner must stand in its
     * cell, a chained one near its post, at full health, and one at the bars
     * close to them. At the end the acts each prisoner took up are logged, and
     * eight prisoners, five of them chained, must be there, most of them having
     * taken up two acts or more, and somebody must have gone to the bars.</p>
     */
    @GameTest(template = "empty_test", timeoutTicks = WATCH + 100, batch = "jail")
    public static void prisonersKeepToTheirCells(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = placeJail(helper, 3);
        List<TownPeoplePiece.Person> people = Jail.prisoners(local -> local.offset(origin));
        for (TownPeoplePiece.Person prisoner : people) {
            TownPeoplePiece.spawnPrisoner(level, prisoner, level.getRandom());
        }
        // Sprint through the watch instead of running it in real time.
        helper.getLevel().getServer().tickRateManager().requestGameToSprint(WATCH + 50);

        AABB jailBox = new AABB(origin).expandTowards(30, 6, 22);
        Map<UUID, Set<PrisonerEntity.Act>> acts = new HashMap<>();
        Set<UUID> touchedBars = new HashSet<>();

        // Checks are scheduled every 20 ticks, one second, up to and including the tick the watch
        // ends on.
        for (int t = 20; t <= WATCH; t += 20) {
            // The loop variable is copied, because the lambda can only capture an effectively
            // final value.
            int tick = t;
            helper.runAfterDelay(t, () -> {
                List<PrisonerEntity> watch = level.getEntitiesOfClass(PrisonerEntity.class, jailBox);
                for (PrisonerEntity prisoner : watch) {
                    acts.computeIfAbsent(prisoner.getUUID(),
                        u -> EnumSet.noneOf(PrisonerEntity.Act.class)).add(prisoner.act());
                    // In his cell: close to the cell's centre and on its level.
                    BlockPos cell = prisoner.cell();
                    helper.assertTrue(cell != null, "a prisoner without a cell");
                    double dx = Math.abs(prisoner.getX() - (cell.getX() + 0.5));
                    double dz = Math.abs(prisoner.getZ() - (cell.getZ() + 0.5));
                    // 1.7 blocks each way from the cell's centre and 1.6 in height count as being
                    // in the cell.
                    helper.assertTrue(dx < 1.7 && dz < 1.7 && Math.abs(prisoner.getY() - cell.getY()) < 1.6,
                        prisoner.kind() + " out of its cell at " + prisoner.blockPosition()
                            + " (its cell " + cell + ")");
                    // A chained prisoner stays within 1.8 blocks of its post.
                    prisoner.chain().ifPresent(post -> helper.assertTrue(
                        prisoner.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5) < 3.24,
                        "a chained " + prisoner.kind() + " away from its post: "
                            + prisoner.blockPosition()));
                    helper.assertTrue(prisoner.getHealth() >= prisoner.getMaxHealth(),
                        prisoner.kind() + " got hurt");
                    // A prisoner at the bars stands close to them, but not in them.
                    if (prisoner.act() == PrisonerEntity.Act.BARS) {
                        // A gap over 0.36 means the prisoner is not inside the bars, and under its
                        // standing distance plus 0.12 means it is close to them.
                        double gap = prisoner.barsAhead(0f);
                        touchedBars.add(prisoner.getUUID());
                        helper.assertTrue(gap > 0.36 && gap < prisoner.barsStand() + 0.12,
                            prisoner.kind() + " rattles the bars from " + gap
                                + " blocks off (stands " + prisoner.barsStand() + ")");
                    }
                }
                // Only the last check, on the tick the watch ends, goes on to the final counts.
                if (tick < WATCH) return;

                helper.getLevel().getServer().tickRateManager().stopSprinting();
                long chained = watch.stream().filter(p -> p.chain().isPresent()).count();
                // Walking is not counted as an act, so a prisoner who only walked between spots
                // counts as having done nothing.
                long worked = acts.values().stream()
                    .filter(s -> s.stream().filter(a -> a != PrisonerEntity.Act.WALK).count() >= 2)
                    .count();
                CybeRo.LOGGER.info(
                    "JAIL: {} prisoners ({} chained), acts seen: {}",
                    watch.size(), chained,
                    watch.stream().map(p -> p.kind() + "=" + acts.get(p.getUUID())).toList());
                // Chunks are released before the assertions, so a failing one does not leave them
                // forced.
                unforce(level, origin);
                helper.assertTrue(watch.size() == 8,
                    watch.size() + " prisoners, not 8");
                helper.assertTrue(chained == 5, chained + " chained, not 5");
                // Most prisoners should have done at least two things besides walking.
                helper.assertTrue(worked >= 6, "only " + worked + " of 8"
                    + " took up two acts or more");
                helper.assertTrue(!touchedBars.isEmpty(), "nobody went to the bars");
                helper.succeed();
            });
        }
    }
}
