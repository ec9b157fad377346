package com.cybero.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * An expanding wave of displaced ground: surface blocks near the moving front are drawn again,
 * lifted above the terrain, after entities are rendered.
 */
@EventBusSubscriber(modid = "sundered_realms", value = Dist.CLIENT)
public final class GroundWave {
    // Blocks per second the front travels.
    private static final float SPEED = 13.0f;
    // Width of the raised band around the front.
    private static final float WIDTH = 1.3f;
    // Peak lift in blocks at full strength.
    private static final float HEIGHT = 0.32f;

    /**
     * start is in nanoseconds, so the front's position depends on wall-clock time rather than
     * ticks and keeps moving while the game is paused.
     */
    private record Wave(Vec3 center, float radius, float strength, long start) {}

    private static final List<Wave> WAVES = new ArrayList<>();

    private GroundWave() {}

    public static void start(Vec3 center, float radius, float strength) {
        // At most 8 waves exist at once; further starts are dropped, not queued.
        if (WAVES.size() < 8) WAVES.add(new Wave(center, radius, strength, Util.getNanos()));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || WAVES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Leaving a world throws away pending waves so none replay in the next one.
            WAVES.clear();
            return;
        }
        long now = Util.getNanos();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BlockRenderDispatcher renderer = mc.getBlockRenderer();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            // For example, 0.5 s after start the front is at 6.5 blocks.
            float front = (now - wave.start()) / 1_000_000_000f * SPEED;
            // A wave is removed once its front is two widths past the outer radius, when the bump
            // has fully left the disc.
            if (front > wave.radius() + WIDTH * 2) {
                it.remove();
                continue;
            }
            // Render only as far as the front has reached: the per-block distance test is the cost,
            // and a full-radius square per frame would walk many columns where nothing is in reach yet.
            int reach = Mth.ceil(Math.min(front + WIDTH * 2, wave.radius()));
            int bx = Mth.floor(wave.center().x);
            int bz = Mth.floor(wave.center().z);
            // Ground level at the wave's origin; columns far above or below it are skipped.
            int baseY = Mth.floor(wave.center().y) - 1;
            for (int x = -reach; x <= reach; x++)
            for (int z = -reach; z <= reach; z++) {
                double dx = bx + x + 0.5 - wave.center().x;
                double dz = bz + z + 0.5 - wave.center().z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > wave.radius()) continue;
                double t = (d - front) / WIDTH;
                // A bump centred on the front, tapering toward the wave's outer radius.
                float lift = (float) (HEIGHT * wave.strength() * Math.exp(-t * t) * (1.0 - d / wave.radius()));
                // Lifts under 0.04 blocks are skipped as not worth a draw call.
                if (lift < 0.04f) continue;
                int col = bz + z;
                // The heightmap gives the first free y, so subtracting 1 gives the top solid
                // block.
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx + x, col) - 1;
                if (Math.abs(surface - baseY) > 3) continue; // no ghosts on the far side of a cliff
                at.set(bx + x, surface, col);
                BlockState state = level.getBlockState(at);
                // Only blocks drawn as ordinary models can be re-rendered this way.
                if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
                // Light from the block above the surface, as the terrain itself is lit.
                int packed = LevelRenderer.getLightColor(level, at.above());
                pose.pushPose();
                pose.translate(at.getX() - cam.x, at.getY() + lift - cam.y, at.getZ() - cam.z);
                renderer.renderSingleBlock(state, pose, buffers, packed, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
        // The shared buffer is flushed here, so the lifted blocks are drawn in this stage instead
        // of being left for a later flush.
        buffers.endBatch();
    }
}
