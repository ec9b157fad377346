/*
 * Tracks one captured village from capture until it breaks. The constructor or `load` fills
 * `pending` with packed block positions. Each loaded `tick` then pays back time owed from unloaded
 * gaps. Once a second it checks the leader, refreshes the boss bar, lets idle piglins convert
 * nearby blocks and herds strays home. On fixed schedules it also adds reinforcements from the
 * rift and rescans for new blocks. `aliveGarrison` prunes dead ids as a side effect, and
 * `loadGrace` only counts down inside `tick`. `loadGrace`, `owed` and `carry` are not saved, so
 * they reset on every load.
 */
package com.cybero.world;

import com.cybero.CybeRo;
import com.cybero.config.ServerConfig;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.registry.ModEntityTypes;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

/**
 * A village captured by piglins: the garrison rebuilds its blocks, the rift sends reinforcements,
 * and the stronghold breaks once its leader is gone. Only ticks while its center is loaded; time
 * spent unloaded is paid back as owed work on the next loaded tick.
 */
public class Settlement {
    /** Seconds to convert every block; sites with fewer blocks than this go at one block a second. */
    private static final double REBUILD_SECONDS = 3600.0;
    /** Game ticks between garrison reinforcements. */
    private static final int TRICKLE_TICKS = 2400;
    /** Players within this distance of the center see the boss bar. */
    private static final int BAR_RADIUS = 96;
    /**
     * Largest distance from a worker to a block's centre at which the block is converted on the
     * spot. It is compared squared, so 64; beyond it the worker walks toward the block instead.
     */
    private static final double WORK_REACH = 8.0;
    /** How far a garrison member may wander before it walks back; inside this band nothing is forced. */
    private static final int HOME_RADIUS = 40;
    /** Ticks after loading during which a missing leader or garrison member is not yet counted as dead. */
    private static final int LOAD_GRACE_TICKS = 100;

    /**
     * Loot table that `stockSupplies` assigns to empty chests near the centre.
     */
    private static final ResourceKey<LootTable> SUPPLIES = ResourceKey.create(Registries.LOOT_TABLE,
            CybeRo.id("chests/stronghold_supplies"));

    private final UUID id;
    private final BlockPos center;
    private final NetherRiftEntity.Size size;
    @Nullable
    private final UUID riftId;
    private final Vec3 riftDoor;
    @Nullable
    private UUID leader;
    private final List<UUID> garrison = new ArrayList<>();
    private final int garrisonCap;
    private final boolean generatedVillage;
    /**
     * Packed `BlockPos` longs still to convert, in no fixed order, because `convertAt` removes
     * entries by swapping in the last one.
     */
    private final LongArrayList pending = new LongArrayList();
    /**
     * Counts every position ever queued, from the constructor and from each `rescan`. It drives
     * both `rate` and the bar's denominator.
     */
    private int total;
    /**
     * Counts only blocks actually replaced, so it can stay below `total` when positions are
     * dropped without converting.
     */
    private int converted;
    /**
     * Game time of the last loaded tick; `tick` does not move it while the centre is unloaded, so
     * the next loaded tick sees the whole gap.
     */
    private long lastTick;
    private long nextTrickle;
    private long nextRescan;
    /** Blocks owed for time that passed between loaded ticks. */
    private double owed;
    /** Fractional rebuild credit carried between work rounds so fractional rates still land. */
    private double carry;
    /**
     * Once set, `tick` returns immediately and `SettlementManager.nearest` can skip this site.
     */
    private boolean ruined;
    /** 20× rebuild pace. */
    private boolean fast;
    /** Grace before a missing leader or garrison member counts as dead. */
    private int loadGrace = LOAD_GRACE_TICKS;
    /**
     * Bar membership is not saved; `updateBar` rebuilds it from player positions each second.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.translatable("event.sundered_realms.stronghold"), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Package-private; reached through `SettlementManager.capture`. The garrison cap is 12 for a
     * GREAT rift and 8 otherwise. The village flag depends on whether a village structure piece
     * covers the centre. The first rescan comes 6000 ticks after creation, and nearby chests are
     * stocked at once.
     */
    Settlement(ServerLevel level, BlockPos center, NetherRiftEntity.Size size, NetherRiftEntity rift,
               @Nullable UUID leader, List<UUID> garrison) {
        this.id = UUID.randomUUID();
        this.center = center.immutable();
        this.size = size;
        this.riftId = rift.getUUID();
        this.riftDoor = rift.openingFloor();
        this.leader = leader;
        this.garrison.addAll(garrison);
        this.garrisonCap = size == NetherRiftEntity.Size.GREAT ? 12 : 8;
        this.generatedVillage = level.structureManager()
                .getStructureWithPieceAt(center, StructureTags.VILLAGE).isValid();
        pending.addAll(VillageConversion.gather(level, center));
        total = pending.size();
        lastTick = level.getGameTime();
        nextTrickle = level.getGameTime() + TRICKLE_TICKS;
        nextRescan = level.getGameTime() + 6000L;
        stockSupplies(level);
        CybeRo.LOGGER.info("Piglin stronghold at {}: {} blocks to rebuild, {} in the garrison",
                center.toShortString(), total, this.garrison.size());
    }

    /**
     * The size index is clamped to 0..1, so only the first two `Size` constants can come back. A
     * missing centre falls back to the origin. `lastTick` is restored, so the first loaded tick
     * after a load measures the gap from the saved time.
     */
    private Settlement(CompoundTag tag) {
        id = tag.getUUID("Id");
        center = NbtUtils.readBlockPos(tag, "Center").orElse(BlockPos.ZERO);
        size = NetherRiftEntity.Size.values()[Mth.clamp(tag.getInt("Size"), 0, 1)];
        riftId = tag.hasUUID("Rift") ? tag.getUUID("Rift") : null;
        riftDoor = new Vec3(tag.getDouble("DoorX"), tag.getDouble("DoorY"), tag.getDouble("DoorZ"));
        leader = tag.hasUUID("Leader") ? tag.getUUID("Leader") : null;
        // Each garrison id is stored as an int-array UUID; `save` writes them with `createUUID` in
        // the same form.
        for (Tag g : tag.getList("Garrison", Tag.TAG_INT_ARRAY)) {
            garrison.add(NbtUtils.loadUUID(g));
        }
        garrisonCap = tag.getInt("GarrisonCap");
        generatedVillage = tag.getBoolean("Generated");
        pending.addAll(LongArrayList.wrap(tag.getLongArray("Pending")));
        total = tag.getInt("Total");
        converted = tag.getInt("Converted");
        lastTick = tag.getLong("LastTick");
        nextTrickle = tag.getLong("NextTrickle");
        nextRescan = tag.getLong("NextRescan");
        ruined = tag.getBoolean("Ruined");
        fast = tag.getBoolean("Fast");
    }

    public static Settlement load(CompoundTag tag) {
        return new Settlement(tag);
    }

    /**
     * Writes the same keys that the private load constructor reads. `Rift` and `Leader` are
     * omitted when null and read back as null.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.put("Center", NbtUtils.writeBlockPos(center));
        tag.putInt("Size", size.ordinal());
        if (riftId != null) {
            tag.putUUID("Rift", riftId);
        }
        tag.putDouble("DoorX", riftDoor.x);
        tag.putDouble("DoorY", riftDoor.y);
        tag.putDouble("DoorZ", riftDoor.z);
        if (leader != null) {
            tag.putUUID("Leader", leader);
        }
        ListTag garrisonList = new ListTag();
        for (UUID g : garrison) {
            garrisonList.add(NbtUtils.createUUID(g));
        }
        tag.put("Garrison", garrisonList);
        tag.putInt("GarrisonCap", garrisonCap);
        tag.putBoolean("Generated", generatedVillage);
        tag.put("Pending", new LongArrayTag(pending.toLongArray()));
        tag.putInt("Total", total);
        tag.putInt("Converted", converted);
        tag.putLong("LastTick", lastTick);
        tag.putLong("NextTrickle", nextTrickle);
        tag.putLong("NextRescan", nextRescan);
        tag.putBoolean("Ruined", ruined);
        tag.putBoolean("Fast", fast);
        return tag;
    }

    public BlockPos getCenter() {
        return center;
    }

    public boolean isRuined() {
        return ruined;
    }

    public boolean toggleFast() {
        fast = !fast;
        return fast;
    }

    /**
     * Loading on every call, then the once-a-second steps, then reinforcements and the rescan. An
     * unloaded centre returns before anything changes, which is what lets `lastTick` span the
     * unloaded gap.
     */
    public void tick(ServerLevel level) {
        if (ruined || !level.isLoaded(center)) {
            return;
        }
        long now = level.getGameTime();
        if (loadGrace > 0) {
            loadGrace--;
        }
        long elapsed = now - lastTick;
        lastTick = now;
        // Time that passed while unloaded is owed and paid back in bursts of at most 300 blocks.
        if (elapsed > 40 && rebuilding(level)) {
            // Gaps of 40 ticks or less count as normal ticking. Example: 7200 blocks gives a rate
            // of 2 per second; a 2400-tick gap is 120 seconds, so 240 blocks are owed.
            owed += elapsed / 20.0 * rate();
        }
        if (owed >= 1.0) {
            // The owed value is truncated, so 240.7 pays 240 and leaves 0.7. `owed` drops by the
            // full n even if `pending` runs out first.
            int n = (int) Math.min(owed, 300.0);
            owed -= n;
            for (int i = 0; i < n && !pending.isEmpty(); i++) {
                // Owed work takes the last entry, which `convertAt` removes as a plain pop. A null
                // worker means no particles, sound or swing.
                convertAt(level, pending.size() - 1, null);
            }
        }
        // These steps run only when game time is a multiple of 20, so a tick skipped on that exact
        // time delays them a full second.
        if (now % 20 == 0) {
            // The leader check comes first; ruining returns before reinforcements and the rescan.
            if (leaderGone(level)) {
                ruin(level);
                return;
            }
            updateBar(level);
            if (rebuilding(level)) {
                work(level);
            }
            keepHome(level);
        }
        if (now >= nextTrickle) {
            // Catch up on missed reinforcements, at most a full garrison's worth.
            int due = (int) Math.min(garrisonCap, 1 + (now - nextTrickle) / TRICKLE_TICKS);
            // The next time is counted from now, not from the missed slot, so missed intervals are
            // not repeated.
            nextTrickle = now + TRICKLE_TICKS;
            for (int i = 0; i < due && aliveGarrison(level).size() < garrisonCap; i++) {
                reinforce(level);
            }
        }
        if (now >= nextRescan) {
            nextRescan = now + 6000L;
            rescan(level);
        }
    }

    /**
     * Blocks per second. 1800 blocks gives 0.5, raised to 1; 7200 gives 2; fast mode multiplies by
     * 20. `rescan` raising `total` can raise the rate.
     */
    private double rate() {
        return Math.max(1.0, total / REBUILD_SECONDS) * (fast ? 20.0 : 1.0);
    }

    /** Rebuilding needs blocks left, mob griefing on and the config option enabled. */
    private boolean rebuilding(ServerLevel level) {
        return !pending.isEmpty()
                && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && (!ServerConfig.SPEC.isLoaded()
                || ServerConfig.STRONGHOLDS_REBUILD.get());
    }

    /**
     * Runs once a second. `carry` turns a fractional rate into whole blocks: at 2.5 the first
     * second spends 2 and keeps 0.5, and the next spends 3. `carry` only grows while some piglin
     * is idle.
     */
    private void work(ServerLevel level) {
        List<Mob> workers = new ArrayList<>();
        for (LivingEntity alive : aliveGarrison(level)) {
            if (alive instanceof Piglin piglin && !piglin.isPassenger() && !InvaderTasks.isFighting(piglin)) {
                workers.add(piglin);
            }
        }
        if (workers.isEmpty()) {
            return;
        }
        carry += rate();
        int budget = (int) carry;
        carry -= budget;
        // The budget is split evenly across the idle piglins, each working the blocks nearest to it.
        int each = Math.max(1, (budget + workers.size() - 1) / workers.size());
        int start = budget;
        for (Mob worker : workers) {
            for (int i = 0; i < each && budget > 0 && !pending.isEmpty(); budget--, i++) {
                // `nearestPending` scans the whole list for every block converted.
                int index = nearestPending(worker.position());
                BlockPos pos = BlockPos.of(pending.getLong(index));
                if (worker.distanceToSqr(Vec3.atCenterOf(pos)) > WORK_REACH * WORK_REACH) {
                    InvaderTasks.walkTo(worker, Vec3.atBottomCenterOf(pos), 0.8F);
                    // A worker out of reach walks and stops its own share; later workers can still
                    // spend the remaining budget.
                    break;
                }
                convertAt(level, index, worker);
            }
            // Runs for every idle worker each second, whether or not it converted anything.
            replaceLivestock(level, worker);
        }
        // If every worker was still walking, convert one block anyway so the rebuild never stalls.
        if (budget == start && start > 0 && !pending.isEmpty()) {
            Mob worker = workers.get(level.getRandom().nextInt(workers.size()));
            // This fallback ignores `WORK_REACH`, so the block is converted even if the chosen
            // worker is far away.
            convertAt(level, nearestPending(worker.position()), worker);
        }
    }

    /** Index of the pending block closest to the given point. */
    private int nearestPending(Vec3 from) {
        // The starting index is replaced by the first entry, since every finite distance beats
        // `MAX_VALUE`; on ties the earliest index wins. Callers check that `pending` is not empty.
        int best = pending.size() - 1;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < pending.size(); i++) {
            cursor.set(pending.getLong(i));
            double d = from.distanceToSqr(cursor.getX() + 0.5, cursor.getY() + 0.5, cursor.getZ() + 0.5);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    private void convertAt(ServerLevel level, int index, @Nullable Mob worker) {
        // The entry is removed before any checks, so a position in an unloaded chunk, or one
        // `VillageConversion.convert` rejects, is dropped for good unless `rescan` queues it
        // again.
        BlockPos pos = BlockPos.of(pending.getLong(index));
        pending.set(index, pending.getLong(pending.size() - 1));
        pending.removeLong(pending.size() - 1);
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        BlockState to = VillageConversion.convert(state, pos, generatedVillage);
        if (to == null) {
            return;
        }
        // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: no neighbour updates, no shape propagation.
        level.setBlock(pos, to, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        converted++;
        if (worker != null) {
            // Level event 2001 plays the vanilla block-break effect for the old state's id.
            level.levelEvent(2001, pos, Block.getId(state));
            level.playSound(null, pos, to.getSoundType(level, pos, worker).getPlaceSound(),
                    SoundSource.BLOCKS, 0.7F, 0.8F);
            worker.swing(InteractionHand.MAIN_HAND, true);
        }
    }

    /** Swaps one farm animal near the worker for a hoglin that cannot be hunted. */
    private void replaceLivestock(ServerLevel level, Mob worker) {
        // Takes the first live cow, sheep, pig or chicken within 4 blocks of the worker, so each
        // worker replaces at most one animal per second.
        List<Mob> animals = level.getEntitiesOfClass(Mob.class, worker.getBoundingBox().inflate(4.0),
                e -> e.isAlive() && (e instanceof Cow || e instanceof Sheep || e instanceof Pig
                        || e instanceof Chicken));
        if (animals.isEmpty()) {
            return;
        }
        Mob animal = animals.get(0);
        Hoglin hoglin = EntityType.HOGLIN.create(level);
        // If no hoglin can be created, the animal is left alone.
        if (hoglin == null) {
            return;
        }
        hoglin.moveTo(animal.getX(), animal.getY(), animal.getZ(), animal.getYRot(), 0.0F);
        CompoundTag tag = new CompoundTag();
        // The `CannotBeHunted` flag is set by saving the hoglin to a tag, editing it and loading
        // it back.
        hoglin.saveWithoutId(tag);
        tag.putBoolean("CannotBeHunted", true);
        hoglin.load(tag);
        hoglin.setPersistenceRequired();
        NetherInvaders.markInvader(hoglin);
        level.sendParticles(ParticleTypes.POOF, animal.getX(), animal.getY() + 0.5, animal.getZ(), 12,
                0.3, 0.3, 0.3, 0.02);
        // The animal is discarded before the hoglin is added, at the same position and facing.
        animal.discard();
        level.addFreshEntity(hoglin);
    }

    /** Sends idle garrison members that strayed too far back to the center. */
    private void keepHome(ServerLevel level) {
        // Members within 40 blocks (1600 squared) of the centre's bottom, and any that are riding
        // or fighting, are left alone.
        Vec3 home = Vec3.atBottomCenterOf(center);
        for (LivingEntity alive : aliveGarrison(level)) {
            if (alive instanceof Mob mob && !mob.isPassenger() && !InvaderTasks.isFighting(mob)
                    && mob.distanceToSqr(home) > HOME_RADIUS * HOME_RADIUS) {
                InvaderTasks.walkTo(mob, home, 0.9F);
            }
        }
    }

    /**
     * Spawns nothing unless the rift is loaded and open and the leader still counts as present.
     */
    private void reinforce(ServerLevel level) {
        NetherRiftEntity rift = rift(level);
        if (rift == null || !rift.isOpen() || leaderGone(level)) {
            return;
        }
        float roll = level.getRandom().nextFloat();
        EntityType<? extends Mob> type;
        // Roll odds: 60% piglin, 20% brute, 10% berserker, 10% hoglin rider.
        if (roll < 0.6F) {
            type = EntityType.PIGLIN;
        } else if (roll < 0.8F) {
            type = EntityType.PIGLIN_BRUTE;
        } else if (roll < 0.9F) {
            type = ModEntityTypes.PIGLIN_BERSERKER.get();
        } else {
            type = ModEntityTypes.HOGLIN_RIDER.get();
        }
        Mob mob = InvaderTasks.spawnFromRift(level, rift, type, center);
        if (mob != null) {
            garrison.add(mob.getUUID());
            // A mount's passengers join too, so one call can add two ids. Because `tick` checks
            // the cap only before each call, this can leave the garrison one over the cap.
            for (Entity passenger : mob.getPassengers()) {
                garrison.add(passenger.getUUID());
            }
        }
    }

    /** Adds blocks that appeared since the last scan to the rebuild. */
    private void rescan(ServerLevel level) {
        // Only positions not currently pending are added, so `total` grows by the new ones and the
        // bar's fraction drops.
        LongOpenHashSet known = new LongOpenHashSet(pending);
        int before = pending.size();
        for (long p : VillageConversion.gather(level, center)) {
            if (known.add(p)) {
                pending.add(p);
            }
        }
        total += pending.size() - before;
    }

    /** Fills up to three empty chests without a loot table in loaded chunks around the center. */
    private void stockSupplies(ServerLevel level) {
        // Covers every chunk overlapping 48 blocks either side of the centre; a centre x of 100
        // spans chunk x 3 to 9. Chunks that are not loaded are skipped.
        int stocked = 0;
        for (int cx = (center.getX() - 48) >> 4;
             cx <= (center.getX() + 48) >> 4 && stocked < 3; cx++) {
            for (int cz = (center.getZ() - 48) >> 4;
                 cz <= (center.getZ() + 48) >> 4 && stocked < 3; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                    if (stocked < 3 && blockEntity instanceof ChestBlockEntity chest
                            && chest.getLootTable() == null && chest.isEmpty()) {
                        RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(),
                                blockEntity.getBlockPos(), SUPPLIES);
                        stocked++;
                    }
                }
            }
        }
    }

    private boolean leaderGone(ServerLevel level) {
        // A null leader counts as gone at once. A site created by `captureNow` depends on
        // `populate` spawning its leader before the next once-a-second check.
        if (leader == null) {
            return true;
        }
        Entity entity = level.getEntity(leader);
        if (entity != null) {
            return !entity.isAlive();
        }
        // A leader that isn't found counts as gone only after the load grace, and only while the center is loaded.
        return loadGrace == 0 && level.isLoaded(center);
    }

    /**
     * Also public for outside callers. It collapses the rift if loaded, tells the players
     * currently on the bar, and clears the bar. `pending` is left as it is.
     */
    public void ruin(ServerLevel level) {
        ruined = true;
        NetherRiftEntity rift = rift(level);
        if (rift != null) {
            rift.collapse();
        }
        for (ServerPlayer player : bar.getPlayers()) {
            player.displayClientMessage(Component.translatable("event.sundered_realms.stronghold.broken"), false);
        }
        bar.removeAllPlayers();
        CybeRo.LOGGER.info("Piglin stronghold at {}: broken ({} of {} blocks rebuilt)",
                center.toShortString(), converted, total);
    }

    @Nullable
    private NetherRiftEntity rift(ServerLevel level) {
        // The rift is looked up by id on each use; the result is null when the rift is not loaded
        // in this level or is not a rift.
        return riftId != null && level.getEntity(riftId) instanceof NetherRiftEntity rift ? rift : null;
    }

    /**
     * Returns the living members and prunes the list as it goes. Ids whose entity exists but is
     * dead or not living are dropped at once; ids that cannot be found are dropped only once the
     * grace is over.
     */
    private List<LivingEntity> aliveGarrison(ServerLevel level) {
        List<LivingEntity> alive = new ArrayList<>();
        garrison.removeIf(id -> {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                alive.add(living);
                return false;
            }
            // An id that isn't found counts as dead only once the load grace is over
            // (same behaviour as the leader).
            return entity != null || loadGrace == 0;
        });
        return alive;
    }

    private void updateBar(ServerLevel level) {
        // With no blocks queued, the bar shows full.
        bar.setProgress(total > 0 ? Mth.clamp((float) converted / total, 0.0F, 1.0F) : 1.0F);
        Vec3 middle = Vec3.atBottomCenterOf(center);
        // Iterates a copy because players are removed from the bar inside the loop.
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            if (player.level() != level || player.distanceToSqr(middle) > BAR_RADIUS * BAR_RADIUS) {
                bar.removePlayer(player);
            }
        }
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(middle) <= BAR_RADIUS * BAR_RADIUS) {
                bar.addPlayer(player);
            }
        }
    }

    /** Called by {@link SettlementManager#captureNow} with whichever leader the site size warrants. */
    void populate(ServerLevel level, EntityType<? extends Mob> leaderType) {
        NetherRiftEntity rift = rift(level);
        if (rift == null) {
            return;
        }
        Mob boss = InvaderTasks.spawnFromRift(level, rift, leaderType, center);
        if (boss != null) {
            leader = boss.getUUID();
        }
        for (int i = 0; i < garrisonCap - 2; i++) {
            EntityType<? extends Mob> type = i % 4 == 3 ? EntityType.PIGLIN_BRUTE : EntityType.PIGLIN;
            Mob mob = InvaderTasks.spawnFromRift(level, rift, type, center);
            if (mob != null) {
                garrison.add(mob.getUUID());
            }
        }
    }
}
