// Stand-in for Minecraft's HoglinRenderer: the vanilla hoglin on its model and skin (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HoglinModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.hoglin.Hoglin;

/**
 * Unlike the game's renderer, this one does not shake a hoglin that is converting.
 */
public class HoglinRenderer extends MobRenderer<Hoglin, HoglinModel<Hoglin>> {
    private static final ResourceLocation HOGLIN_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/hoglin/hoglin.png");

    public HoglinRenderer(EntityRendererProvider.Context context) {
        super(context, new HoglinModel<>(context.bakeLayer(ModelLayers.HOGLIN)), 0.7F);
    }

    @Override
    public ResourceLocation getTextureLocation(Hoglin entity) {
        return HOGLIN_LOCATION;
    }
}
