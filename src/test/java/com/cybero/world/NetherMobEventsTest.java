/*
 * Runs tests of Nether mobs in the Overworld, inside a live test game. They cover piglins and
 * hoglins being kept from zombifying, whom idle and invading piglins hunt, the random fire-arrow
 * tag on invader arrows and the fire it lights, and stolen gold dropped on death. Invaders are
 * marked with NetherInvaders.markInvader before ticking, and results are read from ANGRY_AT
 * memories, entity tags, block states and dropped items. The global zombification config is put
 * back in a finally block.
 */
package com.cybero.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.config.ServerConfig;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.village.GuardEntity;
import com.cybero.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Nether mobs in the Overworld: zombification, hunting, fire arrows and stolen gold (NetherMobEvents, IncursionEvents). */
class NetherMobEventsTest {
    /**
     * The entity tag that marks an arrow as a fire arrow.
     */
    private static final String FIRE_ARROW = "sundered_realms.fire_arrow";

    @Test
    void piglinsAndHoglinsJoinImmuneToZombificationUnlessTheConfigAllowsIt() {
        BlockPos site = TestGame.freshSite();
        Piglin piglin = spawn(EntityType.PIGLIN, site);
        Hoglin hoglin = spawn(EntityType.HOGLIN, site.offset(3, 0, 0));
        // Three hundred and ten ticks is just past the 300 ticks a piglin needs, so zombifying
        // would already have happened.
        TestGame.run("tick 310");
        // Past the 300 ticks a piglin needs to zombify outside the Nether.
        assertTrue(piglin.isAlive() && piglin.isImmuneToZombification());
        assertTrue(hoglin.isAlive() && hoglin.isImmuneToZombification());

        // The config is global, so it is reset in finally; the new mobs spawned while it is on
        // show that the choice is made as they join.
        ServerConfig.PIGLINS_ZOMBIFY_IN_OVERWORLD.set(true);
        try {
            assertFalse(spawn(EntityType.PIGLIN, site.offset(0, 0, 6)).isImmuneToZombification());
            assertFalse(spawn(EntityType.HOGLIN, site.offset(3, 0, 6)).isImmuneToZombification());
        } finally {
            ServerConfig.PIGLINS_ZOMBIFY_IN_OVERWORLD.set(false);
        }
    }

    @Test
    void idlePiglinsHuntFightersAndInvadersHuntVillagers() {
        BlockPos site = TestGame.freshSite();
        // A wild piglin passes the nearer hoglin and villager by and goes for the guard.
        Piglin wild = spawn(EntityType.PIGLIN, site);
        // The hoglin (2 blocks) and the villager (3 blocks) are both nearer to the wild piglin
        // than the guard at 8, so only a rule about whom it hunts makes it pick the guard.
        spawn(EntityType.HOGLIN, site.offset(2, 0, 0));
        spawn(EntityType.VILLAGER, site.offset(0, 0, 3));
        GuardEntity guard = spawn(ModEntityTypes.GUARD.get(), site.offset(8, 0, 0));
        // An invader goes for villagers, but not past 16 blocks.
        Piglin invader = spawn(EntityType.PIGLIN, site.offset(0, 0, 60));
        NetherInvaders.markInvader(invader);
        Villager villager = spawn(EntityType.VILLAGER, site.offset(10, 0, 60));
        Piglin far = spawn(EntityType.PIGLIN, site.offset(0, 0, 120));
        NetherInvaders.markInvader(far);
        spawn(EntityType.VILLAGER, site.offset(20, 0, 120));
        TestGame.run("tick 20");
        // angryAt reads the piglin's ANGRY_AT memory; Optional.empty means it chose no one.
        assertEquals(Optional.of(guard.getUUID()), angryAt(wild));
        assertEquals(Optional.of(villager.getUUID()), angryAt(invader));
        assertEquals(Optional.empty(), angryAt(far));
    }

    @Test
    void aboutAThirdOfInvaderArrowsBurnAndABurningOneLightsWhatItHits() {
        BlockPos site = TestGame.freshSite();
        ServerLevel level = TestGame.level();
        Piglin invader = spawn(EntityType.PIGLIN, site);
        NetherInvaders.markInvader(invader);
        Piglin wild = spawn(EntityType.PIGLIN, site.offset(4, 0, 0));
        List<Arrow> arrows = new ArrayList<>();
        int lit = 0;
        // Each round fires one arrow from the invader and one from the wild piglin, 90 of each,
        // from the same spot.
        for (int i = 0; i < 90; i++) {
            Arrow arrow = arrow(level, invader, site.offset(10, 5, 0));
            arrows.add(arrow);
            if (arrow.getTags().contains(FIRE_ARROW) && arrow.isOnFire()) lit++;
            Arrow plain = arrow(level, wild, site.offset(10, 5, 0));
            arrows.add(plain);
            assertFalse(plain.getTags().contains(FIRE_ARROW));
        }
        // About a third of 90 is 30; the range from 15 to 45 leaves room for chance.
        assertTrue(lit >= 15 && lit <= 45, lit + " of 90");
        arrows.forEach(Entity::discard);

        // Straight down onto planks: fire on top. Onto grass, which does not burn: no fire.
        BlockPos planks = site.offset(5, -1, 5);
        level.setBlock(planks, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // Both arrows start three blocks above their target and are sent straight down at a block
        // a tick, so five ticks are enough for them to land.
        Arrow onPlanks = burningArrow(level, invader, planks);
        BlockPos grass = site.offset(-5, -1, 5);
        Arrow onGrass = burningArrow(level, invader, grass);
        TestGame.run("tick 5");
        assertTrue(level.getBlockState(planks.above()).is(Blocks.FIRE));
        assertTrue(level.getBlockState(grass.above()).isAir());
        // The tag goes with the first block hit, so an arrow lights one fire at most.
        assertFalse(onPlanks.getTags().contains(FIRE_ARROW));
        assertFalse(onGrass.getTags().contains(FIRE_ARROW));
        onPlanks.discard();
        onGrass.discard();
    }

    @Test
    void aThiefDropsTheGoldItStoleWhenItDies() {
        BlockPos site = TestGame.freshSite();
        Piglin thief = spawn(EntityType.PIGLIN, site);
        ListTag haul = new ListTag();
        // The stolen list holds two stacks, saved with the thief's registry access, under the key
        // that death handling reads.
        haul.add(new ItemStack(Items.GOLD_INGOT, 7).save(thief.registryAccess()));
        haul.add(new ItemStack(Items.GOLD_BLOCK, 2).save(thief.registryAccess()));
        thief.getPersistentData().put("sundered_realms.stolen_gold", haul);
        thief.kill();
        // One tick lets the drops come into the world before they are gathered within 4 blocks.
        TestGame.run("tick 1");
        List<ItemEntity> drops = TestGame.near(ItemEntity.class, site, 4);
        assertEquals(7, count(drops, Items.GOLD_INGOT));
        assertEquals(2, count(drops, Items.GOLD_BLOCK));
        drops.forEach(Entity::discard);
    }

    private static int count(List<ItemEntity> drops, net.minecraft.world.item.Item item) {
        // Stack sizes are summed, so gold split over several item entities still totals 7 and 2.
        return drops.stream().filter(d -> d.getItem().is(item)).mapToInt(d -> d.getItem().getCount()).sum();
    }

    private static Optional<UUID> angryAt(Piglin piglin) {
        return piglin.getBrain().getMemory(MemoryModuleType.ANGRY_AT);
    }

    /**
     * The arrow is given an owner, a plain arrow stack and no weapon, then added at the block's
     * centre; its tags are read at once by callers, so they are already set when it joins.
     */
    private static Arrow arrow(ServerLevel level, Mob owner, BlockPos at) {
        Arrow arrow = new Arrow(level, owner, new ItemStack(Items.ARROW), null);
        arrow.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(arrow);
        return arrow;
    }

    /** A lit fire arrow falling straight onto the block. */
    private static Arrow burningArrow(ServerLevel level, Mob owner, BlockPos onto) {
        Arrow arrow;
        do {
            arrow = arrow(level, owner, onto.above(3));
            if (!arrow.getTags().contains(FIRE_ARROW)) arrow.discard();
        } while (arrow.isRemoved());
        arrow.setDeltaMovement(new Vec3(0.0, -1.0, 0.0));
        return arrow;
    }

    /**
     * Centres the mob on the block, with yaw and pitch 0, and adds it to the level before
     * returning it, so join handling has already run.
     */
    private static <T extends Mob> T spawn(EntityType<T> type, BlockPos at) {
        T mob = type.create(TestGame.level());
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        TestGame.level().addFreshEntity(mob);
        return mob;
    }
}
