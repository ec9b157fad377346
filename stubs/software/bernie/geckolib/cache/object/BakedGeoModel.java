// Stand-in for GeckoLib's BakedGeoModel: the bones of a loaded .geo.json model (see README).
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = searchForChildBone(bone, name);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    private static GeoBone searchForChildBone(GeoBone bone, String name) {
        if (bone.getName().equals(name)) {
            return bone;
        }
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = searchForChildBone(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
