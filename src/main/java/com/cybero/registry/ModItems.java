/*
 * Declares the mod's items on one deferred item register: spawn eggs for the mod's entities, block
 * items for blocks from ModBlocks, two longswords with extra reach, a crown and three trophy
 * weapons. Each field holds a DeferredItem whose supplier runs only when NeoForge fires item
 * registration, so no field may be dereferenced before then. Attributes are built as
 * ItemAttributeModifiers, adding mod-namespaced modifiers on top of the vanilla sword and axe
 * sets. Calling register loads the class, which runs every static initializer first, so all
 * entries are queued before the register is hooked to the bus.
 */
package com.cybero.registry;

import com.cybero.CybeRo;
import com.cybero.item.AshItem;
import com.cybero.item.BluntWeaponItem;
import com.cybero.item.CrownItem;
import com.cybero.item.TrophyTiers;

import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    /**
     * Every item in this mod goes through this register; the namespace must match the one
     * CybeRo.id uses so item ids and attribute modifier ids share a mod id.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("sundered_realms");

    /**
     * Each egg passes the entity type holder itself rather than calling get(), so the entity type
     * need not be registered yet when the egg is built; the two hex values are the egg's base and
     * spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PIGLIN_WARLORD_SPAWN_EGG = ITEMS.register(
            "piglin_warlord_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.PIGLIN_WARLORD, 0x2F2932, 0xF0BE28, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> PIGLIN_BERSERKER_SPAWN_EGG = ITEMS.register(
            "piglin_berserker_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.PIGLIN_BERSERKER, 0x592A10, 0xF0BE28, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> PIGLIN_CHIEFTAIN_SPAWN_EGG = ITEMS.register(
            "piglin_chieftain_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.PIGLIN_CHIEFTAIN, 0xF0BE28, 0x592A10, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> HOGLIN_RIDER_SPAWN_EGG = ITEMS.register(
            "hoglin_rider_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.HOGLIN_RIDER, 0xC66E55, 0xF9F3A4, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> GUARD_SPAWN_EGG = ITEMS.register(
            "guard_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.GUARD, 0x563C33, 0xC9C9C9, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> BUILDER_SPAWN_EGG = ITEMS.register(
            "builder_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.BUILDER, 0xB5824C, 0x563C33, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> KNIGHT_SPAWN_EGG = ITEMS.register(
            "knight_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.KNIGHT, 0xC2C2C2, 0x563C33, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> MOUNTED_KNIGHT_SPAWN_EGG = ITEMS.register(
            "mounted_knight_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.MOUNTED_KNIGHT, 0x7A5A3C, 0xC2C2C2, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> PRISONER_SPAWN_EGG = ITEMS.register(
            "prisoner_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.PRISONER, 0x5A5A5A, 0x9A6B4A, new Item.Properties()));

    /**
     * Built as a bare Item limited to stacks of one; no attributes or behaviour are attached to it
     * in this class.
     */
    public static final DeferredItem<Item> BUILDER_HAMMER = ITEMS.register("builder_hammer",
            () -> new Item(new Item.Properties().stacksTo(1)));

    // ── Fire dragon ───────────────────────────────────────────────
    public static final DeferredItem<DeferredSpawnEggItem> FIRE_DRAGON_SPAWN_EGG = ITEMS.register(
            "fire_dragon_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.FIRE_DRAGON, 0x6E1414, 0xE6A646, new Item.Properties()));

    /** Always rare, always fireproof. */
    public static final DeferredItem<BlockItem> FIRE_DRAGON_EGG = ITEMS.register(
            "fire_dragon_egg",
            () -> new BlockItem(ModBlocks.FIRE_DRAGON_EGG.get(),
                    new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

    /**
     * ModBlocks...get() runs inside the supplier, so it resolves during item registration, which
     * NeoForge runs after block registration; calling it at class load would fail because the
     * block holder would still be empty.
     */
    public static final DeferredItem<BlockItem> SCORCHED_EARTH = ITEMS.register(
            "scorched_earth",
            () -> new BlockItem(ModBlocks.SCORCHED_EARTH.get(), new Item.Properties()));

    /**
     * Takes the ash block like the plain block items around it, but is built through AshItem
     * rather than BlockItem.
     */
    public static final DeferredItem<AshItem> ASH = ITEMS.register("ash",
            () -> new AshItem(ModBlocks.ASH.get(), new Item.Properties()));

    public static final DeferredItem<BlockItem> CHARRED_LOG = ITEMS.register(
            "charred_log",
            () -> new BlockItem(ModBlocks.CHARRED_LOG.get(), new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> PLATE_KNIGHT_SPAWN_EGG = ITEMS.register(
            "plate_knight_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.PLATE_KNIGHT, 0x2A2A30, 0xC4983C, new Item.Properties()));

    /**
     * Shares the plate knight egg's base colour, so only the spot colour tells the two eggs apart.
     */
    public static final DeferredItem<DeferredSpawnEggItem> MOUNTED_PLATE_KNIGHT_SPAWN_EGG = ITEMS.register(
            "mounted_plate_knight_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.MOUNTED_PLATE_KNIGHT, 0x2A2A30, 0xC6C8CE,
                    new Item.Properties()));

    // ── Longswords — sword stats plus half a block of reach ───────
    private static SwordItem longsword(Tier tier) {
        // The damage modifier is 5 plus the tier's attack bonus and the speed modifier is -2.8,
        // both on top of the player's base 1 damage and 4 speed. Iron (bonus 2) gives 1 + 5 + 2 =
        // 8 damage at 4 - 2.8 = 1.2 attacks per second. withModifierAdded then appends a +0.5
        // entity interaction range modifier, so main-hand reach goes from the default 3 to 3.5
        // blocks.
        ItemAttributeModifiers attrs = SwordItem.createAttributes(tier, 5, -2.8F)
                .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
                        new AttributeModifier(CybeRo.id("longsword_reach"), 0.5,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
        // A fresh attribute set is built for each tier, but both swords carry the same
        // longsword_reach id; because it applies only in the main hand, the two can never stack on
        // one player.
        return new SwordItem(tier, new Item.Properties().attributes(attrs));
    }

    public static final DeferredItem<SwordItem> IRON_LONGSWORD = ITEMS.register("iron_longsword",
            () -> longsword(Tiers.IRON));
    /**
     * Diamond's tier bonus is one higher than iron's, so this sword deals 9 damage against the
     * iron one's 8; its speed and reach are the same.
     */
    public static final DeferredItem<SwordItem> DIAMOND_LONGSWORD = ITEMS.register("diamond_longsword",
            () -> longsword(Tiers.DIAMOND));

    // ── Throne room ───────────────────────────────────────────────
    public static final DeferredItem<DeferredSpawnEggItem> KING_SPAWN_EGG = ITEMS.register(
            "king_spawn_egg",
            () -> new DeferredSpawnEggItem(
                    ModEntityTypes.KING, 0x9C1F2A, 0xF0BE28, new Item.Properties()));

    public static final DeferredItem<BlockItem> THRONE = ITEMS.register("throne",
            () -> new BlockItem(ModBlocks.THRONE.get(), new Item.Properties()));

    /** Worn on the head for two points of armor — see {@link CrownItem}. */
    public static final DeferredItem<CrownItem> CROWN = ITEMS.register("crown",
            () -> new CrownItem(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .attributes(ItemAttributeModifiers.builder()
                            .add(Attributes.ARMOR,
                                    new AttributeModifier(CybeRo.id("crown_armor"), 2.0,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.HEAD)
                            .build())));

    // ── Trophy weapons ────────────────────────────────────────────

    /** Warlord trophy: heavy, slow, with extra reach, and fireproof. */
    public static final DeferredItem<AxeItem> WARLORD_GREATAXE = ITEMS.register(
            "warlord_greataxe",
            () -> new AxeItem(TrophyTiers.WARLORD, new Item.Properties()
                    .rarity(Rarity.EPIC)
                    .fireResistant()
                    .attributes(AxeItem.createAttributes(TrophyTiers.WARLORD, 11.0F, -3.2F)
                            .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
                                    new AttributeModifier(CybeRo.id("greataxe_reach"), 0.5,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND))));

    /** Chieftain's hammer: a blunt weapon with extra knockback. */
    public static final DeferredItem<BluntWeaponItem> CHIEFTAIN_HAMMER = ITEMS.register(
            "chieftain_hammer",
            () -> new BluntWeaponItem(TrophyTiers.CHIEFTAIN, new Item.Properties()
                    .rarity(Rarity.RARE)
                    .fireResistant()
                    .attributes(SwordItem.createAttributes(TrophyTiers.CHIEFTAIN, 9, -3.1F)
                            .withModifierAdded(Attributes.ATTACK_KNOCKBACK,
                                    new AttributeModifier(CybeRo.id("hammer_knockback"), 1.0,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND))));

    /**
     * Damage is 5 plus the ROYAL tier's bonus, at 4 - 2.4 = 1.6 attacks per second. The greataxe
     * above swings at 0.8 and the hammer at 0.9 per second. Unlike those two trophies, this one
     * adds no extra modifier and is not fire resistant.
     */
    public static final DeferredItem<BluntWeaponItem> ROYAL_SCEPTER = ITEMS.register(
            "royal_scepter",
            () -> new BluntWeaponItem(TrophyTiers.ROYAL, new Item.Properties()
                    .rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(TrophyTiers.ROYAL, 5, -2.4F))));

    /**
     * Private constructor, because the class only holds static registry entries.
     */
    private ModItems() {}

    /**
     * Call once with the mod event bus during mod construction. Calling it loads the class, so
     * every ITEMS.register above has already queued its entry, and DeferredRegister creates them
     * all when the item registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
