package com.cybero.gametest;

import com.cybero.block.ThroneBlock;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KingEntity;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the king and his throne.
 *
 * <p>The king sits on his throne ({@link #kingSitsOnHisThrone}), stands and
 * fights when attacked there ({@link #seatedKingStandsAndDrawsWhenCornered}),
 * calls his guards on a foe ({@link #kingCallsHisGuards}) and drops his crown
 * and scepter when he dies ({@link #kingDropsHisCrown}). The throne breaks as
 * one block and keeps its color ({@link #throneBreaksAsOne}), and the crown is
 * worn on the head ({@link #crownGoesOnTheHead}).</p>
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class KingTests {
    private KingTests() {}

    private static final String ARENA = "arena";
    /** The height in the arena the test entities stand at. */
    private static final int FLOOR = 2;

    /** Spawns an equipped, persistent king who always holds court, bound to
     the given throne or, without one, to a home in the middle of the arena. */
    private static KingEntity king(GameTestHelper helper, int x, int z, BlockPos throne) {
        KingEntity king = helper.spawn(ModEntityTypes.KING.get(), x, FLOOR, z);
        king.equip();
        king.setPersistenceRequired();
        king.setAlwaysCourt(true);
        if (throne != null) {
            king.setThrone(helper.absolutePos(throne));
        } else {
            king.setHome(helper.absolutePos(new BlockPos(7, FLOOR, 7)));
        }
        return king;
    }

    /** Places a blue throne through {@link ThroneBlock#place} at an
     arena-relative position and returns that position. */
    private static BlockPos throne(GameTestHelper helper, BlockPos relative, Direction facing) {
        // The throne's position is given to place in world terms, but returned arena-relative like
        // the other positions.
        ThroneBlock.place(helper.getLevel(), helper.absolutePos(relative), facing, DyeColor.BLUE);
        return relative;
    }

    /** The arena as one box, for hunting dropped items. */
    private static AABB arena(GameTestHelper helper) {
        // Two blocks of slack on every side also catch items that rolled to the arena's edge.
        return new AABB(helper.absolutePos(BlockPos.ZERO))
            .expandTowards(15, 6, 15).inflate(2);
    }

    /**
     * The king goes to his throne and sits on its seat, facing the hall.
     */
    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void kingSitsOnHisThrone(GameTestHelper helper) {
        BlockPos throne = throne(helper, new BlockPos(7, FLOOR, 12), Direction.NORTH);
        KingEntity king = king(helper, 6, 4, throne);
        helper.succeedWhen(() -> {
            helper.assertTrue(king.getCourt() == KingEntity.Court.SEATED,
                "the king isn't seated: " + king.getCourt());
            Vec3 seat = KingEntity.seatPos(helper.absolutePos(throne));
            // The king must sit within 0.05 blocks of the seat, so only being placed on it passes,
            // not standing near it.
            helper.assertTrue(king.position().distanceTo(seat) < 0.05,
                "he sits off his seat: " + king.position());
            // Facing the hall: a north-facing throne puts his body at 180 degrees.
            helper.assertTrue(Math.abs(Mth.wrapDegrees(king.yBodyRot - 180.0f)) < 1.0f,
                "he doesn't face the hall: " + king.yBodyRot);
        });
    }

    /**
     * A seated king who is attacked stands, draws his sword and kills the
     * attacker.
     */
    @GameTest(template = ARENA, timeoutTicks = 800)
    public static void seatedKingStandsAndDrawsWhenCornered(GameTestHelper helper) {
        BlockPos throne = throne(helper, new BlockPos(7, FLOOR, 12), Direction.NORTH);
        // The king starts on his throne and is seated at once, so the test begins from a seated
        // king.
        KingEntity king = king(helper, 7, 12, throne);
        king.seatNow();
        // The husk starts across the hall, in front of the throne.
        Mob husk = helper.spawn(EntityType.HUSK, 7, FLOOR, 6);
        // Both sides are given their targets so the fight starts without waiting on either to
        // notice the other.
        husk.setTarget(king);
        king.setTarget(husk);

        helper.succeedWhen(() -> {
            helper.assertTrue(king.isAlive(), "the king died");
            helper.assertTrue(king.isArmed(), "he never drew his sword");
            helper.assertFalse(husk.isAlive(), "the husk is still alive");
        });
    }

    /**
     * The king calls his guards on a foe: a guard nearby takes the foe as its
     * target at once, and the king gestures with his scepter.
     */
    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void kingCallsHisGuards(GameTestHelper helper) {
        KingEntity king = king(helper, 7, 7, null);
        GuardEntity guard = helper.spawn(ModEntityTypes.GUARD.get(), 3, FLOOR, 3);
        Mob foe = helper.spawn(EntityType.HUSK, 12, FLOOR, 12);
        foe.setNoAi(true); // he stands still for the guard to answer
        // Clear the guard's target so only the call can set it.
        guard.setTarget(null);
        // The call is checked at once, in the same tick, because a guard that answers takes the
        // foe as its target straight away.
        helper.assertTrue(king.callGuards(foe), "nobody answered the king's call");
        helper.assertTrue(guard.getTarget() == foe,
            "the guard didn't turn on the foe");
        helper.assertTrue(king.isGesturing(), "he didn't point his scepter");
        helper.succeed();
    }

    /**
     * A dead king leaves his crown and his scepter on the floor.
     */
    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void kingDropsHisCrown(GameTestHelper helper) {
        KingEntity king = king(helper, 7, 7, null);
        // The kill waits five ticks so the king is fully spawned and equipped before he dies.
        helper.runAfterDelay(5, () -> king.kill());
        helper.succeedWhen(() -> {
            helper.assertFalse(helper.getLevel().getEntitiesOfClass(ItemEntity.class, arena(helper),
                item -> item.getItem().is(ModItems.CROWN.get())).isEmpty(), "no crown on the floor");
            helper.assertFalse(helper.getLevel().getEntitiesOfClass(ItemEntity.class, arena(helper),
                item -> item.getItem().is(ModItems.ROYAL_SCEPTER.get())).isEmpty(),
                "no scepter on the floor");
        });
    }

    /**
     * The throne breaks as one: breaking the lower half removes the upper half
     * too and drops a single throne that keeps its color in its block state.
     */
    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void throneBreaksAsOne(GameTestHelper helper) {
        BlockPos throne = throne(helper, new BlockPos(7, FLOOR, 7), Direction.EAST);
        BlockPos lower = helper.absolutePos(throne);
        helper.assertTrue(helper.getLevel().getBlockState(lower.above())
                .is(ModBlocks.THRONE.get())
            && helper.getLevel().getBlockState(lower.above())
                .getValue(ThroneBlock.HALF) == DoubleBlockHalf.UPPER, "no upper half");

        // Break the lower half; exactly one throne must drop.
        helper.getLevel().destroyBlock(lower, true);
        helper.succeedWhen(() -> {
            helper.assertTrue(helper.getLevel().getBlockState(lower.above()).isAir(),
                "the upper half is left");
            List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, arena(helper),
                item -> item.getItem().is(ModItems.THRONE.get()));
            // A count of one in a single stack rules out the upper half dropping a second throne.
            helper.assertTrue(drops.size() == 1 && drops.get(0).getItem().getCount() == 1,
                "not one throne dropped: " + drops.size());
            BlockItemStateProperties state =
                drops.get(0).getItem().get(DataComponents.BLOCK_STATE);
            helper.assertTrue(state != null && state.get(ThroneBlock.COLOR) == DyeColor.BLUE,
                "the throne lost its color");
        });
    }

    /**
     * The crown belongs in the head slot, and wearing it gives two points of
     * armor.
     */
    @GameTest(template = ARENA, timeoutTicks = 60)
    public static void crownGoesOnTheHead(GameTestHelper helper) {
        Zombie witness = helper.spawn(EntityType.ZOMBIE, 7, FLOOR, 7);
        witness.setNoAi(true);
        ItemStack crown = new ItemStack(ModItems.CROWN.get());
        helper.assertTrue(witness.getEquipmentSlotForItem(crown) == EquipmentSlot.HEAD,
            "the crown isn't for the head");

        // The armor is read before the crown goes on, so the test checks the gain of two and not
        // the total.
        int before = witness.getArmorValue();
        witness.setItemSlot(EquipmentSlot.HEAD, crown);
        helper.succeedWhen(() -> helper.assertTrue(witness.getArmorValue() == before + 2,
            "the crown gives " + (witness.getArmorValue() - before) + " armor"));
    }

}
