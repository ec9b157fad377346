/*
 * Declares the mod's custom blocks through one deferred block register in the "sundered_realms"
 * namespace. Each entry pairs a block class with a properties chain built lazily inside a
 * supplier. Several light-level, map-color and view-blocking lambdas read block-state properties
 * that the block classes declare: DragonfireBlock.BLUE, ScorchedEarthBlock.HOT,
 * AshLayerBlock.LAYERS, CharredLogBlock.STAGE and AshenLeavesBlock.SMOLDERING. Each class must
 * keep that property in its state definition, because getValue on a missing property throws when
 * the lambda runs. No block exists until register hooks the register onto the mod event bus.
 */
package com.cybero.registry;

import com.cybero.block.AshLayerBlock;
import com.cybero.block.AshenLeavesBlock;
import com.cybero.block.CharredLogBlock;
import com.cybero.block.DragonSealBlock;
import com.cybero.block.DragonfireBlock;
import com.cybero.block.FireDragonEggBlock;
import com.cybero.block.ScorchedEarthBlock;
import com.cybero.block.ThroneBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder: the fields are initialized when the class loads, but each one only records a
 * supplier in BLOCKS. The block objects themselves are made later, when the block registry is
 * built.
 */
public final class ModBlocks {

    /**
     * createBlocks gives a block-specific register whose register calls return DeferredBlock
     * handles. The property lambdas in the suppliers are evaluated only at registration time, not
     * at class load. Per-state functions run for each block state: scorched earth gives light 6
     * when HOT is true and 0 otherwise. Dragonfire's map color is COLOR_LIGHT_BLUE when BLUE is
     * set and FIRE otherwise. Ash blocks view once LAYERS is at least AshLayerBlock.MAX_HEIGHT.
     * The dragon seal's hardness of -1 makes it unbreakable by mining, and it has no loot table.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("sundered_realms");

    /**
     * Fire dragon egg — red, faintly glowing (light level 4), cannot be pushed.
     */
    public static final DeferredBlock<FireDragonEggBlock> FIRE_DRAGON_EGG =
            BLOCKS.register("fire_dragon_egg", () -> new FireDragonEggBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_RED)
                            .strength(3.0f, 9.0f) // hardness 3, explosion 9
                            .lightLevel(state -> 4)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)
                            .sound(SoundType.STONE)
            ));

    /**
     * Dragon seal block — dark and unbreakable, emits light level 7, no mob spawns on it.
     */
    public static final DeferredBlock<DragonSealBlock> DRAGON_SEAL =
            BLOCKS.register("dragon_seal", () -> new DragonSealBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(-1.0f, 3600000.0f) // unbreakable
                            .noLootTable()
                            .lightLevel(state -> 7)
                            .sound(SoundType.DEEPSLATE_BRICKS)
                            .pushReaction(PushReaction.BLOCK)
                            .isValidSpawn((state, level, pos, entityType) -> false)
            ));

    /**
     * Dragonfire block — replaceable, no collision, full light.
     * Map color turns light blue when the BLUE property is set.
     */
    public static final DeferredBlock<DragonfireBlock> DRAGONFIRE =
            BLOCKS.register("dragonfire", () -> new DragonfireBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(state -> state.getValue(DragonfireBlock.BLUE) ? MapColor.COLOR_LIGHT_BLUE : MapColor.FIRE)
                            .replaceable()
                            .noCollission()
                            .instabreak()
                            .lightLevel(state -> 15)
                            .sound(SoundType.WOOL)
                            .pushReaction(PushReaction.DESTROY)
                            .noLootTable()
            ));

    /**
     * Scorched earth — dead black terrain; glows (light level 6) while HOT.
     */
    public static final DeferredBlock<ScorchedEarthBlock> SCORCHED_EARTH =
            BLOCKS.register("scorched_earth", () -> new ScorchedEarthBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(0.6f)
                            .sound(SoundType.GRAVEL)
                            .randomTicks()
                            .lightLevel(state -> state.getValue(ScorchedEarthBlock.HOT) ? 6 : 0)
            ));

    /**
     * Ash — fine gray layer; blocks view once it reaches 8 layers.
     */
    public static final DeferredBlock<AshLayerBlock> ASH =
            BLOCKS.register("ash", () -> new AshLayerBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_LIGHT_GRAY)
                            .replaceable()
                            .forceSolidOff()
                            .randomTicks()
                            .strength(0.1f)
                            .sound(SoundType.SAND)
                            .isViewBlocking((state, level, pos) -> state.getValue(AshLayerBlock.LAYERS) >= AshLayerBlock.MAX_HEIGHT)
                            .pushReaction(PushReaction.DESTROY)
            ));

    /**
     * Charred log — blackened log.
     * Burning: light level 12. Smoldering: light level 5. Otherwise: light level 0.
     */
    public static final DeferredBlock<CharredLogBlock> CHARRED_LOG =
            BLOCKS.register("charred_log", () -> new CharredLogBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(1.5f)
                            .sound(SoundType.WOOD)
                            .randomTicks()
                            .lightLevel(state -> switch (state.getValue(CharredLogBlock.STAGE)) {
                                // STAGE is an enum property; the BURNING stage gives the brightest
                                // charred log, light 12.
                                case BURNING -> 12;
                                // The SMOLDERING stage gives light 5, between burning and the
                                // unlit stages.
                                case SMOLDERING -> 5;
                                // Every other stage constant falls here and gives no light, so the
                                // switch expression stays exhaustive without naming each constant.
                                default -> 0;
                            })
            ));

    /**
     * Ashen leaves — gray leaves, no mob spawns, never suffocate or block view;
     * light level 3 while smoldering.
     */
    public static final DeferredBlock<AshenLeavesBlock> ASHEN_LEAVES =
            BLOCKS.register("ashen_leaves", () -> new AshenLeavesBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(0.1f)
                            .sound(SoundType.AZALEA_LEAVES)
                            .randomTicks()
                            .noOcclusion()
                            .isValidSpawn((state, level, pos, entityType) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false)
                            .noLootTable()
                            .pushReaction(PushReaction.DESTROY)
                            .lightLevel(state -> state.getValue(AshenLeavesBlock.SMOLDERING) ? 3 : 0)
            ));

    /**
     * Throne — wooden seat; cannot be pushed and can be ignited by lava.
     */
    public static final DeferredBlock<ThroneBlock> THRONE =
            BLOCKS.register("throne", () -> new ThroneBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BROWN)
                            .strength(2.5f, 6.0f)
                            .sound(SoundType.WOOD)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)
                            .ignitedByLava()
            ));

    /**
     * Private constructor; the class is used only through its static members and is never
     * instantiated.
     */
    private ModBlocks() {}

    /**
     * Call this during mod construction with the mod event bus. Otherwise no block is registered,
     * and the DeferredBlock handles, along with anything built from them, have nothing to resolve
     * to.
     */
    public static void register(IEventBus modEventBus) {
        // Hands the register to the bus, so its entries are created when the block registry event
        // fires.
        BLOCKS.register(modEventBus);
    }
}
