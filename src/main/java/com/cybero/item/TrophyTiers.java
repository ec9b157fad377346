/*
 * Three weapon tiers for the Tier interface, each fixing durability, mining speed, the block tag
 * it cannot harvest and its repair item, while damage bonus and enchantability are the same for
 * all.
 */
package com.cybero.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Tool tiers for trophy weapons.
 */
public enum TrophyTiers implements Tier {

    /**
     * 2031 uses and the netherite tag give WARLORD netherite-level durability and harvesting; it
     * and CHIEFTAIN repair with gold blocks, ROYAL with gold ingots.
     */
    WARLORD(2031, 12.0F, BlockTags.INCORRECT_FOR_NETHERITE_TOOL, Ingredient.of(Items.GOLD_BLOCK)),
    CHIEFTAIN(1561, 10.0F, BlockTags.INCORRECT_FOR_DIAMOND_TOOL, Ingredient.of(Items.GOLD_BLOCK)),
    ROYAL(400, 12.0F, BlockTags.INCORRECT_FOR_GOLD_TOOL, Ingredient.of(Items.GOLD_INGOT));

    private final int uses;
    private final float speed;
    private final TagKey<Block> incorrect;
    private final Ingredient repair;

    TrophyTiers(int uses, float speed, TagKey<Block> incorrect, Ingredient repair) {
        this.uses = uses;
        this.speed = speed;
        this.incorrect = incorrect;
        this.repair = repair;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        return 0.0F;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrect;
    }

    /**
     * Shared by all three tiers; a higher value gives better enchanting results.
     */
    @Override
    public int getEnchantmentValue() {
        return 22;
    }

    @Override
    public Ingredient getRepairIngredient() {
        return repair;
    }
}
