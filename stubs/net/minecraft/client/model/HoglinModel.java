// Stand-in for Minecraft's HoglinModel: the hoglin's head, body and four legs, posed for walking and looking (see README).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class HoglinModel<T extends Mob> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;

    public HoglinModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
    }

    /**
     * Poses only the head's turn and the legs; Minecraft's hoglin model also flaps the ears with
     * the walk and lifts the head during an attack.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        float swing = 1.2F * limbSwingAmount;
        rightFrontLeg.xRot = Mth.cos(limbSwing) * swing;
        leftFrontLeg.xRot = Mth.cos(limbSwing + Mth.PI) * swing;
        rightHindLeg.xRot = leftFrontLeg.xRot;
        leftHindLeg.xRot = rightFrontLeg.xRot;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
