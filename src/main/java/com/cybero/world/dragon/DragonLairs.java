package com.cybero.world.dragon;

import com.mojang.datafixers.util.Pair;
import com.cybero.CybeRo;
import com.cybero.config.ServerConfig;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModSounds;
import com.cybero.world.VillageScan;
import com.cybero.world.village.VillageBuildingPiece;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The dragon of each keep: one dragon, one hoard.
 *
 * <p>Keeps are recorded as players come near them. Each lair remembers its
 * dragon's name, health, hunger and sleep while he is not loaded, spawns him
 * again when a player comes close, and sends him against nearby villages.
 */
public class DragonLairs extends SavedData {

    /**
     * This is the key the data is stored under. Changing it starts with no lairs.
     */
    private static final String NAME = "sundered_realms_dragon_lairs";

    /** The structure a dragon's hoard is found in. */
    public static final ResourceKey<Structure> KEEP =
            ResourceKey.create(Registries.STRUCTURE, CybeRo.id("dragon_keep"));

    /** Close enough to the hoard that the dragon appears. */
    private static final double APPEAR = 10.0 * 16.0;
    /** Farther than this from every player, an idle dragon is taken away. */
    private static final double VANISH = 200.0;
    /** Ticks between dragon raids. */
    private static final long RAID_COOLDOWN = 24_000L;
    /** Ticks between lair checks. */
    private static final int CHECK_EVERY = 40;

    /** A dragon who went unfed for a day is this much hungrier. */
    private static final float HUNGER_PER_DAY = 0.20F;
    /** From this hunger on he goes hunting. */
    private static final float HUNGRY = 0.60F;

    /**
     * One hoard-warden: its keep, the state he was left in, and where he is now.
     */
    private static final class Lair {
        final BlockPos hoard;

        /** "" until his first spawn names him. */
        String name = "";
        /** The dragon's health when last loaded; -1 until anyone has met him. */
        float health = -1;
        /** Once slain, the keep gets no new dragon. */
        boolean dead;
        /** Game time of the last raid. */
        long lastRaid = Long.MIN_VALUE / 2;

        /** 0-1. At HUNGRY or above he hunts. */
        float hunger = 0.3F;

        /** Until then he is sleeping in the keep. */
        long slumberUntil;

        /** Game time the lair's state was last brought up to date. */
        long seen;

        /** Until then he is away hunting. */
        long awayUntil;

        /** The hoard room, found in the keep's blueprint; null if it has none. */
        @Nullable BoundingBox treasury;
        /** Sealed until the warden is dead. */
        boolean sealed;

        /** Game time the warden was last spawned or claimed the lair. */
        long lastBeat;

        /** The lair's current dragon, if any. */
        @Nullable UUID dragon;

        Lair(BlockPos hoard) {
            this.hoard = hoard;
        }

        /** Advances hunger and slumber over the days the lair went unwatched. */
        void catchUp(long now, RandomSource random) {
            // A seen of zero or less means the lair has never been brought up to date. A time
            // earlier than seen means the clock went back. In both cases nothing is simulated and
            // the clock is only reset.
            if (seen <= 0 || now < seen) {
                seen = now;
                return;
            }
            // Only the last forty days are simulated.
            long t = Math.max(seen, now - 40L * RAID_COOLDOWN);
            // Each pass is one whole day. A sleeping dragon hungers at 0.3 times the waking rate,
            // so a waking day adds 0.20 and a sleeping day adds 0.06, with a cap of 1.
            while (now - t >= RAID_COOLDOWN) {
                boolean asleep = t < slumberUntil;
                hunger = Math.min(1F, hunger + (asleep ? 0.3F : 1F) * HUNGER_PER_DAY);
                if (!asleep) {
                    // a hungry dragon usually goes out and feeds
                    if (hunger >= HUNGRY && random.nextFloat() < 0.6F) {
                        // Feeding resets hunger to somewhere between 0.15 and 0.30, whatever it
                        // was before.
                        hunger = 0.15F + random.nextFloat() * 0.15F;
                    }
                    // now and then he falls asleep for some days
                    if (random.nextFloat() < 0.12F) {
                        // The sleep lasts from 2 to 10 whole days, counted from the start of this
                        // day.
                        slumberUntil = t + RAID_COOLDOWN * (2 + random.nextInt(9));
                    }
                }
                t += RAID_COOLDOWN;
            }
            // The leftover part of a day adds hunger in proportion. For example, half a waking day
            // adds 0.10.
            float part = (now - t) / (float) RAID_COOLDOWN;
            hunger = Math.min(1F, hunger + part * (t < slumberUntil ? 0.3F : 1F) * HUNGER_PER_DAY);
            // Moving seen to now means the same days are never counted twice.
            seen = now;
        }
    }

    /**
     * Lairs are keyed by their hoard's BlockPos.asLong().
     */
    private final Map<Long, Lair> lairs = new HashMap<>();

    /** The villages a dragon is on the way to, by bell. */
    private final Map<Long, Attack> attacks = new HashMap<>();

    /** Bell -> when it was last attacked. */
    private final Map<Long, Long> attacked = new HashMap<>();
    private static final int ROLL_EVERY = 200;
    private static final double ROLLS_A_DAY = 65.0;
    private static final double ATTACK_RANGE = 4000.0;
    private static final long VILLAGE_REST = 120_000L;
    private static final int SECOND_SCREAM = 200;
    private static final int ARRIVE = 400;

    /**
     * A village a dragon is on the way to.
     *
     * <p>The village is warned first; the dragon arrives ARRIVE ticks later.
     */
    private static final class Attack {
        final BlockPos bell;
        final BlockPos hoard;
        final long start;
        final int radius;
        /** Named when the attack starts. */
        final Component village;
        /** Whether the second scream has been heard. */
        boolean secondScream;

        Attack(BlockPos bell, BlockPos hoard, long start, int radius, Component village) {
            this.bell = bell;
            this.hoard = hoard;
            this.start = start;
            this.radius = radius;
            this.village = village;
        }
    }

    /** By day, rolls for a dragon attack on each village a player is in. */
    private void rollAttacks(ServerLevel level) {
        long now = level.getGameTime();

        // Entries are dropped once the rest has passed, or when they lie in the future because the
        // clock went back. Otherwise a future time would keep the village resting.
        if (attacked.values().removeIf(time -> now - time >= VILLAGE_REST || time > now)) {
            setDirty();
        }

        if (!level.isDay() || !ServerConfig.DRAGON_VILLAGE_ATTACKS.get()) return;

        // Each roll's chance is set so that about one attack falls per configured number of days.
        // For example, a setting of 3 gives 1/195 for each roll.
        double chance = 1 / (ROLLS_A_DAY * ServerConfig.DRAGON_VILLAGE_ATTACK_DAYS.get());
        // Each bell is rolled at most once per round, even when several players stand in the same
        // village.
        Set<Long> looked = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            Optional<BlockPos> bell = VillageScan.findBell(level, player.blockPosition(), 64);
            if (bell.isPresent() && looked.add(bell.get().asLong())
                    && level.getRandom().nextDouble() < chance) {
                Outcome outcome = attack(level, bell.get(), false);

                CybeRo.LOGGER.debug("A dragon attack on the village at {}: {}", bell.get(), outcome);
            }
        }
    }

    /** Why a village was, or wasn't, told to fear a dragon. */
    public enum Outcome {
        /** The village was warned; a dragon is coming. */
        STARTED,
        /** One is still on his way. */
        UNDER_ATTACK,
        /** Attacked too recently. */
        RESTING,
        /** Too small a place to attack. */
        SMALL,
        /** No dragon answers to this place. */
        NO_KEEP,
        /** Slain; the land holds no dragon for it. */
        DRAGON_DEAD,
        /** Fighting, raided too recently, or already set on another place. */
        DRAGON_BUSY,
    }

    public static DragonLairs get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DragonLairs::new, DragonLairs::load, null), NAME);
    }

    /**
     * Records keeps near players, keeps each living warden in step with his
     * lair, breaks the seals of slain ones, and runs the village attacks.
     */
    public void tick(ServerLevel level) {
        // Everything below runs once every 40 ticks. ROLL_EVERY must stay a multiple of
        // CHECK_EVERY, or the roll check further down would seldom or never fire.
        if (level.getGameTime() % CHECK_EVERY != 0) return;

        Holder<Structure> keep = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE).getHolder(KEEP).orElse(null);
        // If the keep structure is not in the registry, nothing runs. That includes the lairs and
        // attacks already recorded.
        if (keep == null) return;

        for (ServerPlayer player : level.players()) {
            discoverNear(level, keep.value(), player.chunkPosition());
        }

        for (Lair lair : lairs.values()) {
            if (!lair.dead) {
                tickLair(level, lair);
            } else if (lair.sealed) {
                unseal(level, lair);
            }
        }

        tickAttacks(level);

        // Because this check only happens on check ticks, rolls come every 200 ticks.
        if (level.getGameTime() % ROLL_EVERY == 0) {
            rollAttacks(level);
        }
    }

    /**
     * Records every keep starting in the loaded chunks around a player, looking
     * at every second chunk out to eight chunks away.
     */
    private void discoverNear(ServerLevel level, Structure keep, ChunkPos center) {
        // Stepping by 2 from -8 to 8 looks at 9 by 9 chunks, which is 81 of them.
        for (int dx = -8; dx <= 8; dx += 2) {
            for (int dz = -8; dz <= 8; dz += 2) {
                int x = center.x + dx;
                int z = center.z + dz;
                // Only chunks that are already loaded are looked at. This loop never loads one.
                if (!level.hasChunk(x, z)) continue;

                for (StructureStart start : level.structureManager()
                        .startsForStructure(new ChunkPos(x, z), s -> s == keep)) {
                    register(start);
                }
            }
        }
    }

    /** Registers one keep the first time it is seen, and hands back its lair. */
    @Nullable
    private Lair register(StructureStart start) {
        // A keep is only used if its first piece is a VillageBuildingPiece. That piece decides the
        // hoard and the treasury.
        if (!start.isValid() || start.getPieces().isEmpty()
                || !(start.getPieces().get(0) instanceof VillageBuildingPiece piece)) {
            return null;
        }

        BlockPos hoard = hoardOf(piece);
        // Lairs are keyed by the hoard's packed position. A keep seen again hands back its
        // existing lair, with its state unchanged.
        Lair lair = lairs.get(hoard.asLong());
        if (lair == null) {
            lair = new Lair(hoard);
            lair.treasury = treasuryOf(piece);
            // Only a keep whose blueprint has a treasury starts out sealed.
            lair.sealed = lair.treasury != null;
            lairs.put(hoard.asLong(), lair);
            setDirty();
        }
        return lair;
    }

    /** Forget one hoard. */
    public void remove(BlockPos hoard) {
        if (lairs.remove(hoard.asLong()) != null) setDirty();
    }

    /** Registers a lair by hand, replacing any lair already at that hoard. */
    public void add(BlockPos hoard, @Nullable BoundingBox treasury) {
        // This is a new lair with fresh state. Any name, death or dragon recorded for this hoard
        // before is lost.
        Lair lair = new Lair(hoard);
        lair.treasury = treasury;
        lair.sealed = treasury != null;

        lairs.put(hoard.asLong(), lair);
        setDirty();
    }

    /**
     * Where a keep's hoard room is, in the world.
     *
     * <p>The blueprint's corners, rotated as the piece was and moved to its position.
     */
    @Nullable
    public static BoundingBox treasuryOf(StructurePiece piece) {
        VillageBuildingPiece keep = (VillageBuildingPiece) piece;
        DragonKeepStructure.Size size = sizeOf(piece);
        if (size.treasuryMin == null || size.treasuryMax == null) return null;

        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(keep.rotation());
        return BoundingBox.fromCorners(
                StructureTemplate.calculateRelativePosition(settings, size.treasuryMin).offset(keep.position()),
                StructureTemplate.calculateRelativePosition(settings, size.treasuryMax).offset(keep.position()));
    }

    /**
     * Which size the blueprint is, and so which hoard and which treasury it carries.
     *
     * <p>Taken from the longer side of the piece's box, so rotation does not matter.
     */
    private static DragonKeepStructure.Size sizeOf(StructurePiece piece) {
        // The span decides the blueprint's size. Rotation only swaps X and Z, so the longer side
        // stays the same.
        return DragonKeepStructure.Size.of(Math.max(piece.getBoundingBox().getXSpan(), piece.getBoundingBox().getZSpan()));
    }

    /**
     * Whether this position lies in the sealed treasury of a living warden.
     */
    public boolean isSealed(BlockPos pos) {
        for (Lair lair : lairs.values()) {
            if (lair.sealed && !lair.dead && lair.treasury != null && lair.treasury.isInside(pos)) return true;
        }
        return false;
    }

    /**
     * Breaks every seal block in a treasury and tells the players nearby.
     *
     * <p>The blocks vanish rather than drop. Waits until both corners of the
     * treasury are loaded.
     */
    private void unseal(ServerLevel level, Lair lair) {
        BoundingBox box = lair.treasury;
        if (box == null) return;

        // The lair stays sealed, so this is retried on the next check until both corners are
        // loaded.
        if (!level.isLoaded(new BlockPos(box.minX(), box.minY(), box.minZ()))
                || !level.isLoaded(new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) return;

        // The seal is cleared before any blocks are looked at. A treasury with no seal blocks left
        // counts as opened, and it is silent.
        lair.sealed = false;
        setDirty();

        // Seals may also stand one block outside the room on each side.
        int broken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(
                box.minX() - 1, box.minY(), box.minZ() - 1, box.maxX() + 1, box.maxY(), box.maxZ() + 1)) {
            if (!level.getBlockState(pos).is(ModBlocks.DRAGON_SEAL.get())) continue;

            // The block's id is read before it is set to air, so the break effect shows the seal.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(level.getBlockState(pos)));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.01);
            broken++;
        }
        // The sound and the message only come when at least one seal block was broken.
        if (broken == 0) return;

        Vec3 c = box.getCenter().getCenter();
        level.playSound(null, c.x, c.y, c.z, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS, 3.0F, 0.6F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 3.0F, 0.6F);

        Component name = lair.name.isEmpty() ? Component.translatable("entity.sundered_realms.fire_dragon")
                : Component.literal(lair.name);
        for (ServerPlayer player : level.players()) {
            // Players within 200 blocks of the treasury's center are told.
            if (player.distanceToSqr(c) < 200.0 * 200.0) {
                player.sendSystemMessage(Component.translatable("sundered_realms.dragon.seal_broken", name)
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Where a keep's hoard is, in the world. */
    public static BlockPos hoardOf(StructurePiece piece) {
        VillageBuildingPiece keep = (VillageBuildingPiece) piece;
        return StructureTemplate.calculateRelativePosition(
                new StructurePlaceSettings().setRotation(keep.rotation()), sizeOf(piece).hoard).offset(keep.position());
    }

    private void tickLair(ServerLevel level, Lair lair) {
        FireDragonEntity dragon = lair.dragon == null ? null
                : level.getEntity(lair.dragon) instanceof FireDragonEntity d && !d.isRemoved() ? d : null;
        if (dragon != null) {
            if (dragon.isDeadOrDying()) {
                lair.dead = true;
                lair.dragon = null;
                setDirty();
                return;
            }
            // The dragon's current health is stored so that a dragon spawned again keeps his
            // wounds.
            if (lair.health != dragon.getHealth()) {
                lair.health = dragon.getHealth();
            }

            // Keep the lair in step with the living dragon.
            lair.hunger = dragon.getHunger();
            lair.slumberUntil = dragon.getSlumberUntil();
            lair.lastRaid = Math.max(lair.lastRaid, dragon.getLastRaid());
            lair.seen = level.getGameTime();
            // The lair is marked dirty on every check while its dragon is loaded.
            setDirty();

            // He counts as gone if no player is within VANISH, or if he stands where entities do
            // not tick.
            boolean gone = nearestPlayer(level, dragon.position(), VANISH) == null
                    || !level.isPositionEntityTicking(dragon.blockPosition());
            // Nobody near and nothing to fight: take him away until someone comes back.
            if (gone && !dragon.isFightingAnyone()) {
                dragon.discard();
                lair.dragon = null;
                // Flying by day, he counts as away for a while.
                if (level.isDay() && dragon.isAirborne()) {
                    // He is away for 1200 to 2399 ticks. When he comes back he flies in rather
                    // than appearing on the hoard.
                    lair.awayUntil = level.getGameTime() + 1200 + level.getRandom().nextInt(1200);
                }
            }
            return;
        }

        // His dragon is not loaded but was heard from recently: wait before spawning another.
        if (lair.dragon != null && level.getGameTime() - lair.lastBeat < 200L) return;

        lair.dragon = null;
        BlockPos h = lair.hoard;

        long now = level.getGameTime();
        // The nearest player is only sought when the hoard's chunk is loaded. APPEAR is 160
        // blocks.
        Player near = level.isLoaded(h) ? nearestPlayer(level, Vec3.atBottomCenterOf(h), APPEAR) : null;
        if (near != null && now >= lair.awayUntil && level.isPositionEntityTicking(h)) {
            // Hunger and sleep are only brought up to date at the moment a dragon is about to
            // spawn.
            lair.catchUp(now, level.getRandom());

            Vec3 hoard = Vec3.atBottomCenterOf(h);
            // By night, or while his slumber lasts, he is spawned asleep on the hoard.
            if (level.isDay() && now >= lair.slumberUntil) {
                // awayUntil is above zero only when a discard set it. It is cleared here, so the
                // fly-in happens once.
                if (lair.awayUntil > 0) {
                    // Back from being away: he flies in from beyond the keep.
                    Vec3 from = awayFrom(level, hoard, near, 110.0);
                    lair.awayUntil = 0;
                    spawn(level, lair, from, "fly");
                // A hungry dragon appears out hunting.
                } else if (lair.hunger >= HUNGRY) {
                    spawn(level, lair, awayFrom(level, hoard, near, 70.0), "hunt");
                // Otherwise he is at home.
                } else {
                    FireDragonEntity home = spawn(level, lair, hoard,
                            level.getRandom().nextFloat() < 0.55F ? "perched" : "resting");
                    if (home != null && !level.isPositionEntityTicking(home.blockPosition())) {
                        // Not ticking where he landed: rest on the hoard instead.
                        home.forcePlan("resting");
                        home.moveTo(hoard.x, hoard.y, hoard.z, home.getYRot(), 0.0F);
                    }
                }
            } else {
                spawn(level, lair, hoard, "sleep");
            }
        }
    }

    /** The nearest player to a point, if one is within a range. */
    @Nullable
    private static Player nearestPlayer(ServerLevel level, Vec3 at, double range) {
        ServerPlayer player = null;
        // The range is squared to match distanceToSqr. A player at exactly the range still counts.
        double bestDistance = range * range;
        for (ServerPlayer candidate : level.players()) {
            double distance = candidate.distanceToSqr(at);
            if (distance <= bestDistance) {
                bestDistance = distance;
                player = candidate;
            }
        }
        return player;
    }

    /** A point on the far side of the keep, from the player's direction, high in
     *  the air: where a dragon appears. Comes closer until the point is ticking. */
    private Vec3 awayFrom(ServerLevel level, Vec3 hoard, Player player, double distance) {
        Vec3 out = hoard.subtract(player.position());
        out = new Vec3(out.x, 0.0, out.z);
        // A player standing on the hoard gives no direction, so east is used.
        out = out.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : out.normalize();

        // The point is tried at the given distance, then 20 blocks nearer each time. For example,
        // 110, 90, 70, 50, 30, 10. If none of these is ticking, the dragon appears straight above
        // the hoard.
        for (double d = distance; d > 0; d -= 20) {
            Vec3 at = hoard.add(out.scale(d));
            if (level.isPositionEntityTicking(BlockPos.containing(at))) {
                return new Vec3(at.x, hoard.y + 32.0, at.z);
            }
        }
        return new Vec3(hoard.x, hoard.y + 32.0, hoard.z);
    }

    @Nullable
    private FireDragonEntity spawn(ServerLevel level, Lair lair, Vec3 at, String plan) {
        FireDragonEntity dragon = ModEntityTypes.FIRE_DRAGON.get().create(level);
        if (dragon == null) return null;

        dragon.moveTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        dragon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.STRUCTURE, null);
        dragon.setLair(lair.hoard);

        if (lair.name.isEmpty()) {
            lair.name = dragon.getDragonName();
        } else {
            // He keeps the name the lair already knows him by.
            dragon.setDragonNameFromLair(lair.name);
        }
        // A health of -1 means he has never been met. A new dragon then keeps the health he
        // spawned with.
        if (lair.health > 0) {
            dragon.setHealth(lair.health);
        }
        dragon.setHunger(lair.hunger);
        dragon.setSlumberUntil(lair.slumberUntil);
        dragon.setLastRaid(lair.lastRaid);

        // A hunt starts from flight.
        if (plan.equals("hunt")) dragon.forcePlan("fly");
        dragon.forcePlan(plan);

        level.addFreshEntity(dragon);
        // The lair takes his UUID only after he has been added to the level.
        lair.dragon = dragon.getUUID();
        lair.lastBeat = level.getGameTime();

        setDirty();
        return dragon;
    }

    /**
     * Warns a village that a dragon is coming. Unless forced, villages that are
     * resting or small and dragons that raided recently are left alone.
     */
    public Outcome attack(ServerLevel level, BlockPos bell, boolean forced) {
        long now = level.getGameTime();

        // One attack on a village at a time.
        if (attacks.containsKey(bell.asLong())) return Outcome.UNDER_ATTACK;

        // A village attacked recently is left alone for a while.
        if (!forced && now - attacked.getOrDefault(bell.asLong(), Long.MIN_VALUE / 2) < VILLAGE_REST) {
            return Outcome.RESTING;
        }
        // Only big villages are worth a dragon.
        if (!forced && !DragonAttacks.isBig(level, bell)) return Outcome.SMALL;

        Lair lair = keepFor(level, bell);
        if (lair == null) return Outcome.NO_KEEP;
        if (lair.dead) return Outcome.DRAGON_DEAD;

        FireDragonEntity out = loaded(level, lair);
        boolean busy = out != null && out.isFightingAnyone() ||
                attacks.values().stream().anyMatch(a -> a.hoard.equals(lair.hoard));
        if (busy || !forced && now - lair.lastRaid < RAID_COOLDOWN) return Outcome.DRAGON_BUSY;

        // The raid and the village's rest are counted from the warning, not from his arrival.
        lair.lastRaid = now;
        attacked.put(bell.asLong(), now);
        setDirty();

        Attack attack = new Attack(bell.immutable(), lair.hoard,
                now, DragonAttacks.radius(level, bell), DragonAttacks.villageName(level, bell));
        attacks.put(bell.asLong(), attack);

        Vec3 c = Vec3.atBottomCenterOf(bell);
        scream(level, attack, 90.0, 0.55F);
        DragonAttacks.alarm(level, bell, DragonAttacks.ALARM_REACH, true);
        DragonAttacks.tell(level, c, DragonAttacks.TELL,
                Component.translatable("sundered_realms.dragon.attack.warning",
                DragonAttacks.direction(c, Vec3.atCenterOf(lair.hoard)))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        CybeRo.LOGGER.info("A dragon from the keep at {} will attack the village at {} ({} blocks away)",
                lair.hoard, bell, (int) Math.sqrt(lair.hoard.distSqr(bell)));
        return Outcome.STARTED;
    }

    /** Runs the warned attacks: the second scream, then the dragon's arrival.
     *  An attack is dropped if its dragon is gone or no player is near the village. */
    private void tickAttacks(ServerLevel level) {
        long now = level.getGameTime();

        Iterator<Attack> it = attacks.values().iterator();
        while (it.hasNext()) {
            Attack attack = it.next();
            Lair lair = lairs.get(attack.hoard.asLong());
            Vec3 c = Vec3.atBottomCenterOf(attack.bell);

            // The attack is dropped when the lair is gone or slain, or when no player is within
            // 160 blocks of the bell.
            if (lair == null || lair.dead
                    || level.getNearestPlayer(c.x, c.y, c.z, 10.0 * 16.0, false) == null) {
                it.remove();
                continue;
            }

            long age = now - attack.start;
            // These ticks only run on check ticks. So the second scream and the arrival come at
            // the first check at or after 200 and 400 ticks.
            if (!attack.secondScream && age >= SECOND_SCREAM) {
                attack.secondScream = true;
                scream(level, attack, 60.0, 0.7F);
                DragonAttacks.alarm(level, attack.bell, DragonAttacks.ALARM_REACH, true);
            }
            if (age >= ARRIVE) {
                // The attack is taken out before arrive(). If he is busy fighting there, the
                // attack simply ends.
                it.remove();
                arrive(level, lair, attack);
            }
        }
    }

    /** A roar from the keep's direction, the given distance out from the bell
     *  and high in the air. */
    private void scream(ServerLevel level, Attack attack, double distance, float pitch) {
        Vec3 c = Vec3.atBottomCenterOf(attack.bell);
        Vec3 at = c.add(towardKeep(c, attack.hoard).scale(distance)).add(0.0, 24.0, 0.0);
        level.playSound(null, at.x, at.y, at.z, ModSounds.DRAGON_ROAR.get(), SoundSource.HOSTILE, 7.0F, pitch);
    }

    /** Towards the keep from the bell, level: the way the dragon comes. */
    private static Vec3 towardKeep(Vec3 village, BlockPos hoard) {
        Vec3 d = Vec3.atCenterOf(hoard).subtract(village);
        d = new Vec3(d.x, 0.0, d.z);
        return d.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /**
     * Sends the dragon at the village: the loaded one if he is free, otherwise a
     * new one spawned in the air toward his keep.
     */
    private void arrive(ServerLevel level, Lair lair, Attack attack) {
        long now = level.getGameTime();
        Vec3 village = Vec3.atBottomCenterOf(attack.bell);

        FireDragonEntity dragon = loaded(level, lair);
        if (dragon != null) {
            if (dragon.isFightingAnyone()) return;

            // hungry enough to hunt, and awake now
            dragon.setHunger(Math.max(dragon.getHunger(), HUNGRY));
            dragon.setSlumberUntil(Math.min(dragon.getSlumberUntil(), now));
        } else {
            lair.catchUp(now, level.getRandom());
            lair.hunger = Math.max(lair.hunger, HUNGRY);
            lair.slumberUntil = Math.min(lair.slumberUntil, now);

            // He appears far out toward the keep, or nearer if that spot is not loaded.
            Vec3 toKeep = towardKeep(village, lair.hoard);
            // He comes from 130 blocks out toward the keep, or from 80 blocks if that spot is not
            // loaded. He is placed 40 blocks above the higher of the ground there or the bell.
            Vec3 from = village.add(toKeep.scale(130.0));
            if (!level.isLoaded(BlockPos.containing(from))) from = village.add(toKeep.scale(80.0));

            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(from.x), Mth.floor(from.z));
            dragon = spawn(level, lair, new Vec3(from.x, Math.max(ground, village.y) + 40.0, from.z), "fly");
            if (dragon == null) return;
        }

        dragon.startRaid(village, attack.radius);
        DragonAttacks.tell(level, village, DragonAttacks.TELL, Component.translatable(
                "sundered_realms.dragon.attack.comes", dragon.getName(), attack.village).withStyle(ChatFormatting.RED));
        CybeRo.LOGGER.info("{} attacks the village at {}", dragon.getDragonName(), attack.bell);
    }

    /** The lair's dragon, if he is loaded and alive. */
    @Nullable
    private FireDragonEntity loaded(ServerLevel level, Lair lair) {
        return lair.dragon != null
                && level.getEntity(lair.dragon) instanceof FireDragonEntity d && d.isAlive() && !d.isRemoved()
                ? d : null;
    }

    /** Whether this village has been warned of a dragon that has not arrived yet. */
    public boolean isWarned(BlockPos bell) {
        return attacks.containsKey(bell.asLong());
    }

    /**
     * Which keep answers to this village.
     *
     * <p>The nearest recorded lair within range, unless the structure locator
     * finds a keep that is nearer still.
     */
    @Nullable
    private Lair keepFor(ServerLevel level, BlockPos bell) {
        Lair best = null;
        double bestD = ATTACK_RANGE * ATTACK_RANGE;
        for (Lair lair : lairs.values()) {
            double d = lair.hoard.distSqr(bell);
            if (d < bestD) {
                bestD = d;
                best = lair;
            }
        }

        Holder<Structure> keep = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE).getHolder(KEEP).orElse(null);
        Lair found = keep == null ? null : locate(level, keep, bell);
        // The locator's keep is used only when it is nearer than the nearest recorded lair. That
        // lair must itself be within ATTACK_RANGE.
        return found != null && found.hoard.distSqr(bell) < bestD ? found : best;
    }

    @Nullable
    private Lair locate(ServerLevel level, Holder<Structure> keep, BlockPos near) {
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(keep), near, 250, false);
        if (found == null || found.getFirst().distSqr(near) > 1.92E07) return null;

        ChunkPos chunk = new ChunkPos(found.getFirst());
        for (StructureStart start : level.structureManager().startsForStructure(chunk, s -> s == keep.value())) {
            // Registering also records the keep, so a keep found this way becomes a lair even if
            // no player has been near it.
            Lair lair = register(start);
            if (lair != null) return lair;
        }
        return null;
    }

    /**
     * Whether this dragon may act for this hoard.
     *
     * <p>An unknown hoard lets any dragon act. A known one takes the first
     * dragon that claims it and refuses all others, and refuses everyone once
     * its dragon has died.
     */
    public boolean claim(BlockPos hoard, FireDragonEntity dragon) {
        Lair lair = lairs.get(hoard.asLong());
        if (lair == null) return true;

        if (lair.dead) return false;
        // A lair with no dragon takes the first dragon that claims it.
        if (lair.dragon == null) lair.dragon = dragon.getUUID();
        if (!lair.dragon.equals(dragon.getUUID())) return false;

        // This refresh is what holds tickLair back from spawning a second dragon.
        lair.lastBeat = dragon.level().getGameTime();
        return true;
    }

    /** Marks the lair's dragon as slain. */
    public void dragonDied(BlockPos hoard) {
        Lair lair = lairs.get(hoard.asLong());
        if (lair == null || lair.dead) return;

        lair.dead = true;
        lair.dragon = null;
        setDirty();
    }

    /** Whether a lair is recorded for this hoard. */
    public boolean isKnown(BlockPos hoard) {
        return lairs.containsKey(hoard.asLong());
    }

    /** Who this keep thinks its dragon is. */
    @Nullable
    public UUID dragonOf(BlockPos hoard) {
        Lair lair = lairs.get(hoard.asLong());
        return lair == null ? null : lair.dragon;
    }

    /**
     * Whether this entity is the current dragon of the living lair at this hoard.
     */
    public boolean isOwn(Entity dragon, BlockPos hoard) {
        Lair lair = lairs.get(hoard.asLong());
        return lair != null && !lair.dead && dragon.getUUID().equals(lair.dragon);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only lairs and village attack times are written. Attacks that have been warned but have
        // not arrived are held in memory only, and the lair's current dragon is not written
        // either.
        ListTag list = new ListTag();
        for (Lair lair : lairs.values()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Hoard", lair.hoard.asLong());
            t.putString("Name", lair.name);
            t.putFloat("Health", lair.health);
            t.putBoolean("Dead", lair.dead);
            t.putLong("LastRaid", lair.lastRaid);
            t.putFloat("Hunger", lair.hunger);
            t.putLong("SlumberUntil", lair.slumberUntil);
            t.putLong("Seen", lair.seen);
            t.putLong("AwayUntil", lair.awayUntil);
            if (lair.treasury != null) {
                t.putIntArray("Treasury", new int[]{
                        lair.treasury.minX(), lair.treasury.minY(), lair.treasury.minZ(),
                        lair.treasury.maxX(), lair.treasury.maxY(), lair.treasury.maxZ()});
                // Sealed is only written together with a treasury.
                t.putBoolean("Sealed", lair.sealed);
            }
            list.add(t);
        }
        tag.put("Lairs", list);

        ListTag villages = new ListTag();
        attacked.forEach((bell, time) -> {
            CompoundTag v = new CompoundTag();
            v.putLong("Bell", bell);
            v.putLong("Time", time);
            villages.add(v);
        });
        tag.put("Attacked", villages);

        return tag;
    }

    private static DragonLairs load(CompoundTag tag, HolderLookup.Provider registries) {
        DragonLairs lairs = new DragonLairs();

        for (Tag t : tag.getList("Lairs", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;

            Lair lair = new Lair(BlockPos.of(c.getLong("Hoard")));
            lair.name = c.getString("Name");
            lair.health = c.getFloat("Health");
            lair.dead = c.getBoolean("Dead");
            lair.lastRaid = c.getLong("LastRaid");

            // Without a saved hunger, the default of 0.3 stays.
            if (c.contains("Hunger")) lair.hunger = c.getFloat("Hunger");
            lair.slumberUntil = c.getLong("SlumberUntil");
            lair.seen = c.getLong("Seen");
            lair.awayUntil = c.getLong("AwayUntil");

            int[] box = c.getIntArray("Treasury");
            // Anything but six ints leaves the lair with no treasury and unsealed.
            if (box.length == 6) {
                lair.treasury = new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]);
                lair.sealed = c.getBoolean("Sealed");
            }

            lairs.lairs.put(lair.hoard.asLong(), lair);
        }

        for (Tag t : tag.getList("Attacked", Tag.TAG_COMPOUND)) {
            CompoundTag v = (CompoundTag) t;
            lairs.attacked.put(v.getLong("Bell"), v.getLong("Time"));
        }

        return lairs;
    }
}
