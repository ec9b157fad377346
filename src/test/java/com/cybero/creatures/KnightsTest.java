/*
 * Runs summoned knights through real game ticks and checks their fights, their plate armour and
 * what happens when their horse dies. Each creature is spawned with the /summon command and then
 * found again near its spot. tickUntil steps the game one tick at a time until a condition holds
 * or a cap runs out, and playedMove reads the GeckoLib animation cache for a move triggered on the
 * "attacks" controller. The plate tests follow armour points, break stage and health after each
 * blow, and check that a mounted plate knight's wear and captaincy pass to the plate knight left
 * on foot.
 */
package com.cybero.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.cybero.TestGame;
import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.KnightRiderPart;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.projectile.Arrow;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animatable.GeoEntity;

/** Summoned plate knights, mounted knights and mounted plate knights on ticks. */
class KnightsTest {

    @Test
    void plateAndMountedKnightsFightAHuskWithTheirMoves() {
        BlockPos site = TestGame.freshSite();
        // Away from the player, whom the husks would otherwise go for.
        BlockPos spot = site.offset(80, 0, 0);
        // Each knight gets its own husk, 6 and 12 blocks away, and the two pairs stand 40 blocks
        // apart on z.
        PlateKnightEntity plate = summon(PlateKnightEntity.class, "plate_knight", spot);
        Husk first = summon(Husk.class, "minecraft:husk", spot.offset(6, 0, 0));
        MountedKnightEntity mounted = summon(MountedKnightEntity.class, "mounted_knight", spot.offset(0, 0, 40));
        Husk second = summon(Husk.class, "minecraft:husk", spot.offset(12, 0, 40));
        // Stops as soon as both husks are dead or after 400 ticks; if the cap is reached first,
        // the asserts below fail.
        tickUntil(() -> !first.isAlive() && !second.isAlive(), 400);
        assertFalse(first.isAlive());
        assertFalse(second.isAlive());
        assertTrue(playedMove(plate));
        assertTrue(playedMove(mounted));
    }

    @Test
    void plateSoaksBlowsBreaksInStagesDeflectsWeakArrowsAndCaptainsShowABar() {
        BlockPos site = TestGame.freshSite();
        PlateKnightEntity knight = summon(PlateKnightEntity.class, "plate_knight", site.offset(6, 0, 0));
        // After setLook with these flags the knight must report itself a captain, which the boss
        // bar check at the end relies on.
        knight.setLook(true, false, true);
        assertTrue(knight.isCaptain());
        assertEquals(PlateKnightEntity.MAX_ARMOR, knight.getArmorPoints());

        // A bare-handed blow wears the plate in full; a quarter of it goes on to health (and armour).
        Husk husk = EntityType.HUSK.create(TestGame.level());
        assertTrue(knight.hurt(knight.damageSources().mobAttack(husk), 24.0F));
        // Worked numbers: a 24-point blow leaves MAX_ARMOR - 24 armour points, costs more than 0
        // and at most 6 health (a quarter of 24), and moves the break stage from 0 to 1.
        assertEquals(PlateKnightEntity.MAX_ARMOR - 24.0F, knight.getArmorPoints());
        float hurt = knight.getMaxHealth() - knight.getHealth();
        assertTrue(hurt > 0.0F && hurt <= 6.0F, "took " + hurt);
        assertEquals(1, knight.getStage());

        // An arrow from no known bow glances off: no wear, no harm.
        Arrow arrow = EntityType.ARROW.create(TestGame.level());
        float points = knight.getArmorPoints();
        float health = knight.getHealth();
        // Eleven ticks pass before each later hit so that vanilla's window after a hit, in which
        // only a bigger blow counts, has run out; without it the next hurt would be measured
        // against the last blow.
        TestGame.GAME.tick(11);
        // The arrow has no owner, and hurt returns false with armour and health unchanged.
        assertFalse(knight.hurt(knight.damageSources().arrow(arrow, null), 10.0F));
        assertEquals(points, knight.getArmorPoints());
        assertEquals(health, knight.getHealth());

        // A heavy blow breaks every piece left at once, then blows go to health in full.
        assertTrue(knight.hurt(knight.damageSources().mobAttack(husk), 100.0F));
        // 100 damage is more than the armour left, so armour drops to 0, the stage jumps to 4 and
        // the helm is gone in a single hit.
        assertEquals(0.0F, knight.getArmorPoints());
        assertEquals(4, knight.getStage());
        assertFalse(knight.hasHelm());
        health = knight.getHealth();
        TestGame.GAME.tick(11);
        knight.hurt(knight.damageSources().mobAttack(husk), 8.0F);
        // With no plate left, an 8-point blow costs more than 6 health, far more than the quarter
        // share of 2 that the plate would let through.
        assertTrue(health - knight.getHealth() > 6.0F, "took " + (health - knight.getHealth()));

        // The captain's bar is shown to the player near him after he has been hurt by someone.
        String read = TestGame.run("tick 20");
        // run returns the text the game reports for the ticks, and the captain's boss bar shows
        // there under its translation key.
        assertTrue(read.contains("[boss bar] entity.sundered_realms.plate_knight.captain"), read);
    }

    @Test
    void whenTheHorseDiesTheKnightLeapsOffAndPlateKeepsItsWear() {
        BlockPos site = TestGame.freshSite();
        MountedKnightEntity mounted = summon(MountedKnightEntity.class, "mounted_knight", site.offset(6, 0, 0));
        MountedPlateKnightEntity plate = summon(MountedPlateKnightEntity.class, "mounted_plate_knight", site.offset(6, 0, 12));
        plate.setCaptain(true);
        // Part 0 of the mounted plate knight is its rider part, and blows on it go to the rider's
        // own armour and health.
        KnightRiderPart plateRider = (KnightRiderPart) plate.getParts()[0];
        // The rider's plate soaks most of a bare-handed blow and breaks a piece.
        Husk husk = EntityType.HUSK.create(TestGame.level());
        assertTrue(plateRider.hurt(plate.damageSources().mobAttack(husk), 30.0F));
        assertEquals(PlateKnightEntity.MAX_ARMOR - 30.0F, plate.getRiderArmor());
        assertEquals(1, plate.getRiderStage());
        // Worked numbers: 30 damage leaves MAX_ARMOR - 30 armour, stage 1, and rider health
        // PLATE_RIDER_HEALTH - 7.5 (30 / 4), checked within 0.01.
        assertEquals(MountedPlateKnightEntity.PLATE_RIDER_HEALTH - 30.0F / 4, plate.getRiderHealth(), 0.01F);

        mounted.hurt(mounted.damageSources().genericKill(), 1000.0F);
        plate.hurt(plate.damageSources().genericKill(), 1000.0F);
        // genericKill with 1000 damage kills both mounts; twelve ticks give the riders time to get
        // down as knights on foot.
        TestGame.GAME.tick(12);
        List<KnightEntity> foot = TestGame.near(KnightEntity.class, mounted.blockPosition(), 4);
        // Exactly one knight on foot stands within 4 blocks of the dead horse, and it has the full
        // RIDER_HEALTH.
        assertEquals(1, foot.size());
        assertEquals(MountedKnightEntity.RIDER_HEALTH, foot.get(0).getHealth());
        List<PlateKnightEntity> plated = TestGame.near(PlateKnightEntity.class, plate.blockPosition(), 4);
        assertEquals(1, plated.size());
        assertTrue(plated.get(0).isCaptain());
        // The plate knight on foot keeps the rider's worn armour (MAX_ARMOR - 30), its stage of 1
        // and its captaincy.
        assertEquals(plate.getRiderArmor(), plated.get(0).getArmorPoints());
        assertEquals(1, plated.get(0).getStage());
        TestGame.GAME.tick(40);
        // Forty more ticks later both mounted entities have been removed.
        assertTrue(mounted.isRemoved() && plate.isRemoved());
    }

    private static boolean playedMove(GeoEntity entity) {
        // True when any animation triggered on the "attacks" controller is not a stop entry,
        // whatever move it was.
        return entity.getAnimatableInstanceCache().triggeredAnimations().stream()
                .anyMatch(a -> "attacks".equals(a.controller()) && !a.stop());
    }

    /** Ticks until the condition holds, or at most max ticks. */
    private static void tickUntil(BooleanSupplier condition, int max) {
        // The condition is checked before each tick, so one that already holds costs no ticks.
        for (int t = 0; t < max && !condition.getAsBoolean(); t++) {
            TestGame.GAME.tick(1);
        }
    }

    private static <T extends Entity> T summon(Class<T> type, String id, BlockPos at) {
        // Ids without a namespace get "sundered_realms:", and the mob is summoned at the block's
        // centre on x and z.
        TestGame.run("/summon " + (id.contains(":") ? id : "sundered_realms:" + id) + " "
                + (at.getX() + 0.5) + " " + at.getY() + " " + (at.getZ() + 0.5));
        // The first entity of the type within 2 blocks of the spot is returned; get(0) throws if
        // none was spawned.
        return TestGame.near(type, at, 2).get(0);
    }
}
