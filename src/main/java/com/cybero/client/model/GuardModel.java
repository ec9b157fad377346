package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.GuardEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * A guard: a humanoid on the 64 by 64 villager skin, laid out like the zombie villager so that
 * the zombie villager armour models fit it. It poses a crossbow, a raised shield and held items.
 */
public class GuardModel extends HumanoidModel<GuardEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(CybeRo.id("guard"), "main");

    public GuardModel(ModelPart root) {
        super(root);
    }

    /**
     * The villager-shaped humanoid mesh. Every HumanoidModel part is present, because the
     * constructor looks each one up; the builder replaces "hat" with its own cap.
     */
    public static MeshDefinition createMesh() {
        // This starts from the full vanilla humanoid mesh, with no inflation and no vertical
        // offset, so every part name exists before any is replaced.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        PartDefinition root = mesh.getRoot();
        // The villager head is ten pixels tall, so it needs its own box rather than the player's cube.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F), PartPose.ZERO);
        // The pose offset of -2 puts the nose from y -3 to 1 on the face, standing out 2 pixels in
        // front of the head's front at z -4.
        head.addOrReplaceChild("nose", CubeListBuilder.create()
                .texOffs(24, 0)
                .addBox(-1.0F, -1.0F, -6.0F, 2.0F, 4.0F, 2.0F), PartPose.offset(0.0F, -2.0F, 0.0F));
        // The villager skin has no hat layer; an empty part keeps the name that the builder replaces.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        // Body and robe: the robe hangs to the knees, drawn just outside the body so it does not
        // flicker against it.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 20)
                .addBox(-4.0F, 0.0F, -3.0F, 8.0F, 12.0F, 6.0F)
                .texOffs(0, 38)
                .addBox(-4.0F, 0.0F, -3.0F, 8.0F, 20.0F, 6.0F, new CubeDeformation(0.05F)), PartPose.ZERO);
        // Separate arms, unlike a villager's folded ones, so they can hold weapons and a shield.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(44, 22)
                .addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.offset(-5.0F, 2.0F, 0.0F));
        // The left arm reuses the right arm's texture, mirrored, at the same offset on the other
        // side.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(44, 22).mirror()
                .addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.offset(5.0F, 2.0F, 0.0F));
        // Both legs share one texture patch, and the left one is mirrored.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 22)
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.offset(-2.0F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(0, 22).mirror()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.offset(2.0F, 12.0F, 0.0F));
        return mesh;
    }

    /** The guard's body layer on the 64 by 64 villager skin. */
    public static LayerDefinition createBodyLayer() {
        // The 64 by 64 here must match the skin, or every texture offset above lands on the wrong
        // pixels.
        return LayerDefinition.create(createMesh(), 64, 64);
    }

    @Override
    public void prepareMobModel(GuardEntity guard, float limbing, float swing, float partialTick) {
        // The main-hand pose goes to whichever arm is the guard's main arm.
        boolean right = guard.getMainArm() == HumanoidArm.RIGHT;
        HumanoidModel.ArmPose main = mainArmPose(guard);
        HumanoidModel.ArmPose off = offArmPose(guard);
        this.rightArmPose = right ? main : off;
        this.leftArmPose = right ? off : main;
        // The arm poses are set before the super call so that the super call sees them.
        super.prepareMobModel(guard, limbing, swing, partialTick);
    }

    /**
     * Charging comes from isUsingItem, which the client sees, rather than the guard's own
     * charging flag, which only the server keeps.
     */
    private static HumanoidModel.ArmPose mainArmPose(GuardEntity guard) {
        // An empty main hand shows a plain arm.
        ItemStack held = guard.getMainHandItem();
        if (held.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // Any crossbow is held up ready, loaded or not, unless it is being charged.
        if (held.getItem() instanceof CrossbowItem) {
            // Charging counts only while the main hand is the hand in use.
            boolean charging = guard.isUsingItem() && guard.getUsedItemHand() == InteractionHand.MAIN_HAND;
            return charging ? HumanoidModel.ArmPose.CROSSBOW_CHARGE : HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    /** A shield held up in the off hand blocks; anything else in that hand is simply held. */
    private static HumanoidModel.ArmPose offArmPose(GuardEntity guard) {
        ItemStack held = guard.getOffhandItem();
        if (held.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // A shield that is carried but not in use shows as a plainly held item.
        if (held.getItem() instanceof ShieldItem && guard.isUsingItem()
                && guard.getUsedItemHand() == InteractionHand.OFF_HAND) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        return HumanoidModel.ArmPose.ITEM;
    }
}
