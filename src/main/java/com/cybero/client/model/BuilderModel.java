/*
 * Defines the builder's humanoid model layer and its arm poses. createBodyLayer takes the mesh
 * from GuardModel.createMesh, sets its own hat child on it and bakes a 64×64 layer.
 * prepareMobModel picks the arm poses from the held item before the superclass prepares the rest.
 */
package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.village.BuilderEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The builder reuses the guard mesh with a hat layer ten pixels tall.
 */
public class BuilderModel extends HumanoidModel<BuilderEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(CybeRo.id("builder"), "main");

    public BuilderModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = GuardModel.createMesh();
        // Puts the hat at texture offset (32, 0) as an 8×10×8 box running from y −10 to 0,
        // inflated by 0.51 on each side; addOrReplaceChild swaps out any hat child the shared mesh
        // already holds.
        mesh.getRoot().addOrReplaceChild("hat", CubeListBuilder.create()
                .texOffs(32, 0)
                .addBox(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.51F)), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void prepareMobModel(BuilderEntity builder, float limbing, float swing, float partialTick) {
        // Only the main arm gets the ITEM pose and the other stays EMPTY; both arms are EMPTY when
        // the main hand is empty.
        HumanoidModel.ArmPose tool = builder.getMainHandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        boolean right = builder.getMainArm() == HumanoidArm.RIGHT;
        this.rightArmPose = right ? tool : HumanoidModel.ArmPose.EMPTY;
        this.leftArmPose = right ? HumanoidModel.ArmPose.EMPTY : tool;
        super.prepareMobModel(builder, limbing, swing, partialTick);
    }
}
