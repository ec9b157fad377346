/*
 * Game tests that pit the mod's knights against fire, mobs and one another, then check who lived,
 * what they target and what a mounted knight leaves behind when its horse or its rider dies. Most
 * tests spawn knights through the knight helper in the "arena" template, schedule hits with
 * runAfterDelay, and then either assert at a fixed tick or poll with succeedWhen, which retries
 * its assertions every tick until they all pass or the timeout fails the test. The mounted-knight
 * tests look for the entities left behind inside the box built by arena. The lance test instead
 * runs on far-off open ground, which it keeps loaded with forced chunks and releases once the
 * lance lands.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.entity.nether.PiglinBerserkerEntity;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.KnightEntity;
import com.cybero.entity.village.MountedKnightEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.registry.ModDamageTypes;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these tests under the "sundered_realms" namespace; PrefixGameTestTemplate(false) keeps
 * template names such as "arena" from being prefixed with the class name.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class KnightTests {
    private static final String ARENA = "arena";
    private static final int FLOOR = 2; // y of the arena floor

    private KnightTests() {}

    /**
     * Spawns a knight at relative x and z on the floor, equips it, and homes it on the arena
     * centre (7, FLOOR, 7), converted to world coordinates. It also marks it persistent so it
     * cannot despawn mid-test. The generic type lets callers keep the concrete knight class.
     */
    private static <T extends AbstractKnight> T knight(GameTestHelper helper, EntityType<T> type, int x, int z) {
        T knight = helper.spawn(type, x, FLOOR, z);
        knight.equip();
        knight.setHome(helper.absolutePos(new BlockPos(7, FLOOR, 7)));
        knight.setPersistenceRequired();
        return knight;
    }

    /** The box searched for whatever the knights left behind. */
    private static AABB arena(GameTestHelper helper) {
        // Starts as the unit box of the structure's origin block, so (0,0,0)-(1,1,1) relative.
        // expandTowards grows it to (0,0,0)-(16,7,16), and inflate(2) widens every side to give
        // (-2,-2,-2)-(18,9,18).
        return new AABB(helper.absolutePos(BlockPos.ZERO)).expandTowards(15, 6, 15).inflate(2);
    }

    @GameTest(template = ARENA, timeoutTicks = 120)
    public static void dragonFireCutsDownKnights(GameTestHelper helper) {
        KnightEntity knight = knight(helper, ModEntityTypes.KNIGHT.get(), 3, 7);
        PlateKnightEntity plate = knight(helper, ModEntityTypes.PLATE_KNIGHT.get(), 11, 7);
        // With AI off, neither knight moves, blocks or turns, so only the scheduled hits change
        // their health.
        knight.setNoAi(true);
        plate.setNoAi(true);
        // The knight raises what it holds in the off hand; the breath must still get through.
        knight.startUsingItem(InteractionHand.OFF_HAND);

        DamageSource breath = helper.getLevel().damageSources().source(ModDamageTypes.DRAGON_BREATH);
        // The plate knight's armor bar before the burning starts: it must not move.
        float[] armorBefore = {plate.getArmorPoints()};
        // Schedules three 6-point breath hits at ticks 2, 17 and 32. The knight takes only the
        // first two (hit < 2), and the plate knight takes all three.
        for (int i = 0; i < 3; i++) {
            // The loop index is copied into an effectively final local so the lambda can capture
            // it.
            int hit = i;
            helper.runAfterDelay(2 + i * 15, () -> {
                if (hit < 2) knight.hurt(breath, 6.0F);
                plate.hurt(breath, 6.0F);
            });
        }
        // If one knight has not burned to death by the third hit, this assert sees it.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(knight.isDeadOrDying(), "the knight lived through 2 breath hits: " + knight.getHealth());
            helper.assertTrue(plate.isDeadOrDying(), "the plate knight lived through 3 breath hits: " + plate.getHealth());
            // Exact float comparison: any change at all in the plate knight's armor points fails
            // the test.
            helper.assertTrue(plate.getArmorPoints() == armorBefore[0], "the fire wore the plate's armor bar");
            helper.succeed();
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void knightBeatsAHusk(GameTestHelper helper) {
        KnightEntity knight = knight(helper, ModEntityTypes.KNIGHT.get(), 3, 7);
        Mob husk = helper.spawn(EntityType.HUSK, 11, FLOOR, 7);
        // Each mob targets the other so the fight starts at once; the poll below passes only once
        // the husk is dead while the knight still lives, within 600 ticks.
        husk.setTarget(knight);
        knight.setTarget(husk);
        helper.succeedWhen(() -> {
            helper.assertTrue(knight.isAlive(), "the knight died");
            helper.assertFalse(husk.isAlive(), "the husk is still alive");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void killedHorseLeavesAKnightOnFoot(GameTestHelper helper) {
        MountedKnightEntity mounted = knight(helper, ModEntityTypes.MOUNTED_KNIGHT.get(), 7, 7);
        // A distinct rider health, so the poll can tell whether the knight on foot carried it
        // over.
        mounted.setRiderHealth(33.0F);
        // 1000 damage to the whole entity, not its rider part, brings the horse down.
        helper.runAfterDelay(5, () -> mounted.hurt(helper.getLevel().damageSources().generic(), 1000.0F));
        helper.succeedWhen(() -> {
            List<KnightEntity> onFoot = helper.getLevel().getEntitiesOfClass(KnightEntity.class, arena(helper));
            // Exactly one knight on foot must be found inside the arena box; none or a duplicate
            // both fail.
            helper.assertTrue(onFoot.size() == 1, onFoot.size() + " knights on foot, not 1");
            // Health is compared within 0.01 rather than exactly.
            helper.assertTrue(Math.abs(onFoot.get(0).getHealth() - 33.0F) < 0.01F,
                    "the knight on foot has " + onFoot.get(0).getHealth() + " health, not the rider's 33");
            helper.assertTrue(onFoot.get(0).getMainHandItem().is(Items.IRON_SWORD), "the knight lost its sword");
            helper.assertTrue(mounted.isRemoved(), "the fallen horse is still there");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void killedRiderLeavesAHorse(GameTestHelper helper) {
        MountedKnightEntity mounted = knight(helper, ModEntityTypes.MOUNTED_KNIGHT.get(), 7, 7);
        mounted.setCoat(4); // the coat the horse left behind is checked against
        // Kill the rider, not the mount: the part and not the whole entity.
        helper.runAfterDelay(5, () -> mounted.getParts()[0].hurt(helper.getLevel().damageSources().generic(), 1000.0F));
        helper.succeedWhen(() -> {
            helper.assertTrue(mounted.isRemoved(), "the mounted knight is still there");
            List<Horse> horses = helper.getLevel().getEntitiesOfClass(Horse.class, arena(helper));
            helper.assertTrue(horses.size() == 1, horses.size() + " horses, not 1");
            Horse horse = horses.get(0);
            helper.assertTrue(horse.isSaddled(), "the horse has no saddle");
            helper.assertTrue(horse.getBodyArmorItem().is(Items.IRON_HORSE_ARMOR), "the horse has no iron armor");
            // Variant id 4 is the coat set on the mounted knight above.
            helper.assertTrue(horse.getVariant().getId() == 4, "the horse's coat changed");
            helper.assertFalse(horse.isTamed(), "the horse is tamed");
        });
    }

    /** Runs far from the test structure, on open ground kept loaded with forced chunks. */
    @GameTest(template = "empty_test", timeoutTicks = 700, batch = "knights_open")
    public static void mountedKnightLancesAFoe(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A fresh spot per run, 64 blocks apart, so leftovers of earlier runs in a kept
        // world stay out of the way.
        long run = (System.currentTimeMillis() / 1000) % 1000;
        BlockPos base = helper.absolutePos(BlockPos.ZERO).offset(3000 + (int) run * 64, 0, 3000);
        // Keep the chunks around the run forced so nothing unloads in between.
        for (int cx = (base.getX() >> 4) - 2; cx <= (base.getX() >> 4) + 3; cx++) {
            for (int cz = (base.getZ() >> 4) - 2; cz <= (base.getZ() >> 4) + 2; cz++) {
                level.setChunkForced(cx, cz, true);
            }
        }
        // MOTION_BLOCKING height is the first y above the surface, so both mobs are placed
        // standing on the ground.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, base.getX(), base.getZ());
        MountedKnightEntity mounted = ModEntityTypes.MOUNTED_KNIGHT.get().create(level);
        Mob husk = EntityType.HUSK.create(level);
        // EntityType.create can return null, so the test fails here before either mob is touched.
        helper.assertTrue(mounted != null && husk != null, "can't make the mobs");
        // The knight faces +x and the husk stands twenty blocks that way, facing back.
        mounted.moveTo(base.getX() + 0.5, y, base.getZ() + 0.5, -90.0F, 0.0F);
        mounted.equip();
        mounted.setHome(base);
        mounted.setPersistenceRequired();
        husk.moveTo(base.getX() + 20.5, y, base.getZ() + 0.5, 90.0F, 0.0F);
        husk.setPersistenceRequired();
        // The mobs are placed in world coordinates and added directly, as helper.spawn would place
        // them relative to the test structure.
        level.addFreshEntity(mounted);
        level.addFreshEntity(husk);
        mounted.setTarget(husk);
        // Wait for the lance to land, then log it, clean up and release the chunks.
        helper.onEachTick(() -> {
            // discard marks the knight removed, so the logging, cleanup and succeed run only on
            // the first tick that sees a lance hit.
            if (mounted.lanceHits > 0 && !mounted.isRemoved()) {
                CybeRo.LOGGER.info("KNIGHT TEST: the lance struck the husk (it has {} health)", husk.getHealth());
                mounted.discard();
                husk.discard();
                // Releases exactly the same 30 chunks forced above.
                for (int cx = (base.getX() >> 4) - 2; cx <= (base.getX() >> 4) + 3; cx++) {
                    for (int cz = (base.getZ() >> 4) - 2; cz <= (base.getZ() >> 4) + 2; cz++) {
                        level.setChunkForced(cx, cz, false);
                    }
                }
                helper.succeed();
            }
        });
    }

    /** Sets the knight's home far outside the arena. */
    private static void farHome(GameTestHelper helper, AbstractKnight knight) {
        // Home at z 300 lies 293 blocks from the arena centre the knight helper sets, far outside
        // the arena box.
        knight.setHome(helper.absolutePos(new BlockPos(7, FLOOR, 300)));
    }

    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void piglinGoesForAKnight(GameTestHelper helper) {
        KnightEntity knight = knight(helper, ModEntityTypes.KNIGHT.get(), 3, 7);
        farHome(helper, knight);
        Piglin piglin = helper.spawn(EntityType.PIGLIN, 10, FLOOR, 7);
        piglin.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));
        piglin.setPersistenceRequired();
        helper.succeedWhen(() -> {
            // A null last attacker shows the piglin was not provoked by the knight before turning
            // on it.
            helper.assertTrue(piglin.getLastHurtByMob() == null, "the knight hit the piglin first");
            // The ANGRY_AT brain memory must hold this knight's UUID; an empty memory or another
            // UUID fails.
            helper.assertTrue(piglin.getBrain().getMemory(MemoryModuleType.ANGRY_AT)
                    .filter(knight.getUUID()::equals).isPresent(), "the piglin never went for the knight");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void piglinBossGoesForAKnight(GameTestHelper helper) {
        KnightEntity knight = knight(helper, ModEntityTypes.KNIGHT.get(), 3, 7);
        farHome(helper, knight);
        PiglinBerserkerEntity berserker = helper.spawn(ModEntityTypes.PIGLIN_BERSERKER.get(), 11, FLOOR, 7);
        helper.succeedWhen(() -> {
            helper.assertTrue(berserker.getLastHurtByMob() == null, "the knight hit the Berserker first");
            // Identity check: the berserker's current target must be this very knight.
            helper.assertTrue(berserker.getTarget() == knight, "the Berserker never went for the knight");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void knightTurnsOnANearerAttacker(GameTestHelper helper) {
        KnightEntity knight = knight(helper, ModEntityTypes.KNIGHT.get(), 3, 7);
        // The far husk stands about 11.7 blocks from the knight (dx 10, dz 6), and the near one
        // stands 2 blocks away.
        Mob far = helper.spawn(EntityType.HUSK, 13, FLOOR, 13);
        Mob near = helper.spawn(EntityType.HUSK, 5, FLOOR, 7);
        far.setNoAi(true);
        near.setNoAi(true);
        // The far husk is the target first; then the near one hits the knight.
        knight.setTarget(far);
        // The hurt at tick 3 carries the near husk as attacker, and the target is checked two
        // ticks later, at tick 5.
        helper.runAfterDelay(3, () -> knight.hurt(helper.getLevel().damageSources().mobAttack(near), 1.0F));
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(knight.getTarget() == near, "the knight kept its far foe after another hit it");
            helper.succeed();
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 500)
    public static void knightGivesUpOnAFoeOutOfReach(GameTestHelper helper) {
        // A stone pillar the knight cannot climb, with the husk on top.
        for (int y = 2; y < 6; y++) helper.setBlock(new BlockPos(11, y, 11), Blocks.STONE);
        Mob husk = helper.spawn(EntityType.HUSK, 11, 6, 11);
        husk.setNoAi(true);
        KnightEntity knight = knight(helper, ModEntityTypes.KNIGHT.get(), 3, 3);
        knight.setTarget(husk);
        // Polling starts only at tick 20 and then runs until the knight has dropped the husk as
        // its target and canAttack refuses it, or the 500-tick timeout fails the test.
        helper.runAfterDelay(20, () -> helper.succeedWhen(() -> {
            helper.assertTrue(knight.getTarget() != husk, "the knight still waits under the foe it can't reach");
            helper.assertFalse(knight.canAttack(husk), "the knight didn't set the foe aside");
        }));
    }

    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void mountedPlateKnightsHorseKilled(GameTestHelper helper) {
        // Spawned by hand rather than through the knight helper: setCaptain comes before equip,
        // and the poll below expects the captain's diamond longsword.
        MountedPlateKnightEntity mounted = helper.spawn(ModEntityTypes.MOUNTED_PLATE_KNIGHT.get(), 7, FLOOR, 7);
        mounted.setCaptain(true);
        mounted.equip();
        mounted.setHome(helper.absolutePos(new BlockPos(7, FLOOR, 7)));
        mounted.setRiderHealth(41.0F);
        // A rider armor of 55 is expected to carry over to the knight on foot as armor stage 1.
        mounted.setRiderArmor(55.0F);
        helper.runAfterDelay(5, () -> mounted.hurt(helper.getLevel().damageSources().generic(), 1000.0F));
        helper.succeedWhen(() -> {
            List<PlateKnightEntity> onFoot = helper.getLevel().getEntitiesOfClass(PlateKnightEntity.class, arena(helper));
            helper.assertTrue(onFoot.size() == 1, onFoot.size() + " plate knights on foot, not 1");
            PlateKnightEntity knight = onFoot.get(0);
            // The knight on foot must keep the captain flag, the close armor and its shield.
            helper.assertTrue(knight.isClose() && knight.isCaptain() && knight.hasShield()
                    , "the knight on foot isn't a captain in the close armor with its shield");
            helper.assertTrue(Math.abs(knight.getHealth() - 41.0F) < 0.01F
                    , "the knight on foot has " + knight.getHealth() + " health, not the rider's 41");
            helper.assertTrue(Math.abs(knight.getArmorPoints() - 55.0F) < 0.01F && knight.getStage() == 1
                    , "the knight on foot has armor " + knight.getArmorPoints() + " (stage " + knight.getStage()
                            + "), not the rider's 55 (stage 1)");
            helper.assertTrue(knight.getMainHandItem().is(ModItems.DIAMOND_LONGSWORD.get())
                    , "the captain lost its diamond longsword");
            helper.assertTrue(mounted.isRemoved(), "the fallen horse is still there");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void mountedPlateKnightsRiderKilled(GameTestHelper helper) {
        MountedPlateKnightEntity mounted = knight(helper, ModEntityTypes.MOUNTED_PLATE_KNIGHT.get(), 7, 7);
        // Part 0 is the rider; killing it alone must leave just the horse.
        helper.runAfterDelay(5, () -> mounted.getParts()[0].hurt(helper.getLevel().damageSources().generic(), 1000.0F));
        helper.succeedWhen(() -> {
            helper.assertTrue(mounted.isRemoved(), "the mounted plate knight is still there");
            List<Horse> horses = helper.getLevel().getEntitiesOfClass(Horse.class, arena(helper));
            helper.assertTrue(horses.size() == 1, horses.size() + " horses, not 1");
            // The plate knight's horse must come out in diamond horse armor, not the iron of the
            // plain mounted knight.
            helper.assertTrue(horses.get(0).getBodyArmorItem().is(Items.DIAMOND_HORSE_ARMOR)
                    , "the horse left isn't in diamond horse armor");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 60)
    public static void mountedPlateKnightsArmorWears(GameTestHelper helper) {
        MountedPlateKnightEntity mounted = knight(helper, ModEntityTypes.MOUNTED_PLATE_KNIGHT.get(), 7, 7);
        Mob zombie = helper.spawn(EntityType.ZOMBIE, 3, FLOOR, 7);
        zombie.setNoAi(true);
        // The zombie with AI off serves only as the attacker named in the damage source.
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        // A fresh plate takes the full eight points in armor and a quarter of them in health.
        helper.runAfterDelay(3, () -> {
            // The 8 points go straight to the rider part's damage, one tick-3 call with no
            // fighting.
            mounted.hurtRider(helper.getLevel().damageSources().mobAttack(zombie), 8.0F);
            // Armor must drop from 80 to 72 within 0.01.
            helper.assertTrue(Math.abs(mounted.getRiderArmor() - 72.0F) < 0.01F
                    , "the rider's armor is " + mounted.getRiderArmor() + ", not 80 - 8");
            // Health must drop by a quarter of 8, from 50 to 48, within 0.01.
            helper.assertTrue(Math.abs(mounted.getRiderHealth() - 48.0F) < 0.01F
                    , "the rider's health is " + mounted.getRiderHealth() + ", not 50 - a quarter of 8");
            helper.succeed();
        });
    }
}
