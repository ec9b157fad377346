package com.cybero.world;

import com.cybero.CybeRo;
import com.cybero.config.ServerConfig;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.entity.village.VillageSide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * One Nether Incursion: a rift manifests near a village, then its scripted
 * {@link IncursionWaves} pour out. Killing the commander wins; otherwise the
 * village is plundered or captured.
 *
 * Ticks only while its center chunk is loaded, apart from the abandonment check.
 */
public class Incursion {

    // ---- Tunable constants ----

    /** Boss bar visibility radius (X/Z). */
    private static final int BAR_RADIUS = 112;
    /** Radius for counting villagers and scanning for gold. */
    private static final int VILLAGE_RADIUS = 64;
    /** Ticks between spawns within a wave. */
    private static final int SPAWN_INTERVAL = 12;
    /** Ticks between clearing a wave and the next one spilling out. */
    private static final int BETWEEN_WAVES_TICKS = 300;
    /** Ticks after a wave starts before the next one comes regardless. */
    private static final int WAVE_INTERVAL_TICKS = 1200;
    /** Ticks to celebrate a repelled incursion before cleanup. */
    private static final int VICTORY_TICKS = 200;
    /** Minimum plunder ticks before the invaders retreat once the banner is up. */
    private static final int PLUNDER_TICKS = 600;
    /** Ticks after which plunder or capture ends regardless. */
    private static final int PLUNDER_MAX_TICKS = 1800;
    /** Ticks after which the retreat gives up waiting for stragglers. */
    private static final int RETREAT_TICKS = 1200;
    /** Ticks after loading before missing entities count as gone. */
    private static final int LOAD_GRACE_TICKS = 100;
    /** The Hero of the Village effect's duration in ticks (40 minutes). */
    private static final int HERO_TICKS = 48_000;

    // ---- Piglin behavior: gold and fire ----

    /** How far a thief already carrying gold will reach for more. */
    private static final double TOP_UP_RANGE = 8.0;
    /** Grabs a thief makes before it heads straight for the rift. */
    private static final int MAX_GRABS = 3;
    /** Radius of the periodic gold rescan. */
    private static final int RESCAN_RADIUS = 64;
    /** How far a looting piglin will go for gold. */
    private static final double LOOT_RANGE = 48.0;
    /** Minimum follow range given to every invader. */
    private static final double FOLLOW_RANGE = 48.0;
    /** Ticks without progress before a mob hops or drops its errand. */
    private static final int STUCK_TICKS = 300;
    /** Ticks a retreating invader may go without nearing the rift before it vanishes. */
    private static final int RETREAT_STUCK_TICKS = 200;
    /** Ticks into the last wave after which an emptied village counts as sacked. */
    private static final int SACK_AFTER_GOLD_TICKS = 1800;
    /** Ticks into the last wave after which the village counts as sacked regardless. */
    private static final int SACK_MAX_TICKS = 3600;
    /** Beds at or above this make a "large" village. */
    public static final int BIG_VILLAGE_BEDS = 7;

    // ---- Abandonment ----

    /** Players within this (X/Z) of the center keep an incursion alive. */
    private static final int ABANDON_RADIUS = 128;
    /** Ticks (10 minutes) without a player nearby before the event aborts. */
    private static final int ABANDON_TICKS = 12_000;
    /** Ticks into ABANDONED before the off-screen plunder resolves. */
    private static final int ABANDON_LOAD_TICKS = 100;

    /** Boss bar title. */
    private static final net.minecraft.network.chat.Component NAME =
            net.minecraft.network.chat.Component.translatable("event.sundered_realms.incursion");

    public enum Phase {
        /** The rift is manifesting. No invaders yet. */
        WARNING,
        /** A wave is spilling out of the rift and fighting. */
        WAVE,
        /** A wave is cleared; a pause before the next one. */
        BETWEEN_WAVES,
        /** The commander fell. Short pause, then cleanup. */
        VICTORY,
        /** The village lost: the invaders loot and burn, then retreat. */
        PLUNDER,
        /** The invaders head back to the rift and vanish through it. */
        RETREAT,
        /** The village lost and is handed to {@link SettlementManager} as a capture. */
        CAPTURE,
        /** Finished for good. Eligible for removal. */
        DONE,
        /** Nobody came near it for 10 minutes, so it is resolved off-screen. */
        ABANDONED
    }

    private final UUID id;
    private final BlockPos center;
    private final NetherRiftEntity.Size size;

    /** The rift's UUID, or null if none was saved. */
    private UUID riftId;
    /** Floor of the rift's opening, where thieves deliver gold and retreating invaders leave. */
    private Vec3 riftDoor;

    private Phase phase = Phase.WARNING;
    private int phaseTicks;
    private int fightTicks;
    private int wave = -1;
    private int spawned;

    /** Every invader ever spawned and not yet known dead. */
    private final List<UUID> invaders = new ArrayList<>();
    /** The commander; its death wins the incursion. */
    @Nullable private UUID commander;
    private boolean commanderCame;
    /** Whether the war banner has been raised at the village center. */
    private boolean bellBanner;
    /** {@code phaseTicks} when the banner went up. */
    private int bannerTick;
    /** Total health of the current wave, for the boss bar. */
    private float waveHealth;
    /** Villagers counted at spawn time - defense fails if the count drops to zero. */
    private final int villagersAtStart;
    /** At least {@link #BIG_VILLAGE_BEDS} beds; only big villages can be captured. */
    private final boolean bigVillage;
    /** Set for villages that are never captured. */
    private final boolean ours;

    private long lastSeen;

    /** Gold (ingots) in the village when the incursion started. */
    private final int gold;
    /** Containers and gold blocks believed to hold gold. */
    private final Set<net.minecraft.core.BlockPos> goldSpots = new java.util.LinkedHashSet<>();
    /** Gold (ingots) lost to thieves escaping with it. */
    private int goldLost;
    /** Load-grace countdown so we don't declare defeat before entities simulate in. */
    private int loadGrace;

    private final ServerBossEvent bar = new ServerBossEvent(NAME, BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10);

    /** Each mob's current errand: a gold spot or a fire spot. */
    private final Map<UUID, BlockPos> errands = new HashMap<>();
    /** Ticks spent on the current errand; negative while a fire starter cools off. */
    private final Map<UUID, Integer> errandTicks = new HashMap<>();
    /** Grabs each thief has made since its last delivery. */
    private final Map<UUID, Integer> grabs = new HashMap<>();
    /** The last gold spot each thief gave up on. */
    private final Map<UUID, BlockPos> unreachable = new HashMap<>();
    /** Where each mob was when it last moved. */
    private final Map<UUID, Vec3> lastPos = new HashMap<>();
    /** When each mob last moved. */
    private final Map<UUID, Long> lastMove = new HashMap<>();
    /** Closest each retreating mob has come to the rift door (squared). */
    private final Map<UUID, Double> retreatBest = new HashMap<>();
    /** When each retreating mob last got closer to the rift door. */
    private final Map<UUID, Long> retreatSince = new HashMap<>();
    /** Containers opened by thieves and the game time to close them. */
    private final Map<BlockPos, Long> closing = new HashMap<>();

    public Incursion(BlockPos center, NetherRiftEntity.Size size, NetherRiftEntity rift, int villagers,
                     int beds, boolean ours, VillageScan.Gold gold) {
        this.id = UUID.randomUUID();
        this.center = center.immutable();
        this.size = size;
        this.riftId = rift.getUUID();
        this.riftDoor = rift.openingFloor();
        this.villagersAtStart = villagers;
        this.bigVillage = beds >= BIG_VILLAGE_BEDS;
        this.ours = ours;
        this.gold = gold.ingots();
        this.goldSpots.addAll(gold.containers());
        this.goldSpots.addAll(gold.blocks());
        this.bar.setProgress(0f);
    }

    private Incursion(CompoundTag tag) {
        this.id = tag.getUUID("Id");
        // A missing or unreadable center falls back to the world origin rather than failing the
        // whole load.
        this.center = NbtUtils.readBlockPos(tag, "Center").orElse(BlockPos.ZERO);
        // Only the first two sizes can load; any other saved ordinal is clamped to 0 or 1.
        this.size = NetherRiftEntity.Size.values()[Mth.clamp(tag.getInt("Size"), 0, 1)];
        this.riftId = tag.hasUUID("Rift") ? tag.getUUID("Rift") : null;
        this.riftDoor = new Vec3(tag.getDouble("DoorX"), tag.getDouble("DoorY"), tag.getDouble("DoorZ"));
        // The saved ordinal is clamped into range so a corrupt or out-of-range value loads as a
        // real phase instead of throwing.
        this.phase = Phase.values()[Mth.clamp(tag.getInt("Phase"), 0, Phase.values().length - 1)];
        this.phaseTicks = tag.getInt("PhaseTicks");
        this.fightTicks = tag.getInt("FightTicks");
        this.wave = tag.getInt("Wave");
        this.spawned = tag.getInt("Spawned");
        // NBT list type 11 is IntArrayTag, the form NbtUtils.createUUID writes, so each entry is
        // one invader UUID; an absent or mistyped list reads as empty.
        for (Tag

                t : tag.getList("Invaders", Tag.TAG_INT_ARRAY)) invaders.add(NbtUtils.loadUUID(t));
        this.commander = tag.hasUUID("Commander") ? tag.getUUID("Commander") : null;
        this.commanderCame = tag.getBoolean("CommanderCame");
        this.bellBanner = tag.getBoolean("BellBanner");
        this.waveHealth = tag.getFloat("WaveHealth");
        this.villagersAtStart = tag.getInt("Villagers");
        this.bigVillage = tag.getBoolean("Big");
        this.ours = tag.getBoolean("Ours");
        this.gold = tag.getInt("Gold");
        for (Tag

                t : tag.getList("GoldContainers", Tag.TAG_INT_ARRAY)) {
            // Each gold spot is saved as a three-int array; entries of any other length are
            // skipped.
            int[] p = ((net.minecraft.nbt.IntArrayTag) t).getAsIntArray();
            if (p.length == 3) goldSpots.add(new net.minecraft.core.BlockPos(p[0], p[1], p[2]));
        }
        this.goldLost = tag.getInt("GoldLost");
        // Entities near the center may not have loaded yet, so absent invaders, commander and rift
        // are not counted as gone for the first LOAD_GRACE_TICKS loaded ticks.
        this.loadGrace = LOAD_GRACE_TICKS;
        // Restore the boss bar name for the saved phase.
        switch (phase) {
            case WAVE -> bar.setName(waveName());
            case VICTORY -> bar.setName(NAME.copy().append(" - ")
                    .append(net.minecraft.network.chat.Component.translatable("event.sundered_realms.incursion.victory")));
            case PLUNDER, RETREAT -> bar.setName(NAME.copy().append(" - ")
                    .append(net.minecraft.network.chat.Component.translatable("event.sundered_realms.incursion.defeat")));
            case CAPTURE -> bar.setName(NAME.copy().append(" - ")
                    .append(net.minecraft.network.chat.Component.translatable("event.sundered_realms.incursion.captured")));
            default -> {
            }
        }
    }

    private net.minecraft.network.chat.Component waveName() {
        return NAME.copy().append(" - ").append(net.minecraft.network.chat
                .Component.translatable("event.sundered_realms.incursion.wave", wave + 1, waveCount()));
    }

    // ---- Persistence ----

    public static Incursion load(CompoundTag tag) {
        return new Incursion(tag);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.put("Center", NbtUtils.writeBlockPos(center));
        tag.putInt("Size", size.ordinal());
        if (riftId != null) tag.putUUID("Rift", riftId);
        tag.putDouble("DoorX", riftDoor.x);
        tag.putDouble("DoorY", riftDoor.y);
        tag.putDouble("DoorZ", riftDoor.z);
        tag.putInt("Phase", phase.ordinal());
        tag.putInt("PhaseTicks", phaseTicks);
        tag.putInt("FightTicks", fightTicks);
        tag.putInt("Wave", wave);
        tag.putInt("Spawned", spawned);
        ListTag list = new ListTag();
        for (UUID uuid : invaders) list.add(NbtUtils.createUUID(uuid));
        tag.put("Invaders", list);
        if (commander != null) tag.putUUID("Commander", commander);
        tag.putBoolean("CommanderCame", commanderCame);
        tag.putBoolean("BellBanner", bellBanner);
        tag.putFloat("WaveHealth", waveHealth);
        tag.putInt("Villagers", villagersAtStart);
        tag.putBoolean("Big", bigVillage);
        tag.putBoolean("Ours", ours);
        tag.putInt("Gold", gold);
        ListTag containers = new ListTag();
        for (net.minecraft.core.BlockPos pos : goldSpots) {
            containers.add(new net.minecraft.nbt.IntArrayTag(
                    new int[]{pos.getX(), pos.getY(), pos.getZ()}));
        }
        tag.put("GoldContainers", containers);
        tag.putInt("GoldLost", goldLost);
        return tag;
    }

    // ---- Accessors ----

    public BlockPos getCenter() { return center; }
    public NetherRiftEntity.Size getSize() { return size; }
    public int getGold() { return gold; }
    public boolean isBigVillage() { return bigVillage; }
    public boolean isDone() { return phase == Phase.DONE; }
    public int waveCount() { return IncursionWaves.forSize(size).size(); }

    // ---- The tick ----

    public void tick(ServerLevel level) {
        if (phase == Phase.DONE) return;
        long now = level.getGameTime();
        // Abandonment has to be judged before the chunk gate below, or the very
        // configuration it exists for - nobody near enough for the chunk to load -
        // could never fire.
        if (lastSeen == 0L || (now % 20L == 0L && level.getNearestPlayer(
                center.getX() + 0.5, center.getY(), center.getZ() + 0.5, ABANDON_RADIUS, false) != null)) {
            lastSeen = now;
        }
        // VICTORY is exempt so a won incursion is never turned into an off-screen plunder while it
        // celebrates.
        if (phase != Phase.ABANDONED && phase != Phase.VICTORY
                && now - lastSeen > ABANDON_TICKS) {
            setPhase(Phase.ABANDONED);
            bar.removeAllPlayers();
            CybeRo.LOGGER.info("Nether Incursion at {}: abandoned (nobody near for 10 minutes)",
                    center.toShortString());
        }
        // Everything below runs only with the center chunk loaded; phaseTicks and the grace
        // countdown stop while it is unloaded.
        if (!level.isLoaded(center)) return;
        if (loadGrace > 0) loadGrace--;
        phaseTicks++;

        // Abandoned incursions have already dropped their bar viewers, so nobody is added back.
        if (level.getGameTime() % 20L == 0L && phase != Phase.ABANDONED) updatePlayers(level);

        // Close containers that invaders opened once their time is up.
        if (!closing.isEmpty()) closing.entrySet().removeIf(e -> {
            if (level.getGameTime() < e.getValue()) return false;
            InvaderTasks.closeContainer(level, e.getKey());
            return true;
        });

        NetherRiftEntity rift = rift(level);
        switch (phase) {
            case WARNING -> tickWarning(level, rift);
            case WAVE, BETWEEN_WAVES -> tickFight(level, rift);
            case VICTORY -> {
                if (phaseTicks >= VICTORY_TICKS) finish();
            }
            case PLUNDER -> tickPlunder(level);
            case RETREAT -> tickRetreat(level, rift);
            case CAPTURE -> tickCapture(level);
            case ABANDONED -> tickAbandoned(level, rift);
            default -> {
            }
        }
    }

    private void tickWarning(ServerLevel level, @Nullable NetherRiftEntity rift) {
        if (rift == null) {
            // The rift is gone: give it a beat for the loader, then call it off.
            if (loadGrace == 0 && phaseTicks > 40) finish();
            return;
        }
        // Boss bar tracks the manifestation itself.
        float age = rift.stateAge(0f);
        float progress = switch (rift.getState()) {
            // The warning stage fills the first 60% of the bar over 800 ticks and building fills
            // the last 40% over the rift's build time; e.g. 400 ticks into warning shows 0.3.
            case WARNING -> 0.6f * age / NetherRiftEntity.WARNING_TICKS;
            case BUILDING -> 0.6f + 0.4f * age / rift.getRiftSize().buildTicks;
            default -> 1f;
        };
        bar.setProgress(Mth.clamp(progress, 0f, 1f));
        // The first wave starts the tick the rift opens.
        if (rift.isOpen()) startWave(0);
    }

    private void tickFight(ServerLevel level, @Nullable NetherRiftEntity rift) {
        fightTicks++;
        // wave is a valid index here because tickFight runs only after startWave has set it.
        List<IncursionWaves.Entry> entries = IncursionWaves.forSize(size).get(wave);
        boolean lastWave = wave == waveCount() - 1;

        // Spawn management.
        if (phase == Phase.WAVE && spawned < entries.size() && phaseTicks % SPAWN_INTERVAL == 0
                && rift != null && rift.isOpen()) {
            spawn(level, rift, entries.get(spawned));
            spawned++;
        }

        // Drive the invaders.
        if (level.getGameTime() % 10L == 0L) directInvaders(level);
        // Loot re-scan: gold may have appeared since the last scan.
        if (fightTicks % 600 == 0) rescanGold(level);

        // Victory: the commander is down.
        if (commander != null && isGone(level, commander)) {
            victory(level);
            return;
        }

        // Defense failure: no villagers left. Checked sparsely since counting is costly.
        if (level.getGameTime() % 40L == 0L && villagersAtStart > 0
                && VillageScan.countVillagers(level, center, VILLAGE_RADIUS) == 0) {
            defeat(level);
            return;
        }

        // Time limit in minutes, from the config.
        int limitMinutes = ServerConfig.SPEC.isLoaded() ? ServerConfig.INCURSION_TIME_LIMIT.get() : 10;
        if (fightTicks > limitMinutes * 20 * 60) {
            defeat(level);
            return;
        }

        if (phase == Phase.WAVE) {
            List<LivingEntity> alive = aliveInvaders(level);
            float health = 0f;
            for (LivingEntity living : alive) health += living.getHealth();
            // With no recorded wave health the bar reads empty rather than dividing by zero.
            bar.setProgress(waveHealth > 0 ? Mth.clamp(health / waveHealth, 0f, 1f) : 0f);

            boolean allOut = spawned >= entries.size();
            // Stragglers shouldn't stay hidden forever: once the wave drags on, the
            // last few holdouts glow.
            if (allOut && phaseTicks > WAVE_INTERVAL_TICKS && alive.size() <= 3) {
                if (phaseTicks % 100 == 0) {
                    for (LivingEntity living : alive) living.addEffect(new MobEffectInstance(
                            MobEffects.GLOWING, 120, 0, false, false));
                }
            }
            // The last wave loses the village once it is sacked.
            if (lastWave && allOut && isSacked(level)) {
                defeat(level);
                return;
            }
            // Earlier waves move on after a fixed time, or early once nearly cleared.
            if (!lastWave && phaseTicks >= WAVE_INTERVAL_TICKS) {
                startWave(wave + 1);
            } else if (allOut && !lastWave && alive.size() <= 1) {
                setPhase(Phase.BETWEEN_WAVES);
                bar.setName(NAME);
                bar.setProgress(0f);
            }
        } else { // BETWEEN_WAVES
            bar.setProgress(Mth.clamp((float) phaseTicks / BETWEEN_WAVES_TICKS, 0f, 1f));
            if (phaseTicks >= BETWEEN_WAVES_TICKS) startWave(wave + 1);
        }
    }

    /**
     * Callers pass only indices below waveCount(): the last wave never calls startWave(wave + 1).
     */
    private void startWave(int nextWave) {
        this.wave = nextWave;
        this.spawned = 0;
        this.waveHealth = 0f;
        setPhase(Phase.WAVE);
        bar.setName(waveName());
        bar.setProgress(1f);
    }

    private void spawn(ServerLevel level, NetherRiftEntity rift, IncursionWaves.Entry entry) {
        Mob mob = entry.type().get().create(level);
        if (mob == null) return;
        // Spawn inside the opening, facing the village.
        NetherRiftEntity.Size riftSize = rift.getRiftSize();
        // Spawns pick a point along the opening, keeping 1.5 blocks clear of each edge; a width of
        // 3 or less puts every spawn at the same point.
        double along = riftSize.minX() + 1.5
                + level.getRandom().nextDouble() * (riftSize.width - 3);
        Vec3 at = rift.toWorld(along, 1.0, 0);
        // atan2 gives the heading toward the center; subtracting 90 degrees converts it to
        // Minecraft's yaw, where zero faces south.
        float yaw = (float) (Mth.atan2(center.getZ() - at.z, center.getX() - at.x) * Mth.RAD_TO_DEG) - 90f;
        mob.moveTo(at.x, at.y, at.z, yaw, 0f);
        mob.setYHeadRot(yaw);
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        if (mob instanceof Piglin piglin) {
            // Invaders are always adults.
            piglin.setBaby(false);
        }
        // Persistence keeps invaders from despawning when players move away mid-event.
        mob.setPersistenceRequired();
        NetherInvaders.markInvader(mob);
        widenFollowRange(mob);

        switch (entry.role()) {
            case FIRE_STARTER -> {
                mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.FLINT_AND_STEEL));
                mob.addTag("sundered_realms.fire_starter");
            }
            case THIEF -> {
                mob.addTag("sundered_realms.thief");
            }
            case BANNER_BEARER -> {
                mob.setItemSlot(EquipmentSlot.HEAD, InvaderTasks.warBanner(level.registryAccess()));
                // A drop chance above 1 makes the banner always drop, undamaged, when the bearer
                // dies.
                mob.setDropChance(EquipmentSlot.HEAD, 2f);
                mob.addTag("sundered_realms.banner_bearer");
            }
            case COMMANDER -> {
                commander = mob.getUUID();
                commanderCame = true;
            }
            default -> {
            }
        }
        // The mob must be added after its role and equipment are set, with passengers created by
        // finalizeMobSpawn added alongside it.
        level.addFreshEntityWithPassengers(mob);

        invaders.add(mob.getUUID());
        waveHealth += mob.getMaxHealth();
        for (Entity passenger : mob.getPassengers()) {
            if (passenger instanceof LivingEntity living) {
                widenFollowRange(living);
                invaders.add(living.getUUID());
                // Riders count toward the wave's health bar too.
                waveHealth += living.getMaxHealth();
            }
        }
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1.0, at.z,
                40, 0.4, 0.8, 0.4, 0.05);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 1.2f, 0.5f);
        if (entry.role() == IncursionWaves.Role.COMMANDER) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 8f, 0.7f);
        }
        CybeRo.LOGGER.debug("Nether Incursion wave {}: {} ({}) came out",
                wave + 1, mob.getType().getDescriptionId(), entry.role());
    }

    /**
     * Steers every invader: thieves and fire starters run their errands, piglins
     * loot or fight, and the rest hunt the nearest defender or march on the center.
     */
    private void directInvaders(ServerLevel level) {
        // Looked up once per call, and only if some invader needs it.
        List<LivingEntity> prey = null;
        for (LivingEntity living : aliveInvaders(level)) {
            // Passengers are steered by their mount and are skipped.
            if (!(living instanceof Mob mob) || mob.isPassenger()) continue;
            checkStuck(level, mob);

            // Role handlers return true once they have claimed the mob for this pass; otherwise it
            // falls through to hunting.
            if (mob.getTags().contains("sundered_realms.thief") && tickThief(level, mob, 0.0)) continue;
            if (mob.getTags().contains("sundered_realms.fire_starter") && tickFireStarter(level, mob)) continue;
            boolean looter = mob.getType() == EntityType.PIGLIN
                    && !mob.getTags().contains("sundered_realms.fire_starter");
            if (looter) {
                // A piglin carrying gold takes it to the rift.
                if (InvaderTasks.carriedNuggets(mob) > 0) {
                    if (tickThief(level, mob, LOOT_RANGE)) continue;
                } else if (!InvaderTasks.isFighting(mob)) {
                    // Roughly half the idle piglins loot before they fight.
                    if (lootsFirst(mob) && tickThief(level, mob, LOOT_RANGE)) continue;
                }
            }
            if (InvaderTasks.isFighting(mob)) continue;

            if (prey == null) prey = prey(level);
            // Each mob picks the defender nearest to itself from one shared list.
            LivingEntity victim = prey.stream()
                    .min((a, b) -> Double.compare(mob.distanceToSqr(a), mob.distanceToSqr(b)))
                    .orElse(null);
            if (victim != null) {
                InvaderTasks.hunt(mob, victim);
                continue;
            }
            // Nobody to fight: piglins go looting, everyone else marches on the center.
            if (looter && tickThief(level, mob, LOOT_RANGE)) continue;
            // Within 12 blocks (144 squared) of the center the mob is left alone, so marchers do
            // not crowd the exact center.
            if (mob.distanceToSqr(Vec3.atBottomCenterOf(center)) > 144.0) {
                InvaderTasks.walkTo(mob, marchPoint(mob), 0.9f);
            }
        }
    }

    /** Raises an invader's follow range to at least {@link #FOLLOW_RANGE}. */
    private static void widenFollowRange(LivingEntity mob) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance range =
                mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        if (range != null && range.getBaseValue() < FOLLOW_RANGE) range.setBaseValue(FOLLOW_RANGE);
    }

    /**
     * Tracks whether a mob is moving; one that has stood still for
     * {@link #STUCK_TICKS} hops toward its target, the rift, its errand or
     * the center.
     */
    private void checkStuck(ServerLevel level, Mob mob) {
        UUID id = mob.getUUID();
        long now = level.getGameTime();
        Vec3 last = lastPos.get(id);
        // Moving more than 1.5 blocks resets the stuck timer.
        if (last == null || mob.position().distanceToSqr(last) > 1.5 * 1.5) {
            lastPos.put(id, mob.position());
            lastMove.put(id, now);
            return;
        }
        // lastMove is always set alongside lastPos above, so it is present here.
        if (now - lastMove.get(id) < STUCK_TICKS) return;
        lastMove.put(id, now); // a new attempt either way - don't mash the pathfinder
        // Standing still on purpose is not stuck: a crossbowman shooting at a target in sight.
        LivingEntity target = targetOf(level, mob);
        if (target != null && mob.isHolding(Items.CROSSBOW) && mob.hasLineOfSight(target)) return;

        // Hop destination priority: current target, then the rift if carrying gold, then the
        // errand, then the march point when more than 12 blocks from the center.
        Vec3 dest = target != null ? target.position()
                : InvaderTasks.carriedNuggets(mob) > 0 ? riftDoor
                : errands.containsKey(id) ? Vec3.atBottomCenterOf(errands.get(id))
                : mob.distanceToSqr(Vec3.atBottomCenterOf(center)) > 144.0
                        ? marchPoint(mob) : null;
        // No hop within 6 blocks (36 squared) of the destination.
        if (dest != null && mob.position().distanceToSqr(dest) > 36.0
                && InvaderTasks.hop(level, mob, dest)) {
            lastPos.put(id, mob.position()); // don't try again for another full window
        }
    }

    /** The entity a mob is fighting: its target, else its attack-target or anger memory. */
    @Nullable
    public static LivingEntity targetOf(ServerLevel level, Mob mob) {
        if (mob.getTarget() != null) return mob.getTarget();
        LivingEntity attack = NetherInvaders.memory(mob,
                net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (attack != null) return attack;
        UUID angerAt = NetherInvaders.memory(mob,
                net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT).orElse(null);
        return angerAt != null && level.getEntity(angerAt) instanceof LivingEntity living ? living : null;
    }

    /** A stable coin flip from the UUID's low bit. */
    private boolean lootsFirst(Mob mob) {
        return (mob.getUUID().getLeastSignificantBits() & 1L) == 0L;
    }

    private List<LivingEntity> prey(ServerLevel level) {
        return level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center).inflate(80, 24, 80),
                e -> e.isAlive()
                        && VillageSide.isDefender(e));
    }

    /** A spot near the center, fixed per mob. */
    private Vec3 marchPoint(Mob mob) {
        long h = mob.getUUID().getLeastSignificantBits();
        // The low bits of the UUID give offsets of -8..7 on X (bits 0-3) and Z (bits 4-7), so each
        // mob keeps the same spot.
        int dx = (int) (h & 15) - 8;
        int dz = (int) ((h >> 4) & 15) - 8;
        return Vec3.atBottomCenterOf(center.offset(dx, 0, dz));
    }

    /**
     * Drives one thief: walk to gold, take it, and carry it back to the rift.
     * Returns whether it had anything to do.
     *
     * @param lootRange how far to reach for gold when not carrying any; zero or less means no limit
     */
    private boolean tickThief(ServerLevel level, Mob thief, double lootRange) {
        UUID id = thief.getUUID();
        boolean burdened = InvaderTasks.carriedNuggets(thief) > 0;

        // Reaching the rift with gold delivers it.
        if (burdened && thief.distanceToSqr(riftDoor) < 6.25) {
            // Nuggets are rounded down to ingots but any delivery counts at least one; e.g. 20
            // nuggets count 2, 5 count 1.
            int ingots = Math.max(1, InvaderTasks.carriedNuggets(thief) / 9);
            goldLost += ingots;
            InvaderTasks.deliver(thief);
            grabs.remove(id);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, riftDoor.x, riftDoor.y + 1, riftDoor.z,
                    20, 0.3, 0.5, 0.3, 0.05);
            announce(level, net.minecraft.network.chat.Component.translatable("event.sundered_realms.incursion.gold_lost", ingots));
            return true;
        }
        // A carrier only tops up nearby, and not after MAX_GRABS grabs.
        double range = !burdened ? lootRange
                : grabs.getOrDefault(id, 0) < MAX_GRABS ? TOP_UP_RANGE : -1;

        BlockPos target = range < 0 ? null : pickGold(level, thief, range);

        if (target == null) {
            if (burdened) {
                InvaderTasks.walkTo(thief, riftDoor, 1.2f);
                return true;
            }
            return false;
        }
        // Gold is taken within 3 blocks of the eye (9 squared) and only if actually reachable.
        if (thief.getEyePosition().distanceToSqr(Vec3.atCenterOf(target)) < 9.0
                && InvaderTasks.canReach(level, thief, target)) {
            // Containers are opened and emptied; gold blocks are taken.
            if (level.getBlockEntity(target) instanceof Container) {
                InvaderTasks.openContainer(level, target);
                InvaderTasks.stealGold(level, thief, target);
                // The container is closed 25 ticks later by the tick loop.
                closing.put(target.immutable(), level.getGameTime() + 25L);
            } else {
                InvaderTasks.stealGoldBlock(level, thief, target);
            }
            grabs.merge(id, 1, Integer::sum);
            errands.remove(id);
        } else {
            // Walk to a spot from which the gold can be reached, not into the block itself.
            BlockPos spot = InvaderTasks.accessSpot(level, target);
            InvaderTasks.walkTo(thief, Vec3.atBottomCenterOf(spot != null ? spot : target), 1.0f);
        }
        return true;
    }

    /** Returns a gold spot to take gold from, or null when none qualifies. */
    @Nullable
    private BlockPos pickGold(ServerLevel level, Mob thief, double range) {
        UUID id = thief.getUUID();
        BlockPos target = errands.get(id);
        // Called about every 10 ticks, so each call adds 10 to the errand time.
        int ticks = errandTicks.merge(id, 10, Integer::sum);
        // Too long on one errand: remember it as unreachable and pick another.
        if (target != null && ticks > STUCK_TICKS) {
            unreachable.put(id, target);
            target = null;
        }
        // Drop an errand that is empty or out of range.
        if (target != null && (!hasGold(level, target) || range > 0
                && thief.distanceToSqr(Vec3.atCenterOf(target)) > range * range)) {
            target = null;
        }
        if (target == null) {
            BlockPos skip = unreachable.get(id);
            target = goldSpots.stream()
                    .filter(p -> !p.equals(skip) && hasGold(level, p)
                            && (range <= 0 || thief.distanceToSqr(Vec3.atCenterOf(p)) < range * range))
                    .min(Comparator.comparingDouble(p -> thief.distanceToSqr(Vec3.atCenterOf(p))))
                    .orElse(null);
            if (target == null) {
                errands.remove(id);
                return null;
            }
            errands.put(id, target);
            errandTicks.put(id, 0);
        }
        return target;
    }

    /** Adds gold spots found since the last scan. */
    private void rescanGold(ServerLevel level) {
        VillageScan.Gold found = VillageScan.scanGold(level, center, VILLAGE_RADIUS);
        goldSpots.addAll(found.containers());
        goldSpots.addAll(found.blocks());
    }

    /**
     * Whether the last wave has sacked the village: after {@link #SACK_MAX_TICKS}
     * always, after {@link #SACK_AFTER_GOLD_TICKS} once no known spot holds gold.
     */
    private boolean isSacked(ServerLevel level) {
        if (phaseTicks >= SACK_MAX_TICKS) return true;
        if (phaseTicks < SACK_AFTER_GOLD_TICKS) return false;
        // Past the gold threshold the full spot scan runs only once a second.
        if (phaseTicks % 20 != 0) return false; // keep this off the hot path
        return goldSpots.stream().noneMatch(p -> hasGold(level, p));
    }

    /** Whether a gold spot still holds gold: nuggets-worth in a container, or a gold block. */
    private boolean hasGold(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        // Unloaded spots count as empty, so an emptied-looking village can be sacked while parts
        // of it are unloaded.
        if (level.getBlockEntity(pos) instanceof Container c) return VillageScan.nuggetsIn(c) > 0;
        return VillageScan.isGoldBlock(level.getBlockState(pos));
    }

    /**
     * Drives one fire starter, returning whether it had anything to do: light
     * a spot nearby, or walk to one in the village, then cool off a while.
     */
    private boolean tickFireStarter(ServerLevel level, Mob mob) {
        if (!InvaderTasks.firesAllowed(level) || InvaderTasks.isFighting(mob)) return false;

        UUID id = mob.getUUID();
        int ticks = errandTicks.merge(id, 10, Integer::sum);
        // A negative count is the cooldown set after lighting a fire; it rises by 10 per call
        // until it reaches zero.
        if (ticks < 0) return false; // cooling off

        BlockPos spot = InvaderTasks.findFireSpotNear(level, mob.blockPosition(), level.getRandom());
        if (spot == null) {
            // Nothing right here: keep the current errand unless it is stale or already burning.
            spot = errands.get(id);
            // An errand is replaced when absent, older than STUCK_TICKS, or no longer air (already
            // burning or built over).
            if (spot == null || ticks > STUCK_TICKS || !level.getBlockState(spot).isAir()) {
                spot = InvaderTasks.findFireSpot(level, center, 24, level.getRandom());
                if (spot == null) return false;
                errands.put(id, spot);
                errandTicks.put(id, 0);
            }
        }
        if (mob.distanceToSqr(Vec3.atCenterOf(spot)) < 9.0) {
            InvaderTasks.ignite(level, spot, mob);
            errands.remove(id);
            // Back off for a while before the next fire.
            errandTicks.put(id, -(160 + level.getRandom().nextInt(120)));
        } else {
            InvaderTasks.walkTo(mob, Vec3.atBottomCenterOf(spot), 1.0f);
        }
        return true;
    }

    private void victory(ServerLevel level) {
        setPhase(Phase.VICTORY);
        bar.setName(NAME.copy().append(" - ").append(net.minecraft.network.chat
                .Component.translatable("event.sundered_realms.incursion.victory")));
        bar.setProgress(0f);

        NetherRiftEntity rift = rift(level);
        if (rift != null) rift.collapse();

        // Hero of the Village for every nearby player, stronger for a Great rift.
        int amplifier = size == NetherRiftEntity.Size.GREAT ? 2 : 0;
        for (ServerPlayer player : level.getPlayers(p -> p.isAlive() && near(p, 96))) {
            player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE,
                    HERO_TICKS, amplifier, false, false, true));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.0f);
        }
        CybeRo.LOGGER.info("Nether Incursion at {}: victory", center.toShortString());
    }

    private void defeat(ServerLevel level) {
        // Big villages are captured when allowed and the rift still stands; the rest are plundered.
        boolean capture = bigVillage && !ours && capturesAllowed(level) && rift(level) != null;
        setPhase(capture ? Phase.CAPTURE : Phase.PLUNDER);
        bar.setName(NAME.copy().append(" - ").append(net.minecraft.network.chat
                .Component.translatable(capture
                        ? "event.sundered_realms.incursion.captured"
                        : "event.sundered_realms.incursion.defeat")));
        bar.setProgress(0f);

        // The commander comes out now if it hasn't yet.
        NetherRiftEntity rift = rift(level);
        // A commander that never spawned appears now so it can still be killed for victory.
        if (!commanderCame && rift != null && rift.isOpen()) {
            List<IncursionWaves.Entry> last = IncursionWaves.forSize(size).get(waveCount() - 1);
            last.stream().filter(e -> e.role() == IncursionWaves.Role.COMMANDER).findFirst()
                    .ifPresent(e -> spawn(level, rift, e));
        }
        // The victors plant war banners around the village.
        if (level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            Vec3 middle = Vec3.atBottomCenterOf(center);
            for (int i = 0; i < 3; i++) {
                InvaderTasks.groundSpot(level, center, 8, 24, level.getRandom())
                        .ifPresent(p -> InvaderTasks.plantWarBanner(level, p, middle));
            }
        }

        CybeRo.LOGGER.info("Nether Incursion at {}: defeat ({}{})",
                center.toShortString(), capture ? "captured" : "plundered",
                goldLost > 0 ? ", " + goldLost + " gold lost" : "");
    }

    /**
     * The village lost. Piglins set fires and loot until the banner has been up
     * long enough or {@link #PLUNDER_MAX_TICKS} pass, then retreat. Killing the
     * commander still wins.
     */
    private void tickPlunder(ServerLevel level) {
        if (commander != null && isGone(level, commander)) {
            victory(level);
            return;
        }
        tickBellBanner(level);
        // Now and then a fire is lit near a random piglin, or near the center.
        if (phaseTicks % 30 == 0 && InvaderTasks.firesAllowed(level)) {
            List<Mob> piglins = aliveInvaders(level).stream()
                    .filter(e -> e instanceof AbstractPiglin)
                    .map(e -> (Mob) e).toList();
            Mob by = piglins.isEmpty() ? null : piglins.get(level.getRandom().nextInt(piglins.size()));
            // A piglin within 40 blocks (1600 squared) of the center lights near itself within 8
            // blocks; otherwise fires spread up to 20 blocks from the center.
            BlockPos around = by != null && by.distanceToSqr(Vec3.atCenterOf(center)) < 1600 ? by.blockPosition() : center;
            BlockPos spot = InvaderTasks.findFireSpot(level, around, by != null ? 8 : 20, level.getRandom());
            if (spot != null) InvaderTasks.ignite(level, spot, by);
        }
        if (level.getGameTime() % 10L == 0L) {
            directInvaders(level);
        }

        // Retreat begins at PLUNDER_MAX_TICKS, or once the banner is up, at least PLUNDER_TICKS
        // into plunder and PLUNDER_TICKS/2 after it rose.
        if (phaseTicks >= PLUNDER_MAX_TICKS
                || bellBanner && phaseTicks >= Math.max(PLUNDER_TICKS, bannerTick + PLUNDER_TICKS / 2)) {
            setPhase(Phase.RETREAT);
        }
    }

    /**
     * Raises the war banner at the village center once the commander reaches
     * it, or is absent, or 1500 ticks pass.
     */
    private void tickBellBanner(ServerLevel level) {
        if (bellBanner) return;
        Entity leader = commander != null ? level.getEntity(commander) : null;
        // The banner waits while the commander is alive and 10 or more blocks (100 squared) from
        // the center, for up to 1500 ticks.
        if (leader != null && leader.distanceToSqr(Vec3.atBottomCenterOf(center)) >= 100 && phaseTicks < 1500) return;
        bellBanner = true;
        bannerTick = phaseTicks;

        if (level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            InvaderTasks.groundSpot(level, center, 2, 4, level.getRandom())
                    .ifPresent(p -> InvaderTasks.plantWarBanner(level, p, Vec3.atBottomCenterOf(center)));
        }

        if (leader == null) return;
        level.playSound(null, leader.getX(), leader.getY(), leader.getZ(),
                SoundEvents.PIGLIN_BRUTE_ANGRY, SoundSource.HOSTILE, 3f, 0.6f);
    }

    /**
     * The village lost and will be captured: once the banner is up (or time
     * runs out) the surviving invaders become the garrison of a settlement
     * run by {@link SettlementManager}. Without a rift it falls back to plunder.
     */
    private void tickCapture(ServerLevel level) {
        if (commander != null && isGone(level, commander)) {
            victory(level); // Commander is dead, announce victory
            return;
        }
        tickBellBanner(level);
        if (level.getGameTime() % 10L == 0L) directInvaders(level);

        // Capture resolves 100 ticks after the banner rises, or at PLUNDER_MAX_TICKS.
        if (!(phaseTicks >= PLUNDER_MAX_TICKS || bellBanner && phaseTicks >= bannerTick + 100)) return;

        NetherRiftEntity rift = rift(level);
        // A lost rift turns the capture back into plunder; phaseTicks restarts at zero.
        if (rift == null) {
            setPhase(Phase.PLUNDER);
            return;
        }
        List<UUID> garrison = new ArrayList<>();
        for (LivingEntity living : aliveInvaders(level)) {
            // The commander is passed separately, so it is kept out of the garrison list.
            if (!living.getUUID().equals(commander)) garrison.add(living.getUUID());
        }
        SettlementManager.get(level).capture(level, center, size, rift, commander, garrison);
        finish();
    }

    /** Whether captures may happen: mobGriefing on and the config allows it. */
    private static boolean capturesAllowed(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && (!ServerConfig.SPEC.isLoaded() || ServerConfig.PIGLINS_CAPTURE_VILLAGES.get());
    }

    /**
     * Every invader drops its fight and walks to the rift, vanishing once it
     * gets there or stops making progress. Killing the commander still wins.
     */
    private void tickRetreat(ServerLevel level, @Nullable NetherRiftEntity rift) {
        if (commander != null && isGone(level, commander)) {
            victory(level); // Commander is dead, announce victory
            return;
        }
        List<LivingEntity> alive = aliveInvaders(level);
        if (level.getGameTime() % 10L == 0L) {
            for (LivingEntity living : alive) {
                if (!(living instanceof Mob mob) || mob.isPassenger()) continue;
                double gap = mob.distanceToSqr(riftDoor);
                Double best = retreatBest.get(mob.getUUID());
                // Only gains of more than 1 in squared distance reset the retreat timer, so jitter
                // does not count as progress.
                if (best == null || gap < best - 1.0) {
                    retreatBest.put(mob.getUUID(), gap);
                    retreatSince.put(mob.getUUID(), level.getGameTime());
                }
                boolean through = gap < 6.25;
                if (through || level.getGameTime() - retreatSince.get(mob.getUUID()) > RETREAT_STUCK_TICKS) {
                    vanish(level, mob);
                    continue;
                }
                mob.setTarget(null);
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                mob.getBrain().eraseMemory(MemoryModuleType.ANGRY_AT);
                InvaderTasks.walkTo(mob, riftDoor, 1.1f);
            }
        }

        // Everyone gone or time up: clear the rest and close the rift.
        if (alive.isEmpty() || phaseTicks >= RETREAT_TICKS) {
            // Passengers are skipped; they go with their mount.
            for (LivingEntity living : alive) if (living.isAlive() && !living.isPassenger()) vanish(level, living);
            if (rift != null) rift.collapse();
            finish();
        }
    }

    /**
     * Nobody came: remove the invaders and the rift, take about half the gold
     * (with mobGriefing), take a few villagers, plant banners and tell nearby
     * players.
     */
    private void tickAbandoned(ServerLevel level, @Nullable NetherRiftEntity rift) {
        // Waits ABANDON_LOAD_TICKS loaded ticks so the invaders and rift are present before
        // removal.
        if (phaseTicks < ABANDON_LOAD_TICKS) return;
        for (LivingEntity living : aliveInvaders(level)) {
            living.getPassengers().forEach(Entity::discard);
            living.discard();
        }
        if (commander != null && level.getEntity(commander) != null) level.getEntity(commander).discard();
        if (rift != null) rift.discard();

        boolean mayGrief = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        int taken = mayGrief ? takeHalfTheGold(level) : 0;
        List<Villager> survivors = new ArrayList<>(level.getEntitiesOfClass(Villager.class,
                new AABB(center).inflate(64, 32, 64), LivingEntity::isAlive));
        java.util.Collections.shuffle(survivors, new java.util.Random(level.getRandom().nextLong()));
        // One to three villagers are taken, but at least one always stays.
        int missing = Math.min(1 + level.getRandom().nextInt(3), Math.max(0, survivors.size() - 1));
        for (int i = 0; i < missing; i++) survivors.get(i).discard();

        if (mayGrief) {
            Vec3 middle = Vec3.atBottomCenterOf(center);
            for (int i = 0; i < 3; i++) {
                InvaderTasks.groundSpot(level, center, 8, 24, level.getRandom())
                        .ifPresent(p -> InvaderTasks.plantWarBanner(level, p, middle));
            }
            InvaderTasks.groundSpot(level, center, 2, 4, level.getRandom())
                    .ifPresent(p -> InvaderTasks.plantWarBanner(level, p, middle));
        }

        net.minecraft.network.chat.Component message = net.minecraft.network.chat
                .Component.translatable("event.sundered_realms.incursion.plundered_away", taken, missing)
                .withStyle(net.minecraft.ChatFormatting.GOLD);
        for (ServerPlayer player : level.getPlayers(p -> near(p, 160))) {
            player.sendSystemMessage(message);
        }
        CybeRo.LOGGER.info("Nether Incursion at {}: plundered off-screen ({} gold, {} villagers taken)",
                center.toShortString(), taken, missing);
        finish();
    }

    /** Removes about half the village's gold; returns the ingots taken. */
    private int takeHalfTheGold(ServerLevel level) {
        VillageScan.Gold gold = VillageScan.scanGold(level, center, VILLAGE_RADIUS);
        List<BlockPos> sources = new ArrayList<>(gold.containers());
        sources.addAll(gold.blocks());
        java.util.Collections.shuffle(sources, new java.util.Random(level.getRandom().nextLong()));

        // Counted in nuggets.
        int target = gold.ingots() * 9 / 2;
        int total = 0;
        for (BlockPos pos : sources) {
            // The target is checked per slot and per spot, so the last stack or block can
            // overshoot it.
            if (total >= target) break;
            if (level.getBlockEntity(pos) instanceof Container container) {
                for (int i = 0; i < container.getContainerSize() && total < target; i++) {
                    int n = VillageScan.nuggetsOf(container.getItem(i));
                    if (n > 0) {
                        total += n;
                        container.setItem(i, ItemStack.EMPTY);
                    }
                }
                container.setChanged();
            } else if (VillageScan.isGoldBlock(level.getBlockState(pos))) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                // A gold block counts as 81 nuggets, nine ingots.
                total += 81;
            }
        }
        goldLost += total / 9;
        return total / 9;
    }

    // ---- Control ----

    /** Makes the incursion count as abandoned on its next tick. */
    public void forgetPlayers(ServerLevel level) {
        // Puts lastSeen just past ABANDON_TICKS; the next tick's player check may stamp it fresh
        // again if someone is near.
        lastSeen = level.getGameTime() - ABANDON_TICKS - 1;
    }

    /** Removes everything this incursion conjured, rift included. */
    public void stop(ServerLevel level) {
        for (LivingEntity living : aliveInvaders(level)) {
            if (!living.isPassenger()) vanish(level, living);
        }
        NetherRiftEntity rift = rift(level);
        if (rift != null) rift.collapse();
        finish();
    }

    /** Debug: moves the rift on from its warning, or starts the next wave. */
    public void skip(ServerLevel level) {
        NetherRiftEntity rift = rift(level);
        if (phase == Phase.WARNING && rift != null && rift.getState() == NetherRiftEntity.State.WARNING) {
            rift.setState(NetherRiftEntity.State.BUILDING);
        } else if ((phase == Phase.WAVE || phase == Phase.BETWEEN_WAVES) && wave < waveCount() - 1) {
            startWave(wave + 1);
        }
    }

    private void vanish(ServerLevel level, Entity entity) {
        if (entity.getUUID().equals(commander)) commander = null;
        InvaderTasks.vanish(level, entity);
    }

    private void finish() {
        phase = Phase.DONE;
        bar.removeAllPlayers();
    }

    private void setPhase(Phase phase) {
        this.phase = phase;
        this.phaseTicks = 0;
    }

    @Nullable
    private NetherRiftEntity rift(ServerLevel level) {
        Entity entity = riftId == null ? null : level.getEntity(riftId);
        return entity instanceof NetherRiftEntity rift ? rift : null;
    }

    /** The living invaders. Prunes the dead from the tracking list. */
    private List<LivingEntity> aliveInvaders(ServerLevel level) {
        List<LivingEntity> alive = new ArrayList<>();
        invaders.removeIf(uuid -> {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                alive.add(living);
                return false;
            }
            // An absent entity may just not be loaded yet; only forget it after the load grace.
            return entity != null || loadGrace == 0;
        });
        return alive;
    }

    /** Whether an entity is dead, or absent once the load grace has run out. */
    private boolean isGone(ServerLevel level, UUID uuid) {
        Entity entity = level.getEntity(uuid);
        // An absent entity counts as gone only after the load grace, so an unloaded commander is
        // not a false victory.
        return entity == null ? loadGrace == 0 : !entity.isAlive();
    }

    private boolean near(Entity entity, int radius) {
        double dx = entity.getX() - (center.getX() + 0.5);
        double dz = entity.getZ() - (center.getZ() + 0.5);
        // Distance is horizontal only, measured from the center block's middle.
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    private void updatePlayers(ServerLevel level) {
        // Drop players who left, changed dimension, or walked off.
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            if (player.level() != level || !player.isAlive() || !near(player, BAR_RADIUS)) {
                bar.removePlayer(player);
            }
        }
        // addPlayer on a player already shown the bar has no effect, so re-adding every second is
        // harmless.
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && near(player, BAR_RADIUS)) bar.addPlayer(player);
        }
    }

    private void announce(ServerLevel level, net.minecraft.network.chat.Component message) {
        // Action bar to the players who can see the boss bar.
        for (ServerPlayer player : bar.getPlayers()) {
            player.displayClientMessage(message, true);
        }
    }

    public Phase getPhase() {
        return phase;
    }
}
