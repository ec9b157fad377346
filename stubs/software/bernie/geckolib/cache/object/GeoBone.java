// Stand-in for GeckoLib's GeoBone: one bone of a baked model, with its pivot, transform, visibility and change markers (see README).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import org.joml.Vector3d;
import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    @Nullable
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    /**
     * Only the number of cubes is kept here, whereas GeckoLib's bone holds the cube objects
     * themselves and gives them out through getCubes.
     */
    private final int cubeCount;
    /**
     * The pivot is fixed at construction and has no setters in this stub, unlike GeckoLib's
     * GeoBone, which lets the pivot be set after the bone is made.
     */
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private boolean trackingMatrices;
    private final Vector3d worldPosition = new Vector3d();
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float scaleZ = 1.0F;
    private float posX;
    private float posY;
    private float posZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private boolean positionChanged;
    private boolean rotationChanged;
    private boolean scaleChanged;

    public GeoBone(@Nullable GeoBone parent, String name, int cubeCount, float pivotX, float pivotY, float pivotZ, float rotX,
                   float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.cubeCount = cubeCount;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public int getCubeCount() {
        return cubeCount;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
        markRotationAsChanged();
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
        markRotationAsChanged();
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
        markRotationAsChanged();
    }

    public void setPosX(float posX) {
        this.posX = posX;
        markPositionAsChanged();
    }

    public void setPosY(float posY) {
        this.posY = posY;
        markPositionAsChanged();
    }

    public void setPosZ(float posZ) {
        this.posZ = posZ;
        markPositionAsChanged();
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        markScaleAsChanged();
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        markScaleAsChanged();
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
        markScaleAsChanged();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public boolean isHidingChildren() {
        return childrenHidden;
    }

    public void setChildrenHidden(boolean hideChildren) {
        this.childrenHidden = hideChildren;
    }

    public boolean isTrackingMatrices() {
        return trackingMatrices;
    }

    public void setTrackingMatrices(boolean trackingMatrices) {
        this.trackingMatrices = trackingMatrices;
    }

    /** Where the renderer last placed the bone's pivot in the world, when it tracks matrices. */
    public Vector3d getWorldPosition() {
        // This stub returns a copy of the last value passed to setWorldPosition, which is zero
        // until then, whereas GeckoLib derives the world position from the bone's world-space
        // matrix.
        return new Vector3d(worldPosition);
    }

    public void setWorldPosition(double x, double y, double z) {
        worldPosition.set(x, y, z);
    }

    public void markPositionAsChanged() {
        this.positionChanged = true;
    }

    public void markRotationAsChanged() {
        this.rotationChanged = true;
    }

    public void markScaleAsChanged() {
        this.scaleChanged = true;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public boolean hasScaleChanged() {
        return scaleChanged;
    }

    public void resetStateChanges() {
        this.positionChanged = false;
        this.rotationChanged = false;
        this.scaleChanged = false;
    }

    /** The pose the model file gives the bone, kept as the rest pose. */
    public void saveInitialSnapshot() {
        if (initialSnapshot == null) {
            initialSnapshot = new BoneSnapshot(this);
        }
    }

    public BoneSnapshot getInitialSnapshot() {
        return initialSnapshot;
    }

    /** Back to the rest pose: the rotation from the model file, no offset, no scale. */
    public void resetToInitialPose() {
        this.rotX = initialSnapshot.getRotX();
        this.rotY = initialSnapshot.getRotY();
        this.rotZ = initialSnapshot.getRotZ();
        this.posX = 0.0F;
        this.posY = 0.0F;
        this.posZ = 0.0F;
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.scaleZ = 1.0F;
    }

    @Override
    public String toString() {
        return "GeoBone{" + name + "}";
    }
}
