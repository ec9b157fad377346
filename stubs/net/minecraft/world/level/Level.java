// Stand-in for Minecraft's Level: blocks in chunks, entities, time, rules, sounds and explosions, plain (see README).
package net.minecraft.world.level;

import com.mojang.logging.LogUtils;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.slf4j.Logger;

public abstract class Level implements LevelAccessor, AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;
    private static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    protected final PrimaryLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private DamageSources damageSources;

    protected final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    protected final Int2ObjectLinkedOpenHashMap<Entity> entitiesById = new Int2ObjectLinkedOpenHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    protected Level(PrimaryLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                    DimensionType dimensionType, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    // ---------------------------------------------------------------- identity, data

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PrimaryLevelData getLevelData() {
        return levelData;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time is always 0 here, so regional difficulty never grows. Minecraft passes
        // the chunk's inhabited time when the chunk is loaded.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public void close() {
    }

    // ---------------------------------------------------------------- time

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public long getDayTime() {
        return levelData.getDayTime();
    }

    public float getTimeOfDay(float partialTick) {
        return dimensionType.timeOfDay(getDayTime());
    }

    public int getMoonPhase() {
        return dimensionType.moonPhase(getDayTime());
    }

    public float getMoonBrightness() {
        return MOON_BRIGHTNESS_PER_PHASE[getMoonPhase()];
    }

    /** 0 at noon up to 11 at midnight, from the sun's angle, as the game computes it (no weather here). */
    @Override
    public int getSkyDarken() {
        double d2 = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2))));
        return (int) ((1.0 - d2) * 11.0);
    }

    public boolean isDay() {
        return !dimensionType.hasFixedTime() && getSkyDarken() < 4;
    }

    public boolean isNight() {
        return !dimensionType.hasFixedTime() && !isDay();
    }

    public boolean isRaining() {
        return levelData.isRaining();
    }

    public boolean isThundering() {
        return levelData.isThundering();
    }

    /**
     * Only rain and open sky are checked. Minecraft also needs the motion-blocking height to be at
     * or below pos and the biome to give rain there, not snow.
     */
    public boolean isRainingAt(BlockPos pos) {
        // No weather is simulated: it never rains.
        return isRaining() && canSeeSky(pos);
    }

    // ---------------------------------------------------------------- chunks and blocks

    public static boolean isInSpawnableBounds(BlockPos pos) {
        return !isOutsideSpawnableHeight(pos.getY()) && isInWorldBoundsHorizontal(pos);
    }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    private static boolean isOutsideSpawnableHeight(int y) {
        return y < -20000000 || y >= 20000000;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos);
    }

    /** Makes (or loads) the chunk when it is not there: the ground is laid by {@link #fillNewChunk}. */
    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            fillNewChunk(chunk);
            chunk.primeHeightmaps();
            chunk.setLoaded(true);
            chunks.put(key, chunk);
            onChunkLoaded(chunk, true);
        }
        return chunk;
    }

    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? getChunk(x, z) : chunks.get(ChunkPos.asLong(x, z));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    /** The chunks made so far, by ChunkPos.toLong. */
    public Iterable<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    /** Lays the ground of a chunk that is being made; plain air by default. */
    protected void fillNewChunk(LevelChunk chunk) {
    }

    /** Called once a new chunk is stored. */
    protected void onChunkLoaded(LevelChunk chunk, boolean newChunk) {
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions outside the build height or the horizontal limit give plain air. Minecraft
        // gives void air outside the build height.
        if (!isInWorldBounds(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (x < -MAX_LEVEL_SIZE || z < -MAX_LEVEL_SIZE || x >= MAX_LEVEL_SIZE || z >= MAX_LEVEL_SIZE) {
            return getSeaLevel() + 1;
        }
        // A missing chunk is created here. Minecraft returns the minimum build height for a chunk
        // that is not loaded.
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, Block.UPDATE_LIMIT);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0) {
                sendBlockUpdated(pos, old, state, flags);
            }
            // Only neighbours are told. Minecraft's server also updates comparators near a block
            // with an analog output signal.
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(pos, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int shapeFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                old.updateIndirectNeighbourShapes(this, pos, shapeFlags, recursionLeft - 1);
                state.updateNeighbourShapes(this, pos, shapeFlags, recursionLeft - 1);
                state.updateIndirectNeighbourShapes(this, pos, shapeFlags, recursionLeft - 1);
            }
            onBlockStateChange(pos, old, now);
        }
        return true;
    }

    /** After a block state changed at pos (the server keeps its POI index here). */
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Nothing to send: clients read the same level.
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This always leaves air. Minecraft leaves the block form of the fluid at pos, so a
        // waterlogged block removed there turns to water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (!(state.getBlock() instanceof BaseFireBlock)) {
            levelEvent(2001, pos, Block.getId(state));
        }
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        // Air is always set here. Minecraft puts the fluid's block form there, so a destroyed
        // waterlogged block leaves water.
        boolean changed = setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
        if (changed) {
            gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(entity, state));
        }
        return changed;
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are updated at once and in UPDATE_SHAPE_ORDER. Minecraft queues them through
        // its neighbour updater in west, east, down, up, north, south order.
        for (Direction direction : Block.UPDATE_SHAPE_ORDER) {
            neighborChanged(pos.relative(direction), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide && isInWorldBounds(pos)) {
            getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
        }
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isInWorldBounds(pos)) {
            return null;
        }
        return getChunkAt(pos).getBlockEntity(pos.immutable());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isInWorldBounds(pos)) {
            getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
        }
    }

    /** A block entity's data changed: its chunk needs saving. */
    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) {
            getChunkAt(pos).setUnsaved(true);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        if (isInWorldBounds(pos)) {
            getChunkAt(pos).removeBlockEntity(pos.immutable());
        }
    }

    /** Runs the block entity tickers of every loaded chunk. */
    protected void tickBlockEntities() {
        for (LevelChunk chunk : loadedChunks()) {
            chunk.tickBlockEntities();
        }
    }

    /**
     * The event is triggered at once. Minecraft's server queues block events and runs them later
     * in its tick.
     */
    public void blockEvent(BlockPos pos, Block block, int eventId, int eventParam) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, eventId, eventParam);
        }
    }

    /**
     * Block ticks are never stored or run, and hasScheduledTick always answers false. In Minecraft
     * the block ticks after the given delay.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, Block block) {
        return false;
    }

    // ---------------------------------------------------------------- effects the server accepts and clients show

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /**
     * Game events are dropped, so listeners such as sculk sensors never hear them. Minecraft
     * delivers them to the listeners in range.
     */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed) {
        addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
        addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
        addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void broadcastEntityEvent(Entity entity, byte state) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        playSound(player, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound,
                          SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        var event = EventHooks.onPlaySoundAtEntity(entity, holder, source, volume, pitch);
        if (!event.isCanceled() && event.getSound() != null) {
            onSoundPlayed(player, entity.getX(), entity.getY(), entity.getZ(), event.getSound(), event.getSource(),
                    event.getNewVolume(), event.getNewPitch());
        }
    }

    /** Posts PlayLevelSoundEvent.AtPosition; a sound that is not cancelled is handed to {@link #onSoundPlayed}. */
    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound,
                                SoundSource source, float volume, float pitch, long seed) {
        var event = EventHooks.onPlaySoundAtPosition(this, x, y, z, sound, source, volume, pitch);
        if (!event.isCanceled() && event.getSound() != null) {
            onSoundPlayed(player, x, y, z, event.getSound(), event.getSource(), event.getNewVolume(), event.getNewPitch());
        }
    }

    /** A sound that was played; nothing is heard on the server. */
    protected void onSoundPlayed(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
                                 SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    // ---------------------------------------------------------------- explosions

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius,
                             ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                             ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource,
                             @Nullable ExplosionDamageCalculator damageCalculator, Vec3 pos, float radius, boolean fire,
                             ExplosionInteraction interaction) {
        return explode(source, damageSource, damageCalculator, pos.x, pos.y, pos.z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource,
                             @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z,
                             float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, damageCalculator, x, y, z, radius, fire, interaction, true,
                ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource,
                             @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z,
                             float radius, boolean fire, ExplosionInteraction interaction, boolean spawnParticles,
                             ParticleOptions smallParticles, ParticleOptions largeParticles,
                             Holder<SoundEvent> explosionSound) {
        Explosion.BlockInteraction blockInteraction = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> getDestroyType(GameRules.RULE_BLOCK_EXPLOSION_DROP_DECAY);
            // The mobGriefing rule is read for every source. NeoForge asks
            // EventHooks.canEntityGrief for the source entity, so a mob griefing event can
            // override the rule.
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                    ? getDestroyType(GameRules.RULE_MOB_EXPLOSION_DROP_DECAY) : Explosion.BlockInteraction.KEEP;
            case TNT -> getDestroyType(GameRules.RULE_TNT_EXPLOSION_DROP_DECAY);
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damageSource, damageCalculator, x, y, z, radius, fire,
                blockInteraction, smallParticles, largeParticles, explosionSound);
        if (EventHooks.onExplosionStart(this, explosion)) {
            return explosion;
        }
        explosion.explode();
        explosion.finalizeExplosion(spawnParticles);
        return explosion;
    }

    private Explosion.BlockInteraction getDestroyType(GameRules.Key<GameRules.BooleanValue> decayRule) {
        return getGameRules().getBoolean(decayRule)
                ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    // ---------------------------------------------------------------- entities

    /** Stores the entity unless it is removed, already stored, or EntityJoinLevelEvent is cancelled. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        Entity existing = entitiesByUuid.get(entity.getUUID());
        if (existing != null && !existing.isRemoved()) {
            LOGGER.warn("UUID of added entity already exists: {}", entity);
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        if (entity.isRemoved()) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        onEntityAdded(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** After an entity is stored (the server keeps its player list here). */
    protected void onEntityAdded(Entity entity) {
    }

    /** After an entity is dropped from the level. */
    protected void onEntityRemoved(Entity entity) {
    }

    /** Drops every entity that is marked removed. */
    protected void removeRemovedEntities() {
        List<Entity> removed = null;
        for (Entity entity : entitiesById.values()) {
            if (entity.isRemoved()) {
                if (removed == null) {
                    removed = new ArrayList<>();
                }
                removed.add(entity);
            }
        }
        if (removed != null) {
            for (Entity entity : removed) {
                entitiesById.remove(entity.getId());
                if (entitiesByUuid.get(entity.getUUID()) == entity) {
                    entitiesByUuid.remove(entity.getUUID());
                }
                onEntityRemoved(entity);
                entity.onRemovedFromLevel();
            }
        }
    }

    /** The entities stored, in the order they were added (removed ones not yet dropped included). */
    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entitiesById.values());
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        if (entity != null && !entity.isRemoved()) {
            return entity;
        }
        for (Entity owner : entitiesById.values()) {
            if (!owner.isRemoved() && owner.isMultipartEntity()) {
                for (PartEntity<?> part : owner.getParts()) {
                    if (part.getId() == id) {
                        return part;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity != null && !entity.isRemoved() ? entity : null;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity.isRemoved()) {
                continue;
            }
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                result.add(entity);
            }
            if (entity.isMultipartEntity()) {
                for (PartEntity<?> part : entity.getParts()) {
                    if (part != except && part.getBoundingBox().intersects(box) && predicate.test(part)) {
                        result.add(part);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity.isRemoved()) {
                continue;
            }
            if (entityClass.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = entityClass.cast(entity);
                if (predicate.test(cast)) {
                    result.add(cast);
                }
            }
            if (entity.isMultipartEntity()) {
                for (PartEntity<?> part : entity.getParts()) {
                    if (entityClass.isInstance(part) && part.getBoundingBox().intersects(box)) {
                        T cast = entityClass.cast(part);
                        if (predicate.test(cast)) {
                            result.add(cast);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        if (box.getSize() < 1.0E-7) {
            return List.of();
        }
        List<VoxelShape> shapes = new ArrayList<>();
        // Only the entity's direct vehicle and direct passengers are skipped. Minecraft also skips
        // spectators and anything sharing the entity's root vehicle, through the entity's
        // canCollideWith.
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), e -> e.canBeCollidedWith())) {
            if (entity != null && (other == entity.getVehicle() || other.getVehicle() == entity)) {
                continue;
            }
            shapes.add(Shapes.create(other.getBoundingBox()));
        }
        return shapes;
    }

    @Override
    public abstract List<? extends Player> players();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
