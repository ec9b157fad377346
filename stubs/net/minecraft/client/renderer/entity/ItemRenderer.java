// Stand-in for Minecraft's ItemRenderer: draws an item stack as one quad of its sprite and counts what it drew (see README).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ItemColors itemColors;
    private final List<ItemStack> rendered = new ArrayList<>();

    public ItemRenderer(ItemColors itemColors) {
        this.itemColors = itemColors;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, packedLight, packedOverlay, seed);
    }

    /**
     * The display context, hand, level and seed are ignored here; Minecraft's picks the model and
     * its transform from them.
     */
    public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level, int packedLight,
                             int packedOverlay, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        rendered.add(stack.copy());
        // One quad tinted as the item colour handlers say for layer 0.
        int tint = itemColors.getColor(stack, 0);
        int color = tint == -1 ? 0xFFFFFFFF : tint;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        PoseStack.Pose pose = poseStack.last();
        float[][] corners = {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0.5F, 0.5F}, {-0.5F, 0.5F}};
        for (float[] c : corners) {
            consumer.addVertex(pose, c[0], c[1], 0.0F).setColor(color).setUv(0.0F, 0.0F).setOverlay(packedOverlay)
                    .setLight(packedLight).setNormal(pose, 0.0F, 0.0F, 1.0F);
        }
    }

    /** Host plumbing: copies of the stacks drawn so far, oldest first. */
    public List<ItemStack> renderedStacks() {
        return List.copyOf(rendered);
    }

    /** Host plumbing: forgets the stacks drawn so far (the host calls it at the start of each frame). */
    public void clearRendered() {
        rendered.clear();
    }
}
