package com.cybero.world;

import com.cybero.CybeRo;
import com.cybero.config.ServerConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Opens Nether incursions at villages on its own: between dusk and midnight,
 * at the bells of villages near players. Remembers when someone first entered
 * the Nether, which villages are resting, and which had no room for a rift.
 */
public class NaturalIncursions extends SavedData {

    private static final String NAME = "sundered_realms_natural_incursions";

    /** How often we look. */
    private static final int ROLL_EVERY = 200;
    /** Time of day from which rifts may open. */
    public static final long DUSK = 12500;
    /** Time of day until which rifts may open. */
    public static final long MIDNIGHT = 18000;

    /** How many rolls fall between dusk and midnight. */
    private static final double ROLLS_A_NIGHT = 27.5;
    /** Gold ingots from which a village counts as rich. */
    private static final int RICH = 20;
    /** The largest gold factor a village can have. */
    private static final double MOST = 3.0;
    /** How long we wait before asking a village with no nearby room again. */
    private static final long NO_ROOM_WAIT = 24000;

    /** Advancement granted on first entering the Nether. */
    private static final ResourceLocation ENTER_THE_NETHER =
            ResourceLocation.withDefaultNamespace("story/enter_the_nether");

    /** The (Overworld) day on which someone first entered the Nether, or -1. */
    private long netherDay = -1;
    /** Bell pos -> game time this village last started resting. */
    private final Map<Long, Long> rested = new HashMap<>();
    /** Bell pos -> game time this village last had an incursion we could find no room for. */
    private final Map<Long, Long> noRoom = new HashMap<>();

    /** What came of trying to start an incursion at a bell. */
    public enum Outcome { STARTED, RESTING, SPARED, NO_ROOM, UNLUCKY, ALREADY_ACTIVE, HELD }

    public static NaturalIncursions get(ServerLevel level) {
        // Kept in the Overworld's storage, whichever level asks.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NaturalIncursions::new, NaturalIncursions::load, null),
                NAME);
    }

    public static void tick(ServerLevel level) {
        // Only the Overworld rolls, once every 200 game ticks; other levels share its data, so
        // rolling there too would roll twice.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % ROLL_EVERY != 0) return;
        NaturalIncursions data = get(level);
        data.watchTheNether(level);

        long now = level.getGameTime();
        // Entries past their wait are dropped, as are any stamped in the future, which a game time
        // set back would otherwise hold for a very long while. The single bar makes both maps
        // always pruned before dirtiness is judged.
        if (data.rested.values().removeIf(t -> now - t >= restTicks() || t > now)
                | data.noRoom.values().removeIf(t -> now - t >= NO_ROOM_WAIT || t > now)) {
            data.setDirty();
        }

        // Pruning above still runs when incursions are off or it is daytime, so the maps do not
        // keep stale entries.
        if (!ServerConfig.NATURAL_INCURSIONS.get()
                || !opensTonight(level.getDayTime(), data.netherDay,
                        ServerConfig.INCURSIONS_NEED_NETHER.get())) return;

        // Every village is rolled at the richest village's chance; tryStart then
        // keeps only the share that fits the village's own gold.
        double best = chancePerRoll(MOST / ServerConfig.INCURSION_NIGHTS.get());
        // One roll per village per pass, even when several players stand near the same bell.
        Set<Long> looked = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            Optional<BlockPos> bell = VillageScan.findBell(level, player.blockPosition(), 64);
            if (bell.isEmpty() || !looked.add(bell.get().asLong())) continue;
            if (level.getRandom().nextDouble() < best) {
                Outcome outcome = data.tryStart(level, bell.get(), false);
                CybeRo.LOGGER.debug("A natural Nether incursion at the village at {}: {}",
                        bell.get(), outcome);
            }
        }
    }

    /**
     * Whether a rift may open now: between dusk and midnight and, if
     * {@code needNether}, only from the night after someone first entered the Nether.
     */
    public static boolean opensTonight(long dayTime, long netherDay, boolean needNether) {
        // floorMod keeps the time of day in 0..23999 even for negative day times.
        long t = Math.floorMod(dayTime, 24000L);
        if (t < DUSK || t >= MIDNIGHT) return false;
        // With needNether and nobody in the Nether yet, nothing opens.
        return !needNether || netherDay >= 0 && Math.floorDiv(dayTime, 24000L) > netherDay;
    }

    /**
     * The per-roll chance that, over one night's rolls, adds up to {@code perNight}.
     */
    static double chancePerRoll(double perNight) {
        // Solves 1 - (1 - p)^27.5 = perNight for p. For perNight 0.5, p is about 0.0249. The cap
        // of 0.95 keeps the base of the power above zero.
        return 1 - Math.pow(1 - Math.min(0.95, perNight), 1.0 / ROLLS_A_NIGHT);
    }

    /**
     * How much more often a village is picked, by the gold ingots it holds.
     */
    public static double goldFactor(int ingots) {
        // 0 ingots gives 0.5, 1 to 19 gives 1, 20 to 63 gives 2, and 64 or more gives 3.
        return ingots <= 0 ? 0.5 : ingots >= 64 ? MOST : ingots >= RICH ? 2 : 1;
    }

    /** Is {@code bell}'s village on the list of those made safe? 0 spares none, 1 spares all. */
    public static boolean isSpared(long levelSeed, BlockPos bell, double share) {
        // The answer depends only on the seed and the bell, so a village stays spared or unspared
        // across rolls and restarts.
        return RandomSource.create(levelSeed ^ bell.asLong() * 0x9E3779B97F4A7C15L)
                .nextDouble() < share;
    }

    private static long restTicks() {
        // The configured rest is in days of 24000 ticks.
        return ServerConfig.INCURSION_VILLAGE_REST.get() * 24000L;
    }

    /**
     * Start an incursion at this village, if the rules allow.
     *
     * <p>{@code forced} skips the rest, spared, no-room and gold checks.
     */
    public Outcome tryStart(ServerLevel level, BlockPos at, boolean forced) {
        long now = level.getGameTime();

        // Long.MIN_VALUE / 2 stands in for "never rested"; now minus it cannot overflow for any
        // game time in use, so the difference is always large.
        if (!forced && now - rested.getOrDefault(at.asLong(), Long.MIN_VALUE / 2) < restTicks()) {
            return Outcome.RESTING;
        }
        if (!forced && isSpared(level.getSeed(), at,
                ServerConfig.INCURSION_SPARED_VILLAGES.get())) {
            return Outcome.SPARED;
        }
        if (!forced && now - noRoom.getOrDefault(at.asLong(), Long.MIN_VALUE / 2) < NO_ROOM_WAIT) {
            return Outcome.NO_ROOM;
        }

        IncursionManager manager = IncursionManager.get(level);
        // This check applies even when forced.
        if (manager.nearest(at, 128).isPresent()) return Outcome.ALREADY_ACTIVE;

        double nights = ServerConfig.INCURSION_NIGHTS.get();
        if (!forced) {
            // Dividing by the richest village's chance turns the outer roll at that chance into
            // this village's own chance. For MOST gold, keep is 1.
            double keep = chancePerRoll(goldFactor(VillageScan.scanGold(level, at).ingots()) / nights)
                    / chancePerRoll(MOST / nights);
            if (level.getRandom().nextDouble() >= keep) return Outcome.UNLUCKY;
        }

        IncursionManager.Started started = manager.start(level, at, null, true, true);
        if (started.incursion() != null) return Outcome.STARTED;
        // Only the no-room failure is remembered; other failures leave no mark, so the next roll
        // may try again.
        return switch (started.failure()) {
            case NO_ROOM -> {
                noRoom.put(at.asLong(), now);
                setDirty();
                yield Outcome.NO_ROOM;
            }
            case HELD -> Outcome.HELD;
            default -> Outcome.ALREADY_ACTIVE;
        };
    }

    /** The village rests for a while. */
    public void rest(BlockPos at, long now) {
        rested.put(at.asLong(), now);
        setDirty();
    }

    private void watchTheNether(ServerLevel overworld) {
        // Once set, the Nether day is never cleared.
        if (netherDay >= 0) return;
        MinecraftServer server = overworld.getServer();
        ServerLevel nether = server.getLevel(Level.NETHER);
        boolean been = nether != null && !nether.players().isEmpty();

        // Current occupants aren't needed: any online player holding the
        // advancement has been there.
        AdvancementHolder advancement = server.getAdvancements().get(ENTER_THE_NETHER);
        if (!been && advancement != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.getAdvancements().getOrStartProgress(advancement).isDone()) {
                    been = true;
                    break;
                }
            }
        }
        if (!been) return;

        // The day is stored so that opensTonight waits for a later day.
        netherDay = Math.floorDiv(overworld.getDayTime(), 24000L);
        setDirty();
        CybeRo.LOGGER.info("Someone went to the Nether (day {}): Nether rifts may open" +
                " from the next night", netherDay);
    }

    public long getNetherDay() { return netherDay; }

    // --- persistence ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("NetherDay", netherDay);
        tag.put("Rested", saveTimes(rested));
        tag.put("NoRoom", saveTimes(noRoom));
        return tag;
    }

    private static NaturalIncursions load(CompoundTag tag, HolderLookup.Provider registries) {
        NaturalIncursions data = new NaturalIncursions();
        // A missing tag means nobody has been to the Nether yet.
        data.netherDay = tag.contains("NetherDay") ? tag.getLong("NetherDay") : -1;
        loadTimes(tag.getList("Rested", Tag.TAG_COMPOUND), data.rested);
        loadTimes(tag.getList("NoRoom", Tag.TAG_COMPOUND), data.noRoom);
        return data;
    }

    private static ListTag saveTimes(Map<Long, Long> times) {
        ListTag list = new ListTag();
        times.forEach((bell, time) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("Bell", bell);
            t.putLong("Time", time);
            list.add(t);
        });
        return list;
    }

    private static void loadTimes(ListTag list, Map<Long, Long> into) {
        for (Tag t : list) {
            // The list was read as compounds only, so this cast holds.
            CompoundTag c = (CompoundTag) t;
            into.put(c.getLong("Bell"), c.getLong("Time"));
        }
    }
}
