// Stand-in for GeckoLib's BoneSnapshot: plain, only what the mod calls (see README).
package software.bernie.geckolib.animation.state;

import javax.annotation.Nullable;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * A bone's transform saved between animation frames: the bone's name and values, and the bone itself when
 * the snapshot was taken of a client-side bone (GeoBone).
 */
public class BoneSnapshot {
    private final String boneName;
    @Nullable
    private final GeoBone bone;
    private float rotX;
    private float rotY;
    private float rotZ;

    public BoneSnapshot(String boneName) {
        this.boneName = boneName;
        this.bone = null;
    }

    /** A snapshot of the bone as it stands now. */
    public BoneSnapshot(GeoBone bone) {
        this.boneName = bone.getName();
        this.bone = bone;
        // Only rotation is kept here; GeckoLib's snapshot also keeps position and scale.
        updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
    }

    @Nullable
    public GeoBone getBone() {
        return this.bone;
    }

    public String getBoneName() {
        return this.boneName;
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }

    public void updateRotation(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }
}
