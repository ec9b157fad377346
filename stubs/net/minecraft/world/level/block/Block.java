// Stand-in for Minecraft's Block: states, placement and the block-side hooks the level calls (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds a block's state definition and default state, and gives each state a running id in two
 * shared tables that getId and stateById translate between. Static helpers scale pixel boxes to
 * unit shapes and test for full blocks and full faces by sampling a 16 by 16 grid. Others replace
 * or destroy neighbours and drop loot as item entities. The instance hooks are mostly empty
 * defaults for subclasses to override.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    public static final int UPDATE_LIMIT = 512;
    public static final Direction[] UPDATE_SHAPE_ORDER = {
            Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP};

    // Every block state gets a number when its block is made, as the game's state id map does.
    private static final List<BlockState> STATE_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_BY_STATE = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
        synchronized (STATE_BY_ID) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                // Ids follow construction order, so a block that is built but never registered
                // still takes ids, whereas the game numbers the states of its registered blocks.
                ID_BY_STATE.put(state, STATE_BY_ID.size());
                STATE_BY_ID.add(state);
            }
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public static int getId(@Nullable BlockState state) {
        if (state == null) {
            return 0;
        }
        Integer id = ID_BY_STATE.get(state);
        // A state with no id gives -1 here, whereas the game's getId gives 0.
        return id == null ? -1 : id;
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATE_BY_ID.size() ? STATE_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof net.minecraft.world.item.BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    public static boolean isInTag(Block block, TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag);
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Block> builtInRegistryHolder() {
        return (Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // minX, minY, minZ, maxX, maxY, maxZ over all boxes of a (non-empty) shape.
    public static double[] bounds(VoxelShape shape) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (AABB box : shape.toAabbs()) {
            b[0] = Math.min(b[0], box.minX);
            b[1] = Math.min(b[1], box.minY);
            b[2] = Math.min(b[2], box.minZ);
            b[3] = Math.max(b[3], box.maxX);
            b[4] = Math.max(b[4], box.maxY);
            b[5] = Math.max(b[5], box.maxZ);
        }
        return b;
    }

    // True when the shape fills the whole unit cube: checked on the 1/16 grid the game's shapes use.
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) {
            return false;
        }
        List<AABB> boxes = shape.toAabbs();
        // One box over the whole cube answers at once (the common full block); the grid is for the rest.
        for (AABB box : boxes) {
            if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) {
                return true;
            }
        }
        // Testing the centres of 4096 cells can miss gaps narrower than a cell, unlike the game's
        // exact shape comparison.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    if (!covers(boxes, (x + 0.5) / 16.0, (y + 0.5) / 16.0, (z + 0.5) / 16.0)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // True when the shape covers the whole face on the given side.
    public static boolean isFaceFull(VoxelShape shape, Direction direction) {
        if (shape.isEmpty()) {
            return false;
        }
        List<AABB> boxes = shape.toAabbs();
        List<AABB> touching = new ArrayList<>();
        for (AABB box : boxes) {
            double edge = switch (direction) {
                case DOWN -> box.minY;
                case UP -> 1.0 - box.maxY;
                case NORTH -> box.minZ;
                case SOUTH -> 1.0 - box.maxZ;
                case WEST -> box.minX;
                case EAST -> 1.0 - box.maxX;
            };
            if (edge <= 1.0E-7) {
                touching.add(box);
            }
        }
        // The face is sampled at 256 cell centres rather than compared exactly as the game does.
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                double u = (a + 0.5) / 16.0, v = (b + 0.5) / 16.0;
                boolean hit = switch (direction.getAxis()) {
                    case Y -> covers2(touching, u, v, 'y');
                    case Z -> covers2(touching, u, v, 'z');
                    case X -> covers2(touching, u, v, 'x');
                };
                if (!hit) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean covers(List<AABB> boxes, double x, double y, double z) {
        for (AABB box : boxes) {
            if (x >= box.minX && x <= box.maxX && y >= box.minY && y <= box.maxY && z >= box.minZ && z <= box.maxZ) {
                return true;
            }
        }
        return false;
    }

    private static boolean covers2(List<AABB> boxes, double u, double v, char normal) {
        for (AABB box : boxes) {
            boolean in = switch (normal) {
                case 'y' -> u >= box.minX && u <= box.maxX && v >= box.minZ && v <= box.maxZ;
                case 'z' -> u >= box.minX && u <= box.maxX && v >= box.minY && v <= box.maxY;
                default -> u >= box.minY && u <= box.maxY && v >= box.minZ && v <= box.maxZ;
            };
            if (in) {
                return true;
            }
        }
        return false;
    }

    // A changed neighbour state is stored; one that became air is destroyed (dropping, unless told not to).
    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos,
                                       int flags, int recursionLeft) {
        // recursionLeft is ignored here, whereas the game passes it on to destroyBlock and
        // setBlock.
        if (newState != oldState) {
            if (newState.isAir()) {
                if (!level.isClientSide()) {
                    level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0);
                }
            } else {
                level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        updateOrDestroy(oldState, newState, level, pos, flags, UPDATE_LIMIT);
    }

    // A block drops what its loot table (blocks/<id>) gives. No vanilla loot tables are shipped with the
    // stand-in: a block without one drops its own item, unless it has no loot.
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel serverLevel) || state.getBlock().properties().noLootTableSet()) {
            return;
        }
        LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(ResourceKey.create(
                Registries.LOOT_TABLE, BuiltInRegistries.BLOCK.getKey(state.getBlock()).withPrefix("blocks/")));
        if (table != LootTable.EMPTY) {
            LootParams params = new LootParams.Builder(serverLevel)
                    .withParameter(LootContextParams.BLOCK_STATE, state)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                    .withParameter(LootContextParams.TOOL, tool)
                    .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                    .create(LootContextParamSets.BLOCK);
            table.getRandomItems(params).forEach(stack -> popResource(level, pos, stack));
            return;
        }
        Item item = state.getBlock().asItem();
        if (item != Items.AIR) {
            popResource(level, pos, new ItemStack(item));
        }
    }

    // Drops a stack as an item entity near the middle of the block (server side only).
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The block-drop game rule is not checked here, and the spawn height is not lowered by
        // half an item's height as it is in the game.
        if (level.isClientSide() || stack.isEmpty()) {
            return;
        }
        RandomSource random = level.getRandom();
        double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (random.nextDouble() - 0.5) * 0.5;
        double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.5;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    // Carries over every property this block shares with the other state (facing, part, rotation...).
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final BlockState withPropertiesOf(BlockState other) {
        BlockState state = defaultBlockState();
        for (Property<?> property : other.getBlock().getStateDefinition().getProperties()) {
            if (state.hasProperty(property)) {
                state = state.setValue((Property) property, (Comparable) other.getValue(property));
            }
        }
        return state;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /**
     * Returns the state without the game's break particles, piglin anger or destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    // NeoForge's positional sound type: the plain one unless a block says otherwise.
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return getSoundType(state);
    }

    // NeoForge's fire facts, answered from the fire block's burn table (FireBlock).
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getFlammability(state, level, pos, direction) > 0;
    }

    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return FireBlock.burnOdds(state);
    }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return FireBlock.igniteOdds(state);
    }

    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }


    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
