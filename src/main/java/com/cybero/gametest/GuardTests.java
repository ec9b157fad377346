/*
 * Spawns guards and other mobs in the arena structure and checks, tick by tick, how the guards
 * fight, block, shoot, keep their post and pick enemies. Each test sets up its mobs right away,
 * then uses the helper's schedulers: runAtTickTime and runAfterDelay for checks at a fixed moment,
 * onEachTick for counters or conditions that must hold on every tick, and succeedWhen for a
 * condition retried until it passes or the test times out. Counters written from lambdas are
 * one-element arrays, since captured locals must be effectively final. SoundRecorder only hears
 * sounds while a test has it registered on the NeoForge event bus.
 */
package com.cybero.gametest;

import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.VillageSide;
import com.cybero.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for guards: fighting, blocking, shooting, holding their post
 * and telling enemies from everyone else.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class GuardTests {

    /**
     * Holds only static tests and helpers and is never instantiated.
     */
    private GuardTests() {
    }

    /**
     * Structure template name used as is; with prefixing turned off it isn't combined with the
     * class name.
     */
    private static final String ARENA = "arena";

    /**
     * Relative y at which every mob in these tests is spawned, so all of them stand on the same
     * level.
     */
    private static final int FLOOR = 2;

    /**
     * Spawns a guard at relative (x, FLOOR, z), gives it the loadout for kind and makes it
     * persistent. Its home defaults to the arena centre; tests that need another home call setHome
     * again afterwards.
     */
    private static GuardEntity guard(GameTestHelper helper, int x, int z, GuardEntity.Kind kind) {
        GuardEntity guard = helper.spawn(ModEntityTypes.GUARD.get(), x, FLOOR, z);
        guard.equip(kind);
        // helper.spawn takes relative coordinates, but setHome is given the world position, so the
        // centre is converted first.
        guard.setHome(helper.absolutePos(new BlockPos(7, FLOOR, 7)));
        guard.setPersistenceRequired();
        return guard;
    }

    /**
     * A dead or removed entity counts as hurt, so a target killed outright between checks still
     * satisfies a "was hit" assertion.
     */
    private static boolean hurt(LivingEntity entity) {
        return !entity.isAlive() || entity.getHealth() < entity.getMaxHealth();
    }

    /**
     * Records the server-side sounds played within two blocks of {@code near}.
     */
    public static final class SoundRecorder {

        /**
         * The entity's position is read when each sound arrives, so the two-block radius moves
         * with it.
         */
        private final Entity near;
        /**
         * Sounds are kept in arrival order, duplicates included; tests clear the list before each
         * blow they check.
         */
        private final List<SoundEvent> heard = new ArrayList<>();

        SoundRecorder(Entity near) {
            this.near = near;
        }

        @SubscribeEvent
        public void onSound(PlayLevelSoundEvent.AtPosition event) {
            // Client-side events and sounds without a holder are skipped. The squared distance
            // below 4.0 limits recording to under two blocks.
            if (!event.getLevel().isClientSide()
                    && event.getSound() != null
                    && event.getPosition().distanceToSqr(near.position()) < 4.0) {
                this.heard.add(event.getSound().value());
            }
        }
    }

    /**
     * A guard on watch leaves its post to fight, then returns to it and
     * faces its watch again.
     */
    @GameTest(template = ARENA, timeoutTicks = 500)
    public static void watchingGuardFightsAwayFromItsPost(GameTestHelper helper) {
        // The guard spawns on the block that then becomes its post, replacing the default home
        // from guard().
        final GuardEntity guard = guard(helper, 2, 7, GuardEntity.Kind.SWORD);
        final BlockPos post = helper.absolutePos(new BlockPos(2, FLOOR, 7));

        guard.setHome(post);
        guard.setWatch(Direction.EAST);

        // The husk is ten blocks east of the post and has no AI, so the guard has to walk over to
        // fight it.
        final Mob husk = helper.spawn(EntityType.HUSK, 12, FLOOR, 7);
        husk.setNoAi(true);
        husk.setPersistenceRequired();
        guard.setTarget(husk);

        // Tick 100 is five seconds at 20 ticks per second. Discarding the husk afterwards leaves
        // the guard nothing to fight, so it should head back.
        helper.runAtTickTime(100, () -> {
            helper.assertTrue(hurt(husk), "the guard didn't reach the husk 10 blocks off in 5 s");
            husk.discard();
        });
        helper.runAtTickTime(450, () -> {
            // Distance from the centre of the post block, measured at the guard's own height so
            // only horizontal drift counts.
            final double off = Math.sqrt(guard.distanceToSqr(post.getX() + 0.5, guard.getY(), post.getZ() + 0.5));
            helper.assertTrue(off < 0.6, "the guard is " + off + " off its post after the fight");
            // wrapDegrees brings the yaw difference into -180..180. For example, a yaw of -85
            // against EAST's 270 gives -355, which wraps to 5 and passes the 20-degree limit.
            helper.assertTrue(Math.abs(Mth.wrapDegrees(guard.getYRot() - Direction.EAST.toYRot())) < 20f,
                    "the guard isn't facing its watch");
            helper.succeed();
        });
    }

    /**
     * A crossbow guard on watch shoots its target without leaving its post.
     */
    @GameTest(template = ARENA, timeoutTicks = 300)
    public static void sentryShootsFromItsPost(GameTestHelper helper) {
        // Same layout as the watch test, but with a crossbow and a tighter rule on leaving the
        // post.
        final GuardEntity guard = guard(helper, 2, 7, GuardEntity.Kind.CROSSBOW);
        final BlockPos post = helper.absolutePos(new BlockPos(2, FLOOR, 7));
        guard.setHome(post);
        guard.setWatch(Direction.EAST);

        final Mob husk = helper.spawn(EntityType.HUSK, 12, FLOOR, 7);
        husk.setNoAi(true);
        husk.setPersistenceRequired();
        guard.setTarget(husk);

        // Runs on every tick, so a single tick spent more than 1.2 blocks from the post centre
        // fails the test at once.
        helper.onEachTick(() -> {
            final double off = Math.sqrt(guard.distanceToSqr(post.getX() + 0.5, guard.getY(), post.getZ() + 0.5));
            helper.assertTrue(off < 1.2, "the sentry left its post (" + off + " off)");
        });
        helper.succeedWhen(() -> helper.assertTrue(hurt(husk), "the husk isn't hit yet"));
    }

    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void swordGuardKillsHusk(GameTestHelper helper) {
        // The husk keeps its AI and fights back. Success needs the husk dead while the guard is
        // still alive.
        final GuardEntity guard = guard(helper, 3, 7, GuardEntity.Kind.SWORD);
        final Mob husk = helper.spawn(EntityType.HUSK, 11, FLOOR, 7);
        husk.setPersistenceRequired();
        helper.succeedWhen(() -> {
            helper.assertTrue(!husk.isAlive(), "the husk is still alive");
            helper.assertTrue(guard.isAlive(), "the guard died");
        });
    }

    /**
     * A blow from the front meets the shield; one from behind lands. The
     * guard has no AI so it keeps facing the same way.
     */
    @GameTest(template = ARENA, timeoutTicks = 60)
    public static void shieldBlocksFromTheFront(GameTestHelper helper) {
        // With no AI the guard never turns, so the yaw set here holds for both blows.
        final GuardEntity guard = guard(helper, 7, 7, GuardEntity.Kind.SHIELD);
        guard.setNoAi(true);
        // A yaw of -90 faces +x. Body, head and view yaw all get the same value.
        guard.setYRot(-90f);
        guard.setYHeadRot(-90f);
        guard.setYBodyRot(-90f);
        // Faces east, toward x=8.
        final Mob front = helper.spawn(EntityType.HUSK, 8, FLOOR, 7);
        final Mob behind = helper.spawn(EntityType.HUSK, 6, FLOOR, 7);
        front.setNoAi(true);
        behind.setNoAi(true);
        // Raising the shield takes a few ticks before isBlocking reports true, so the first blow
        // waits eight ticks and checks that first.
        guard.raiseShield();

        final SoundRecorder sounds = new SoundRecorder(guard);
        NeoForge.EVENT_BUS.register(sounds);

        helper.runAfterDelay(8, () -> {
            helper.assertTrue(guard.isBlocking(), "the shield isn't up");
            sounds.heard.clear();
            // doHurtTarget resolves the melee blow at once, so the health and sound checks can
            // follow on the same tick.
            front.doHurtTarget(guard);
            helper.assertTrue(!hurt(guard), "the shield didn't block a blow from the front");
            helper.assertTrue(sounds.heard.contains(SoundEvents.SHIELD_BLOCK), "no shield sound: " + sounds.heard);
            helper.assertTrue(!sounds.heard.contains(SoundEvents.VILLAGER_HURT), "a hurt sound on a blocked blow");
        });
        helper.runAfterDelay(35, () -> {
            sounds.heard.clear();
            // The recorder is unregistered before the assertions, so a failing assertion doesn't
            // leave it listening on the bus.
            behind.doHurtTarget(guard);
            NeoForge.EVENT_BUS.unregister(sounds);
            helper.assertTrue(hurt(guard), "the shield blocked a blow from behind");
            helper.assertTrue(sounds.heard.contains(SoundEvents.VILLAGER_HURT), "no hurt sound: " + sounds.heard);
            helper.assertTrue(!sounds.heard.contains(SoundEvents.SHIELD_BLOCK), "a shield sound on a blow from behind");
            helper.succeed();
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 400)
    public static void shieldGuardRaisesShield(GameTestHelper helper) {
        // The husk keeps its AI, so both sides close in and the fight happens between their spawn
        // points.
        final GuardEntity guard = guard(helper, 3, 7, GuardEntity.Kind.SHIELD);
        final Mob husk = helper.spawn(EntityType.HUSK, 11, FLOOR, 7);
        // Enough health to keep the fight going for a while.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        husk.setHealth(200f);

        // ticks[0] counts fight ticks, meaning the husk is alive and within four blocks. ticks[1]
        // counts the fight ticks on which the guard was blocking.
        final int[] ticks = {0, 0};
        helper.onEachTick(() -> {
            if (husk.isAlive() && guard.distanceTo(husk) < 4f) {
                ticks[0]++;
                ticks[1] += guard.isBlocking() ? 1 : 0;
            }
        });
        helper.succeedWhen(() -> {
            // At least 160 fight ticks (eight seconds) are needed, with blocking on half of them.
            // For example, 160 ticks with 80 blocking passes, while 160 with 79 fails.
            helper.assertTrue(ticks[0] >= 160, "still fighting (" + ticks[0] + " ticks)");
            helper.assertTrue(ticks[1] * 2 >= ticks[0],
                    "the guard blocked only " + ticks[1] + " of " + ticks[0] + " ticks of the fight");
        });
    }

    /**
     * Against an armed wither skeleton the shield guard blocks at least
     * twice as many blows as it takes, survives, and hits back.
     */
    @GameTest(template = ARENA, timeoutTicks = 500)
    public static void shieldStopsWitherSkeleton(GameTestHelper helper) {
        final GuardEntity guard = guard(helper, 3, 7, GuardEntity.Kind.SHIELD);
        final Mob skeleton = helper.spawn(EntityType.WITHER_SKELETON, 11, FLOOR, 7);
        skeleton.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        skeleton.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        skeleton.setHealth(200f);

        // Baselines taken before the first tick, so only blocks and damage during the test are
        // counted.
        long[] lastBlock = {guard.getLastBlockTime()};
        float[] lastHealth = {guard.getHealth()};
        int[] blows = {0, 0};
        helper.onEachTick(() -> {
            // Every change in the guard's last block time counts as one blocked blow.
            if (guard.getLastBlockTime() != lastBlock[0]) {
                lastBlock[0] = guard.getLastBlockTime();
                blows[0]++;
            }
            // A hit counts only when health fell since the previous tick and the last damage came
            // directly from the skeleton. Damage with any other direct source is ignored.
            if (guard.getHealth() < lastHealth[0] && guard.getLastDamageSource() != null
                    && guard.getLastDamageSource().getDirectEntity() == skeleton) {
                blows[1]++;
            }
            // Updated on every tick, healing included, so the next drop is measured from the
            // current health.
            lastHealth[0] = guard.getHealth();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(guard.isAlive(), "the guard died (" + blows[0] + " blocked, " + blows[1] + " hit)");
            // At least nine blows must have been seen, with blocks at least twice the hits. Six
            // blocked and three hit passes; five blocked and three hit fails.
            helper.assertTrue(blows[0] + blows[1] >= 9,
                    "still fighting (" + blows[0] + " blocked, " + blows[1] + " hit)");
            helper.assertTrue(blows[0] >= 2 * blows[1],
                    "only " + blows[0] + " blows blocked, " + blows[1] + " got through");
            helper.assertTrue(hurt(skeleton), "the guard never hit back");
        });
    }

    /**
     * Spawned guards come with each of the three loadouts.
     */
    @GameTest(template = ARENA)
    public static void guardsComeInThreeKinds(GameTestHelper helper) {
        // Tally indexed 0 shield, 1 sword, 2 crossbow.
        final int[] kinds = new int[3]; // shield, sword, crossbow
        for (int i = 0; i < 60; i++) {
            // Spawning through the entity type as a spawn egg lets the guard choose its own
            // loadout, unlike guard(), which equips a fixed kind.
            final GuardEntity guard = ModEntityTypes.GUARD.get()
                    .spawn(helper.getLevel(), helper.absolutePos(new BlockPos(7, FLOOR, 7)), MobSpawnType.SPAWN_EGG);
            helper.assertTrue(guard != null, "no guard spawned");
            // The crossbow is checked first, then the shield; anything else counts as a sword
            // guard.
            kinds[guard.hasCrossbow() ? 2 : guard.hasShield() ? 0 : 1]++;
            guard.discard();
        }
        // Each of the three kinds has to appear at least 8 times in the 60 spawns. The whole check
        // runs within one tick, so no timeout is set.
        helper.assertTrue(kinds[0] >= 8 && kinds[1] >= 8 && kinds[2] >= 8,
                "shield / sword / crossbow guards: " + kinds[0] + " / " + kinds[1] + " / " + kinds[2]);
        helper.succeed();
    }

    /**
     * Every one of three shield guards gets a hit in on the same husk.
     */
    @GameTest(template = ARENA, timeoutTicks = 300)
    public static void shieldGuardsAllAttack(GameTestHelper helper) {
        // The three guards start two blocks apart on the same column, all facing the one husk.
        final List<GuardEntity> guards = List.of(
                guard(helper, 3, 5, GuardEntity.Kind.SHIELD),
                guard(helper, 3, 7, GuardEntity.Kind.SHIELD),
                guard(helper, 3, 9, GuardEntity.Kind.SHIELD));
        final Mob husk = helper.spawn(EntityType.HUSK, 11, FLOOR, 7);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        husk.setHealth(200f);

        final Set<UUID> hitters = new HashSet<>();
        helper.onEachTick(() -> {
            // Only the most recent attacker is visible, so each guard must be the latest one to
            // hit the husk on at least one sampled tick.
            if (husk.getLastHurtByMob() != null) {
                hitters.add(husk.getLastHurtByMob().getUUID());
            }
        });
        helper.succeedWhen(() -> helper.assertTrue(guards.stream().allMatch(g -> hitters.contains(g.getUUID())),
                hitters.size() + " of the 3 guards hit the husk"));
    }

    /**
     * A husk with no AI never attacks: the guard has to start the fight and
     * keep hitting on its own.
     */
    @GameTest(template = ARENA, timeoutTicks = 260)
    public static void shieldGuardHitsAPassiveEnemy(GameTestHelper helper) {
        // The guard spawns two blocks from the husk. Its reference isn't kept because only the
        // husk's health is checked.
        guard(helper, 5, 7, GuardEntity.Kind.SHIELD);
        final Mob husk = helper.spawn(EntityType.HUSK, 7, FLOOR, 7);
        husk.setNoAi(true);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        husk.setHealth(200f);

        float[] lastHealth = {husk.getHealth()};
        int[] hits = {0};
        helper.onEachTick(() -> {
            // Each tick on which health fell counts as one hit, so several hits landing on the
            // same tick count as one.
            if (husk.getHealth() < lastHealth[0]) {
                hits[0]++;
            }
            lastHealth[0] = husk.getHealth();
        });
        helper.runAfterDelay(240, () -> {
            // Nine hits in 240 ticks means about one hit every 26 ticks on average.
            helper.assertTrue(hits[0] >= 9, "only " + hits[0] + " hits in 12 s");
            helper.succeed();
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 300)
    public static void crossbowGuardShoots(GameTestHelper helper) {
        // No target is set here, so the guard has to find the husk ten blocks away by itself.
        guard(helper, 2, 7, GuardEntity.Kind.CROSSBOW);
        final Mob husk = helper.spawn(EntityType.HUSK, 12, FLOOR, 7);
        husk.setNoAi(true);
        helper.succeedWhen(() -> helper.assertTrue(hurt(husk), "the husk wasn't shot"));
    }

    @GameTest(template = ARENA, timeoutTicks = 120)
    public static void guardIgnoresCreeper(GameTestHelper helper) {
        final GuardEntity guard = guard(helper, 4, 7, GuardEntity.Kind.SWORD);
        final Mob creeper = helper.spawn(EntityType.CREEPER, 9, FLOOR, 7);
        creeper.setNoAi(true);

        // The target is checked only once, after 100 ticks. A target picked and dropped before
        // then goes unnoticed.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(guard.getTarget() != creeper, "the guard went after the creeper");
            helper.succeed();
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 400)
    public static void guardAndInvaderFight(GameTestHelper helper) {
        final GuardEntity guard = guard(helper, 3, 7, GuardEntity.Kind.SWORD);
        final Piglin piglin = helper.spawn(EntityType.PIGLIN, 11, FLOOR, 7);
        piglin.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));
        piglin.setPersistenceRequired();
        // Marked as a Nether invader.
        NetherInvaders.markInvader(piglin);

        // Latches true the first time the living piglin's ANGRY_AT memory holds the guard's UUID,
        // and stays true even if the piglin dies later.
        boolean[] piglinHunted = {false};
        helper.onEachTick(() -> {
            if (piglin.isAlive() && piglin.getBrain()
                    .getMemory(MemoryModuleType.ANGRY_AT)
                    .filter(guard.getUUID()::equals)
                    .isPresent()) {
                piglinHunted[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(piglinHunted[0], "the piglin never went after the guard");
            helper.assertTrue(hurt(piglin), "the guard never hit the piglin");
        });
    }

    /**
     * A guard whose home is the bell rings it when an enemy is around.
     */
    @GameTest(template = ARENA, timeoutTicks = 200, attempts = 5, requiredSuccesses = 5)
    public static void guardRingsBell(GameTestHelper helper) {
        final BlockPos bell = new BlockPos(7, FLOOR, 7);
        // A floor-attached bell on the arena centre, which also becomes the guard's home below.
        helper.setBlock(bell, Blocks.BELL.defaultBlockState()
                .setValue(BellBlock.ATTACHMENT, BellAttachType.FLOOR));

        final GuardEntity guard = guard(helper, 3, 3, GuardEntity.Kind.SWORD);
        guard.setHome(helper.absolutePos(bell));
        // The husk is in the far corner from the guard, and without AI it never moves toward the
        // village.
        final Mob husk = helper.spawn(EntityType.HUSK, 12, FLOOR, 12);
        husk.setNoAi(true);

        helper.succeedWhen(() -> {
            final BlockEntity blockEntity = helper.getLevel().getBlockEntity(helper.absolutePos(bell));
            // The pattern match fails the check if the block entity is missing. shaking is true
            // while the bell is ringing, and the message records the guard's state to help explain
            // a failure.
            helper.assertTrue(blockEntity instanceof BellBlockEntity be && be.shaking,
                    "the bell wasn't rung: guard at " + guard.position()
                            + " target " + guard.getTarget()
                            + " bell " + helper.getLevel().getBlockState(helper.absolutePos(bell))
                            + " path " + guard.getNavigation().getPath());
        });
    }

    /**
     * A crossbow guard with a villager in its line of fire holds its fire
     * and stays where it is.
     */
    @GameTest(template = ARENA, timeoutTicks = 260)
    public static void guardHoldsFireOverVillager(GameTestHelper helper) {
        final GuardEntity guard = guard(helper, 2, 7, GuardEntity.Kind.CROSSBOW);

        // The villager stands between the guard and the husk.
        final Mob villager = helper.spawn(EntityType.VILLAGER, 6, FLOOR, 7);
        villager.setNoAi(true);
        final Mob husk = helper.spawn(EntityType.HUSK, 12, FLOOR, 7);
        husk.setNoAi(true);
        guard.setTarget(husk);

        // Checked on every tick: the segment from the guard's eyes to the husk's eyes must pass
        // through the villager's box. Moving to a clear angle fails the test.
        helper.onEachTick(() -> helper.assertTrue(
                villager.getBoundingBox()
                        .clip(guard.getEyePosition(), husk.getEyePosition())
                        .isPresent(),
                "the guard left the line: the villager isn't between it and the husk (guard at "
                        + helper.relativePos(guard.blockPosition()) + ")"));

        // After twelve seconds both the villager and the husk must still be at full health.
        helper.runAfterDelay(240, () -> {
            helper.assertTrue(!hurt(villager), "the villager was hurt");
            helper.assertTrue(!hurt(husk), "the guard shot through the villager");
            helper.succeed();
        });
    }

    /**
     * Which entity types the village side counts as enemies.
     */
    @GameTest(template = ARENA)
    public static void whoIsAnEnemy(GameTestHelper helper) {
        check(helper, EntityType.HUSK, true);
        check(helper, EntityType.SKELETON, true);
        check(helper, EntityType.ZOMBIE_VILLAGER, true);
        check(helper, EntityType.PILLAGER, true);
        check(helper, EntityType.VINDICATOR, true);
        check(helper, EntityType.PIGLIN_BRUTE, true);
        check(helper, EntityType.CREEPER, false);
        check(helper, EntityType.ZOMBIFIED_PIGLIN, false);
        check(helper, EntityType.SKELETON_HORSE, false);
        check(helper, EntityType.SPIDER, false);
        check(helper, EntityType.VILLAGER, false);
        check(helper, EntityType.IRON_GOLEM, false);
        check(helper, ModEntityTypes.GUARD.get(), false);
        check(helper, ModEntityTypes.PIGLIN_BERSERKER.get(), true);
        helper.succeed();
    }

    /**
     * Spawns one entity of the type on the arena centre, checks VillageSide.isEnemy against the
     * expected answer, and discards it so the next check starts alone. The whole list runs within
     * one tick.
     */
    private static void check(GameTestHelper helper, EntityType<? extends LivingEntity> type, boolean enemy) {
        final LivingEntity entity = helper.spawn(type, 7, FLOOR, 7);
        helper.assertTrue(VillageSide.isEnemy(entity) == enemy,
                type.getDescriptionId() + (enemy ? " should be an enemy" : " shouldn't be an enemy"));
        entity.discard();
    }
}
