/*
 * Game tests for the trophy weapons, all run in the "arena" template. One test spawns a warlord,
 * kills it, and polls a box around the arena until a great axe item lies there or the timeout
 * fails the test. Another rolls the chieftain's loot table 300 times against one live chieftain
 * and requires the hammer count to fall in a band. The third builds fresh stacks and checks
 * attribute totals through check, Sharpness eligibility, tags, shield disabling, sweeping and
 * maximum durability.
 */
package com.cybero.gametest;

import com.cybero.CybeRo;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The trophy game tests: a warlord drops his great axe in the arena,
 * a chieftain's hammer drops about one time in three, and the trophy
 * weapons hit, enchant, and wear the way they were made to.
 */
@GameTestHolder("sundered_realms")
@PrefixGameTestTemplate(false)
public final class TrophyTests {
  private static final String ARENA = "arena";
  /**
   * Relative y of the floor, used for every spawn at (7, FLOOR, 7).
   */
  private static final int FLOOR = 2;

  private TrophyTests() {}

  @GameTest(template = ARENA, timeoutTicks = 100)
  public static void warlordDropsHisGreatAxe(GameTestHelper helper) {
    var warlord = helper.spawn(ModEntityTypes.PIGLIN_WARLORD.get(),
        7, FLOOR, 7);
    // The kill runs 3 ticks in, which leaves the rest of the 100-tick timeout for the drop to show
    // up.
    helper.runAfterDelay(3L, warlord::kill);
    // A unit box at the test origin grows to 16 blocks on x and z and 7 on y, then 2 more on every
    // side, so x and z run from -2 to 18 relative to the origin.
    var arena = new AABB(helper.absolutePos(BlockPos.ZERO))
        .expandTowards(15.0, 6.0, 15.0).inflate(2.0);
    // succeedWhen retries this every tick, so the test passes on the first tick a great axe item
    // entity is inside the box.
    helper.succeedWhen(() -> helper.assertFalse(helper.getLevel()
            .getEntitiesOfClass(ItemEntity.class, arena,
                item -> item.getItem().is(ModItems.WARLORD_GREATAXE.get())).isEmpty(),
        "no great axe on the floor"));
  }

  @GameTest(template = ARENA, timeoutTicks = 40)
  public static void chieftainsHammerDropsOneTimeInThree(GameTestHelper helper) {
    var level = helper.getLevel();
    var chieftain = helper.spawn(ModEntityTypes.PIGLIN_CHIEFTAIN.get(),
        7, FLOOR, 7);
    // The table comes from the server's reloadable registries, so the roll uses whatever loot data
    // is loaded.
    var table = level.getServer().reloadableRegistries().getLootTable(ResourceKey.create(
        Registries.LOOT_TABLE, CybeRo.id("entities/piglin_chieftain")));
    int hammers = 0;
    // At one in three, 300 rolls give about 100 hammers with a standard deviation near 8.2, so the
    // 70 to 130 band is about 3.7 deviations wide on each side.
    for (int i = 0; i < 300; i++) {
      // Each roll supplies the entity, its position and a generic damage source for the ENTITY
      // parameter set. No killer is given.
      var params = new LootParams.Builder(level)
          .withParameter(LootContextParams.THIS_ENTITY, chieftain)
          .withParameter(LootContextParams.ORIGIN, chieftain.position())
          .withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
          .create(LootContextParamSets.ENTITY);
      // A matching stack adds one, whatever its count.
      for (var stack : table.getRandomItems(params)) {
        if (stack.is(ModItems.CHIEFTAIN_HAMMER.get())) hammers++;
      }
    }
    // The chieftain served only as loot context. Discarding it removes it without a death.
    chieftain.discard();
    CybeRo.LOGGER.info("trophy test: {} hammers in 300 Chieftains", hammers);
    helper.assertTrue(hammers >= 70 && hammers <= 130,
        hammers + " hammers in 300 (about 100 meant)");
    helper.succeed();
  }

  @GameTest(template = ARENA, timeoutTicks = 40)
  public static void trophyWeaponsHitAndEnchantAsMeant(GameTestHelper helper) {
    var level = helper.getLevel();
    var axe = new ItemStack(ModItems.WARLORD_GREATAXE.get());
    var hammer = new ItemStack(ModItems.CHIEFTAIN_HAMMER.get());
    var scepter = new ItemStack(ModItems.ROYAL_SCEPTER.get());
    // Damage, speed, knockback, reach.
    check(helper, axe, 12, 0.8, 0, 0.5);
    check(helper, hammer, 10, 0.9, 1, 0);
    check(helper, scepter, 6, 1.6, 0, 0);
    // All five blades take Sharpness.
    var sharpness = level.registryAccess()
        .registryOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS);
    // The two longswords are checked only for Sharpness here.
    for (var item : new net.minecraft.world.item.Item[] {
        ModItems.WARLORD_GREATAXE.get(), ModItems.CHIEFTAIN_HAMMER.get(),
        ModItems.ROYAL_SCEPTER.get(), ModItems.IRON_LONGSWORD.get(),
        ModItems.DIAMOND_LONGSWORD.get()}) {
      helper.assertTrue(sharpness.canEnchant(new ItemStack(item)),
          item + " can't take Sharpness");
    }
    // The blunt hammer and scepter are still expected in the swords tag.
    helper.assertTrue(axe.is(ItemTags.AXES) && hammer.is(ItemTags.SWORDS)
            && scepter.is(ItemTags.SWORDS),
        "the trophies aren't in the axes / swords tags");
    // The axe disables shields; the blunt ones won't sweep.
    var foe = helper.spawn(
        net.minecraft.world.entity.EntityType.ZOMBIE, 7, FLOOR, 7);
    // The zombie is passed as both the shield's holder and the attacker.
    helper.assertTrue(axe.canDisableShield(
            new ItemStack(net.minecraft.world.item.Items.SHIELD), foe, foe),
        "the great axe doesn't disable shields");
    helper.assertTrue(!hammer.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.SWORD_SWEEP)
            && !scepter.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.SWORD_SWEEP),
        "a blunt weapon sweeps");
    // Each trophy's durability.
    helper.assertTrue(axe.getMaxDamage() == 2031 && hammer.getMaxDamage() == 1561
            && scepter.getMaxDamage() == 400,
        "their wear: " + axe.getMaxDamage() + " / " + hammer.getMaxDamage()
            + " / " + scepter.getMaxDamage());
    foe.discard();
    helper.succeed();
  }

  /** Checks a weapon's main-hand attributes, the base damage and speed included. */
  private static void check(GameTestHelper helper, ItemStack stack,
      double damage, double speed, double knockback, double reach) {
    // Damage and speed start at 1 and 4 so the sums match final values. Knockback and reach start
    // at 0, so reach is checked only as the added amount.
    double[] got = {1, 4, 0, 0};
    stack.forEachModifier(EquipmentSlotGroup.MAINHAND, (attr, mod) -> {
      if (attr.is(Attributes.ATTACK_DAMAGE)) got[0] += mod.amount();
      else if (attr.is(Attributes.ATTACK_SPEED)) got[1] += mod.amount();
      else if (attr.is(Attributes.ATTACK_KNOCKBACK)) got[2] += mod.amount();
      else if (attr.is(Attributes.ENTITY_INTERACTION_RANGE)) got[3] += mod.amount();
    });
    // A 0.01 tolerance absorbs floating error from fractional amounts such as -3.2.
    helper.assertTrue(Math.abs(got[0] - damage) < 0.01 && Math.abs(got[1] - speed) < 0.01
            && Math.abs(got[2] - knockback) < 0.01 && Math.abs(got[3] - reach) < 0.01,
        "" + stack.getItem() + ": damage " + got[0] + ", speed " + got[1]
            + ", knockback " + got[2] + ", reach " + got[3]);
  }
}
