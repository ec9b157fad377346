// Stand-in for GeckoLib's AnimationProcessor: the bones of the model in use, by name, reset and snapshotted each frame (see README).
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    @Nullable
    private BakedGeoModel activeModel;

    /** Registers the model's bones when the model in use changes. */
    public void setActiveModel(BakedGeoModel model) {
        if (model == activeModel) {
            return;
        }
        activeModel = model;
        bones.clear();
        for (GeoBone bone : model.topLevelBones()) {
            registerGeoBone(bone);
        }
    }

    public void registerGeoBone(GeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) {
            registerGeoBone(child);
        }
    }

    @Nullable
    public GeoBone getBone(String boneName) {
        return bones.get(boneName);
    }

    public Collection<GeoBone> getRegisteredBones() {
        return bones.values();
    }

    /**
     * One animation pass: every controller decides what plays (keyframes are not read by the stand-in, so no
     * bone is moved by an animation), bones no animation moved go back to their rest pose, and the manager's
     * snapshots follow the bones.
     */
    public void tickAnimation(T animatable, AnimatableManager<T> manager, AnimationState<T> state) {
        for (GeoBone bone : bones.values()) {
            bone.resetStateChanges();
        }
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(state);
        }
        Map<String, BoneSnapshot> snapshots = manager.getBoneSnapshotCollection();
        for (GeoBone bone : bones.values()) {
            if (!bone.hasRotationChanged() && !bone.hasPositionChanged() && !bone.hasScaleChanged()) {
                bone.resetToInitialPose();
            }
            BoneSnapshot snapshot = snapshots.get(bone.getName());
            if (snapshot == null || snapshot.getBone() != bone) {
                snapshots.put(bone.getName(), new BoneSnapshot(bone));
            }
        }
    }
}
