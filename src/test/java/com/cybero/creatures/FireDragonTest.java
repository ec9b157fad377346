package com.cybero.creatures;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.block.DragonfireBlock;
import com.cybero.registry.ModBlocks;
import com.cybero.entity.dragon.DragonPart;
import com.cybero.entity.dragon.FireDragonEntity;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

/** A summoned fire dragon: its fight, its breath on the land, its flight and its parts. */
class FireDragonTest {

    @Test
    void summonedDragonRoarsBurnsTheLandAndFlies() {
        BlockPos site = TestGame.freshSite();
        // Well beyond its 150-block sight of the (survival) player, so it fights only the golem.
        BlockPos lair = site.offset(300, 0, 0);
        FireDragonEntity dragon = summon(FireDragonEntity.class, "fire_dragon", lair);
        IronGolem golem = summon(IronGolem.class, "minecraft:iron_golem", lair.offset(0, 0, 18));
        // A tough golem outlasts claws and bites, so the fight goes on until the dragon burns.
        golem.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100_000, 2));
        // Struck by the golem before it has taken off, it turns on it where it stands and roars.
        assertTrue(dragon.hurt(dragon.damageSources().mobAttack(golem), 1.0F));
        assertTrue(dragon.getTarget() == golem);
        // Its brain picks its plans at random, so the run is watched until each has been seen.
        boolean flew = false;
        boolean burnt = false;
        // Checks every 10 ticks for up to 2400 ticks, 2 minutes at 20 ticks a second, and stops
        // early once all three have been seen.
        for (int t = 0; t < 2400 && !(flew && burnt && roared(dragon)); t += 10) {
            TestGame.GAME.tick(10);
            // Flight counts only more than 8 blocks above the lair, so a hop off the ground does
            // not.
            flew |= dragon.isAirborne() && dragon.getY() > lair.getY() + 8;
            // It may carry the golem off and burn it far from where the fight began.
            burnt |= dragonfire(lair, 40) > 0 || dragonfire(golem.blockPosition(), 12) > 0;
        }
        assertTrue(roared(dragon), dragon.describeBrain());
        assertTrue(burnt, "no dragonfire: " + dragon.describeBrain());
        assertTrue(flew, dragon.describeBrain());
        assertTrue(golem.getHealth() < golem.getMaxHealth());
    }

    @Test
    void itsPartsTakeDamageForItScaledByTheirFactor() {
        BlockPos site = TestGame.freshSite();
        BlockPos lair = site.offset(300, 0, 0);
        FireDragonEntity dragon = summon(FireDragonEntity.class, "fire_dragon", lair);
        Villager villager = summon(Villager.class, "minecraft:villager", lair.offset(0, 0, 30));
        // 40 on the body is less than 40 after its armour; 40 through the head (factor 1.5) is more.
        assertTrue(dragon.hurt(dragon.damageSources().mobAttack(villager), 40.0F));
        float body = dragon.getMaxHealth() - dragon.getHealth();
        assertTrue(body < 40.0F, "body lost " + body);
        // After 11 ticks the hurt cooldown no longer cuts the next hit down to only what exceeds
        // the last one.
        TestGame.GAME.tick(11);
        DragonPart head = dragon.dragonParts()[0];
        assertTrue(head.hurt(dragon.damageSources().mobAttack(villager), 40.0F));
        // Only the head hit's loss: the body hit's earlier loss is taken off.
        float lost = dragon.getMaxHealth() - dragon.getHealth() - body;
        assertTrue(lost > 40.0F, "head lost " + lost);
        // The dragon never hurts itself, not even through a part; and the hit made it a foe.
        TestGame.GAME.tick(11);
        assertFalse(head.hurt(dragon.damageSources().mobAttack(dragon), 40.0F));
        assertTrue(dragon.getTarget() == villager, dragon.describeBrain());
    }

    @Test
    void aDragonAPlayerKillsInTheAirFallsShakesTheGroundAndLeavesItsEggAndExperience() {
        BlockPos site = TestGame.freshSite();
        BlockPos under = site.offset(20, 0, 0);
        FireDragonEntity dragon = summon(FireDragonEntity.class, "fire_dragon", under);
        // 30 blocks above the spot, so the killing blow lands in the air.
        dragon.teleportTo(dragon.getX(), under.getY() + 30, dragon.getZ());
        // Float.MAX_VALUE kills outright, whatever the armour.
        dragon.hurt(TestGame.level().damageSources().playerAttack(TestGame.GAME.player), Float.MAX_VALUE);
        Camera camera = TestGame.GAME.client.gameRenderer.getMainCamera();
        // At most 100 single ticks for the fall.
        for (int t = 0; t < 100 && !dragon.onGround(); t++) TestGame.run("tick 1");
        assertTrue(dragon.onGround(), "hangs at " + dragon.getY());
        TestGame.run("tick 1");
        // One tick after landing, the camera roll shows the ground shaking.
        assertNotEquals(0.0F, camera.getRoll());
        // DEATH_TICKS plus 5 ticks of margin for the death to end and the egg to be placed.
        TestGame.run("tick " + (FireDragonEntity.DEATH_TICKS + 5));
        assertTrue(dragon.isRemoved());
        assertTrue(TestGame.level().getBlockState(dragon.blockPosition()).is(ModBlocks.FIRE_DRAGON_EGG.get()));
        // the fall and the wait outlast the 100 ticks a player's hit counts for
        assertFalse(TestGame.near(ExperienceOrb.class, dragon.blockPosition(), 4).isEmpty());
    }

    private static boolean roared(FireDragonEntity dragon) {
        // On the ground it roars as a move; in the air it screams (attack.scream_air or _hover),
        // which roars too.
        return dragon.getAnimatableInstanceCache().triggeredAnimations().stream()
                .anyMatch(a -> a.animation() != null
                        && (a.animation().equals("attack.roar") || a.animation().startsWith("attack.scream")));
    }

    private static int dragonfire(BlockPos center, int radius) {
        int count = 0;
        // A box from 2 below to 3 above the centre, radius blocks out each way; radius 40 covers
        // 81 by 6 by 81 blocks.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -2, -radius), center.offset(radius, 3, radius))) {
            if (TestGame.level().getBlockState(pos).getBlock() instanceof DragonfireBlock) count++;
        }
        return count;
    }

    private static <T extends Entity> T summon(Class<T> type, String id, BlockPos at) {
        // Ids with no namespace get the mod's; the entity is summoned at the block's centre.
        TestGame.run("/summon " + (id.contains(":") ? id : "sundered_realms:" + id) + " "
                + (at.getX() + 0.5) + " " + at.getY() + " " + (at.getZ() + 0.5));
        // The first entity of the type within 2 blocks; this throws if the summon made none.
        return TestGame.near(type, at, 2).get(0);
    }
}
