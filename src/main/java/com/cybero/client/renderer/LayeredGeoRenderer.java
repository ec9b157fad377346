/*
 * Renders one GeckoLib model several times, each time showing only a subset of bones with its own
 * texture and tint. The main render draws the bones that the subclass's inBase accepts.
 * PassesLayer then re-renders the model once per registered pass, setting the shared drawing field
 * so renderCubesOfBone skips bones that pass does not claim. Passes run in the order they were
 * added, so later ones cover earlier ones on shared bones. Drawing is reset to null afterwards so
 * the next main render goes back to inBase.
 */
package com.cybero.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * A coloured-passes renderer: one geometry drawn as a base pass plus one pass per worn
 * layer, each with its own bones, texture and tint.
 */
public abstract class LayeredGeoRenderer<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {

    /** Untinted colour. */
    public static final int WHITE = 0xFFFFFFFF;

    /** Which bones a pass draws, whose skin fills them and what tints it, by entity. */
    public record Pass<T>(Predicate<String> bones, Function<T, ResourceLocation> texture,
                          ToIntFunction<T> color) {}

    /**
     * Filled by subclass constructors through addPass; the list order is the drawing order.
     */
    private final List<Pass<T>> passes = new ArrayList<>();
    /**
     * Bone filter of the pass being re-rendered, or null during the main render, which falls back
     * to inBase.
     */
    private Predicate<String> drawing;

    protected LayeredGeoRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
        // Registered here so every subclass gets the pass rendering without adding the layer
        // itself.
        addRenderLayer(new PassesLayer());
    }

    protected void addPass(Predicate<String> bones, Function<T, ResourceLocation> texture,
                           ToIntFunction<T> color) {
        passes.add(new Pass<>(bones, texture, color));
    }

    /** The base pass's bones — whatever no other pass claims. */
    protected abstract boolean inBase(String bone);

    /** The dye's diffuse colour with full alpha. */
    public static int argb(DyeColor color) {
        // Shift binds tighter than OR, so 0xFF fills the top byte and the result is opaque
        // whatever alpha the dye value carries: 0x3C44AA becomes 0xFF3C44AA.
        return 0xFF << 24 | color.getTextureDiffuseColor();
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        String name = bone.getName();
        // Bones with the preview_ prefix are never drawn, in the base render or in any pass.
        if (name.startsWith("preview_")) {
            return;
        }
        // Outside a pass, drawing is null and inBase decides; inside a pass, only that pass's
        // bones draw, so each re-render shows just its own layer.
        if (drawing == null ? inBase(name) : drawing.test(name)) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    /** Re-renders the model once per pass with that pass's bones, texture and tint. */
    private class PassesLayer extends GeoRenderLayer<T> {
        PassesLayer() {
            super(LayeredGeoRenderer.this);
        }

        @Override
        public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            if (animatable.isInvisible()) {
                return;
            }
            try {
                for (Pass<T> pass : passes) {
                    // Set before reRender because renderCubesOfBone reads this field during the
                    // nested render.
                    drawing = pass.bones();
                    // The texture function is applied every frame, so a pass can switch skins with
                    // entity state; the no-cull cutout type draws both faces of each cube.
                    RenderType cutout = RenderType.entityCutoutNoCull(pass.texture().apply(animatable));
                    getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, cutout,
                            bufferSource.getBuffer(cutout), partialTick, packedLight, packedOverlay,
                            pass.color().applyAsInt(animatable));
                }
            } finally {
                // In finally so an exception during a pass cannot leave a filter set, which would
                // hide base bones on the next frame.
                drawing = null;
            }
        }
    }
}
