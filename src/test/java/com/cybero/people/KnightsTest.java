package com.cybero.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.ai.KnightAttackGoal;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KingEntity;
import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.KnightRiderPart;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.registry.ModEntityTypes;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The knights command, and how the knights it brings fight, fall and call each other. */
class KnightsTest {

    @Test
    void knightsSpawnInEveryKindAndRankAndClearWithTheKing() {
        BlockPos site = TestGame.freshSite();
        String said = TestGame.run("/sundered_realms knights spawn");
        assertTrue(told(said, "knights.spawned"), said);
        // Bare "spawn" is one mounted knight, five blocks ahead of the player (who faces +z).
        List<MountedKnightEntity> mounted = spawned(site, "", MountedKnightEntity.class);
        assertEquals(1, mounted.size());
        assertEquals(site.getZ() + 5.5, mounted.get(0).getZ(), 0.01);
        assertEquals(2, spawned(site, "mounted 2", MountedKnightEntity.class).size());
        assertEquals(3, spawned(site, "foot 3", KnightEntity.class).size());
        assertEquals(1, spawned(site, "plate", PlateKnightEntity.class).size());
        // The black plate knights here are not captains.
        List<PlateKnightEntity> black = spawned(site, "plate black 2", PlateKnightEntity.class);
        assertEquals(2, black.size());
        black.forEach(knight -> assertFalse(knight.isCaptain()));
        PlateKnightEntity captain = spawned(site, "plate captain", PlateKnightEntity.class).get(0);
        // A captain also carries a shield.
        assertTrue(captain.isCaptain() && captain.hasShield());
        assertEquals(1, spawned(site, "plate_mounted", MountedPlateKnightEntity.class).size());
        List<MountedPlateKnightEntity> captains = spawned(site, "plate_mounted captain 3", MountedPlateKnightEntity.class);
        assertEquals(3, captains.size());
        captains.forEach(knight -> assertTrue(knight.isCaptain()));
        assertFalse(spawned(site, "plate_mounted black", MountedPlateKnightEntity.class).get(0).isCaptain());

        // Kings are knights too: clearing the knights takes the king.
        TestGame.run("/sundered_realms king spawn", "/sundered_realms knights clear");
        assertEquals(0, TestGame.near(AbstractKnight.class, site, 12).size());
        assertEquals(0, TestGame.near(KingEntity.class, site, 12).size());
    }

    @Test
    void footKnightsFightWithTheirMoves() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms knights spawn foot 2");
        List<KnightEntity> knights = TestGame.near(KnightEntity.class, site, 8);
        assertEquals(2, knights.size());
        Zombie zombie = add(EntityType.ZOMBIE, knights.get(0).getX() + 3, knights.get(0).getY(), knights.get(0).getZ() + 2);
        // A tough one, so that neither knight ends the fight before the other has swung.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(80.0);
        zombie.setHealth(80.0F);

        TestGame.run("tick 100");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive());
        // The trigger names of every move the attack goal knows.
        Set<String> moves = Arrays.stream(KnightAttackGoal.Move.values()).map(move -> move.trigger).collect(Collectors.toSet());
        for (KnightEntity knight : knights) {
            // Each knight must have fired at least one of those moves on the goal's own
            // controller.
            assertTrue(knight.getAnimatableInstanceCache().triggeredAnimations().stream()
                    .anyMatch(anim -> KnightAttackGoal.CONTROLLER.equals(anim.controller()) && moves.contains(anim.animation())),
                    "no move from " + knight);
        }
    }

    @Test
    void theRiderDiesThroughHisPartAndTheHorseDiesUnderAFootKnight() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms knights spawn mounted 2");
        List<MountedKnightEntity> pair = TestGame.near(MountedKnightEntity.class, site, 10);
        // Which of the two is which does not matter, since both are the same kind.
        MountedKnightEntity riderKilled = pair.get(0);
        MountedKnightEntity horseKilled = pair.get(1);
        // The cow stands about six and a half blocks north of the site and only serves as the
        // source of the blows.
        Cow cow = add(EntityType.COW, site.getX() + 0.5, site.getY(), site.getZ() - 6.5);
        DamageSource byCow = TestGame.level().damageSources().mobAttack(cow);

        // Struck on the rider's part, the rider takes it: the horse keeps its health.
        KnightRiderPart part = (KnightRiderPart) riderKilled.getParts()[0];
        assertTrue(part.hurt(byCow, 1000.0F));
        assertEquals(0.0F, riderKilled.getRiderHealth());
        assertEquals(riderKilled.getMaxHealth(), riderKilled.getHealth());
        assertEquals(MountedKnightEntity.State.RIDER_FALLING, riderKilled.getState());
        // Once the rider is down, neither he nor the horse can be hit again.
        assertFalse(part.hurt(byCow, 5.0F));
        assertFalse(riderKilled.hurt(byCow, 5.0F));

        // The other loses his horse with his rider hurt: he leaps off with the rider's health.
        horseKilled.getParts()[0].hurt(byCow, 20.0F);
        float riderLeft = horseKilled.getRiderHealth();
        assertTrue(riderLeft > 0.0F && riderLeft < MountedKnightEntity.RIDER_HEALTH);
        horseKilled.hurt(byCow, 1000.0F);
        // Forty-five ticks let both falls play out.
        TestGame.run("tick 45");

        // The first leaves a real saddled horse behind, the second a knight on foot that fights on.
        assertFalse(riderKilled.isAlive());
        // The horse is looked for within three blocks of where the first knight last stood.
        List<Horse> horses = TestGame.near(Horse.class, riderKilled.blockPosition(), 3);
        assertEquals(1, horses.size());
        assertTrue(horses.get(0).isSaddled());
        // Exactly one knight on foot: the second's rider; the first leaves none.
        List<KnightEntity> onFoot = TestGame.near(KnightEntity.class, site, 12);
        assertEquals(1, onFoot.size());
        assertEquals(riderLeft, onFoot.get(0).getHealth(), 0.01F);
        // He fights on against the cow, whose attack the damage came as.
        assertSame(cow, onFoot.get(0).getTarget());
    }

    @Test
    void aHurtKnightCallsEveryKindOfKnightAndTheGuardsAndGolemsNearIt() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms knights spawn foot", "/sundered_realms knights spawn plate",
                "/sundered_realms knights spawn mounted", "/sundered_realms knights spawn plate_mounted");
        KnightEntity hurt = TestGame.near(KnightEntity.class, site, 10).get(0);
        // The guard stands 3.5 west of the site and the golem 4.5 east, both close enough to hear
        // the call.
        GuardEntity guard = add(ModEntityTypes.GUARD.get(), site.getX() - 3.5, site.getY(), site.getZ() + 0.5);
        IronGolem golem = add(EntityType.IRON_GOLEM, site.getX() + 4.5, site.getY(), site.getZ() + 0.5);
        // A cow is no enemy of theirs: only the call can set the others on it.
        Cow cow = add(EntityType.COW, site.getX() + 0.5, site.getY(), site.getZ() - 6.5);
        // A hurt on a knight's first tick (0) reads as no hurt to the goal, as in the game.
        TestGame.run("tick 1");
        hurt.hurt(TestGame.level().damageSources().mobAttack(cow), 1.0F);
        // Four ticks for the call to spread.
        TestGame.run("tick 4");

        List<AbstractKnight> knights = TestGame.near(AbstractKnight.class, site, 10);
        // The hurt knight is one of the four and turns on the cow too.
        assertEquals(4, knights.size());
        knights.forEach(knight -> assertSame(cow, knight.getTarget(), knight.toString()));
        assertSame(cow, guard.getTarget());
        assertSame(cow, golem.getTarget());
    }

    private static <T extends Entity> List<T> spawned(BlockPos site, String args, Class<T> type) {
        TestGame.run("/sundered_realms knights clear", "/sundered_realms knights spawn " + args);
        // Only the exact class counts, since a search by type also returns its subclasses.
        return TestGame.near(type, site, 12).stream().filter(entity -> entity.getClass() == type).toList();
    }

    private static <T extends Mob> T add(EntityType<T> type, double x, double y, double z) {
        T mob = type.create(TestGame.level());
        mob.moveTo(x, y, z);
        TestGame.level().addFreshEntity(mob);
        return mob;
    }

    /** Whether the player read this message of the mod's commands (a key, without language files). */
    private static boolean told(String said, String key) {
        return said.lines().anyMatch(("commands.sundered_realms." + key)::equals);
    }
}
