// Stand-in for Minecraft's Camera: where the view is and which way it looks, set up from the entity it follows (see README).
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    @Nullable
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    // The view looks down -z before it is turned, as in the game; yaw 0 then faces south (+z).
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);

    /** First person: the camera sits at the entity's eyes, turned as the entity looks. */
    public void setup(Entity entity, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        // The game also moves the camera back for third person; this stub never does.
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick), 0.0F);
        setPosition(entity.getEyePosition(partialTick));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.roll = roll;
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, -roll * Mth.DEG_TO_RAD);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** NeoForge's hook: the angles that ViewportEvent.ComputeCameraAngles settled on. */
    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot, roll);
    }

    public void setRoll(float roll) {
        setRotation(yRot, xRot, roll);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getRoll() {
        return roll;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void reset() {
        this.entity = null;
        this.initialized = false;
    }
}
