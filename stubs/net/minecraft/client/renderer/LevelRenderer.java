// Stand-in for Minecraft's LevelRenderer: one frame of the level (fog, stages, entities, particles) and the particle limiter (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Draws one level frame by posting NeoForge's stage events in order and sending entities and
 * particles to counting buffers; unlike the game, it draws no sky, terrain, block entities or
 * weather, and its particle limiter ignores the particle setting.
 */
public class LevelRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Particles farther than 32 blocks from the camera are not made unless forced, as in the game.
    private static final double PARTICLE_RANGE_SQR = 32.0 * 32.0;

    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    @Nullable
    private ClientLevel level;
    private int ticks;
    private boolean renderedAllSections;
    private final List<String> renderFailures = new ArrayList<>();
    private final Set<EntityType<?>> failedTypes = new HashSet<>();
    private int renderedEntities;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.renderBuffers = renderBuffers;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.renderedAllSections = false;
    }

    public void tick() {
        ticks++;
    }

    /** The stand-in has no chunk sections to build: once a frame of the level has been drawn, all are. */
    public boolean hasRenderedAllSections() {
        return renderedAllSections;
    }

    /** Packed light of a position: its sky and block light, at least the light the block there gives off. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Unlike the game, a block with emissive rendering is not given full brightness here; the
        // result is always built from just the two light levels.
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getBlockState(pos).getLightEmission());
        return sky << 20 | block << 4;
    }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera, GameRenderer gameRenderer, Matrix4f modelViewMatrix,
                            Matrix4f projectionMatrix) {
        if (level == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        float renderDistance = minecraft.options.getEffectiveRenderDistance() * 16.0F;
        boolean foggy = level.dimension() == Level.NETHER;
        FogRenderer.setupColor(camera, partialTick, level, minecraft.options.getEffectiveRenderDistance(), 0.0F, gameRenderer);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, foggy, partialTick, gameRenderer);
        PoseStack poseStack = new PoseStack();
        postStage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelViewMatrix, projectionMatrix, deltaTracker, camera);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, Math.max(renderDistance, 32.0F), foggy, partialTick,
                gameRenderer);
        postStage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, modelViewMatrix, projectionMatrix, deltaTracker, camera);

        entityRenderDispatcher.prepare(camera);
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        Vec3 cam = camera.getPosition();
        renderedEntities = 0;
        for (Entity entity : level.entitiesForRendering()) {
            // First person: the player's own body is not drawn.
            if (minecraft.player != null && entity.getUUID().equals(minecraft.player.getUUID())) {
                continue;
            }
            // The game culls entities against the view frustum and each renderer's own check; this
            // stub keeps every entity within the render distance, in blocks, in any direction.
            if (entity.distanceToSqr(cam) > renderDistance * renderDistance) {
                continue;
            }
            renderEntity(entity, cam, partialTick, poseStack, buffers);
        }
        buffers.endBatch();
        postStage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelViewMatrix, projectionMatrix, deltaTracker, camera);

        for (Particle particle : minecraft.particleEngine.particles()) {
            particle.render(buffers.getBuffer(RenderType.translucent()), camera, partialTick);
        }
        buffers.endBatch();
        postStage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, modelViewMatrix, projectionMatrix, deltaTracker, camera);
        postStage(RenderLevelStageEvent.Stage.AFTER_WEATHER, poseStack, modelViewMatrix, projectionMatrix, deltaTracker, camera);
        postStage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelViewMatrix, projectionMatrix, deltaTracker, camera);
        renderedAllSections = true;
    }

    /**
     * Draws one entity through its renderer. A renderer that throws would crash the game; the stand-in notes
     * the failure (once per entity type, with its stack trace in the log) and goes on with the frame.
     */
    private void renderEntity(Entity entity, Vec3 cam, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        if (entityRenderDispatcher.getRenderer(entity) == null) {
            return;
        }
        double x = Mth.lerp(partialTick, entity.xo, entity.getX());
        double y = Mth.lerp(partialTick, entity.yo, entity.getY());
        double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        try {
            int light = entityRenderDispatcher.getPackedLightCoords(entity, partialTick);
            entityRenderDispatcher.render(entity, x - cam.x, y - cam.y, z - cam.z, yaw, partialTick, poseStack, buffers, light);
            renderedEntities++;
        } catch (RuntimeException e) {
            if (failedTypes.add(entity.getType())) {
                LOGGER.error("Rendering entity {} failed", entity, e);
                renderFailures.add(EntityType.getKey(entity.getType()) + ": " + e);
            }
        }
    }

    private void postStage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelViewMatrix,
                           Matrix4f projectionMatrix, DeltaTracker deltaTracker, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, modelViewMatrix, projectionMatrix, ticks,
                deltaTracker, camera));
    }

    /** Host plumbing: the entities drawn in the last frame, and the renderer failures noted so far. */
    public int renderedEntities() {
        return renderedEntities;
    }

    public List<String> renderFailures() {
        return List.copyOf(renderFailures);
    }

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double xSpeed, double ySpeed,
                            double zSpeed) {
        addParticle(options, force, false, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** Made when forced or within 32 blocks of the camera; the particle setting is always "all" here. */
    public void addParticle(ParticleOptions options, boolean force, boolean decreased, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed) {
        // The decreased flag is passed on but never used here, unlike the game, where it takes
        // part in choosing how many particles the particle setting lets through.
        addParticleInternal(options, force, decreased, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Nullable
    private Particle addParticleInternal(ParticleOptions options, boolean force, boolean decreased, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (!force && camera.getPosition().distanceToSqr(x, y, z) > PARTICLE_RANGE_SQR) {
            return null;
        }
        return minecraft.particleEngine.createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
