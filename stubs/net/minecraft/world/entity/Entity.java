// Stand-in for Minecraft's Entity: plain, only what the mod calls (see README).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * Keeps position, motion, collision, fire, riding, player tracking and save data in plain fields.
 * Unlike the game, sneaking, sprinting, invisibility, glowing, silence, no gravity, pose and the
 * custom name are ordinary fields here rather than synced entity data, so clients see none of
 * their changes.
 */
public abstract class Entity implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final TagKey<DamageType> BYPASSES_INVULNERABILITY = damageTag("bypasses_invulnerability");
    private static final TagKey<DamageType> IS_FIRE = damageTag("is_fire");
    private static final TagKey<net.minecraft.world.level.material.Fluid> LAVA =
            TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("lava"));

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private ChunkPos chunkPosition = new ChunkPos(0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;

    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks = -1;
    protected boolean wasTouchingWater;
    protected boolean wasInLava;
    protected boolean firstTick = true;
    public int boardingCooldown;

    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean glowingTag;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private boolean customNameVisible;

    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    // The players this entity is "seen by" (the real host tracks this per chunk; see updateSeenBy).
    private final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
        this.eyeHeight = this.dimensions.eyeHeight();
    }

    private static TagKey<DamageType> damageTag(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity ----

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return stringUUID; }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }

    public boolean is(Entity entity) {
        return entity == this;
    }

    // ---- names ----

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getName() {
        Component name = getCustomName();
        return name != null ? name : getTypeName();
    }

    /**
     * Returns the bare name, where the game adds the team's formatting, a hover event and the UUID
     * as insertion text.
     */
    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    // ---- position ----

    public final Vec3 position() { return position; }
    public final double getX() { return position.x; }
    public final double getY() { return position.y; }
    public final double getZ() { return position.z; }
    public double getX(double scale) { return position.x + (double) getBbWidth() * scale; }
    public double getY(double scale) { return position.y + (double) getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + (double) getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public final int getBlockX() { return blockPosition.getX(); }
    public final int getBlockY() { return blockPosition.getY(); }
    public final int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public ChunkPos chunkPosition() { return chunkPosition; }
    public final double getEyeY() { return position.y + (double) eyeHeight; }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public final Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + (double) eyeHeight;
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public final Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            int bx = Mth.floor(x);
            int by = Mth.floor(y);
            int bz = Mth.floor(z);
            if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
                blockPosition = new BlockPos(bx, by, bz);
                if ((bx >> 4) != chunkPosition.x || (bz >> 4) != chunkPosition.z) {
                    chunkPosition = new ChunkPos(bx >> 4, bz >> 4);
                }
            }
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    protected void reapplyPosition() {
        setPos(position.x, position.y, position.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        reapplyPosition();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void teleportTo(double x, double y, double z) {
        if (level instanceof ServerLevel) {
            moveTo(x, y, z, getYRot(), getXRot());
            for (Entity passenger : getPassengers()) positionRider(passenger);
        }
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity entity) {
        return distanceToSqr(entity.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity entity) {
        return (float) Math.sqrt(distanceToSqr(entity));
    }

    public BlockPos getOnPos() {
        return getOnPos(1.0E-5F);
    }

    public BlockPos getOnPosLegacy() {
        return getOnPos(0.2F);
    }

    protected BlockPos getOnPos(float yOffset) {
        return new BlockPos(Mth.floor(getX()), Mth.floor(getY() - (double) yOffset), Mth.floor(getZ()));
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return getOnPos(0.500001F);
    }

    // ---- rotation ----

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) { }
    public void setYBodyRot(float yBodyRot) { }
    public float getVisualRotationYInDegrees() { return getYRot(); }

    public Vec2 getRotationVector() {
        return new Vec2(getXRot(), getYRot());
    }

    public final Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * (float) (Math.PI / 180.0);
        float yaw = -yRot * (float) (Math.PI / 180.0);
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        return new Vec3((double) (sy * cp), (double) (-sp), (double) (cy * cp));
    }

    public Direction getDirection() {
        return Direction.fromYRot((double) getYRot());
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(getDeltaMovement().add(add));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    // The game's entity-on-entity push: both move apart a little unless one is not pushable.
    public void push(Entity entity) {
        if (isPassengerOfSameVehicle(entity) || entity.noPhysics || noPhysics) return;
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double f = Math.min(1.0, 1.0 / max);
            dx *= f * 0.05;
            dz *= f * 0.05;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!entity.isVehicle() && entity.isPushable()) entity.push(dx, 0.0, dz);
        }
    }

    public void moveRelative(float amount, Vec3 relative) {
        setDeltaMovement(getDeltaMovement().add(getInputVector(relative, amount, getYRot())));
    }

    protected static Vec3 getInputVector(Vec3 relative, float motionScaler, float facing) {
        double lengthSqr = relative.lengthSqr();
        if (lengthSqr < 1.0E-7) return Vec3.ZERO;
        Vec3 v = (lengthSqr > 1.0 ? relative.normalize() : relative).scale((double) motionScaler);
        float sin = Mth.sin(facing * (float) (Math.PI / 180.0));
        float cos = Mth.cos(facing * (float) (Math.PI / 180.0));
        return new Vec3(v.x * (double) cos - v.z * (double) sin, v.y, v.z * (double) cos + v.x * (double) sin);
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -g, 0.0));
    }

    public float maxUpStep() {
        return 0.0F;
    }

    // Moves by the given amount against the level's block collision, one axis at a time (Y first),
    // stepping up to maxUpStep() when blocked sideways on the ground, as the game does.
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = false;
            verticalCollision = false;
            return;
        }
        // The MoverType argument is ignored here, and the move is never slowed by cobwebs or
        // scaled by the block's speed factor as in the game.
        AABB box = getBoundingBox();
        Vec3 allowed = collide(box, movement);
        float step = maxUpStep();
        boolean blockedX = movement.x != allowed.x;
        boolean blockedZ = movement.z != allowed.z;
        boolean landing = onGround || (movement.y != allowed.y && movement.y < 0.0);
        if (step > 0.0F && landing && (blockedX || blockedZ)) {
            Vec3 up = collide(box, new Vec3(0.0, step, 0.0));
            AABB raised = box.move(0.0, up.y, 0.0);
            Vec3 side = collide(raised, new Vec3(movement.x, 0.0, movement.z));
            AABB moved = raised.move(side.x, 0.0, side.z);
            Vec3 down = collide(moved, new Vec3(0.0, -up.y + Math.min(0.0, movement.y), 0.0));
            Vec3 stepped = new Vec3(side.x, up.y + down.y, side.z);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) allowed = stepped;
        }
        if (allowed.lengthSqr() > 1.0E-7) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean hitX = !Mth.equal(movement.x, allowed.x);
        boolean hitZ = !Mth.equal(movement.z, allowed.z);
        horizontalCollision = hitX || hitZ;
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        checkFallDamage(allowed.y, onGround, getBlockStateOn(), getOnPos());
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision) setDeltaMovement(hitX ? 0.0 : motion.x, motion.y, hitZ ? 0.0 : motion.z);
        // Vertical motion always drops to 0 here, while the game lets the landed-on block decide,
        // so slime blocks and beds bounce.
        if (verticalCollision) setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        checkInsideBlocks();
    }

    // Each block the box is inside (fire, dragonfire...) acts on the entity, as after every move in the game.
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox();
        BlockPos from = BlockPos.containing(box.minX + 1.0E-5, box.minY + 1.0E-5, box.minZ + 1.0E-5);
        BlockPos to = BlockPos.containing(box.maxX - 1.0E-5, box.maxY - 1.0E-5, box.maxZ - 1.0E-5);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (!isAlive()) return;
            level.getBlockState(pos).entityInside(level, pos.immutable(), this);
        }
    }

    private Vec3 collide(AABB box, Vec3 movement) {
        // Only blocks and collidable entities stop the box; the game also adds the world border's
        // shape when the box is close to it.
        List<AABB> obstacles = blockBoxes(box.expandTowards(movement.x, movement.y, movement.z));
        double dy = movement.y;
        for (AABB o : obstacles) dy = clipY(o, box, dy);
        box = box.move(0.0, dy, 0.0);
        double dx = movement.x;
        double dz = movement.z;
        if (Math.abs(dx) < Math.abs(dz)) {
            for (AABB o : obstacles) dz = clipZ(o, box, dz);
            box = box.move(0.0, 0.0, dz);
            for (AABB o : obstacles) dx = clipX(o, box, dx);
        } else {
            for (AABB o : obstacles) dx = clipX(o, box, dx);
            box = box.move(dx, 0.0, 0.0);
            for (AABB o : obstacles) dz = clipZ(o, box, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    // Collision boxes of the blocks in the region (their shapes' boxes, fences reach 1.5) and of the entities there.
    private List<AABB> blockBoxes(AABB region) {
        List<AABB> list = new ArrayList<>();
        int x0 = Mth.floor(region.minX - 1.0E-7);
        int x1 = Mth.floor(region.maxX + 1.0E-7);
        int y0 = Mth.floor(region.minY - 1.0E-7) - 1;
        int y1 = Mth.floor(region.maxY + 1.0E-7);
        int z0 = Mth.floor(region.minZ - 1.0E-7);
        int z1 = Mth.floor(region.maxZ + 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    for (AABB part : state.getCollisionShape(level, pos).toAabbs()) list.add(part.move(x, y, z));
                }
            }
        }
        // As in the game, entities that can be collided with (boats, a rift's frame parts) block too.
        for (VoxelShape shape : level.getEntityCollisions(this, region)) list.addAll(shape.toAabbs());
        return list;
    }

    private static double clipY(AABB o, AABB b, double dy) {
        if (o.maxX <= b.minX || o.minX >= b.maxX || o.maxZ <= b.minZ || o.minZ >= b.maxZ) return dy;
        if (dy > 0.0 && b.maxY <= o.minY + 1.0E-7) dy = Math.min(dy, o.minY - b.maxY);
        else if (dy < 0.0 && b.minY >= o.maxY - 1.0E-7) dy = Math.max(dy, o.maxY - b.minY);
        return dy;
    }

    private static double clipX(AABB o, AABB b, double dx) {
        if (o.maxY <= b.minY || o.minY >= b.maxY || o.maxZ <= b.minZ || o.minZ >= b.maxZ) return dx;
        if (dx > 0.0 && b.maxX <= o.minX + 1.0E-7) dx = Math.min(dx, o.minX - b.maxX);
        else if (dx < 0.0 && b.minX >= o.maxX - 1.0E-7) dx = Math.max(dx, o.maxX - b.minX);
        return dx;
    }

    private static double clipZ(AABB o, AABB b, double dz) {
        if (o.maxY <= b.minY || o.minY >= b.maxY || o.maxX <= b.minX || o.minX >= b.maxX) return dz;
        if (dz > 0.0 && b.maxZ <= o.minZ + 1.0E-7) dz = Math.min(dz, o.minZ - b.maxZ);
        else if (dz < 0.0 && b.minZ >= o.maxZ - 1.0E-7) dz = Math.max(dz, o.maxZ - b.minZ);
        return dz;
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // Damage goes straight to causeFallDamage, where the game routes it through the
            // landed-on block's fallOn so that hay bales, slime blocks and beds can reduce or
            // cancel it.
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    /**
     * Lacks the game's early return for entity types tagged as immune to fall damage, so their
     * passengers still take it here.
     */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        if (isVehicle()) {
            for (Entity passenger : getPassengers()) passenger.causeFallDamage(fallDistance, multiplier, source);
        }
        return false;
    }

    // ---- bounding box and size ----

    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * Unlike the game, a server entity that grows is not nudged into free space, so growing beside
     * a wall can leave its box inside blocks.
     */
    public void refreshDimensions() {
        EntityDimensions dims = getDimensions(getPose());
        this.dimensions = dims;
        this.eyeHeight = dims.eyeHeight();
        reapplyPosition();
    }

    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public final float getEyeHeight() { return eyeHeight; }

    public final float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distance < size * size;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (boardingCooldown > 0) boardingCooldown--;
        if (isPassenger() && getVehicle().isRemoved()) stopRiding();
        updateInWaterState();
        // On the client the game clears the fire ticks every tick and relies on the synced on-fire
        // flag; here the client leaves them untouched.
        if (!level.isClientSide()) {
            if (remainingFireTicks > 0) {
                if (fireImmune()) {
                    setRemainingFireTicks(Math.max(remainingFireTicks - 4, 0));
                } else {
                    if (remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                    setRemainingFireTicks(remainingFireTicks - 1);
                }
            }
            // The game also halves fallDistance on each tick spent in lava; here it is left as it
            // is.
            if (isInLava()) lavaHurt();
        }
        if (getY() < (double) (level.getMinBuildHeight() - 64)) onBelowWorld();
        if (level instanceof ServerLevel serverLevel) updateSeenBy(serverLevel);
        firstTick = false;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    protected void onBelowWorld() {
        discard();
    }

    protected void lavaHurt() {
        if (!fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
        }
    }

    /**
     * Any water or lava in a block the box overlaps counts, whatever its level; the game measures
     * fluid height against the box and also pushes the entity along water currents, which never
     * happens here.
     */
    protected void updateInWaterState() {
        AABB box = getBoundingBox();
        boolean water = false;
        boolean lava = false;
        for (int x = Mth.floor(box.minX + 0.001); x <= Mth.floor(box.maxX - 0.001); x++) {
            for (int y = Mth.floor(box.minY + 0.001); y <= Mth.floor(box.maxY - 0.001); y++) {
                for (int z = Mth.floor(box.minZ + 0.001); z <= Mth.floor(box.maxZ - 0.001); z++) {
                    var fluid = level.getFluidState(new BlockPos(x, y, z));
                    if (fluid.is(FluidTags.WATER)) water = true;
                    if (fluid.is(LAVA)) lava = true;
                }
            }
        }
        wasTouchingWater = water;
        wasInLava = lava;
        if (water) {
            fallDistance = 0.0F;
            if (remainingFireTicks > 0) clearFire();
        }
    }

    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return wasInLava; }
    /**
     * The game also checks rain at the block holding the top of the bounding box, not only at the
     * feet.
     */
    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition()); }

    public boolean isInWall() {
        if (noPhysics) return false;
        double half = getBbWidth() * 0.4;
        double eyeY = getEyeY();
        int x0 = Mth.floor(getX() - half);
        int x1 = Mth.floor(getX() + half);
        int z0 = Mth.floor(getZ() - half);
        int z1 = Mth.floor(getZ() + half);
        int y = Mth.floor(eyeY);
        // As in the game: the eyes are in a wall where a block's collision boxes meet them.
        AABB eyes = AABB.ofSize(getEyePosition(), half * 2.0, 1.0E-6, half * 2.0);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockPos pos = new BlockPos(x, y, z);
                // Unlike the game, any block with a collision box counts, including blocks the
                // game treats as non-suffocating, such as glass.
                for (AABB part : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                    if (part.move(pos).intersects(eyes)) return true;
                }
            }
        }
        return false;
    }

    // ---- fire ----

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    // ---- damage ----

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    /**
     * Unlike the game, fall damage is not refused for entity types tagged as immune to it.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved()
                || invulnerable && !source.is(BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()
                || source.is(IS_FIRE) && fireImmune();
    }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) {
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        return true;
    }

    public ItemStack getWeaponItem() {
        return null;
    }

    // ---- removal ----

    public final boolean isRemoved() { return removalReason != null; }

    // Used when an entity moves between levels: it was removed from one and lives on in the other.
    public void unsetRemoved() { removalReason = null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
        for (ServerPlayer player : List.copyOf(seenBy)) stopSeenByPlayer(player);
        seenBy.clear();
    }

    // Called by the level when the entity is stored in it, and when it leaves the level.
    public void onAddedToLevel() {
    }

    public void onRemovedFromLevel() {
    }

    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && (!isVehicle() || !hasExactlyOnePlayerPassenger());
    }

    private boolean hasExactlyOnePlayerPassenger() {
        return passengers.size() == 1 && passengers.get(0) instanceof net.minecraft.world.entity.player.Player;
    }

    // ---- tracking by players ----

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    // Players within the type's tracking range (capped at a 10-chunk view distance) "see" the entity,
    // as the game's chunk tracker decides; start/stopSeenByPlayer follow the changes.
    protected void updateSeenBy(ServerLevel serverLevel) {
        // Players return here, so no player is ever seen by others, whereas the game tracks
        // players like any other entity.
        if (this instanceof ServerPlayer) return;
        double range = Math.min(type.clientTrackingRange(), 10) * 16.0;
        Set<ServerPlayer> now = new LinkedHashSet<>();
        if (!isRemoved()) {
            for (ServerPlayer player : serverLevel.players()) {
                double dx = player.getX() - getX();
                double dz = player.getZ() - getZ();
                if (dx * dx + dz * dz <= range * range && !player.isRemoved()) now.add(player);
            }
        }
        for (ServerPlayer player : List.copyOf(seenBy)) {
            if (!now.contains(player)) {
                seenBy.remove(player);
                stopSeenByPlayer(player);
            }
        }
        for (ServerPlayer player : now) {
            if (seenBy.add(player)) startSeenByPlayer(player);
        }
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) {
            if (e.vehicle == this) return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) {
        return !isShiftKeyDown() && boardingCooldown <= 0;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            if (!old.isRemoved() && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled()) return;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean hasIndirectPassenger(Entity entity) {
        for (Entity p : passengers) {
            if (p == entity || p.hasIndirectPassenger(entity)) return true;
        }
        return false;
    }

    public List<Entity> getIndirectPassengers() {
        List<Entity> list = new ArrayList<>();
        for (Entity p : passengers) {
            list.add(p);
            list.addAll(p.getIndirectPassengers());
        }
        return list;
    }

    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity entity) {
        return getRootVehicle() == entity.getRootVehicle();
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasControllingPassenger() {
        return getControllingPassenger() != null;
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (hasPassenger(passenger)) {
            Vec3 at = getPassengerRidingPosition(passenger);
            callback.accept(passenger, at.x, at.y, at.z);
        }
    }

    // The seat: the type's passenger attachment for this passenger's index, else the top of the box.
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // The seat is a vertical offset only; the game rotates the attachment point by the
        // vehicle's yaw, lets it sit off-centre and subtracts the passenger's own vehicle
        // attachment point.
        int index = Math.max(0, passengers.indexOf(passenger));
        float y = type.passengerAttachment(index, getBbHeight());
        return position().add(0.0, y, 0.0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    public void dismountTo(double x, double y, double z) {
        teleportTo(x, y, z);
    }

    // ---- parts ----

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    // ---- flags ----

    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isIgnoringBlockTriggers() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Reads the glowing tag alone, whereas on the client the game reads the synced flag, which
     * also reflects the glowing effect.
     */
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isEffectiveAi() { return !level.isClientSide(); }

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) {
        return false;
    }

    /**
     * Always false here, whereas the game reports true when both entities are on the same
     * scoreboard team.
     */
    public boolean isAlliedTo(Entity entity) {
        return false;
    }

    // ---- tags and data ----

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- sounds and drops ----

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    /**
     * Empty and never called from move here, whereas the game plays the block's step sound while
     * the entity walks.
     */
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + (double) yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public ItemStack getPickResult() {
        return null;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(CommandSource.NULL, position(), getRotationVector(),
                level instanceof ServerLevel serverLevel ? serverLevel : null, getPermissionLevel(),
                getName().getString(), getDisplayName(), level.getServer(), this);
    }

    protected int getPermissionLevel() {
        return 0;
    }

    // ---- save / load ----

    public boolean save(CompoundTag tag) {
        // The game also refuses to save when the removal reason says not to; here only passengers
        // and types without an encode id are refused.
        if (isPassenger()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public final String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Air, portal cooldown, freeze ticks and visual fire, which the game also writes, are not
        // saved here.
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 motion = getDeltaMovement();
        tag.put("Motion", newDoubleList(motion.x, motion.y, motion.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", getUUID());
        // Saved as plain text and read back as a literal, whereas the game stores the component as
        // JSON, so colours and styling are lost here.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                String id = passenger.getEncodeId();
                if (id != null) {
                    p.putString("id", id);
                    passenger.saveWithoutId(p);
                    list.add(p);
                }
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Values are taken as stored, whereas the game clamps the position to the world limits,
        // zeroes any motion component larger than 10 and rejects non-finite positions.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        reapplyPosition();
        if (tag.contains("CustomName", Tag.TAG_STRING)) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
