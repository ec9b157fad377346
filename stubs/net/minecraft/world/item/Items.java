// Stand-in for Minecraft's Items: the vanilla items the mod and host name, registered in BuiltInRegistries.ITEM (see README).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only this handful of the game's items, each under the default namespace as the class
 * loads, and fills three item tags in code, where the game fills them from data.
 */
public class Items {
    public static final Item AIR = registerBlock("air", new BlockItem(Blocks.AIR, new Item.Properties()));

    // Blocks as items
    public static final Item GOLD_BLOCK = registerBlock("gold_block", Blocks.GOLD_BLOCK);
    public static final Item OAK_PLANKS = registerBlock("oak_planks", Blocks.OAK_PLANKS);
    public static final Item COBBLESTONE = registerBlock("cobblestone", Blocks.COBBLESTONE);
    /**
     * A plain BlockItem for the standing banner alone, unlike the game's BannerItem, which places
     * the wall banner when used on a block's side.
     */
    public static final Item BLACK_BANNER = registerBlock("black_banner",
            new BlockItem(Blocks.BLACK_BANNER, new Item.Properties().stacksTo(16)));

    // Materials and food
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    /**
     * Cooked porkchop, beef, porkchop and mutton get no food properties here, so none of them can
     * be eaten, unlike the game.
     */
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties()));

    // Tools and weapons
    public static final Item WOODEN_SWORD = register("wooden_sword",
            new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item STONE_SWORD = register("stone_sword",
            new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item GOLDEN_SWORD = register("golden_sword",
            new SwordItem(Tiers.GOLD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final Item GOLDEN_AXE = register("golden_axe",
            new AxeItem(Tiers.GOLD, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.GOLD, 6.0F, -3.0F))));
    public static final Item IRON_SWORD = register("iron_sword",
            new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item IRON_SHOVEL = register("iron_shovel",
            new ShovelItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.5F, -3.0F))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe",
            new PickaxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item IRON_AXE = register("iron_axe",
            new AxeItem(Tiers.IRON, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword",
            new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    /**
     * A plain Item rather than the game's FlintAndSteelItem, so using it on a block lights no
     * fire.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));

    // Armour and riding gear
    public static final Item IRON_HELMET = register("iron_helmet",
            new ArmorItem(ArmorItem.Type.HELMET, 2, 9, SoundEvents.ARMOR_EQUIP_IRON,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15))));
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor",
            new AnimalArmorItem(5, AnimalArmorItem.BodyType.EQUESTRIAN, new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_HORSE_ARMOR = register("diamond_horse_armor",
            new AnimalArmorItem(11, AnimalArmorItem.BodyType.EQUESTRIAN, new Item.Properties().stacksTo(1)));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));

    static {
        // The vanilla item tags the host's checks read (the game's data pack puts these items in them).
        for (Item sword : new Item[] {WOODEN_SWORD, STONE_SWORD, GOLDEN_SWORD, IRON_SWORD, DIAMOND_SWORD}) {
            BuiltInRegistries.ITEM.addToTag(ItemTags.SWORDS, sword);
        }
        for (Item axe : new Item[] {GOLDEN_AXE, IRON_AXE}) {
            BuiltInRegistries.ITEM.addToTag(ItemTags.AXES, axe);
        }
        BuiltInRegistries.ITEM.addToTag(ItemTags.BOW_ENCHANTABLE, BOW);
    }

    private Items() {
    }

    private static Item registerBlock(String name, Block block) {
        return registerBlock(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item registerBlock(String name, BlockItem item) {
        return register(name, item);
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
