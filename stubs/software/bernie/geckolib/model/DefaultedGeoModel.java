// Stand-in for GeckoLib's DefaultedGeoModel: model, texture and animation paths made from one asset name (see README).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation modelPath;
    private final ResourceLocation texturePath;
    private final ResourceLocation animationsPath;

    public DefaultedGeoModel(ResourceLocation assetSubpath) {
        this.modelPath = assetSubpath.withPath(path -> "geo/" + subtype() + "/" + path + ".geo.json");
        this.texturePath = assetSubpath.withPath(path -> "textures/" + subtype() + "/" + path + ".png");
        this.animationsPath = assetSubpath.withPath(path -> "animations/" + subtype() + "/" + path + ".animation.json");
    }

    /** The folder under geo/, textures/ and animations/ that this kind of model lives in. */
    protected abstract String subtype();

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return modelPath;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texturePath;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animationsPath;
    }
}
