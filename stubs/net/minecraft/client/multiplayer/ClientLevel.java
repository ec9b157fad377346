// Stand-in for Minecraft's ClientLevel: the client's view of the world, read from the in-process server's level (see README).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * The game keeps a client copy of the world, filled by the server's packets. The stand-in runs client and
 * server in one process with no network, so the client reads the server level of its dimension directly:
 * its blocks, chunks, heights, entities and time. Particles and local sounds are the client's own.
 */
public class ClientLevel extends Level {
    private static final int ANIMATE_TICK_ITERATIONS = 667;

    private final Minecraft minecraft;
    private final ServerLevel server;
    private final List<HeardSound> heardSounds = new ArrayList<>();

    public ClientLevel(Minecraft minecraft, ServerLevel server) {
        super(server.getLevelData(), server.dimension(), server.registryAccess(), server.dimensionType(), true);
        this.minecraft = minecraft;
        this.server = server;
    }

    /** The server level this client level shows. */
    public ServerLevel serverLevel() {
        return server;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return server.getFluidState(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return server.getChunk(x, z);
    }

    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return server.getChunk(x, z, status, load);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return server.hasChunk(chunkX, chunkZ);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        return server.getEntities(except, box, predicate);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> predicate) {
        return server.getEntitiesOfClass(entityClass, box, predicate);
    }

    @Nullable
    @Override
    public Entity getEntity(int id) {
        return server.getEntity(id);
    }

    @Nullable
    @Override
    public Entity getEntity(UUID uuid) {
        return server.getEntity(uuid);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return server.getAllEntities();
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : server.getAllEntities()) {
            if (!entity.isRemoved()) {
                entities.add(entity);
            }
        }
        return entities;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return server.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public List<? extends Player> players() {
        return server.players();
    }

    // The limiter and the particle engine are the client's, as in the game.

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        minecraft.levelRenderer.addParticle(particle, particle.getType().getOverrideLimiter(), x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z, double xSpeed,
                            double ySpeed, double zSpeed) {
        minecraft.levelRenderer.addParticle(particle, particle.getType().getOverrideLimiter() || overrideLimiter, x, y, z,
                xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
                                         double zSpeed) {
        minecraft.levelRenderer.addParticle(particle, false, true, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
        minecraft.levelRenderer.addParticle(particle, particle.getType().getOverrideLimiter() || ignoreRange, true, x, y, z,
                xSpeed, ySpeed, zSpeed);
    }

    /** A sound only this client hears; the stand-in has no speakers, so it is noted. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        heardSounds.add(new HeardSound(sound, source, x, y, z, volume, pitch));
    }

    /** Host plumbing: the local sounds played so far, oldest first. */
    public List<HeardSound> heardSounds() {
        return List.copyOf(heardSounds);
    }

    /**
     * Shows blocks' ambient effects around the player as the game does each tick: random positions within 16
     * and within 32 blocks get their block's animateTick.
     */
    public void animateTick(int posX, int posY, int posZ) {
        RandomSource random = this.random;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < ANIMATE_TICK_ITERATIONS; i++) {
            doAnimateTick(posX, posY, posZ, 16, random, pos);
            doAnimateTick(posX, posY, posZ, 32, random, pos);
        }
    }

    private void doAnimateTick(int posX, int posY, int posZ, int range, RandomSource random, BlockPos.MutableBlockPos pos) {
        int x = posX + random.nextInt(range) - random.nextInt(range);
        int y = posY + random.nextInt(range) - random.nextInt(range);
        int z = posZ + random.nextInt(range) - random.nextInt(range);
        pos.set(x, y, z);
        if (!hasChunk(x >> 4, z >> 4)) {
            return;
        }
        // Only the block's own animateTick runs here. Unlike the game, air is skipped, and no
        // fluid or biome ambient effects are shown.
        BlockState state = getBlockState(pos);
        if (!state.isAir()) {
            state.getBlock().animateTick(state, this, pos.immutable(), random);
        }
    }

    /**
     * Host plumbing for ServerLevel.sendParticles: what the game's particle packet does on the client that
     * receives it. Nothing happens unless that player is this process's client player.
     */
    public static void receiveServerParticles(ServerPlayer player, ParticleOptions particle, boolean longDistance, double x,
                                              double y, double z, int count, double xDist, double yDist, double zDist,
                                              double speed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null
                || minecraft.player.serverPlayer() != player) {
            return;
        }
        ClientLevel level = minecraft.level;
        if (count == 0) {
            level.addParticle(particle, longDistance, x, y, z, speed * xDist, speed * yDist, speed * zDist);
            return;
        }
        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            level.addParticle(particle, longDistance,
                    x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist, z + random.nextGaussian() * zDist,
                    random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
    }

    public record HeardSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }
}
