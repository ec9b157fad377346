// Stand-in for Minecraft's EntityRenderDispatcher: builds each entity type's renderer and draws entities through them (see README).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    @Nullable
    private Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();

    /** Makes every renderer from its provider, as the game does when resources (re)load. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers, EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> made = new HashMap<>();
        providers.forEach((type, provider) -> {
            try {
                made.put(type, provider.create(context));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Failed to create model for " + EntityType.getKey(type), e);
            }
        });
        this.renderers = Map.copyOf(made);
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    @Nullable
    public Camera camera() {
        return camera;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Host plumbing: every renderer by entity type. */
    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return renderers;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        // Unlike the game, this draws no shadow, flames or hitbox, and an exception from the
        // renderer is not wrapped in a crash report.
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer == null ? 0 : renderer.getPackedLightCoords(entity, partialTick);
    }
}
