package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cybero.entity.nether.NetherRiftEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Lays the rift out a block at a time: the frame grows in step by step as the
 * rift builds, the vanilla portal fills in from the bottom inside it, the
 * ground around it turns to netherrack and magma, and the same blocks shrink
 * away as it collapses.
 */
public class NetherRiftRenderer extends EntityRenderer<NetherRiftEntity> {
    // phase timing in ticks
    private static final float FRAME_DURATION = 6;

    /**
     * Each frame step starts 18 ticks after the one before it and takes 6 ticks to grow, so step 3
     * starts growing at tick 54.
     */
    private static final float FRAME_STAGGER = 18;

    private static final float OPENING_TICKS = 20;

    /**
     * During collapse the portal is drained within these ticks before the frame steps begin to
     * shrink.
     */
    private static final float COLLAPSE_DELAY = 12;

    // ground patches: x, z, frame step they grow with, 1 for magma
    private static final int[][] GROUND = { { -4, 0, 0, 0 }, { 3, 0, 0, 0 }, { -3, 1, 1, 1 }, { 2, -1, 1, 0 },
            { -1, 1, 2, 0 }, { 0, -1, 2, 1 }, { -2, -1, 3, 0 }, { 1, 1, 4, 0 }, { -5, 1, 5, 0 }, { 4, -1, 6, 1 },
            { 0, 2, 7, 0 }, { -1, -2, 8, 0 } };

    /**
     * The X axis matches the frame, which is laid along local x after the yaw rotation.
     */
    private static final BlockState PORTAL = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.X);

    private static final BlockState NETHERRACK = Blocks.NETHERRACK.defaultBlockState();

    private static final BlockState MAGMA = Blocks.MAGMA_BLOCK.defaultBlockState();

    private final BlockRenderDispatcher blocks;

    public NetherRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockRenderDispatcher();
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(NetherRiftEntity rift, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // nothing is drawn during the warning
        NetherRiftEntity.State state = rift.getState();
        // Returns before the pose push, so nothing is drawn and the stack is left untouched.
        if (state == NetherRiftEntity.State.WARNING) {
            return;
        }

        float age = rift.stateAge(partialTick);
        NetherRiftEntity.Size size = rift.getRiftSize();

        poseStack.pushPose();
        // Turns into the rift's facing, so every later offset is in the rift's local frame.
        poseStack.mulPose(Axis.YP.rotationDegrees(-rift.getYRot()));

        // the frame grows in one step at a time
        for (int course = 0; course < size.steps.size(); course++) {
            float scale = frameScale(size, state, age, course);
            if (scale <= 0.0F) {
                continue;
            }

            for (int[] block : size.steps.get(course)) {
                drawBlock(poseStack, buffers, rift.frameBlock(block[0], block[1]), block[0], block[1], -0.5F, scale, packedLight);
            }
        }

        // the portal fills in from the bottom, at full brightness
        int rows = portalRows(size, state, age);
        // Row 0 is the frame's bottom and the outer columns are the frame, so the portal only
        // fills the interior.
        for (int row = 1; row <= rows; row++) {
            for (int column = size.minX() + 1; column <= size.maxX() - 1; column++) {
                // The packed light 0xF000F0 is full block and sky light, so the portal ignores the
                // local light.
                drawBlock(poseStack, buffers, PORTAL, column, row, -0.5F, 1.0F, 0xF000F0);
            }
        }

        // ground patches, lifted and slightly enlarged so they don't z-fight
        // the block they cover
        Level level = rift.level();
        for (int[] g : GROUND) {
            // Patches more than two blocks beyond the frame's ends are skipped, so small rifts use
            // fewer patches.
            if (g[0] < size.minX() - 2 || g[0] > size.maxX() + 2) {
                continue;
            }

            // the ground grows with the frame step it belongs to
            float scale = frameScale(size, state, age, Math.min(g[2], size.steps.size() - 1));
            if (scale <= 0.0F || !onGround(level, rift, g[0], g[1])) {
                continue;
            }

            // magma glows, so it is drawn at full light
            BlockState block = g[3] == 1 ? MAGMA : NETHERRACK;
            poseStack.pushPose();
            // The small lift and the 1.004 scale keep the patch's top face off the real ground
            // surface.
            poseStack.translate(0.0F, 0.002F, 0.0F);
            drawBlock(poseStack, buffers, block, g[0], -1, g[1] - 0.5F, Math.min(1.0F, scale) * 1.004F,
                g[3] == 1 ? 0xF000F0 : packedLight
            );
            poseStack.popPose();
        }

        poseStack.popPose();

        // The super call comes after the pop, so the name tag and anything else it draws use the
        // unrotated pose.
        super.render(rift, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    // a single block at the given position, scaled about its centre
    private void drawBlock(PoseStack poseStack, MultiBufferSource buffers, BlockState block, int x, int y, float z, float scale, int light) {
        poseStack.pushPose();
        poseStack.translate(x + 0.5F, y + 0.5F, z + 0.5F);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        this.blocks.renderSingleBlock(block, poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * How grown the frame step is, 0 absent to 1 full size; the collapse
     * removes the steps in reverse order.
     */
    private float frameScale(NetherRiftEntity.Size size, NetherRiftEntity.State state, float age, int course) {
        return switch (state) {
            case WARNING -> 0.0F;
            // the easing overshoots a little before it settles
            case BUILDING -> {
                float g = (age - course * FRAME_STAGGER) / FRAME_DURATION;
                // Clamped to 0 before the step's start and to 1 once done; only the middle is
                // eased, so the overshoot shows only while growing.
                yield g <= 0.0F ? 0.0F : g >= 1.0F ? 1.0F : easeOutBack(g);
            }
            case IGNITING, OPEN -> 1.0F;
            case COLLAPSING -> {
                // Steps collapse in reverse order: the last step goes first, each 5 ticks after
                // the one before.
                int order = size.steps.size() - 1 - course;
                float g = (age - COLLAPSE_DELAY - order * 5) / FRAME_DURATION;
                // Stays full until the step's turn, then shrinks as 1 - g²; for example g = 0.5
                // gives 0.75.
                yield g <= 0.0F ? 1.0F : g >= 1.0F ? 0.0F : 1.0F - g * g;
            }
        };
    }

    /**
     * Rows of portal lit, counted from the bottom.
     */
    private int portalRows(NetherRiftEntity.Size size, NetherRiftEntity.State state, float age) {
        int all = size.openingRows();
        return switch (state) {
            case WARNING, BUILDING -> 0;
            // With 4 rows each row takes 5 ticks: at age 7 that is 1 + 1 = 2 rows, never more than
            // all.
            case IGNITING -> Math.min(all, 1 + (int) (age / (OPENING_TICKS / all)));
            case OPEN -> all;
            // the rows drain away with a flicker, then the portal is gone
            case COLLAPSING -> {
                if (age >= COLLAPSE_DELAY) {
                    yield 0;
                }
                int left = all - (int) (age / (COLLAPSE_DELAY / all));
                // On every third tick one more row is hidden, giving the flicker, but never below
                // 0.
                yield (int) age % 3 == 1 ? Math.max(0, left - 1) : left;
            }
        };
    }

    /**
     * Whether the block under this spot is solid with no solid block above it.
     */
    private boolean onGround(Level level, NetherRiftEntity rift, int x, int z) {
        // The sampled spot is half a block below the rift at the patch's centre.
        Vec3 at = rift.toWorld(x + 0.5, -0.5, z);
        BlockPos below = BlockPos.containing(at);
        return level.getBlockState(below).isSolidRender(level, below)
            && !level.getBlockState(below.above()).isSolidRender(level, below.above());
    }

    private static float easeOutBack(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        // Standard ease-out-back: 0 at t = 0 and 1 at t = 1, peaking about 10 percent above 1 in
        // between.
        return 1.0F + c3 * Mth.square(t - 1.0F) * (t - 1.0F) + c1 * Mth.square(t - 1.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(NetherRiftEntity rift) {
        // Blocks render from the block atlas, so that is the texture given here.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
