package com.cybero.creatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import com.cybero.TestGame;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.PiglinWarlordEntity;
import com.cybero.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

/** A summoned piglin warlord: his moves, his war horns, his rage, his allies and his greataxe. */
class PiglinWarlordTest {

    /**
     * With the golem six blocks off and the player out of reach, the warlord must pick the golem
     * and hit it within 120 ticks.
     */
    @Test
    void summonedWarlordFightsWithHisMoves() {
        BlockPos site = TestGame.freshSite();
        // Out of the player's reach (32), so the golem is his nearest foe.
        BlockPos spot = site.offset(80, 0, 0);
        PiglinWarlordEntity warlord = summon(PiglinWarlordEntity.class, "piglin_warlord", spot);
        IronGolem golem = summon(IronGolem.class, "minecraft:iron_golem", spot.offset(6, 0, 0));
        TestGame.GAME.tick(120);
        assertEquals(golem, warlord.getTarget());
        // A move counts if any triggered animation ran on the "attacks" controller; the golem's
        // lost health then shows the move landed.
        assertTrue(warlord.getAnimatableInstanceCache().triggeredAnimations().stream()
                .anyMatch(a -> "attacks".equals(a.controller())), "no move was played");
        assertTrue(golem.getHealth() < golem.getMaxHealth());
    }

    @Test
    void hornsAtTwoThirdsAndOneThirdRageAtHalfAlliesCannotHurtHimAndHeDropsHisAxe() {
        BlockPos site = TestGame.freshSite();
        BlockPos spot = site.offset(80, 0, 0);
        PiglinWarlordEntity warlord = summon(PiglinWarlordEntity.class, "piglin_warlord", spot);
        // A villager far enough away that he is still walking to it while he blows his horns.
        summon(Villager.class, "minecraft:villager", spot.offset(24, 0, 0));
        // The piglin is created but never added to the world; it serves only as the attacker in
        // the damage source.
        Piglin ally = EntityType.PIGLIN.create(TestGame.level());

        // Blows from his nether allies are ignored.
        assertFalse(warlord.hurt(warlord.damageSources().mobAttack(ally), 50.0F));
        // 300 is his full health, untouched by the 50-point blow.
        assertEquals(300.0F, warlord.getHealth());

        // At two thirds: one horn, three piglin invaders, no brute; not enraged yet. (His health
        // is set outright: the horns and the rage follow his health, whatever took it.)
        warlord.setHealth(190.0F);
        // This stops at the first piglin seen, so the count of three just below assumes the horn
        // brings all three on the same tick.
        tickUntil(() -> !TestGame.near(Piglin.class, spot, 12).isEmpty(), 120);
        assertEquals(3, TestGame.near(Piglin.class, spot, 12).size());
        assertTrue(TestGame.near(Piglin.class, spot, 12).stream()
                .allMatch(p -> NetherInvaders.isInvaderSide(p) && !p.isBaby()));
        assertTrue(TestGame.near(PiglinBrute.class, spot, 12).isEmpty());
        assertFalse(warlord.isEnraged());

        // At half he enrages; at one third the second horn brings three more and a brute.
        warlord.setHealth(140.0F);
        TestGame.GAME.tick(1);
        assertTrue(warlord.isEnraged());
        // The wider radius of 40 keeps the first horn's piglins in this baseline, since they may
        // have wandered since.
        int piglins = TestGame.near(Piglin.class, spot, 40).size();
        // 90 is under one third (100), which sounds the second horn.
        warlord.setHealth(90.0F);
        tickUntil(() -> !TestGame.near(PiglinBrute.class, spot, 40).isEmpty(), 160);
        assertEquals(piglins + 3, TestGame.near(Piglin.class, spot, 40).size());
        assertEquals(1, TestGame.near(PiglinBrute.class, spot, 40).size());

        // He dies and drops his greataxe.
        warlord.kill();
        TestGame.GAME.tick(80);
        assertTrue(warlord.isRemoved());
        assertTrue(TestGame.near(ItemEntity.class, warlord.blockPosition(), 4).stream()
                .anyMatch(item -> item.getItem().is(ModItems.WARLORD_GREATAXE.get())));
    }

    /** Ticks until the condition holds, or at most max ticks. */
    private static void tickUntil(BooleanSupplier condition, int max) {
        // The condition is checked before each tick, so a condition already true costs no ticks.
        // After max ticks this returns quietly and leaves the failure to the asserts that follow.
        for (int t = 0; t < max && !condition.getAsBoolean(); t++) {
            TestGame.GAME.tick(1);
        }
    }

    private static <T extends Entity> T summon(Class<T> type, String id, BlockPos at) {
        // An id without a namespace gets "sundered_realms:". The +0.5 on x and z centres the mob
        // in the block.
        TestGame.run("/summon " + (id.contains(":") ? id : "sundered_realms:" + id) + " "
                + (at.getX() + 0.5) + " " + at.getY() + " " + (at.getZ() + 0.5));
        // Throws if nothing of the type stands within 2 blocks, i.e. the summon failed.
        return TestGame.near(type, at, 2).get(0);
    }
}
