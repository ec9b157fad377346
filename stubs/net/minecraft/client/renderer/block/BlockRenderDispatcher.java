// Stand-in for Minecraft's BlockRenderDispatcher: draws a lone block as a cube in its render layer and counts it (see README).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final ModelPart.Cube FULL_BLOCK = new ModelPart.Cube(0.0F, 0.0F, 0.0F, 16.0F, 16.0F, 16.0F);

    private final BlockColors blockColors;
    private final List<BlockState> rendered = new ArrayList<>();

    public BlockRenderDispatcher(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    /** Only blocks drawn as models have a cube to draw; their colour is what the block's tint handler says. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                  int packedOverlay) {
        // The game also draws ENTITYBLOCK_ANIMATED blocks, as items; this stub skips every
        // non-model shape.
        if (state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        rendered.add(state);
        int tint = blockColors.getColor(state, null, null, 0);
        FULL_BLOCK.compile(poseStack.last(), bufferSource.getBuffer(RenderType.solid()), packedLight, packedOverlay,
                tint == -1 ? 0xFFFFFFFF : tint);
    }

    /** Host plumbing: the block states drawn so far, oldest first. */
    public List<BlockState> renderedBlocks() {
        return List.copyOf(rendered);
    }

    public void clearRendered() {
        rendered.clear();
    }
}
