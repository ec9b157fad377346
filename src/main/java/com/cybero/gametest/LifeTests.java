package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePlacer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Settlement-life tests: build a town, a villager village, or a fort, let a few in-game days pass
 * at sprint speed, and watch everybody living there. The findings go to a timestamped report under
 * {@code life_test/}:
 * <ul>
 *   <li>problems (these fail the test): somebody died, stood still awake and unexcused for three
 *       minutes, fell more than three blocks, kept failing to reach one of its own places, a path
 *       got stuck three times or more at one place, or villagers stayed jobless while job blocks
 *       stood unused;</li>
 *   <li>notes: short stalls, beds nobody slept in, doors nobody opened, and job blocks nobody
 *       took;</li>
 *   <li>a roster: everybody's profession, the longest they stood still and where, what hurt them,
 *       and their events.</li>
 * </ul>
 * A mob standing still is only counted while it's awake, it's day, and it isn't excused for where
 * it's standing (see {@link #excused}). Positions inside a building also give the building's
 * template coordinates.
 */
@GameTestHolder("sundered_realms_life")
@PrefixGameTestTemplate(false)
public final class LifeTests {

    private static final int DAY = 24_000;
    /** The most in-game days a run may watch. */
    private static final int MOST_DAYS = 5;
    /** A mob within this many blocks of where it stopped counts as standing still. */
    private static final double STILL_RADIUS = 1.5;
    /** Standing still this long with no excuse is a soft lock worth reporting (3 minutes). */
    private static final int STUCK_TICKS = 3_600;
    /**
     * A villager that gets no closer to the same target for this long counts as unable to reach
     * it (5 seconds).
     */
    private static final int REACH_STALL_TICKS = 100;
    /** Ticks between two looks at everybody (one second). */
    private static final int SAMPLE = 20;

    private LifeTests() {}

    /** Which tests run: -Dsundered_realms.lifeTest = both (the default), town, village, or fort. */
    private static boolean wanted(String kind) {
        String which = System.getProperty("sundered_realms.lifeTest", "both");
        // && binds tighter than ||, so "both" runs the town and village tests only; the fort runs
        // only when asked for by name.
        return which.equals("both") && (kind.equals("town") || kind.equals("village")) || which.equals(kind);
    }

    /** -Dsundered_realms.lifeDays = in-game days to watch (1..5), two by default. */
    private static int days() {
        // Clamped to 1..MOST_DAYS: a value of 0 gives 1 and a value of 9 gives 5, so a run never
        // outlasts the 126,000-tick timeout (5 × 24,000 plus 6,000 to spare).
        return Math.max(1, Math.min(MOST_DAYS, Integer.getInteger("sundered_realms.lifeDays", 2)));
    }

    @GameTest(template = "empty_test", timeoutTicks = 126_000, batch = "life")
    public static void townLives(GameTestHelper helper) {
        live(helper, "town", TownTests.town(helper.getLevel()), 0);
    }

    @GameTest(template = "empty_test", timeoutTicks = 126_000, batch = "life")
    public static void villageLives(GameTestHelper helper) {
        live(helper, "village", VillageTests.village(helper.getLevel()), 1);
    }

    @GameTest(template = "empty_test", timeoutTicks = 126_000, batch = "life")
    public static void fortLives(GameTestHelper helper) {
        live(helper, "fort", CastleTests.fort(helper.getLevel()), 2);
    }

    /** Everything learned about one mob while it lived. */
    private static final class Watched {
        final Mob mob;
        final String who;
        BlockPos anchor;
        long anchorSince;
        long stillLongest;
        BlockPos stillWhere;
        boolean reportedStuck;
        /**
         * Whether navigation was stuck at the last look, so that only new stuck spells are
         * counted.
         */
        boolean navStuck;
        /** Where the mob stood at the last look, while it was alive. */
        BlockPos last;
        float health;
        /** Somewhere the mob stood on the ground, and what it stood on: where a fall starts. */
        Vec3 lastGround;
        String lastGroundOn = "?";
        /** The target a villager can't reach, the closest it got to it, and when. */
        BlockPos reachTarget;
        double reachBest;
        long reachBestAt;
        final Map<String, Integer> hurt = new TreeMap<>();
        final List<String> events = new ArrayList<>();

        Watched(Mob mob, String who, long now) {
            this.mob = mob;
            this.who = who;
            this.anchor = mob.blockPosition();
            this.anchorSince = now;
            this.last = this.anchor;
            this.health = mob.getHealth();
            this.lastGround = mob.position();
        }
    }

    /**
     * Places the settlement, watches everybody in it for the chosen number of days at sprint
     * speed, then writes the report and passes or fails. It does nothing but succeed when this
     * kind isn't wanted.
     */
    private static void live(GameTestHelper helper, String kind, Structure structure, int slot) {
        if (!wanted(kind)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        helper.assertTrue(structure != null, "the " + kind + " structure isn't registered");
        // A spot away from earlier runs and from the other kinds; up to eight tries.
        long run = System.currentTimeMillis() / 1000 % 1_000_000L;
        StructureStart start = StructureStart.INVALID_START;
        ChunkPos chunk = null;
        for (int i = 0; i < 8 && !start.isValid(); i++) {
            chunk = VillageTests.villagerKingdomChunk(level, new ChunkPos(
                    (int) (run % 300) * 24 + i * 40, -20_000 + slot * 3_000 - (int) (run / 300 % 300) * 24));
            start = VillagePlacer.place(level, structure, chunk);
        }
        helper.assertTrue(start.isValid(), "no " + kind + " fits on the flat test world near " + chunk);
        BoundingBox all = start.getBoundingBox();
        // Keep the settlement and its surroundings loaded for the whole run.
        for (int cx = (all.minX() >> 4) - 2; cx <= (all.maxX() >> 4) + 2; cx++) {
            for (int cz = (all.minZ() >> 4) - 2; cz <= (all.maxZ() >> 4) + 2; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        List<VillageBuildingPiece> buildings = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof VillageBuildingPiece building) buildings.add(building);
        }
        AABB area = AABB.of(all).inflate(8, 16, 8);
        // Every bed, door and job block in the buildings, and whether beds and doors ever got used.
        Map<BlockPos, Boolean> beds = new LinkedHashMap<>();
        Map<BlockPos, Boolean> doors = new LinkedHashMap<>();
        Set<BlockPos> jobs = new HashSet<>();
        for (VillageBuildingPiece building : buildings) {
            BoundingBox box = building.getBoundingBox();
            for (BlockPos pos : BlockPos.betweenClosed(
                    box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                BlockState s = level.getBlockState(pos);
                // Only the head half of a bed and the lower half of a door are kept, so each bed
                // and door is counted once, not twice.
                if (s.getBlock() instanceof BedBlock && s.getValue(BedBlock.PART) == BedPart.HEAD) {
                    beds.put(pos.immutable(), false);
                } else if (s.getBlock() instanceof DoorBlock && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                    doors.put(pos.immutable(), false);
                } else if (PoiTypes.forState(s).filter(VillagerProfession.ALL_ACQUIRABLE_JOBS).isPresent()) {
                    jobs.add(pos.immutable());
                }
            }
        }
        Map<UUID, Watched> watched = new LinkedHashMap<>();
        long t0 = level.getGameTime();
        // Only mobs standing in the area when the run starts are watched. Anybody born or spawned
        // later is never looked at.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, candidate ->
                candidate instanceof Villager || candidate instanceof GuardEntity
                        || candidate instanceof BuilderEntity || candidate instanceof AbstractKnight)) {
            watched.put(mob.getUUID(), new Watched(mob, describe(mob), t0));
        }
        int days = days();
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(true, level.getServer());
        level.setDayTime(0);
        // The sprint is 200 ticks longer than the watch, so it is still running on the tick the
        // end check fires.
        level.getServer().tickRateManager().requestGameToSprint(days * DAY + 200);
        CybeRo.LOGGER.info("LIFE TEST: a {} at {} with {} people, {} beds, {} doors, {} job blocks: {} days",
                kind, all.getCenter().toShortString(),
                watched.size(), beds.size(), doors.size(), jobs.size(), days);
        // Everything that should be looked at twice before it's called a problem.
        Map<BlockPos, Integer> cantReach = new HashMap<>();
        Map<BlockPos, String> cantReachWho = new HashMap<>();
        Map<BlockPos, Integer> navStuck = new HashMap<>();
        Map<BlockPos, String> stuckDetail = new HashMap<>();
        List<String> problems = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Locator where = new Locator(buildings);
        // This is a one-element array so the tick and fall lambdas can flip it. Once true, every
        // later tick and fall event is ignored.
        boolean[] done = {false};
        Map<Integer, Watched> byId = new HashMap<>();
        watched.values().forEach(w -> byId.put(w.mob.getId(), w));
        // A fall of more than three blocks is a problem, and the place of the fall is where the
        // mob last stood on the ground (its feet have left the step behind by the time it lands).
        Consumer<LivingFallEvent> fallListener = event -> {
            Watched w = byId.get(event.getEntity().getId());
            // Falls of three blocks or less are ignored. Falls reported after the run ended are
            // dropped, even if the listener is still attached.
            if (w != null && !done[0] && event.getDistance() > 3) {
                problems.add(String.format(Locale.ROOT,
                        "%s fell %.1f blocks from %s (standing on %s) to %s", w.who, event.getDistance(),
                        where.exact(w.lastGround), w.lastGroundOn, where.exact(w.mob.position())));
            }
        };
        NeoForge.EVENT_BUS.addListener(fallListener);

        // Doors and ground positions are checked every tick. Everything else is checked once a
        // second.
        helper.onEachTick(() -> {
            if (done[0]) return;
            long now = level.getGameTime();
            for (Watched w : watched.values()) {
                if (w.mob.isAlive() && w.mob.onGround()) {
                    w.lastGround = w.mob.position();
                    w.lastGroundOn = w.mob.getBlockStateOn().getBlock().getName().getString();
                }
            }
            // A door opening is only seen an instant, so doors are checked every tick.
            for (Map.Entry<BlockPos, Boolean> door : doors.entrySet()) {
                if (!door.getValue()) {
                    BlockState state = level.getBlockState(door.getKey());
                    if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN)) {
                        door.setValue(true);
                    }
                }
            }
            // One look per second, counted from t0 rather than from the world clock.
            if ((now - t0) % SAMPLE != 0) return;
            long time = level.getDayTime() % DAY;
            // Night is day time 12,500 to 23,499. Stillness is never counted then, and beds are
            // only checked then.
            boolean night = time >= 12_500 && time < 23_500;
            if (night) {
                // Anybody asleep in any bed of the settlement at night counts as that bed used.
                for (Map.Entry<BlockPos, Boolean> bed : beds.entrySet()) {
                    BlockState state = level.getBlockState(bed.getKey());
                    if (!bed.getValue() && state.getBlock() instanceof BedBlock
                            && state.getValue(BedBlock.OCCUPIED)) {
                        bed.setValue(true);
                    }
                }
            }
            for (Watched w : watched.values()) {
                Mob mob = w.mob;
                if (!mob.isAlive()) {
                    // A death is reported once. Later looks at the dead mob find the "died" event
                    // and skip it.
                    if (w.events.stream().noneMatch(e -> e.startsWith("died"))) {
                        DamageSource last = mob.getLastDamageSource();
                        String text = "died at " + where.of(w.last)
                                + (last == null ? "" : " (" + last.getMsgId() + ")");
                        w.events.add(text);
                        problems.add(w.who + " " + text);
                    }
                    continue;
                }
                BlockPos here = mob.blockPosition();
                w.last = here;
                DamageSource src = mob.getLastDamageSource();
                // A hurt is only counted when health fell since the last look, and it is put down
                // to the latest damage source. Several hits within one second count once, and
                // healing in between can hide a hit.
                if (src != null && mob.getHealth() < w.health) {
                    w.hurt.merge(src.getMsgId() + " at " + where.of(here), 1, Integer::sum);
                }
                w.health = mob.getHealth();
                // A mob only counts as having left once it is 40 blocks beyond the area, which is
                // itself 8 blocks wider and 16 taller than the settlement. "Left" is recorded
                // once, even if the mob comes back.
                if (!area.inflate(40).contains(mob.position())
                        && w.events.stream().noneMatch(e -> e.startsWith("left"))) {
                    w.events.add("left the settlement near " + here.toShortString()
                            + " on day " + (1 + (now - t0) / DAY));
                }
                // This is horizontal distance from the anchor. A vertical change of more than one
                // block also counts as moving, so climbing stairs in place is not standing still.
                double moved = Math.sqrt(Math.pow(here.getX() - w.anchor.getX(), 2)
                        + Math.pow(here.getZ() - w.anchor.getZ(), 2));
                // Moving, sleeping or night moves the anchor to the current spot. So the still
                // time starts fresh each morning and after every nap.
                if (moved > STILL_RADIUS || Math.abs(here.getY() - w.anchor.getY()) > 1
                        || mob.isSleeping() || night) { // asleep never counts as stuck
                    w.anchor = here;
                    w.anchorSince = now;
                } else if (!night && !excused(mob, level, here)) {
                    long still = now - w.anchorSince;
                    if (still > w.stillLongest) {
                        w.stillLongest = still;
                        w.stillWhere = here;
                    }
                    // Each mob is reported stuck at most once per run, at the first look past
                    // three minutes.
                    if (still >= STUCK_TICKS && !w.reportedStuck) {
                        w.reportedStuck = true;
                        problems.add(String.format(Locale.ROOT,
                                "%s stood stuck %d s (day %d, time %d) at %s",
                                w.who, still / 20, 1 + (now - t0) / DAY, time, detail(mob, where)));
                    }
                }
                if (mob instanceof Villager v) {
                    // The brain says the walk target can't be reached and it's one of the
                    // villager's own places: every second it gets no closer for five seconds
                    // counts against that target.
                    if (v.getBrain().getMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE).isPresent()) {
                        v.getBrain().getMemory(MemoryModuleType.WALK_TARGET)
                                .map(WalkTarget::getTarget)
                                .map(t -> t.currentBlockPosition())
                                .filter(t -> mine(v, t))
                                .ifPresent(target -> {
                                    double d = mob.position().distanceTo(Vec3.atCenterOf(target));
                                    // Progress resets the clock only if it gains more than one
                                    // block on the best distance so far. Changing target always
                                    // resets it.
                                    if (!target.equals(w.reachTarget) || d < w.reachBest - 1) {
                                        w.reachTarget = target;
                                        w.reachBest = d;
                                        w.reachBestAt = now;
                                    } else if (now - w.reachBestAt >= REACH_STALL_TICKS) {
                                        cantReach.merge(target, 1, Integer::sum);
                                        // Only the first villager to stall at a target is named in
                                        // the report.
                                        cantReachWho.putIfAbsent(target, w.who + " from " + where.of(here));
                                    }
                                });
                    }
                } else if (mob instanceof PathfinderMob pathMob) {
                    boolean stuck = pathMob.getNavigation().isStuck();
                    // Counting only the moment navigation becomes stuck makes one long stuck spell
                    // count once, not once per second.
                    if (stuck && !w.navStuck) {
                        navStuck.merge(here, 1, Integer::sum);
                        stuckDetail.putIfAbsent(here, w.who + " " + detail(mob, where));
                    }
                    w.navStuck = stuck;
                }
            }
            // This runs once: done is set first, and the fall listener, sprint and chunk forcing
            // are all undone before the report is written.
            if (now - t0 >= days * DAY) {
                done[0] = true;
                NeoForge.EVENT_BUS.unregister(fallListener);
                level.getServer().tickRateManager().stopSprinting();
                for (int cx = (all.minX() >> 4) - 2; cx <= (all.maxX() >> 4) + 2; cx++) {
                    for (int cz = (all.minZ() >> 4) - 2; cz <= (all.maxZ() >> 4) + 2; cz++) {
                        level.setChunkForced(cx, cz, false);
                    }
                }
                // Long or repeated stalls at one place are problems; short or rare ones are notes,
                // each with the first mob it happened to.
                cantReach.forEach((target, n) -> {
                    // 15 seconds or more at one target is a problem; less is a note.
                    if (n >= 15)
                        problems.add(String.format(Locale.ROOT,
                                "%s couldn't reach %s (%d s in all)", cantReachWho.get(target), where.of(target), n));
                    else
                        notes.add(String.format(Locale.ROOT,
                                "%s couldn't reach %s for a moment (%d s)", cantReachWho.get(target), where.of(target), n));
                });
                navStuck.forEach((pos, n) -> {
                    (n >= 3 ? problems : notes).add(String.format(Locale.ROOT,
                            "a path got stuck %d time(s) at %s; the first: %s", n, where.of(pos),
                            stuckDetail.get(pos)));
                });
                beds.forEach((pos, used) -> {
                    if (!used) {
                        // Free tickets or a claimed bed: either way, nobody lay down in it.
                        boolean kept = level.getPoiManager().getFreeTickets(pos) == 0;
                        notes.add("bed never slept in: " + where.of(pos) + (kept ? " (claimed)" : " (free)"));
                    }
                });
                doors.forEach((pos, used) -> {
                    if (!used) notes.add("door never opened: " + where.of(pos));
                });
                // Job blocks no living villager claims are notes; jobless villagers alongside them
                // are a problem.
                Set<BlockPos> taken = new HashSet<>();
                for (Watched w : watched.values()) {
                    Mob mob = w.mob;
                    // Dead villagers' job sites are not counted as taken, so their blocks show up
                    // as untaken.
                    if (!(mob instanceof Villager v && v.isAlive())) continue;
                    v.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                            .map(GlobalPos::pos)
                            .ifPresent(taken::add);
                }
                List<String> untaken = new ArrayList<>();
                for (BlockPos job : jobs) {
                    if (!taken.contains(job)) {
                        untaken.add(level.getBlockState(job).getBlock().getName().getString()
                                + " at " + where.of(job));
                    }
                }
                untaken.forEach(j -> notes.add("job block nobody took: " + j));
                // Only living adults count as jobless; babies can't take a profession.
                long jobless = watched.values().stream()
                        .filter(w -> w.mob instanceof Villager v && v.isAlive() && !v.isBaby()
                                && v.getVillagerData().getProfession() == VillagerProfession.NONE)
                        .count();
                // Jobless villagers alone, or unused job blocks alone, are not a problem. Only the
                // two together are.
                if (jobless > 0 && !untaken.isEmpty()) {
                    problems.add(jobless + " villager(s) without a job while " + untaken.size()
                            + " job block(s) stand unused (see the notes)");
                }
                write(kind, days, all, watched, problems, notes, where);
                if (problems.isEmpty()) {
                    helper.succeed();
                } else {
                    helper.fail(problems.size() + " problem(s) in the " + kind + "'s life: see "
                            + "run/life_test/ (" + problems.get(0) + ")");
                }
            }
        });
    }

    /** Where a mob stands and what it's doing, in enough digits to find it again. */
    private static String detail(Mob m, Locator where) {
        BlockPos target = m.getNavigation().getTargetPos();
        String goals = m.goalSelector.getAvailableGoals().stream()
                .filter(WrappedGoal::isRunning)
                .map(g -> g.getGoal().getClass().getSimpleName()).collect(Collectors.joining(", "));
        return where.exact(m.position())
                + " on " + m.getBlockStateOn().getBlock().getName().getString()
                + (target != null ? ", going to " + where.of(target) : "")
                + (goals.isEmpty() ? "" : ", doing " + goals);
    }

    /** Is this target one of this villager's own places: home, job, a job it's heading for, or the meeting point? */
    private static boolean mine(Villager v, BlockPos target) {
        for (MemoryModuleType<GlobalPos> memory : List.of(
                MemoryModuleType.HOME,
                MemoryModuleType.JOB_SITE,
                MemoryModuleType.POTENTIAL_JOB_SITE,
                MemoryModuleType.MEETING_POINT)) {
            // The target must be strictly within 2 blocks of the remembered place. So the bed foot
            // or a block beside a job site still counts as the villager's own place.
            if (v.getBrain().getMemory(memory).map(g -> g.pos().closerThan(target, 2)).orElse(false)) return true;
        }
        return false;
    }

    /**
     * Anybody that is supposed to stand still here: a guard on watch or near its home, a knight
     * near its home or its night post, a villager at its job or near the meeting point, or a child.
     */
    private static boolean excused(Mob m, ServerLevel level, BlockPos pos) {
        if (m instanceof GuardEntity g) {
            // A guard with any watch assignment is always excused, wherever it stands.
            return g.getWatch() != null || (g.getHome() != null && g.getHome().closerThan(pos, 3));
        }
        if (m instanceof AbstractKnight k) {
            // Knights get a wider allowance at home (6 blocks) than guards (3).
            return (k.getHome() != null && k.getHome().closerThan(pos, 6))
                    || (k.getNightPost() != null && k.getNightPost().closerThan(pos, 3));
        }
        if (m instanceof Villager v) {
            if (v.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                    .map(j -> j.pos().closerThan(pos, 3)).orElse(false)) {
                return true;
            }
            if (v.getBrain().getMemory(MemoryModuleType.MEETING_POINT)
                    .map(j -> j.pos().closerThan(pos, 8)).orElse(false)) {
                return true;
            }
            return v.isBaby(); // children play
        }
        return false;
    }

    private static String describe(Mob m) {
        // The first four characters of the UUID are short and readable but not unique. Two mobs
        // can share a label in the report.
        String id = m.getStringUUID().substring(0, 4);
        if (m instanceof Villager v) {
            return "villager " + id + (v.isBaby() ? " (baby)" : "");
        }
        if (m instanceof GuardEntity g) {
            return "guard " + id + (g.getWatch() != null ? " (on watch)" : "");
        }
        if (m instanceof AbstractKnight k) {
            return m.getType().toShortString() + " " + id + (k.getNightPost() != null ? " (night watch)" : "");
        }
        // Anything not matched above is a builder, since only these four kinds are ever watched.
        return "builder " + id;
    }

    /** Turns a world position into {@code x, y, z [template x, y, z]}. */
    private record Locator(List<VillageBuildingPiece> buildings) {

        String exact(Vec3 p) {
            // BlockPos.containing floors each coordinate, so negative fractions go down a block,
            // for example -0.3 becomes -1.
            return String.format(Locale.ROOT, "%.2f, %.2f, %.2f (%s)", p.x, p.y, p.z, of(BlockPos.containing(p)));
        }

        /** {@code world [template x, y, z]}, or {@code [outside]} if no building holds this block. */
        String of(BlockPos pos) {
            for (VillageBuildingPiece building : buildings) {
                if (building.getBoundingBox().isInside(pos)) {
                    // Undo the building's rotation to get the template's own coordinates.
                    BlockPos local = StructureTemplate.transform(pos.subtract(building.position()),
                            Mirror.NONE, inverse(building.rotation()), BlockPos.ZERO);
                    String name = building.templateName();
                    // Keep only the part of the template name after the last slash. A name without
                    // a slash stays whole, because lastIndexOf gives -1.
                    name = name.substring(name.lastIndexOf('/') + 1);
                    return pos.toShortString() + " [" + name + " " + local.getX() + ", "
                            + local.getY() + ", " + local.getZ() + "]";
                }
            }
            return pos.toShortString() + " [outside]";
        }

        /**
         * A half turn and no rotation are their own inverses; only the quarter turns swap.
         */
        private static Rotation inverse(Rotation r) {
            return switch (r) {
                case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
                case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
                default -> r;
            };
        }
    }

    private static void write(String kind, int days, BoundingBox all,
                              Map<UUID, Watched> watched, List<String> problems,
                              List<String> notes, Locator where) {
        List<String> out = new ArrayList<>();
        out.add("LIFE TEST: a " + kind + " at " + all.getCenter().toShortString()
                + ", " + days + " in-game day(s), "
                + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        out.add("Places: world x, y, z [building template x, y, z, as the building scripts draw it].");
        out.add("");
        out.add("PROBLEMS (" + problems.size() + "):");
        problems.forEach(p -> out.add("  " + p));
        out.add("");
        out.add("NOTES (" + notes.size() + "):");
        // Notes are sorted so the same places group together. Problems keep the order in which
        // they happened.
        notes.stream().sorted().forEach(n -> out.add("  " + n));
        out.add("");
        out.add("PEOPLE (" + watched.size() + "): longest still by day (awake, not excused), "
                + "what hurt them, events");
        for (Watched w : watched.values()) {
            StringBuilder line = new StringBuilder("  " + w.who);
            if (w.mob instanceof Villager v) {
                line.append(" ").append(v.getVillagerData().getProfession().name());
            }
            line.append(String.format(Locale.ROOT, ": still %d s", w.stillLongest / 20));
            if (w.stillWhere != null) line.append(" at ").append(where.of(w.stillWhere));
            if (!w.hurt.isEmpty()) line.append("; hurt: ").append(w.hurt);
            if (!w.events.isEmpty()) line.append("; ").append(String.join("; ", w.events));
            out.add(line.toString());
        }
        try {
            // The path is relative to the working directory, which is why the messages point at
            // run/life_test.
            Path dir = Path.of("life_test");
            Files.createDirectories(dir);
            // The name is stamped to the second, so two runs of the same kind finishing in the
            // same second overwrite each other.
            Path file = dir.resolve(kind + "_"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".txt");
            Files.write(file, out);
            CybeRo.LOGGER.info("LIFE TEST: {} problem(s), {} note(s): run/{}",
                    problems.size(), notes.size(), file.toString().replace('\\', '/'));
        } catch (IOException e) {
            CybeRo.LOGGER.error("LIFE TEST: can't write the report", e);
        }
    }
}
