// Stand-in for Minecraft's Explosion: rays pick the blocks to blow, ExplosionEvent.Detonate is posted, then blocks break and entities are hurt (see README).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class Explosion {
    private static final ExplosionDamageCalculator EXPLOSION_DAMAGE_CALCULATOR = new ExplosionDamageCalculator();

    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final RandomSource random = RandomSource.create();
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    @Nullable
    private final Entity source;
    private final float radius;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final ParticleOptions smallExplosionParticles;
    private final ParticleOptions largeExplosionParticles;
    private final Holder<SoundEvent> explosionSound;
    private final ObjectArrayList<BlockPos> toBlow = new ObjectArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource,
                     @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius,
                     boolean fire, BlockInteraction blockInteraction, ParticleOptions smallExplosionParticles,
                     ParticleOptions largeExplosionParticles, Holder<SoundEvent> explosionSound) {
        this.level = level;
        this.source = source;
        this.radius = radius;
        this.x = x;
        this.y = y;
        this.z = z;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource == null ? level.damageSources().explosion(source, getIndirectSourceEntity(source)) : damageSource;
        // When no calculator is passed, the shared default is always used here. Minecraft instead
        // builds an entity-based calculator whenever a source entity is given, so that entity can
        // change block resistance and which blocks explode.
        this.damageCalculator = damageCalculator == null ? EXPLOSION_DAMAGE_CALCULATOR : damageCalculator;
        this.smallExplosionParticles = smallExplosionParticles;
        this.largeExplosionParticles = largeExplosionParticles;
        this.explosionSound = explosionSound;
    }

    /** The share (0..1) of rays from the centre that reach the entity's box unblocked. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double stepX = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double stepY = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double stepZ = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        double offX = (1.0 - Math.floor(1.0 / stepX) * stepX) / 2.0;
        double offZ = (1.0 - Math.floor(1.0 / stepZ) * stepZ) / 2.0;
        if (stepX < 0.0 || stepY < 0.0 || stepZ < 0.0) {
            return 0.0F;
        }
        int seen = 0;
        int total = 0;
        for (double a = 0.0; a <= 1.0; a += stepX) {
            for (double b = 0.0; b <= 1.0; b += stepY) {
                for (double c = 0.0; c <= 1.0; c += stepZ) {
                    double px = box.minX + (box.maxX - box.minX) * a;
                    double py = box.minY + (box.maxY - box.minY) * b;
                    double pz = box.minZ + (box.maxZ - box.minZ) * c;
                    Vec3 point = new Vec3(px + offX, py, pz + offZ);
                    if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (float) seen / (float) total;
    }

    public float radius() {
        return radius;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    /** Picks the blocks to blow with the game's rays, posts ExplosionEvent.Detonate, then hurts and pushes entities. */
    public void explode() {
        // No EXPLODE game event is sent before the rays are cast. Minecraft emits one at the
        // centre, so listeners such as sculk sensors react.
        Set<BlockPos> blown = new HashSet<>();
        for (int j = 0; j < 16; j++) {
            for (int k = 0; k < 16; k++) {
                for (int l = 0; l < 16; l++) {
                    if (j != 0 && j != 15 && k != 0 && k != 15 && l != 0 && l != 15) {
                        continue;
                    }
                    double dx = j / 15.0F * 2.0F - 1.0F;
                    double dy = k / 15.0F * 2.0F - 1.0F;
                    double dz = l / 15.0F * 2.0F - 1.0F;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x;
                    double py = y;
                    double pz = z;
                    for (; power > 0.0F; power -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        if (!level.isInWorldBounds(pos)) {
                            break;
                        }
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid);
                        if (resistance.isPresent()) {
                            power -= (resistance.get() + 0.3F) * 0.3F;
                        }
                        if (power > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
                            blown.add(pos);
                        }
                        px += dx * 0.3F;
                        py += dy * 0.3F;
                        pz += dz * 0.3F;
                    }
                }
            }
        }
        toBlow.addAll(blown);

        float diameter = radius * 2.0F;
        AABB area = new AABB(Math.floor(x - diameter - 1.0), Math.floor(y - diameter - 1.0), Math.floor(z - diameter - 1.0),
                Math.floor(x + diameter + 1.0), Math.floor(y + diameter + 1.0), Math.floor(z + diameter + 1.0));
        List<Entity> entities = level.getEntities(source, area);
        EventHooks.onExplosionDetonate(level, this, entities, diameter);
        Vec3 center = center();
        for (Entity entity : entities) {
            if (entity.ignoreExplosion(this)) {
                continue;
            }
            double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (distance > 1.0) {
                continue;
            }
            double ex = entity.getX() - x;
            // Height is measured from the eyes for every entity here. Minecraft uses the feet
            // (getY) for primed TNT.
            double ey = entity.getEyeY() - y;
            double ez = entity.getZ() - z;
            double length = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (length == 0.0) {
                continue;
            }
            ex /= length;
            ey /= length;
            ez /= length;
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            }
            double impact = (1.0 - distance) * getSeenPercent(center, entity) * damageCalculator.getKnockbackMultiplier(entity);
            // Explosion knockback resistance (an attribute) is not modelled: the impact pushes every entity.
            double knockback = impact;
            Vec3 push = new Vec3(ex * knockback, ey * knockback, ez * knockback);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
            // Creative players are never recorded here. Minecraft also records creative players
            // who are not flying.
            if (entity instanceof Player player && !player.isSpectator() && !player.isCreative()) {
                hitPlayers.put(player, push);
            }
        }
    }

    /** Breaks the blocks (dropping as the interaction says), lights fires, and plays the sound. */
    public void finalizeExplosion(boolean spawnParticles) {
        // spawnParticles is ignored and no particles are added. Minecraft adds the small or the
        // large explosion particles when it is true.
        level.playSound(null, x, y, z, explosionSound, SoundSource.BLOCKS, 4.0F,
                (1.0F + (level.random.nextFloat() - level.random.nextFloat()) * 0.2F) * 0.7F);
        if (interactsWithBlocks()) {
            shuffle(toBlow, level.random);
            for (BlockPos pos : toBlow) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                boolean drop = blockInteraction != BlockInteraction.TRIGGER_BLOCK
                        && (blockInteraction != BlockInteraction.DESTROY_WITH_DECAY || random.nextFloat() < 1.0F / radius);
                // TRIGGER_BLOCK leaves every block as it is. In Minecraft, blocks such as buttons
                // react to the hit through their explosion handler.
                if (blockInteraction == BlockInteraction.TRIGGER_BLOCK) {
                    continue;
                }
                // Each block drops its own items at once here. Minecraft collects the drops of all
                // blown blocks, merges equal stacks and pops them after the loop.
                if (drop) {
                    BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                    Block.dropResources(state, level, pos, blockEntity, source, ItemStack.EMPTY);
                }
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (random.nextInt(3) == 0 && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
                }
            }
        }
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            T tmp = list.get(i - 1);
            list.set(i - 1, list.get(j));
            list.set(j, tmp);
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public Map<Player, Vec3> getHitPlayers() {
        return hitPlayers;
    }

    @Nullable
    private static LivingEntity getIndirectSourceEntity(@Nullable Entity source) {
        if (source == null) {
            return null;
        }
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof net.minecraft.world.entity.projectile.Projectile projectile
                && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        return getIndirectSourceEntity(source);
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public ParticleOptions getSmallExplosionParticles() {
        return smallExplosionParticles;
    }

    public ParticleOptions getLargeExplosionParticles() {
        return largeExplosionParticles;
    }

    public Holder<SoundEvent> getExplosionSound() {
        return explosionSound;
    }

    public Level getLevel() {
        return level;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
