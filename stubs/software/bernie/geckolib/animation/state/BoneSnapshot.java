// Stand-in for GeckoLib's BoneSnapshot: plain, only what the mod calls (see README).
package software.bernie.geckolib.animation.state;

/**
 * A bone's transform saved between animation frames. The bone itself (GeoBone) belongs to GeckoLib's
 * client side, which the stand-in adds later; the snapshot holds the bone's name and values.
 */
public class BoneSnapshot {
    private final String boneName;
    private float rotX;
    private float rotY;
    private float rotZ;

    public BoneSnapshot(String boneName) {
        this.boneName = boneName;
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
