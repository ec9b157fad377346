/*
 * Game tests that spawn plate knights in the "arena" template and check them two ways. The duel
 * tests pit a knight against a husk and wait for the knight to win. The armor tests strike the
 * knight directly with fake-player damage sources and compare its armor points, health, stage and
 * helm with fixed numbers. Two helpers place entities at template-relative floor coordinates: one
 * builds and spawns an equipped knight, the other builds an armed fake player.
 */
package com.cybero.gametest;

import com.mojang.authlib.GameProfile;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the plate knight: its armor, blow by blow, and its two duels with a husk. */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class PlateKnightTests {

    /**
     * Template name shared by every test, used as-is because the prefix template annotation is
     * false.
     */
    private static final String ARENA = "arena";

    /** Floor height inside the template. */
    private static final int FLOOR = 2;

    private PlateKnightTests() {}

    /**
     * Builds, equips and spawns a knight centred on block (x, FLOOR, z), with its home at the
     * arena's (7, 7). The second look flag is always false here.
     */
    private static PlateKnightEntity knight(GameTestHelper helper, boolean captain, boolean shield,
                                            int x, int z) {
        PlateKnightEntity knight = ModEntityTypes.PLATE_KNIGHT.get().create(helper.getLevel());
        knight.setLook(captain, false, shield);
        BlockPos at = helper.absolutePos(new BlockPos(x, FLOOR, z));
        // The half-block offsets put the knight in the middle of the block, not on its corner.
        knight.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        knight.equip();
        knight.setHome(helper.absolutePos(new BlockPos(7, FLOOR, 7)));
        // Keeps the knight from despawning while a test waits on it.
        knight.setPersistenceRequired();
        helper.getLevel().addFreshEntity(knight);
        return knight;
    }

    /**
     * Makes an attacker holding the given weapon. The fake player is never added to the level; it
     * serves as the source of the damage and the arrows.
     */
    private static FakePlayer player(GameTestHelper helper, Item weapon, int x, int z) {
        // A fresh random UUID gives each call its own profile.
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "jouster"));
        player.setGameMode(GameType.SURVIVAL);
        BlockPos at = helper.absolutePos(new BlockPos(x, FLOOR, z));
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
        return player;
    }

    // ----------------------------------------------- the two duels

    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void plateKnightBeatsAHusk(GameTestHelper helper) {
        // The knight starts at x 3 and the husk at x 11, eight blocks apart on the same row.
        PlateKnightEntity knight = knight(helper, false, false, 3, 7);
        Mob husk = helper.spawn(EntityType.HUSK, 11, FLOOR, 7);
        // Each targets the other, so the fight starts at once instead of waiting for either to
        // notice.
        husk.setTarget(knight);
        knight.setTarget(husk);

        // The check is polled each tick; the test fails only if it never passes within the
        // 600-tick timeout.
        helper.succeedWhen(() -> {
            helper.assertTrue(knight.isAlive(), "the knight died");
            helper.assertFalse(husk.isAlive(), "the husk is still alive");
        });
    }

    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void shieldKnightBeatsAHusk(GameTestHelper helper) {
        // The same duel as above, but with a captain carrying a shield.
        PlateKnightEntity knight = knight(helper, true, true, 3, 7);
        Mob husk = helper.spawn(EntityType.HUSK, 11, FLOOR, 7);
        husk.setTarget(knight);
        knight.setTarget(husk);

        helper.succeedWhen(() -> {
            helper.assertTrue(knight.isAlive(), "the captain died");
            helper.assertFalse(husk.isAlive(), "the husk is still alive");
        });
    }

    // ----------------------------------------------- the armor, blow by blow

    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void ironWearsTheArmorAtHalf(GameTestHelper helper) {
        PlateKnightEntity knight = knight(helper, false, false, 7, 7);
        FakePlayer player = player(helper, Items.IRON_SWORD, 7, 4);

        // A blow may not land; retry up to 40 times, clearing the hurt cooldown each time.
        boolean landed = false;
        for (int i = 0; i < 40 && !landed; i++) {
            // Without this reset, a hurt call made during the cooldown after an earlier blow could
            // be ignored.
            knight.invulnerableTime = 0;
            landed = knight.hurt(helper.getLevel().damageSources().playerAttack(player), 6F);
        }
        helper.assertTrue(landed, "no iron blow landed in 40");
        // The knight starts with 80 armor points, so a loss of 3 from a blow of 6 is half the
        // blow.
        helper.assertTrue(Math.abs(knight.getArmorPoints() - 77F) < 0.01F,
                "an iron blow of 6 left " + knight.getArmorPoints() + " armor, not 77");
        // A quarter of the blow is 1.5; the mail's armor should reduce this a little, so the loss
        // must lie above 1 and at most 1.5.
        float lost = knight.getMaxHealth() - knight.getHealth();
        helper.assertTrue(lost > 1F && lost <= 1.5F,
                "an iron blow of 6 took " + lost + " health, not a quarter (1.5, less the mail's armor)");
        helper.succeed();
    }

    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void woodBarelyScratches(GameTestHelper helper) {
        PlateKnightEntity knight = knight(helper, false, false, 7, 7);
        FakePlayer player = player(helper, Items.WOODEN_SWORD, 7, 4);
        knight.invulnerableTime = 0;

        helper.assertTrue(knight.hurt(helper.getLevel().damageSources().playerAttack(player), 4F),
                "the wooden blow didn't land");
        // 80 less 79.6 is a loss of 0.4 from a blow of 4, a tenth of the blow.
        helper.assertTrue(Math.abs(knight.getArmorPoints() - 79.6F) < 0.01F,
                "a wooden blow of 4 left " + knight.getArmorPoints() + " armor, not 79.6");
        helper.succeed();
    }

    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void bowArrowsGlanceOff(GameTestHelper helper) {
        PlateKnightEntity knight = knight(helper, false, false, 7, 7);
        FakePlayer player = player(helper, Items.BOW, 7, 2);

        // An arrow shot from a bow must not get through and must do no harm.
        Arrow fromBow = new Arrow(helper.getLevel(), player, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        knight.invulnerableTime = 0;
        // A plain arrow whose firing weapon is a bow. The hurt call must return false and leave
        // health and armor untouched.
        helper.assertFalse(knight.hurt(helper.getLevel().damageSources().arrow(fromBow, player), 9F),
                "an arrow from a bow got through");
        helper.assertTrue(knight.getHealth() == knight.getMaxHealth() && knight.getArmorPoints() == 80F,
                "an arrow from a bow did harm");

        // A crossbow's bolt, though, gets through and wears the armor.
        Arrow bolt = new Arrow(helper.getLevel(), player, new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
        knight.invulnerableTime = 0;
        helper.assertTrue(knight.hurt(helper.getLevel().damageSources().arrow(bolt, player), 9F),
                "a crossbow bolt didn't get through");
        helper.assertTrue(knight.getArmorPoints() < 80F, "the bolt didn't wear the armor");
        helper.succeed();
    }

    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void piecesBreakOff(GameTestHelper helper) {
        PlateKnightEntity knight = knight(helper, false, false, 7, 7);
        FakePlayer player = player(helper, Items.DIAMOND_SWORD, 7, 4);
        // Plenty of health, so the armor stages are reached before the knight dies.
        knight.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        knight.setHealth(1000F);

        // 56 is 70 % of the starting 80. Blows of 7 are repeated until armor falls to that level
        // or below, and then exactly one piece should have broken.
        while (knight.getArmorPoints() > 56F) {
            knight.invulnerableTime = 0;
            knight.hurt(helper.getLevel().damageSources().playerAttack(player), 7F);
        }
        helper.assertTrue(knight.getStage() == 1,
                "at " + knight.getArmorPoints() + " armor " + knight.getStage()
                        + " pieces broke, not 1 (the shoulder plates)");
        helper.assertTrue(knight.hasHelm(), "the helm broke at 70 %");

        // Repeats until armor falls to 36 or below, where the second stage should have taken the
        // helm.
        while (knight.getArmorPoints() > 36F) {
            knight.invulnerableTime = 0;
            knight.hurt(helper.getLevel().damageSources().playerAttack(player), 7F);
        }
        helper.assertTrue(knight.getStage() == 2 && !knight.hasHelm(),
                "at " + knight.getArmorPoints() + " armor the helm is still on");
        // Checks that the knight's main-hand weapon is still the iron longsword after both stages.
        helper.assertTrue(ModItems.IRON_LONGSWORD.get() == knight.getMainHandItem().getItem(),
                "the Black Knight's sword isn't the iron longsword");
        helper.succeed();
    }
}
