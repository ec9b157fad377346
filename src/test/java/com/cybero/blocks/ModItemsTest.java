/*
 * Checks the mod's items along the paths a player's hand takes: each spawn egg is used on the
 * ground through the server game mode and the mob it makes is inspected, each weapon is held for a
 * tick so the player's attributes take up its modifiers, and abilities, tags, durability and
 * repair ingredients are read from fresh stacks. Each test starts at TestGame.freshSite, and
 * assertWields empties the main hand and ticks again afterwards, so later tests start from the
 * player's base values.
 */
package com.cybero.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.entity.nether.HoglinRiderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.item.TrophyTiers;
import com.cybero.registry.ModItems;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import org.junit.jupiter.api.Test;

/** The mod's items in a player's hands: spawn eggs, the longswords and the trophy weapons. */
class ModItemsTest {

    @Test
    void everySpawnEggSpawnsItsMobThroughItsFinalizeSpawn() {
        BlockPos site = TestGame.freshSite();
        ServerPlayer player = TestGame.GAME.player;
        // Keeps every registered item that is a SpawnEggItem; the count of 13 below has to change
        // whenever an egg is added to or removed from the registry.
        List<SpawnEggItem> eggs = ModItems.ITEMS.getEntries().stream()
                .filter(item -> item.get() instanceof SpawnEggItem).map(item -> (SpawnEggItem) item.get()).toList();
        assertEquals(13, eggs.size());
        for (int i = 0; i < eggs.size(); i++) {
            // Each egg gets its own spot 32 blocks further east (32, 64, up to 416 for the
            // thirteenth), one block down so the click lands on the ground, which keeps each
            // 8-block search box clear of the previous mob.
            BlockPos ground = site.offset(32 * (i + 1), -1, 0);
            // With an empty stack the egg reports its default type, which filters the entities
            // found below.
            EntityType<?> type = eggs.get(i).getType(ItemStack.EMPTY);
            ItemStack egg = new ItemStack(eggs.get(i));
            player.setItemInHand(InteractionHand.MAIN_HAND, egg);
            // The hit is on the top face's centre with Direction.UP, so the mob is placed on top
            // of the clicked block.
            player.gameMode.useItemOn(player, player.serverLevel(), egg, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground).add(0.0, 0.5, 0.0), Direction.UP, ground, false));
            List<Entity> spawned = TestGame.level().getEntities((Entity) null, new AABB(ground).inflate(8.0),
                    entity -> entity.getType() == type);
            // Exactly one mob of the egg's type must appear; the type's name tells which egg
            // failed.
            assertEquals(1, spawned.size(), type.toString());
            Entity mob = spawned.get(0);
            // What finalizeSpawn alone gives them: the rider's piglin, the dragon's name, the guard's gear.
            if (mob instanceof HoglinRiderEntity) assertTrue(mob.getFirstPassenger() instanceof Piglin);
            if (mob instanceof FireDragonEntity dragon) assertFalse(dragon.getDragonName().isEmpty());
            if (mob instanceof GuardEntity guard) assertFalse(guard.getMainHandItem().isEmpty());
            // Discarding self and passengers also removes the rider's piglin, so no mob outlives
            // its turn in the loop.
            mob.getSelfAndPassengers().toList().forEach(Entity::discard);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theWeaponsCarryTheirTiersAndModifiersIntoThePlayersHand() {
        // Only moves the player; nothing here depends on where it stands.
        TestGame.freshSite();
        // Player base values: 1 damage, 4 attacks a second, 3 blocks of reach; the modifiers add the
        // tier's bonus (iron 2, diamond 3, the trophy tiers none). Knockback is the hand's modifier.
        assertWields(ModItems.IRON_LONGSWORD.get(), Tiers.IRON, 8.0, 1.2, 3.5, 0.0);
        // From the expected numbers: iron 8 is 1 base, 2 tier and 5 from the longsword, diamond 9
        // is 1, 3 and the same 5; speed 1.2 means the longswords take 2.8 off the base 4, and
        // reach 3.5 adds half a block.
        assertWields(ModItems.DIAMOND_LONGSWORD.get(), Tiers.DIAMOND, 9.0, 1.2, 3.5, 0.0);
        // The greataxe's 12 is 1 base plus 11 of its own, since trophy tiers add nothing; 0.8
        // means 3.2 off the attack speed.
        assertWields(ModItems.WARLORD_GREATAXE.get(), TrophyTiers.WARLORD, 12.0, 0.8, 3.5, 0.0);
        // Reach 3.0 means the hammer leaves reach at the base; its knockback of 1 is the only
        // nonzero one of the five.
        assertWields(ModItems.CHIEFTAIN_HAMMER.get(), TrophyTiers.CHIEFTAIN, 10.0, 0.9, 3.0, 1.0);
        assertWields(ModItems.ROYAL_SCEPTER.get(), TrophyTiers.ROYAL, 6.0, 1.6, 3.0, 0.0);
        assertEquals(2031, new ItemStack(ModItems.WARLORD_GREATAXE.get()).getMaxDamage());
        assertEquals(400, new ItemStack(ModItems.ROYAL_SCEPTER.get()).getMaxDamage());
        // The warlord tier repairs with gold blocks, while the royal tier takes gold ingots but
        // not blocks.
        assertTrue(TrophyTiers.WARLORD.getRepairIngredient().test(new ItemStack(Items.GOLD_BLOCK)));
        assertTrue(TrophyTiers.ROYAL.getRepairIngredient().test(new ItemStack(Items.GOLD_INGOT)));
        assertFalse(TrophyTiers.ROYAL.getRepairIngredient().test(new ItemStack(Items.GOLD_BLOCK)));
    }

    @Test
    void bluntWeaponsNeitherSweepNorStripWhereBladesDo() {
        TestGame.freshSite();
        ItemStack hammer = new ItemStack(ModItems.CHIEFTAIN_HAMMER.get());
        ItemStack sceptre = new ItemStack(ModItems.ROYAL_SCEPTER.get());
        assertFalse(hammer.canPerformAction(ItemAbilities.SWORD_SWEEP));
        assertFalse(sceptre.canPerformAction(ItemAbilities.SWORD_SWEEP));
        assertFalse(hammer.canPerformAction(ItemAbilities.AXE_STRIP));
        assertTrue(new ItemStack(ModItems.IRON_LONGSWORD.get()).canPerformAction(ItemAbilities.SWORD_SWEEP));
        assertTrue(new ItemStack(ModItems.WARLORD_GREATAXE.get()).canPerformAction(ItemAbilities.AXE_STRIP));
    }

    @Test
    void theSwordAndAxeTagsHoldTheModsWeapons() {
        TestGame.freshSite();
        for (Item sword : new Item[] {ModItems.IRON_LONGSWORD.get(), ModItems.DIAMOND_LONGSWORD.get(),
                ModItems.CHIEFTAIN_HAMMER.get(), ModItems.ROYAL_SCEPTER.get()}) {
            assertTrue(new ItemStack(sword).is(ItemTags.SWORDS), sword.toString());
        }
        assertTrue(new ItemStack(ModItems.WARLORD_GREATAXE.get()).is(ItemTags.AXES));
        assertFalse(new ItemStack(ModItems.WARLORD_GREATAXE.get()).is(ItemTags.SWORDS));
    }

    /** Puts the weapon in the player's main hand for a tick and reads what the player then has. */
    private static void assertWields(Item weapon, Tier tier, double damage, double speed, double reach, double knockback) {
        ServerPlayer player = TestGame.GAME.player;
        // The cast throws if the weapon is not a TieredItem, so every weapon passed in must be
        // one.
        assertEquals(tier, ((TieredItem) weapon).getTier());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
        // The tick lets the player's attributes take up the held stack's modifiers before they are
        // read.
        TestGame.run("tick 1");
        try {
            assertAttribute(damage, player, Attributes.ATTACK_DAMAGE);
            assertAttribute(speed, player, Attributes.ATTACK_SPEED);
            assertAttribute(reach, player, Attributes.ENTITY_INTERACTION_RANGE);
            // Knockback is summed from the stack's own main-hand modifiers rather than read off
            // the player; the one-element array lets the lambda add to it.
            double[] added = new double[1];
            player.getMainHandItem().forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                if (attribute.equals(Attributes.ATTACK_KNOCKBACK)) added[0] += modifier.amount();
            });
            assertEquals(knockback, added[0]);
        } finally {
            // Runs even when an assertion fails, and the tick drops the modifiers, so the next
            // call starts from the base values again.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestGame.run("tick 1");
        }
    }

    private static void assertAttribute(double expected, ServerPlayer player, Holder<Attribute> attribute) {
        // The 1.0E-4 tolerance absorbs double rounding, as in 4 minus 2.8 for the longsword's
        // speed.
        assertEquals(expected, player.getAttributeValue(attribute), 1.0E-4, attribute.toString());
    }
}
