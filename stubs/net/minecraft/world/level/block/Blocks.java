// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the stand-in world use, registered by id (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registers a set of vanilla blocks under the default namespace in field order. The static block
 * then fills block tags from fixed lists and gives the fire block its burn and ignite odds. Shared
 * property builders cover planks, plants, flowers and beds.
 */
public class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of()
            .replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5f, 6.0f)));
    /**
     * A plain Block here, whereas the game's grass block has a snowy state and random ticks.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GRASS).strength(0.6f).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0f, 6.0f)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(planks(MapColor.WOOD)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(planks(MapColor.PODZOL)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(-1.0f, 3600000.0f).noLootTable()
            .isValidSpawn((state, level, pos, type) -> false)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0f)
            .pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY)));
    /**
     * No random ticks here, whereas the game's lava has them.
     */
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0f).lightLevel(state -> 15)
            .pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY)));
    /**
     * Sand, red sand and gravel are plain blocks here that do not fall, unlike the game's.
     */
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).strength(0.5f).sound(SoundType.SAND)));
    public static final Block RED_SAND = register("red_sand", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE).strength(0.5f).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of()
            .mapColor(state -> state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y ? MapColor.WOOD : MapColor.PODZOL)
            .strength(2.0f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).strength(0.2f).randomTicks().sound(SoundType.GRASS).noOcclusion()
            .isValidSpawn((state, level, pos, type) -> false).isSuffocating((state, level, pos) -> false)
            .isViewBlocking((state, level, pos) -> false).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.NONE).strength(0.3f).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((state, level, pos, type) -> false).isRedstoneConductor((state, level, pos) -> false)
            .isSuffocating((state, level, pos) -> false).isViewBlocking((state, level, pos) -> false)));
    public static final Block WHITE_BED = register("white_bed", bed(DyeColor.WHITE, MapColor.SNOW));
    public static final Block RED_BED = register("red_bed", bed(DyeColor.RED, MapColor.COLOR_RED));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(plant().replaceable()
            .ignitedByLava()) {
        @Override
        protected MapCodec<? extends BushBlock> codec() {
            return MapCodec.unit(() -> this);
        }
    });
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable()
            .ignitedByLava()));
    /**
     * Flowers here are plain BushBlocks, not the game's FlowerBlock.
     */
    public static final Block DANDELION = register("dandelion", flower());
    public static final Block POPPY = register("poppy", flower());
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD).requiresCorrectToolForDrops().strength(3.0f, 6.0f).sound(SoundType.METAL)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0f, 6.0f).sound(SoundType.METAL)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIAMOND).requiresCorrectToolForDrops().strength(5.0f, 6.0f).sound(SoundType.METAL)));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD).requiresCorrectToolForDrops().strength(5.0f, 6.0f)));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0f, 1200.0f)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0f, 1200.0f)
            .lightLevel(state -> 10)));
    public static final Block FIRE = register("fire", new FireBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(state -> 15)
            .sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * A plain full block here, with no moisture state and no lowered shape as in the game.
     */
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(3.0f).sound(SoundType.WOOD).noOcclusion().ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1f)
            .requiresCorrectToolForDrops().sound(SoundType.SNOW)
            .isViewBlocking((state, level, pos) -> state.getValue(SnowLayerBlock.LAYERS) >= 8)
            .pushReaction(PushReaction.DESTROY)));
    /**
     * Ice, packed ice and frosted ice lack the game's 0.98 friction here, so they are not
     * slippery.
     */
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).strength(0.5f).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((state, level, pos, type) -> false)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(0.2f).sound(SoundType.SNOW)));
    public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.CLAY).strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).forceSolidOn().strength(2.0f, 3.0f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.NETHER).requiresCorrectToolForDrops().strength(0.4f)));
    /**
     * No random ticks here, whereas the game's portal has them.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0f).sound(SoundType.GLASS).lightLevel(state -> 11)
            .pushReaction(PushReaction.BLOCK)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5f, 6.0f)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.2f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_RED).strength(0.2f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.2f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block IRON_BARS = register("iron_bars", new Block(BlockBehaviour.Properties.of()
            .requiresCorrectToolForDrops().strength(5.0f, 6.0f).sound(SoundType.METAL).noOcclusion()) {
        // The centre post; connections to neighbours are not modelled.
        private static final VoxelShape POST = Block.box(7.0, 0.0, 7.0, 9.0, 16.0, 9.0);

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return POST;
        }
    });
    public static final Block CHAIN = register("chain", new RotatedPillarBlock(BlockBehaviour.Properties.of()
            .forceSolidOn().requiresCorrectToolForDrops().strength(5.0f, 6.0f).sound(SoundType.CHAIN).noOcclusion()) {
        private static final VoxelShape Y_AXIS = Block.box(6.5, 0.0, 6.5, 9.5, 16.0, 9.5);
        private static final VoxelShape Z_AXIS = Block.box(6.5, 6.5, 0.0, 9.5, 9.5, 16.0);
        private static final VoxelShape X_AXIS = Block.box(0.0, 6.5, 6.5, 16.0, 9.5, 9.5);

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return switch (state.getValue(AXIS)) {
                case X -> X_AXIS;
                case Z -> Z_AXIS;
                default -> Y_AXIS;
            };
        }
    });
    /**
     * A plain Block here, with none of the game's per-side attachment states.
     */
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).replaceable().noCollission().strength(0.2f).sound(SoundType.GRASS)
            .ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).forceSolidOn().strength(2.0f, 3.0f).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * A plain Block here, without the game's facing and age states or pod shapes.
     */
    public static final Block COCOA = register("cocoa", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).strength(0.2f, 3.0f).sound(SoundType.WOOD).noOcclusion()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(BlockBehaviour.Properties
            .ofLegacyCopy(COBBLESTONE).forceSolidOn()));
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).strength(0.1f).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BLACK_BANNER = register("black_banner", new BannerBlock(DyeColor.BLACK,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).forceSolidOn().noCollission().strength(1.0f)
                    .sound(SoundType.WOOD).ignitedByLava()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).strength(0.5f).sound(SoundType.GLASS)));
    /**
     * A plain full block here, whereas the game's path is slightly lower.
     */
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.65f).sound(SoundType.GRASS)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of()
            .replaceable().noCollission().noLootTable().pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block here, so standing on it does no harm, whereas the game's magma block hurts
     * entities.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.NETHER).requiresCorrectToolForDrops().lightLevel(state -> 3).strength(0.5f)));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).strength(0.5f).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((state, level, pos, type) -> false)));
    public static final Block BARREL = register("barrel", new BarrelBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * Uses the metal sound here, whereas the game's bell uses the anvil sound.
     */
    public static final Block BELL = register("bell", new BellBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD).forceSolidOn().requiresCorrectToolForDrops().strength(5.0f)
            .sound(SoundType.METAL).pushReaction(PushReaction.DESTROY)));
    public static final Block JIGSAW = register("jigsaw", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops().strength(-1.0f, 3600000.0f)
            .noLootTable()));
    /**
     * A plain Block here, without the game's hive block entity or honey level.
     */
    public static final Block BEE_NEST = register("bee_nest", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_YELLOW).strength(0.3f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PODZOL).strength(0.7f).sound(SoundType.WOOD).noOcclusion()
            .isSuffocating((state, level, pos) -> false).isViewBlocking((state, level, pos) -> false)
            .ignitedByLava()));
    /**
     * A plain Block here, without the game's sinking, freezing or bucket pickup.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).strength(0.25f).sound(SoundType.SNOW).noCollission()
            .isRedstoneConductor((state, level, pos) -> false)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GREEN).strength(0.1f).sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block WHEAT = register("wheat", new CropBlock(plant().randomTicks()));

    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties
            .ofLegacyCopy(COBBLESTONE)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties
            .ofLegacyCopy(STONE_BRICKS)));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(
            COBBLESTONE.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(COBBLESTONE)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(BlockBehaviour.Properties
            .ofLegacyCopy(COBBLESTONE)));
    // The nether's own sound types are not part of the stand-in: wood and stone sounds stand for them.
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.CRIMSON_NYLIUM).requiresCorrectToolForDrops().strength(0.4f).randomTicks()));
    public static final Block CRIMSON_STEM = register("crimson_stem", new RotatedPillarBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.CRIMSON_STEM).strength(2.0f).sound(SoundType.WOOD)));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.CRIMSON_STEM).strength(2.0f, 3.0f).sound(SoundType.WOOD)));
    public static final Block WARPED_PLANKS = register("warped_planks", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WARPED_STEM).strength(2.0f, 3.0f).sound(SoundType.WOOD)));
    public static final Block CRIMSON_SLAB = register("crimson_slab", new SlabBlock(BlockBehaviour.Properties
            .ofLegacyCopy(CRIMSON_PLANKS)));
    public static final Block CRIMSON_FENCE = register("crimson_fence", new FenceBlock(BlockBehaviour.Properties
            .ofLegacyCopy(CRIMSON_PLANKS).forceSolidOn()));
    public static final Block CRIMSON_STAIRS = register("crimson_stairs", new StairBlock(
            CRIMSON_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(CRIMSON_PLANKS)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BROWN).strength(0.5f).sound(SoundType.SAND)));
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(1.5f, 6.0f)));
    public static final Block BLACKSTONE_STAIRS = register("blackstone_stairs", new StairBlock(
            BLACKSTONE.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(BLACKSTONE)));
    public static final Block BLACKSTONE_WALL = register("blackstone_wall", new WallBlock(BlockBehaviour.Properties
            .ofLegacyCopy(BLACKSTONE).forceSolidOn()));
    public static final Block BLACKSTONE_SLAB = register("blackstone_slab", new SlabBlock(BlockBehaviour.Properties
            .ofLegacyCopy(BLACKSTONE).strength(2.0f, 6.0f)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(
            BlockBehaviour.Properties.ofLegacyCopy(BLACKSTONE).strength(1.5f, 6.0f)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(BlockBehaviour.Properties
            .ofLegacyCopy(BLACKSTONE)));

    static {
        // Each tag holds exactly the blocks listed here, whereas the game loads its tags from data
        // with many more members.
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK);
        tag(BlockTags.SAND, SAND, RED_SAND);
        tag(BlockTags.LOGS, OAK_LOG, CRIMSON_STEM);
        tag(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, CRIMSON_PLANKS, WARPED_PLANKS);
        tag(BlockTags.WOODEN_STAIRS, CRIMSON_STAIRS);
        tag(BlockTags.WOODEN_SLABS, CRIMSON_SLAB);
        tag(BlockTags.WOODEN_FENCES, OAK_FENCE, CRIMSON_FENCE);
        tag(BlockTags.LOGS_THAT_BURN, OAK_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.FIRE, FIRE);
        tag(BlockTags.BEDS, WHITE_BED, RED_BED);
        tag(BlockTags.BANNERS, BLACK_BANNER);
        tag(BlockTags.CROPS, WHEAT);
        tag(BlockTags.DOORS, OAK_DOOR);
        tag(BlockTags.FENCES, OAK_FENCE, CRIMSON_FENCE);
        tag(BlockTags.WALLS, COBBLESTONE_WALL, BLACKSTONE_WALL);
        tag(BlockTags.SMALL_FLOWERS, DANDELION, POPPY);
        tag(BlockTags.DRAGON_IMMUNE, BEDROCK, OBSIDIAN, CRYING_OBSIDIAN, IRON_BARS, JIGSAW);
        tag(BlockTags.INCORRECT_FOR_GOLD_TOOL, OBSIDIAN, CRYING_OBSIDIAN, DIAMOND_BLOCK, GOLD_BLOCK,
                RAW_GOLD_BLOCK, IRON_BLOCK);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, COBBLESTONE_WALL, STONE_BRICKS, OBSIDIAN,
                CRYING_OBSIDIAN, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, RAW_GOLD_BLOCK, NETHERRACK, MAGMA_BLOCK, ICE,
                PACKED_ICE, FROSTED_ICE, IRON_BARS, CHAIN, BELL, MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS, COBBLESTONE_STAIRS,
                COBBLESTONE_SLAB, CRIMSON_NYLIUM, BLACKSTONE, BLACKSTONE_STAIRS, BLACKSTONE_WALL, BLACKSTONE_SLAB,
                POLISHED_BLACKSTONE_BRICKS, GILDED_BLACKSTONE);
        tag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, OAK_PLANKS, SPRUCE_PLANKS, CHEST, BARREL, OAK_DOOR,
                OAK_FENCE, OAK_FENCE_GATE, BEE_NEST, BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, MUSHROOM_STEM, COCOA,
                VINE, BLACK_BANNER, MANGROVE_ROOTS, WHITE_BED, RED_BED, CRIMSON_STEM, CRIMSON_PLANKS, WARPED_PLANKS,
                CRIMSON_SLAB, CRIMSON_FENCE, CRIMSON_STAIRS);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, GRAVEL, SAND, RED_SAND, CLAY, SNOW,
                SNOW_BLOCK, DIRT_PATH, FARMLAND, POWDER_SNOW, SOUL_SOIL);

        FireBlock fire = (FireBlock) FIRE;
        fire.setFlammable(OAK_PLANKS, 5, 20);
        fire.setFlammable(SPRUCE_PLANKS, 5, 20);
        fire.setFlammable(OAK_FENCE, 5, 20);
        fire.setFlammable(OAK_FENCE_GATE, 5, 20);
        fire.setFlammable(OAK_LOG, 5, 5);
        fire.setFlammable(OAK_LEAVES, 30, 60);
        fire.setFlammable(BEE_NEST, 30, 20);
        fire.setFlammable(VINE, 15, 100);
        fire.setFlammable(SHORT_GRASS, 60, 100);
        fire.setFlammable(TALL_GRASS, 60, 100);
        fire.setFlammable(DANDELION, 60, 100);
        fire.setFlammable(POPPY, 60, 100);
        fire.setFlammable(WHITE_CARPET, 60, 20);
        fire.setFlammable(MOSS_CARPET, 5, 100);
        fire.setFlammable(MANGROVE_ROOTS, 5, 20);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) {
            BuiltInRegistries.BLOCK.addToTag(tag, block);
        }
    }

    private static BlockBehaviour.Properties planks(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(2.0f, 3.0f).sound(SoundType.WOOD).ignitedByLava();
    }

    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()
                .sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY);
    }

    private static Block flower() {
        return new BushBlock(plant()) {
            @Override
            protected MapCodec<? extends BushBlock> codec() {
                return MapCodec.unit(() -> this);
            }
        };
    }

    // Foot in the dye colour, head like wool, as the game colours beds on maps.
    private static Block bed(DyeColor color, MapColor footColor) {
        return new BedBlock(color, BlockBehaviour.Properties.of()
                .mapColor(state -> state.getValue(BedBlock.PART) == BedPart.FOOT ? footColor : MapColor.WOOL)
                .sound(SoundType.WOOD).strength(0.2f).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY));
    }

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
