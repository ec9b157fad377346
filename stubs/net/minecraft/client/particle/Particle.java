// Stand-in for Minecraft's Particle: a client-side particle that moves, collides with blocks, ages and dies (see README).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private static final double MAXIMUM_COLLISION_VELOCITY_SQUARED = 100.0 * 100.0;

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb = INITIAL_AABB;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    private boolean stoppedByCollision;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;
    protected boolean speedUpWhenYMotionIsBlocked;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // A life of 4 to 40 ticks, shorter ones far more likely.
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        // The given speed plus a little scatter, normalised to a random length as the game does.
        this.xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        double speed = (Math.random() + Math.random() + 1.0) * 0.15F;
        double length = Math.sqrt(xd * xd + yd * yd + zd * zd);
        this.xd = xd / length * speed * 0.4F;
        this.yd = yd / length * speed * 0.4F + 0.1F;
        this.zd = zd / length * speed * 0.4F;
    }

    public Particle setPower(float multiplier) {
        this.xd *= multiplier;
        this.yd = (yd - 0.1F) * multiplier + 0.1F;
        this.zd *= multiplier;
        return this;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        this.yd -= 0.04 * gravity;
        move(xd, yd, zd);
        if (speedUpWhenYMotionIsBlocked && y == yo) {
            this.xd *= 1.1;
            this.zd *= 1.1;
        }
        this.xd *= friction;
        this.yd *= friction;
        this.zd *= friction;
        if (onGround) {
            this.xd *= 0.7F;
            this.zd *= 0.7F;
        }
    }

    /** Draws the particle; the stand-in's buffers only count what is handed to them. */
    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            this.bbWidth = width;
            this.bbHeight = height;
            AABB box = getBoundingBox();
            double cx = (box.minX + box.maxX - width) / 2.0;
            double cz = (box.minZ + box.maxZ - width) / 2.0;
            setBoundingBox(new AABB(cx, box.minY, cz, cx + bbWidth, box.minY + bbHeight, cz + bbWidth));
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half));
    }

    /** Moves by the given amounts, stopped by the blocks in the way when the particle has physics. */
    public void move(double dx, double dy, double dz) {
        if (stoppedByCollision) {
            return;
        }
        double ox = dx;
        double oy = dy;
        double oz = dz;
        if (hasPhysics && (dx != 0.0 || dy != 0.0 || dz != 0.0)
                && dx * dx + dy * dy + dz * dz < MAXIMUM_COLLISION_VELOCITY_SQUARED) {
            AABB box = getBoundingBox();
            List<AABB> obstacles = new java.util.ArrayList<>();
            for (VoxelShape shape : level.getBlockCollisions(null, box.expandTowards(dx, dy, dz))) {
                obstacles.addAll(shape.toAabbs());
            }
            // Axis by axis, y first, as entities collide.
            dy = clipY(obstacles, box, dy);
            box = box.move(0.0, dy, 0.0);
            // Unlike the game, which clips z before x whenever the z step is the larger of the
            // two, this stub always clips x and then z, so a diagonal move into a corner can stop
            // at a different place than in the game.
            dx = clipX(obstacles, box, dx);
            box = box.move(dx, 0.0, 0.0);
            dz = clipZ(obstacles, box, dz);
        }
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            setBoundingBox(getBoundingBox().move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        if (Math.abs(oy) >= 1.0E-5F && Math.abs(dy) < 1.0E-5F) {
            this.stoppedByCollision = true;
        }
        this.onGround = oy != dy && oy < 0.0;
        if (ox != dx) {
            this.xd = 0.0;
        }
        if (oz != dz) {
            this.zd = 0.0;
        }
    }

    private static double clipY(List<AABB> obstacles, AABB box, double dy) {
        for (AABB o : obstacles) {
            if (box.maxX > o.minX && box.minX < o.maxX && box.maxZ > o.minZ && box.minZ < o.maxZ) {
                if (dy > 0.0 && box.maxY <= o.minY) {
                    dy = Math.min(dy, o.minY - box.maxY);
                } else if (dy < 0.0 && box.minY >= o.maxY) {
                    dy = Math.max(dy, o.maxY - box.minY);
                }
            }
        }
        return dy;
    }

    private static double clipX(List<AABB> obstacles, AABB box, double dx) {
        for (AABB o : obstacles) {
            if (box.maxY > o.minY && box.minY < o.maxY && box.maxZ > o.minZ && box.minZ < o.maxZ) {
                if (dx > 0.0 && box.maxX <= o.minX) {
                    dx = Math.min(dx, o.minX - box.maxX);
                } else if (dx < 0.0 && box.minX >= o.maxX) {
                    dx = Math.max(dx, o.maxX - box.minX);
                }
            }
        }
        return dx;
    }

    private static double clipZ(List<AABB> obstacles, AABB box, double dz) {
        for (AABB o : obstacles) {
            if (box.maxY > o.minY && box.minY < o.maxY && box.maxX > o.minX && box.minX < o.maxX) {
                if (dz > 0.0 && box.maxZ <= o.minZ) {
                    dz = Math.min(dz, o.minZ - box.maxZ);
                } else if (dz < 0.0 && box.minZ >= o.maxZ) {
                    dz = Math.max(dz, o.maxZ - box.minZ);
                }
            }
        }
        return dz;
    }

    protected void setLocationFromBoundingbox() {
        AABB box = getBoundingBox();
        this.x = (box.minX + box.maxX) / 2.0;
        this.y = box.minY;
        this.z = (box.minZ + box.maxZ) / 2.0;
    }

    /** Packed block and sky light where the particle is (0 outside loaded chunks). */
    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? LevelRenderer.getLightColor(level, pos) : 0;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    /** Host plumbing for reading a particle's state (the game keeps these fields protected). */
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getAge() {
        return age;
    }

    public float getAlpha() {
        return alpha;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), RGBA (" + rCol + "," + gCol + ","
                + bCol + "," + alpha + "), Age " + age;
    }
}
