/*
 * Summons piglin-side fighters 80 blocks east of a fresh site and ticks the game to watch them
 * fight villagers. sturdyVillager raises a villager to 200 health so a fight lasts long enough to
 * be seen. played looks in the GeckoLib animation cache for a named animation triggered on the
 * "attacks" controller, and tickUntil runs single ticks until a condition holds or a cap is
 * reached. The tests cover the berserker's melee and thrown axe, the chieftain's war cry and
 * smash, the chiefs shrugging off hits from allies, and a hoglin rider whose brain and whose
 * rider's brain both point at a villager.
 */
package com.cybero.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import com.cybero.TestGame;
import com.cybero.entity.nether.BerserkerAxeEntity;
import com.cybero.entity.nether.HoglinRiderEntity;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.PiglinBerserkerEntity;
import com.cybero.entity.nether.PiglinChieftainEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animatable.GeoEntity;

/** Summoned berserkers, chieftains and hoglin riders fighting a village. */
class NetherFightersTest {

    @Test
    void berserkerSwingsAtAVillagerAndHisThrownAxeComesBack() {
        BlockPos site = TestGame.freshSite();
        // Out of the player's reach (32), so the villager is his nearest foe.
        BlockPos spot = site.offset(80, 0, 0);
        PiglinBerserkerEntity berserker = summon(PiglinBerserkerEntity.class, "piglin_berserker", spot);
        // Three blocks away, close enough for melee from the start.
        Villager villager = sturdyVillager(spot.offset(3, 0, 0));
        // Runs until the villager takes its first damage, for at most 400 ticks.
        tickUntil(() -> villager.getHealth() < villager.getMaxHealth(), 400);
        assertEquals(villager, berserker.getTarget());
        // Any one of the three melee moves passes, since which one he picks is not fixed.
        assertTrue(played(berserker, "swing_right") || played(berserker, "swing_left") || played(berserker, "spin"));
        assertTrue(villager.getHealth() < villager.getMaxHealth());

        // The thrown axe flies out, and flies back to be caught in his hand.
        Villager far = sturdyVillager(spot.offset(-9, 0, 0));
        TestGame.GAME.tick(40);
        // throwAxe is called directly here, with the far villager as target, not left to his
        // brain.
        berserker.throwAxe(far);
        BerserkerAxeEntity axe = berserker.getThrownAxe();
        assertNotNull(axe);
        assertTrue(berserker.isAxeThrown());
        // A second throw while the axe is away does nothing.
        berserker.throwAxe(far);
        // The second throw does not replace the axe already in flight.
        assertEquals(axe, berserker.getThrownAxe());
        // Runs up to 300 ticks for the axe to come back; once caught, the axe entity is removed
        // and his reference to it is cleared.
        tickUntil(() -> !berserker.isAxeThrown(), 300);
        assertFalse(berserker.isAxeThrown());
        assertTrue(axe.isRemoved());
        assertNull(berserker.getThrownAxe());
    }

    @Test
    void chieftainSmashesTheGround() {
        BlockPos site = TestGame.freshSite();
        BlockPos spot = site.offset(80, 0, 0);
        PiglinChieftainEntity chieftain = summon(PiglinChieftainEntity.class, "piglin_chieftain", spot);
        // Five blocks away, within the reach his smash roll needs.
        Villager villager = sturdyVillager(spot.offset(5, 0, 0));
        // His smash is a 45% roll every 40 ticks at reach, after his opening war cry.
        tickUntil(() -> played(chieftain, "smash") && villager.getHealth() < villager.getMaxHealth(), 600);
        assertEquals(villager, chieftain.getTarget());
        assertTrue(played(chieftain, "war_cry"));
        assertTrue(played(chieftain, "smash"));
        assertTrue(villager.getHealth() < villager.getMaxHealth());
    }

    @Test
    void piglinChiefsIgnoreDamageFromTheirAllies() {
        BlockPos site = TestGame.freshSite();
        BlockPos spot = site.offset(80, 0, 0);
        PiglinBerserkerEntity berserker = summon(PiglinBerserkerEntity.class, "piglin_berserker", spot);
        PiglinChieftainEntity chieftain = summon(PiglinChieftainEntity.class, "piglin_chieftain", spot.offset(0, 0, 4));
        // These two are created but never added to the level; they serve only as attackers in
        // damage sources.
        Piglin piglin = EntityType.PIGLIN.create(TestGame.level());
        Villager villager = EntityType.VILLAGER.create(TestGame.level());
        // Hits from a piglin or from the other chief make hurt return false and leave health at
        // maximum.
        assertFalse(berserker.hurt(berserker.damageSources().mobAttack(piglin), 10.0F));
        assertFalse(berserker.hurt(berserker.damageSources().mobAttack(chieftain), 10.0F));
        assertFalse(chieftain.hurt(chieftain.damageSources().mobAttack(berserker), 10.0F));
        assertEquals(berserker.getMaxHealth(), berserker.getHealth());
        assertEquals(chieftain.getMaxHealth(), chieftain.getHealth());
        // Anyone else, and harm with no attacker, still hurts them.
        assertTrue(berserker.hurt(berserker.damageSources().mobAttack(villager), 10.0F));
        // generic damage has no attacker at all, and it still lands.
        assertTrue(chieftain.hurt(chieftain.damageSources().generic(), 10.0F));
    }

    @Test
    void hoglinRiderCarriesAnAngryPiglinAtTheVillagersItHunts() {
        BlockPos site = TestGame.freshSite();
        BlockPos spot = site.offset(80, 0, 0);
        HoglinRiderEntity hoglin = summon(HoglinRiderEntity.class, "hoglin_rider", spot);
        // An adult piglin invader with a golden sword rides it, and does not steer it.
        assertTrue(hoglin.getFirstPassenger() instanceof Piglin);
        Piglin rider = (Piglin) hoglin.getFirstPassenger();
        // The rider is a real entity in the level, found by its UUID, not just a passenger link.
        assertEquals(rider, TestGame.level().getEntity(rider.getUUID()));
        assertFalse(rider.isBaby() || hoglin.isBaby());
        assertTrue(rider.getMainHandItem().is(Items.GOLDEN_SWORD));
        assertTrue(NetherInvaders.isInvaderSide(rider));
        // With no controlling passenger, the hoglin moves by its own brain and not by the piglin
        // on its back.
        assertNull(hoglin.getControllingPassenger());
        // canBeHunted is false for the hoglin rider.
        assertFalse(hoglin.canBeHunted());

        Villager villager = summon(Villager.class, "minecraft:villager", spot.offset(8, 0, 0));
        // After 20 ticks the villager 8 blocks away must be both the hoglin's ATTACK_TARGET and
        // the UUID its rider is ANGRY_AT.
        TestGame.GAME.tick(20);
        assertEquals(villager, hoglin.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null));
        assertEquals(villager.getUUID(), rider.getBrain().getMemory(MemoryModuleType.ANGRY_AT).orElse(null));
    }

    /** A villager with 200 health, that lives through a long fight. */
    private static Villager sturdyVillager(BlockPos at) {
        Villager villager = summon(Villager.class, "minecraft:villager", at);
        // The maximum is raised before setHealth, because LivingEntity.setHealth clamps to the
        // current maximum; set the other way round, health would stay at the villager's normal
        // maximum.
        villager.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        villager.setHealth(200.0F);
        return villager;
    }

    private static boolean played(GeoEntity entity, String trigger) {
        // Matches only the exact trigger name on the "attacks" controller, so moves on other
        // controllers never count.
        return entity.getAnimatableInstanceCache().triggeredAnimations().stream()
                .anyMatch(a -> "attacks".equals(a.controller()) && trigger.equals(a.animation()));
    }

    /** Ticks until the condition holds, or at most max ticks. */
    private static void tickUntil(BooleanSupplier condition, int max) {
        // The condition is checked before each tick, so one that already holds costs no ticks.
        for (int t = 0; t < max && !condition.getAsBoolean(); t++) {
            TestGame.GAME.tick(1);
        }
    }

    private static <T extends Entity> T summon(Class<T> type, String id, BlockPos at) {
        // Ids without a namespace get "sundered_realms:", and the mob is placed at the block's
        // centre on x and z.
        TestGame.run("/summon " + (id.contains(":") ? id : "sundered_realms:" + id) + " "
                + (at.getX() + 0.5) + " " + at.getY() + " " + (at.getZ() + 0.5));
        // Returns the first entity of the type within 2 blocks; get(0) throws if the summon
        // produced none.
        return TestGame.near(type, at, 2).get(0);
    }
}
