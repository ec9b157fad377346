/*
 * Exercises the rift open and close commands and the NetherRiftEntity they create, by ticking the
 * test game and reading the rift's state, size and solid frame parts. A rift can begin in WARNING,
 * then goes through BUILDING, IGNITING and OPEN, then COLLAPSING, and is finally removed. Each
 * step is timed from the size's buildTicks and collapseTicks and from the IGNITE_TICKS and
 * WARNING_TICKS constants. Rifts are looked up within 16 blocks of the site, and tests that leave
 * one standing discard it themselves.
 */
package com.cybero.incursion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.entity.nether.NetherRiftPart;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rift commands: a frame that rises, opens, collapses and is gone. */
class RiftCommandTest {

    @Test
    void riftRisesOpensThenCollapsesOnClose() {
        BlockPos site = TestGame.freshSite();
        // Opens in front of the player at the site, with no warning, so building starts at once.
        assertTrue(TestGame.run("/sundered_realms rift open small").contains("commands.sundered_realms.rift.opened"));
        NetherRiftEntity rift = onlyRift(site);
        assertEquals(NetherRiftEntity.Size.SMALL, rift.getRiftSize());
        // Seven blocks ahead of the player, who faces south (+z).
        assertEquals(site.getZ() + 7.5, rift.getZ(), 1e-6);

        // Sixty ticks into the build, part of the frame stands and part does not.
        TestGame.run("tick 60");
        assertEquals(NetherRiftEntity.State.BUILDING, rift.getState());
        // The bottom row stands already, the top row not yet.
        assertTrue(rift.isPartSolid(0));
        assertFalse(rift.isPartSolid(13));

        // The build time left after the first 60 ticks, plus one tick, crosses into IGNITING.
        TestGame.run("tick " + (NetherRiftEntity.Size.SMALL.buildTicks - 60 + 1));
        assertEquals(NetherRiftEntity.State.IGNITING, rift.getState());
        TestGame.run("tick " + NetherRiftEntity.IGNITE_TICKS);
        assertEquals(NetherRiftEntity.State.OPEN, rift.getState());

        assertTrue(TestGame.run("/sundered_realms rift close").contains("commands.sundered_realms.rift.closed"));
        // Close acts at once on an open rift: it is COLLAPSING right after the command.
        assertEquals(NetherRiftEntity.State.COLLAPSING, rift.getState());
        // One tick past collapseTicks, the rift has removed itself.
        TestGame.run("tick " + (NetherRiftEntity.Size.SMALL.collapseTicks + 1));
        assertTrue(rift.isRemoved());
        // With no rift left, close reports none.
        assertTrue(TestGame.run("/sundered_realms rift close").contains("commands.sundered_realms.rift.none"));
    }

    @Test
    void closeSkipsARiftAlreadyCollapsing() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms rift open small");
        NetherRiftEntity near = onlyRift(site);
        // The second rift stands 20 blocks further on, opened from 20 blocks on.
        TestGame.GAME.player.teleportTo(site.getX() + 0.5, site.getY(), site.getZ() + 20.5);
        TestGame.run("/sundered_realms rift open small");
        // The player returns so that the near rift is the closest when close is run.
        TestGame.GAME.player.teleportTo(site.getX() + 0.5, site.getY(), site.getZ() + 0.5);
        // The second rift is found as whichever rift within 40 of the site is not the first one.
        NetherRiftEntity far = TestGame.near(NetherRiftEntity.class, site, 40).stream().filter(r -> r != near)
                .findFirst().orElseThrow();

        assertTrue(TestGame.run("/sundered_realms rift close").contains("commands.sundered_realms.rift.closed"));
        assertEquals(NetherRiftEntity.State.COLLAPSING, near.getState());
        // A second close skips the near rift, which is already collapsing, and closes the far one.
        assertTrue(TestGame.run("/sundered_realms rift close").contains("commands.sundered_realms.rift.closed"));
        assertEquals(NetherRiftEntity.State.COLLAPSING, far.getState());
        // With both collapsing, a third close finds nothing to close.
        assertTrue(TestGame.run("/sundered_realms rift close").contains("commands.sundered_realms.rift.none"));
    }

    @Test
    void greatIsTheDefaultAndAWarningComesFirst() {
        BlockPos site = TestGame.freshSite();
        // With no size and no warning, the rift is GREAT and starts BUILDING at once.
        TestGame.run("/sundered_realms rift open");
        NetherRiftEntity plain = onlyRift(site);
        assertEquals(NetherRiftEntity.Size.GREAT, plain.getRiftSize());
        assertEquals(NetherRiftEntity.State.BUILDING, plain.getState());
        // Discarded so onlyRift finds exactly one rift after the next open.
        plain.discard();

        TestGame.run("/sundered_realms rift open great with_warning");
        NetherRiftEntity warned = onlyRift(site);
        assertEquals(NetherRiftEntity.Size.GREAT, warned.getRiftSize());
        // One tick before the warning ends, the rift is still in WARNING and not a single part is
        // solid yet.
        TestGame.run("tick " + (NetherRiftEntity.WARNING_TICKS - 1));
        assertEquals(NetherRiftEntity.State.WARNING, warned.getState());
        assertFalse(warned.isPartSolid(0));
        // Two more ticks cross the end of the warning, and BUILDING begins.
        TestGame.run("tick 2");
        assertEquals(NetherRiftEntity.State.BUILDING, warned.getState());
        warned.discard();
    }

    @Test
    void theFrameBlocksOnlyWhileItStandsAndTakesNoHarm() {
        BlockPos site = TestGame.freshSite();
        TestGame.run("/sundered_realms rift open small", "tick 1");
        NetherRiftEntity rift = onlyRift(site);
        // A walker heading south through the rift's bottom row, which stands in the plane z + 7.5.
        Villager walker = EntityType.VILLAGER.create(TestGame.level());
        walker.moveTo(site.getX() + 0.5, site.getY(), site.getZ() + 5.0, 0.0F, 0.0F);
        // Only one tick into the build, the bottom row does not block yet, so the walker covers
        // the full 4 blocks to z + 9.
        walker.move(MoverType.SELF, new Vec3(0.0, 0.0, 4.0));
        assertEquals(site.getZ() + 9.0, walker.getZ(), 1e-6);

        TestGame.run("tick " + NetherRiftEntity.Size.SMALL.buildTicks);
        assertEquals(NetherRiftEntity.State.IGNITING, rift.getState());
        walker.moveTo(site.getX() + 0.5, site.getY(), site.getZ() + 5.0, 0.0F, 0.0F);
        walker.move(MoverType.SELF, new Vec3(0.0, 0.0, 4.0));
        // Once the frame stands, the walker stops against its face at z + 7 with its centre half
        // its width short. For a villager 0.6 wide that is z + 6.7.
        assertEquals(site.getZ() + 7.0 - walker.getBbWidth() / 2, walker.getZ(), 1e-6);
        // A small frame has 14 blocks; the parts kept for a great one stay idle.
        assertTrue(rift.isPartSolid(13));
        assertFalse(rift.isPartSolid(14));

        // The rift and its part each refuse the damage and return false, and the rift stays alive.
        assertFalse(rift.hurt(TestGame.level().damageSources().playerAttack(TestGame.GAME.player), 100.0F));
        NetherRiftPart part = (NetherRiftPart) rift.getParts()[0];
        assertFalse(part.hurt(TestGame.level().damageSources().playerAttack(TestGame.GAME.player), 100.0F));
        assertTrue(rift.isAlive());
        // Discarded so no rift is left for later tests.
        rift.discard();
    }

    private static NetherRiftEntity onlyRift(BlockPos site) {
        List<NetherRiftEntity> rifts = TestGame.near(NetherRiftEntity.class, site, 16);
        assertEquals(1, rifts.size());
        return rifts.get(0);
    }
}
