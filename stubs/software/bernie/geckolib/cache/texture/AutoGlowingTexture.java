// Stand-in for GeckoLib's AutoGlowingTexture: the glow layer of a texture is its "_glowmask" sibling drawn emissive (see README).
package software.bernie.geckolib.cache.texture;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class AutoGlowingTexture {
    private AutoGlowingTexture() {
    }

    public static ResourceLocation getEmissiveResource(ResourceLocation baseResource) {
        // Names the file only; GeckoLib also registers a generated texture under that name.
        return baseResource.withPath(path -> path.endsWith(".png")
                ? path.substring(0, path.length() - 4) + "_glowmask.png" : path + "_glowmask");
    }

    /** The same texture gives the same render type, so callers may compare them by identity. */
    public static RenderType getRenderType(ResourceLocation texture) {
        return RenderType.eyes(getEmissiveResource(texture));
    }
}
