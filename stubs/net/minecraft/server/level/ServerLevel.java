// Stand-in for Minecraft's ServerLevel: the server side of a level with its tick loop, scheduled and random block ticks, POI index and saved data (see README).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final boolean tickTime;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> blockTicks = new PriorityQueue<>(
            Comparator.comparingLong(ScheduledTick::triggerTick).thenComparingLong(ScheduledTick::subTickOrder));
    private final Set<ScheduledTick.Key> scheduledKeys = new HashSet<>();
    private final ArrayDeque<BlockEventData> blockEvents = new ArrayDeque<>();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private long subTickCount;
    @Nullable
    private BlockState[] groundColumn;

    /**
     * @param tickTime whether this level advances the shared game and day time (the overworld does; the others
     *                 read the same time, as the game's derived level data does)
     */
    public ServerLevel(MinecraftServer server, PrimaryLevelData levelData, ResourceKey<Level> dimension,
                       DimensionType dimensionType, ChunkGenerator generator, boolean tickTime) {
        super(levelData, dimension, server.registryAccess(), dimensionType, false);
        this.server = server;
        this.tickTime = tickTime;
        this.chunkSource = new ServerChunkCache(this, generator, RandomState.forSeed(levelData.getSeed()));
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        this.structureManager = new StructureManager(this, new WorldOptions(levelData.getSeed(), false, false));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return levelData.getSeed();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ,
                chunkSource.randomState().sampler());
    }

    /** The world spawn: first asked, it is set on the surface at 0, 0, as a flat world's spawn is. */
    public BlockPos getSharedSpawnPos() {
        if (levelData.getSpawnPos() == null) {
            levelData.setSpawn(getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    BlockPos.ZERO), 0.0F);
        }
        return levelData.getSpawnPos();
    }

    public float getSharedSpawnAngle() {
        return levelData.getSpawnAngle();
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        levelData.setSpawn(pos, angle);
    }

    public void setDayTime(long time) {
        levelData.setDayTime(time);
    }

    // ---------------------------------------------------------------- chunks

    /** Lays the generator's ground column (the flat layers) into every column of the new chunk. */
    @Override
    protected void fillNewChunk(LevelChunk chunk) {
        // The column is read once, at 0, 0, and reused for every chunk, so ground that differs by
        // place, biome or structure is not made; Minecraft runs the generator for each chunk.
        if (groundColumn == null) {
            NoiseColumn column = chunkSource.getGenerator().getBaseColumn(0, 0, this, chunkSource.randomState());
            groundColumn = new BlockState[getHeight()];
            for (int i = 0; i < groundColumn.length; i++) {
                groundColumn[i] = column.getBlock(getMinBuildHeight() + i);
            }
        }
        for (int i = 0; i < groundColumn.length; i++) {
            BlockState state = groundColumn[i];
            if (state.isAir()) {
                continue;
            }
            int y = getMinBuildHeight() + i;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockStateRaw(x, y, z, state);
                }
            }
        }
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk, boolean newChunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, newChunk));
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        boolean changed = add ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (add) {
            getChunk(chunkX, chunkZ);
        }
        return changed;
    }

    public LongSet getForcedChunks() {
        return forcedChunks;
    }

    /** Entities tick wherever a chunk is loaded (every loaded chunk ticks in the stand-in). */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    @Override
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        poiManager.updateFromBlockChange(pos, oldState, newState);
    }

    // ---------------------------------------------------------------- block ticks and events

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        ScheduledTick.Key key = new ScheduledTick.Key(pos.immutable(), block);
        if (scheduledKeys.add(key)) {
            blockTicks.add(new ScheduledTick(key, getGameTime() + delay, subTickCount++));
        }
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, Block block) {
        return scheduledKeys.contains(new ScheduledTick.Key(pos, block));
    }

    @Override
    public long nextSubTickCount() {
        return subTickCount++;
    }

    private void runBlockTicks() {
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        while (!blockTicks.isEmpty() && blockTicks.peek().triggerTick() <= now && due.size() < 65536) {
            ScheduledTick tick = blockTicks.poll();
            scheduledKeys.remove(tick.key());
            due.add(tick);
        }
        for (ScheduledTick tick : due) {
            BlockPos pos = tick.key().pos();
            BlockState state = getBlockState(pos);
            if (state.is(tick.key().block())) {
                state.tick(this, pos, random);
            }
        }
    }

    /** As the game: randomTickSpeed positions per 16-high section that holds randomly ticking blocks. */
    private void runRandomTicks() {
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (speed <= 0) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only block states take random ticks here; Minecraft also random-ticks fluids in these
        // sections and, each tick, tries weather in one column per chunk for snow, ice and
        // lightning.
        for (LevelChunk chunk : loadedChunks()) {
            LevelChunkSection[] sections = chunk.getSections();
            int baseX = chunk.getPos().getMinBlockX();
            int baseZ = chunk.getPos().getMinBlockZ();
            for (int index = 0; index < sections.length; index++) {
                LevelChunkSection section = sections[index];
                if (!section.isRandomlyTicking()) {
                    continue;
                }
                int baseY = getSectionYFromSectionIndex(index) << 4;
                for (int i = 0; i < speed; i++) {
                    int x = random.nextInt(16);
                    int y = random.nextInt(16);
                    int z = random.nextInt(16);
                    BlockState state = section.getBlockState(x, y, z);
                    if (state.isRandomlyTicking()) {
                        pos.set(baseX + x, baseY + y, baseZ + z);
                        state.randomTick(this, pos.immutable(), random);
                    }
                }
            }
        }
    }

    @Override
    public void blockEvent(BlockPos pos, Block block, int eventId, int eventParam) {
        blockEvents.add(new BlockEventData(pos.immutable(), block, eventId, eventParam));
    }

    private void runBlockEvents() {
        int guard = 0;
        // Events queued while this loop runs are handled in the same pass, as in Minecraft; past
        // 65536 the rest wait for the next tick, a cap Minecraft does not have.
        while (!blockEvents.isEmpty() && guard++ < 65536) {
            BlockEventData event = blockEvents.poll();
            BlockState state = getBlockState(event.pos());
            if (state.is(event.block())) {
                state.triggerEvent(this, event.pos(), event.paramA(), event.paramB());
            }
        }
    }

    // ---------------------------------------------------------------- tick

    /**
     * One server tick of this level: time, scheduled and random block ticks, block events, entities
     * (EntityTickEvent.Pre/Post around each), block entities, then removed entities are dropped.
     * The server posts LevelTickEvent.Pre/Post around this call.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (tickTime) {
            levelData.setGameTime(levelData.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
                levelData.setDayTime(levelData.getDayTime() + 1L);
            }
        }
        // Weather, sleeping, fluid ticks, raids and the world border, which Minecraft's level tick
        // runs, are left out here.
        chunkSource.tick(hasTimeLeft);
        runBlockTicks();
        runRandomTicks();
        runBlockEvents();
        for (Entity entity : getAllEntities()) {
            // No despawn check is made before an entity ticks, unlike Minecraft, which calls
            // checkDespawn on each entity first.
            if (entity.isRemoved() || entity.isPassenger()) {
                continue;
            }
            tickNonPassenger(entity);
        }
        tickBlockEntities();
        removeRemovedEntities();
    }

    public void tickNonPassenger(Entity entity) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) {
            tickPassenger(entity, passenger);
        }
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
        }
        for (Entity next : new ArrayList<>(passenger.getPassengers())) {
            tickPassenger(passenger, next);
        }
    }

    // ---------------------------------------------------------------- entities and players

    public boolean addNewPlayer(ServerPlayer player) {
        return addFreshEntity(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeRemovedEntities();
    }

    @Override
    protected void onEntityAdded(Entity entity) {
        if (entity instanceof ServerPlayer player && !players.contains(player)) {
            players.add(player);
            // Entering the nether is what the game's "enter the nether" advancement criterion records.
            if (dimension() == Level.NETHER) {
                // Any arrival of a player in the nether counts, joining there included;
                // Minecraft's trigger fires on a change of dimension into the nether.
                AdvancementHolder advancement = server.getAdvancements().get(MinecraftServer.ENTER_THE_NETHER);
                if (advancement != null) {
                    player.getAdvancements().award(advancement, "entered_nether");
                }
            }
        }
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
    }

    @Override
    public void addFreshEntityWithPassengers(Entity entity) {
        entity.getSelfAndPassengers().forEach(this::addFreshEntity);
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (!player.isRemoved() && predicate.test(player)) {
                result.add(player);
            }
        }
        return result;
    }

    /** Particles are drawn by clients only: answers how many players are near enough (32 blocks) to be sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players) {
            if (sendParticles(player, particle, false, x, y, z, count, xDist, yDist, zDist, speed)) {
                sent++;
            }
        }
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                             double x, double y, double z, int count, double xDist,
                                                             double yDist, double zDist, double speed) {
        if (player.level() != this) {
            return false;
        }
        double range = longDistance ? 512.0 : 32.0;
        // Distance is taken from the player's exact position; Minecraft measures it from the
        // centre of the block the player stands in.
        if (player.distanceToSqr(x, y, z) >= range * range) {
            return false;
        }
        // The game sends a particle packet; here the client runs in the same process.
        net.minecraft.client.multiplayer.ClientLevel.receiveServerParticles(player, particle, longDistance, x, y, z,
                count, xDist, yDist, zDist, speed);
        return true;
    }

    private record ScheduledTick(Key key, long triggerTick, long subTickOrder) {
        record Key(BlockPos pos, Block block) {}
    }

    private record BlockEventData(BlockPos pos, Block block, int paramA, int paramB) {}
}
