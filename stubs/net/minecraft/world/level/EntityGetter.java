// Stand-in for Minecraft's EntityGetter: entity queries by box, class, predicate and nearness (see README).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box) {
        return getEntitiesOfClass(entityClass, box, e -> !e.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> predicate) {
        double best = -1.0;
        Player nearest = null;
        for (Player player : players()) {
            if (predicate == null || predicate.test(player)) {
                double d = player.distanceToSqr(x, y, z);
                if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    /** With {@code creativePlayers} true, creative players are left out, as in the game. */
    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        // Unlike the game's creative-or-spectator filter, this one also leaves out players who are
        // not alive.
        Predicate<Entity> predicate = creativePlayers
                ? e -> e.isAlive() && !e.isSpectator() && !(e instanceof Player p && p.isCreative())
                : e -> !e.isSpectator();
        return getNearestPlayer(x, y, z, distance, predicate);
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player player : players()) {
            if (!player.isSpectator() && player.isAlive()) {
                double d = player.distanceToSqr(x, y, z);
                if (distance < 0.0 || d < distance * distance) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    default Player getNearestPlayer(TargetingConditions conditions, LivingEntity source, double x, double y, double z) {
        return getNearestEntity(players(), conditions, source, x, y, z);
    }

    @Nullable
    default <T extends LivingEntity> T getNearestEntity(Class<? extends T> entityClass, TargetingConditions conditions,
                                                        @Nullable LivingEntity source, double x, double y, double z,
                                                        AABB box) {
        return getNearestEntity(getEntitiesOfClass(entityClass, box, e -> true), conditions, source, x, y, z);
    }

    @Nullable
    default <T extends LivingEntity> T getNearestEntity(List<? extends T> entities, TargetingConditions conditions,
                                                        @Nullable LivingEntity source, double x, double y, double z) {
        double best = -1.0;
        T nearest = null;
        for (T entity : entities) {
            if (conditions.test(source, entity)) {
                double d = entity.distanceToSqr(x, y, z);
                if (best == -1.0 || d < best) {
                    best = d;
                    nearest = entity;
                }
            }
        }
        return nearest;
    }

    default List<Player> getNearbyPlayers(TargetingConditions conditions, LivingEntity source, AABB box) {
        List<Player> result = new ArrayList<>();
        for (Player player : players()) {
            if (box.contains(player.getX(), player.getY(), player.getZ()) && conditions.test(source, player)) {
                result.add(player);
            }
        }
        return result;
    }
}
