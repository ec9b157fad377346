/*
 * Drives the incursion commands through the test game and reads back the resulting Incursion, the
 * NetherRiftEntity it places and the invaders that come out. Each test builds a small village
 * around a bell on a fresh site, starts an incursion by command, and advances time with tick
 * commands. The skip command moves the rift or waves on early. Results are checked through phases,
 * translation keys in command output, nearby entities and placed blocks. The helpers find the
 * incursion nearest the site and the single rift near the bell. Tests that leave a fight running
 * end with stopAll so the next site starts quiet.
 */
package com.cybero.incursion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.nether.HoglinRiderEntity;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.entity.nether.PiglinBerserkerEntity;
import com.cybero.entity.nether.PiglinChieftainEntity;
import com.cybero.world.Incursion;
import com.cybero.world.IncursionManager;
import com.cybero.world.SettlementManager;
import com.cybero.world.VillageScan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import org.junit.jupiter.api.Test;

/** The incursion commands: a village's rift, its waves, and how the fight ends. */
class IncursionCommandTest {

    @Test
    void startCentresOnTheBellAndReportsTheGold() {
        BlockPos site = TestGame.freshSite();
        // Seven bed heads and two villagers. The bed count matters later: a seven-bed village is
        // captured rather than plundered.
        BlockPos bell = village(site, 7, 2);
        // 64 ingots and 9 nuggets in a chest and a gold block: 74 ingots, so the rift is great.
        fill(chest(site.offset(6, 0, 0)), new ItemStack(Items.GOLD_INGOT, 64), new ItemStack(Items.GOLD_NUGGET, 9));
        // A gold block counts as 9 ingots, so 64 + 1 (the 9 nuggets) + 9 gives the 74 asserted
        // below.
        TestGame.run(setblock(site.offset(-6, 0, 0), "minecraft:gold_block"));

        // Output is matched on translation keys, so these checks do not depend on any language
        // file.
        String out = TestGame.run("/sundered_realms incursion start");
        assertTrue(out.contains("commands.sundered_realms.incursion.started"));
        assertTrue(out.contains("commands.sundered_realms.incursion.capturable"));
        Incursion incursion = incursion(site);
        // The centre is the bell the village helper placed, four blocks south of the site.
        assertEquals(bell, incursion.getCenter());
        assertEquals(74, incursion.getGold());
        assertEquals(NetherRiftEntity.Size.GREAT, incursion.getSize());
        NetherRiftEntity rift = rift(bell);
        // Started by command, the rift opens with a warning first, unlike a plain /rift open,
        // which starts in BUILDING.
        assertEquals(NetherRiftEntity.State.WARNING, rift.getState());
        // 22 to 32 blocks out, give or take the frame's half-block offset.
        double away = Math.hypot(rift.getX() - bell.getX(), rift.getZ() - bell.getZ());
        // Only horizontal distance is measured; the rift's height is not checked.
        assertTrue(away >= 21 && away <= 34, "rift " + away + " from the bell");

        // A second start on the same village is refused even when it asks for a different size.
        assertTrue(TestGame.run("/sundered_realms incursion start small").contains("commands.sundered_realms.incursion.already"));
        assertTrue(TestGame.run("/sundered_realms incursion stop").contains("commands.sundered_realms.incursion.stopped"));
        assertTrue(incursion.isDone());
        // Stop collapses the rift rather than removing it at once.
        assertEquals(NetherRiftEntity.State.COLLAPSING, rift.getState());
        // Once stopped, the incursion no longer counts, so both stop and skip report that there is
        // none.
        assertTrue(TestGame.run("/sundered_realms incursion stop").contains("commands.sundered_realms.incursion.none"));
        assertTrue(TestGame.run("/sundered_realms incursion skip").contains("commands.sundered_realms.incursion.none"));
    }

    @Test
    void noRoomWhenTheBellHangsFarAboveTheLand() {
        BlockPos site = TestGame.freshSite();
        // Every spot on the flat ground lies 20 below the centre: too steep for a rift.
        TestGame.run(setblock(site.above(20), "minecraft:bell"));
        // The start is refused with no_room, and the next two checks show it leaves no incursion
        // and no rift behind.
        assertTrue(TestGame.run("/sundered_realms incursion start small").contains("commands.sundered_realms.incursion.no_room"));
        assertTrue(IncursionManager.get(TestGame.level()).nearest(site, 128).isEmpty());
        assertTrue(TestGame.near(NetherRiftEntity.class, site, 64).isEmpty());
    }

    @Test
    void wavesComeOutWithTheirRolesUntilTheCommanderFalls() {
        BlockPos site = TestGame.freshSite();
        BlockPos bell = village(site, 1, 3);
        // The villagers hold out, so the village stands until the last wave.
        TestGame.near(Villager.class, bell, 64).forEach(v -> v.setInvulnerable(true));
        // Beside the bell, on the line the invaders walk from the rift's opening to the village.
        BlockPos chest = bell.west();
        // Ten ingots give the thief a target to walk to.
        fill(chest(chest), new ItemStack(Items.GOLD_INGOT, 10));
        TestGame.run("/sundered_realms incursion start small");
        Incursion incursion = incursion(site);
        NetherRiftEntity rift = rift(bell);
        // Skip from WARNING moves the rift straight to BUILDING.
        assertTrue(TestGame.run("/sundered_realms incursion skip").contains("commands.sundered_realms.incursion.skipped"));
        assertEquals(NetherRiftEntity.State.BUILDING, rift.getState());
        // The wait is the small build time plus ignition plus 65 more ticks, which is enough for
        // the rift to open and the first wave to come out. The tick command's output carries the
        // boss bar line.
        String bar = TestGame.run("tick " + (NetherRiftEntity.Size.SMALL.buildTicks + NetherRiftEntity.IGNITE_TICKS + 65));
        assertTrue(bar.contains("[boss bar] event.sundered_realms.incursion - event.sundered_realms.incursion.wave"));

        // Wave 1: three piglins, a fire starter and a thief, all marked, kept and far-sighted.
        List<Mob> wave1 = invaders(bell);
        // Invaders are every mob within 64 of the bell that NetherInvaders marks as on the invader
        // side.
        assertEquals(5, wave1.size());
        for (Mob mob : wave1) {
            assertTrue(mob.isPersistenceRequired());
            // A follow range of at least 48 lets them find targets across the whole village.
            assertTrue(mob.getAttributeValue(Attributes.FOLLOW_RANGE) >= 48);
        }
        // Exactly one thief per wave 1; the fire starter is checked separately and must also hold
        // flint and steel.
        assertEquals(1, wave1.stream().filter(m -> m.getTags().contains(NetherInvaders.THIEF_TAG)).count());
        assertTrue(wave1.stream().anyMatch(m -> m.getTags().contains(NetherInvaders.FIRE_STARTER_TAG)
                && m.getMainHandItem().is(Items.FLINT_AND_STEEL)));

        // The thief sets out for the chest's gold: its walk target is the spot beside the chest.
        TestGame.run("tick 20");
        Mob thief = wave1.stream().filter(m -> m.getTags().contains(NetherInvaders.THIEF_TAG)).findFirst().orElseThrow();
        // The thief's brain must already hold a WALK_TARGET after 20 ticks, or orElseThrow fails
        // the test.
        BlockPos errand = thief.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElseThrow()
                .getTarget().currentBlockPosition();
        // A Manhattan distance of up to 2 accepts a standable spot next to the chest instead of
        // the chest block itself.
        assertTrue(errand.distManhattan(chest) <= 2, "thief walks to " + errand);

        // Wave 2 brings a brute, a berserker and the war banner; wave 3 the chieftain who commands.
        TestGame.run("/sundered_realms incursion skip", "tick 100");
        // The list also holds survivors of wave 1, so the checks only look for each new role with
        // anyMatch.
        List<Mob> wave2 = invaders(bell);
        assertTrue(wave2.stream().anyMatch(m -> m instanceof PiglinBerserkerEntity));
        assertTrue(wave2.stream().anyMatch(m -> m instanceof PiglinBrute));
        assertTrue(wave2.stream().anyMatch(m -> m.getTags().contains(NetherInvaders.BANNER_BEARER_TAG)
                && m.getItemBySlot(EquipmentSlot.HEAD).is(Items.BLACK_BANNER)));
        TestGame.run("/sundered_realms incursion skip", "tick 90");
        // get(0) throws if wave 3 brought no chieftain within 64 of the bell.
        PiglinChieftainEntity chieftain = TestGame.near(PiglinChieftainEntity.class, bell, 64).get(0);
        // While the chieftain lives, the incursion stays in WAVE.
        assertEquals(Incursion.Phase.WAVE, incursion.getPhase());

        // A player-attack source makes the player the one who fought, which the effect check below
        // relies on.
        chieftain.hurt(TestGame.level().damageSources().playerAttack(TestGame.GAME.player), 1000.0F);
        // A single tick after the chieftain falls is enough to reach VICTORY and announce it.
        String won = TestGame.run("tick 1");
        assertEquals(Incursion.Phase.VICTORY, incursion.getPhase());
        assertTrue(won.contains("event.sundered_realms.incursion.victory"));
        assertEquals(NetherRiftEntity.State.COLLAPSING, rift.getState());
        // Victory gives the player Hero of the Village.
        assertNotNull(TestGame.GAME.player.getEffect(MobEffects.HERO_OF_THE_VILLAGE));
        TestGame.run("tick 200");
        assertTrue(incursion.isDone());
        // stopAll ends the incursion and discards any invaders still left.
        stopAll(bell);
    }

    @Test
    void aVillageWithoutVillagersIsPlunderedUntilStopped() {
        BlockPos site = TestGame.freshSite();
        // One bed and one villager: a small village, so losing it leads to PLUNDER rather than
        // CAPTURE.
        BlockPos bell = village(site, 1, 1);
        // This wait is only 20 ticks past ignition, so the rift is open but the later waves are
        // not due yet.
        TestGame.run("/sundered_realms incursion start small", "/sundered_realms incursion skip",
                "tick " + (NetherRiftEntity.Size.SMALL.buildTicks + NetherRiftEntity.IGNITE_TICKS + 20));
        Incursion incursion = incursion(site);
        TestGame.near(Villager.class, bell, 64).forEach(Villager::discard);
        // Within 41 ticks of the villagers going, the village counts as lost.
        String lost = TestGame.run("tick 41");
        assertEquals(Incursion.Phase.PLUNDER, incursion.getPhase());
        assertTrue(lost.contains("event.sundered_realms.incursion.defeat"));
        // The commander who had not come yet comes now, and war banners go up around the village.
        assertEquals(1, TestGame.near(PiglinChieftainEntity.class, bell, 64).size());
        // Counted in a box 24 blocks around the bell, from 2 below to 4 above.
        assertTrue(banners(bell, 24) >= 1);

        assertTrue(TestGame.run("/sundered_realms incursion stop").contains("commands.sundered_realms.incursion.stopped"));
        TestGame.run("tick 1");
        // One tick after stop, no invader is left within 64 of the bell.
        assertTrue(invaders(bell).isEmpty());
        assertTrue(incursion.isDone());
    }

    @Test
    void stopWithAHoglinRiderOutClearsEveryInvaderAndTheRift() {
        BlockPos site = TestGame.freshSite();
        BlockPos bell = village(site, 1, 3);
        TestGame.near(Villager.class, bell, 64).forEach(v -> v.setInvulnerable(true));
        // This is the same command sequence as the wave test, which brings the fight up to wave 3.
        TestGame.run("/sundered_realms incursion start small", "/sundered_realms incursion skip",
                "tick " + (NetherRiftEntity.Size.SMALL.buildTicks + NetherRiftEntity.IGNITE_TICKS + 65),
                "/sundered_realms incursion skip", "tick 100", "/sundered_realms incursion skip", "tick 90");
        Incursion incursion = incursion(site);
        NetherRiftEntity rift = rift(bell);
        // At least one HoglinRiderEntity is carrying a passenger, so stop has a mounted pair to
        // clear.
        assertTrue(TestGame.near(HoglinRiderEntity.class, bell, 64).stream().anyMatch(Entity::isVehicle));

        assertTrue(TestGame.run("/sundered_realms incursion stop").contains("commands.sundered_realms.incursion.stopped"));
        TestGame.run("tick 1");
        // The empty list covers the mount and its rider alike.
        assertTrue(invaders(bell).isEmpty());
        assertTrue(incursion.isDone());
        assertEquals(NetherRiftEntity.State.COLLAPSING, rift.getState());
    }

    @Test
    void aBigVillageThatFallsBecomesAHeldStronghold() {
        BlockPos site = TestGame.freshSite();
        // Seven beds, against one in the plunder test, is the only setup difference, and it leads
        // to CAPTURE.
        BlockPos bell = village(site, 7, 1);
        TestGame.run("/sundered_realms incursion start small", "/sundered_realms incursion skip",
                "tick " + (NetherRiftEntity.Size.SMALL.buildTicks + NetherRiftEntity.IGNITE_TICKS + 20));
        Incursion incursion = incursion(site);
        TestGame.near(Villager.class, bell, 64).forEach(Villager::discard);
        String lost = TestGame.run("tick 41");
        assertEquals(Incursion.Phase.CAPTURE, incursion.getPhase());
        assertTrue(lost.contains("event.sundered_realms.incursion.captured"));
        // Waits at most 20 × 100 = 2000 ticks for the capture to finish.
        for (int i = 0; i < 20 && !incursion.isDone(); i++) TestGame.run("tick 100");
        assertTrue(incursion.isDone());
        // The fallen village is now on record as a settlement within 8 blocks of the bell.
        assertTrue(SettlementManager.get(TestGame.level()).nearest(bell, 8, true).isPresent());
        // A held stronghold keeps any new incursion away.
        assertTrue(TestGame.run("/sundered_realms incursion start").contains("commands.sundered_realms.incursion.held"));
        // Breaking the stronghold before stopAll lets later incursions start again.
        TestGame.run("/sundered_realms stronghold break");
        stopAll(bell);
    }

    @Test
    void anIncursionLeftAloneIsPlunderedOffScreen() {
        BlockPos site = TestGame.freshSite();
        BlockPos bell = village(site, 1, 3);
        // Beside the bell, on the line the invaders walk from the rift's opening to the village.
        BlockPos chest = bell.west();
        // Two stacks of 10 ingots: 20 ingots, or 180 nuggets.
        fill(chest(chest), new ItemStack(Items.GOLD_INGOT, 10), new ItemStack(Items.GOLD_INGOT, 10));
        TestGame.run("/sundered_realms incursion start small");
        Incursion incursion = incursion(site);
        NetherRiftEntity rift = rift(bell);

        // Nobody near for ten minutes: the player walks off, and the clock is put past the limit.
        TestGame.GAME.player.teleportTo(site.getX() + 0.5, site.getY(), site.getZ() + 500.5);
        // With the player 500 blocks away, one tick after forgetPlayers is enough to reach
        // ABANDONED.
        incursion.forgetPlayers(TestGame.level());
        TestGame.run("tick 1");
        assertEquals(Incursion.Phase.ABANDONED, incursion.getPhase());
        // The player comes back before the outcome so the message below reaches them.
        TestGame.GAME.player.teleportTo(site.getX() + 0.5, site.getY(), site.getZ() + 0.5);
        String told = TestGame.run("tick 100");
        assertTrue(incursion.isDone());
        assertTrue(told.contains("event.sundered_realms.incursion.plundered_away"));
        // Here the rift is removed outright, whereas stop only sets it collapsing.
        assertTrue(rift.isRemoved());
        // About half the gold goes (one of the two stacks), and one or two of the three villagers.
        assertEquals(90, VillageScan.nuggetsIn(chestAt(chest)));
        int left = TestGame.near(Villager.class, bell, 64).size();
        assertTrue(left >= 1 && left <= 2, left + " villagers left");
        assertTrue(banners(bell, 24) >= 1);
    }

    // ---- helpers -------------------------------------------------------------------

    /** A bell 4 south of the site, bed heads in a row to the north, villagers around the bell. */
    private static BlockPos village(BlockPos site, int beds, int villagers) {
        // The bell is four blocks south of the site, at the site's height.
        BlockPos bell = site.offset(0, 0, 4);
        List<String> lines = new ArrayList<>();
        lines.add(setblock(bell, "minecraft:bell"));
        for (int i = 0; i < beds; i++) {
            // Only head parts are placed, at x offsets -7, -5, -3 and so on, 8 blocks north of the
            // site. Seven beds reach from -7 to +5.
            lines.add(setblock(site.offset(-7 + 2 * i, 0, -8), "minecraft:red_bed[part=head]"));
        }
        for (int i = 0; i < villagers; i++) {
            // Villagers stand in a row from two blocks east of the bell and two blocks south of
            // it, at whole-block corners.
            lines.add("/summon minecraft:villager " + (bell.getX() + 2 + i) + " " + bell.getY() + " " + (bell.getZ() + 2));
        }
        // All the lines run in one call, so the whole village is in place before the caller goes
        // on.
        TestGame.run(lines.toArray(String[]::new));
        return bell;
    }

    /**
     * Absolute integer coordinates, with no relative ~ prefix.
     */
    private static String setblock(BlockPos pos, String block) {
        return "/setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + block;
    }

    private static Container chest(BlockPos pos) {
        // Places the chest first, so the block entity exists when chestAt reads it.
        TestGame.run(setblock(pos, "minecraft:chest"));
        return chestAt(pos);
    }

    private static Container chestAt(BlockPos pos) {
        // The cast throws if no container stands at the position.
        return (Container) TestGame.level().getBlockEntity(pos);
    }

    private static void fill(Container container, ItemStack... stacks) {
        // Stack i goes into slot i from 0 up; slots after the last stack are left as they were.
        for (int i = 0; i < stacks.length; i++) container.setItem(i, stacks[i]);
    }

    private static Incursion incursion(BlockPos site) {
        // Takes the incursion nearest the site within 128 blocks, and throws if there is none.
        return IncursionManager.get(TestGame.level()).nearest(site, 128).orElseThrow();
    }

    private static NetherRiftEntity rift(BlockPos bell) {
        List<NetherRiftEntity> rifts = TestGame.near(NetherRiftEntity.class, bell, 40);
        // Exactly one rift within 40 of the bell is required; any other count fails the calling
        // test.
        assertEquals(1, rifts.size());
        return rifts.get(0);
    }

    private static List<Mob> invaders(BlockPos bell) {
        // The result is an unmodifiable list of every mob within 64 that NetherInvaders counts as
        // on the invader side.
        return TestGame.near(Mob.class, bell, 64).stream().filter(NetherInvaders::isInvaderSide).toList();
    }

    private static int banners(BlockPos center, int radius) {
        int found = 0;
        // The box spans 2 below to 4 above the centre. With radius 24 that is 49 × 49 × 7 = 16807
        // positions.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -2, -radius), center.offset(radius, 4, radius))) {
            // Only BannerBlock is counted, so standing banners count; vanilla wall banners are a
            // separate block class.
            if (TestGame.level().getBlockState(pos).getBlock() instanceof BannerBlock) found++;
        }
        return found;
    }

    /** Leaves nothing of this site's fight running for later tests. */
    private static void stopAll(BlockPos bell) {
        // Stops any running incursion, then discards leftover invaders, which stop alone may leave
        // standing.
        TestGame.run("/sundered_realms incursion stop");
        invaders(bell).forEach(Mob::discard);
    }
}
