// Stand-in for Minecraft's FireBlock: ageing, spreading fire with the game's burn table (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FireBlock extends BaseFireBlock {
    public static final MapCodec<FireBlock> CODEC = simpleCodec(FireBlock::new);
    public static final int MAX_AGE = 15;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    // The game's burn table: how readily a block catches (ignite) and how fast it burns away (burn).
    private static final Map<Block, Integer> IGNITE_ODDS = new HashMap<>();
    private static final Map<Block, Integer> BURN_ODDS = new HashMap<>();

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties, 1.0f);
        registerDefaultState(defaultBlockState().setValue(AGE, 0).setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(UP, false));
    }

    @Override
    public MapCodec<FireBlock> codec() {
        return CODEC;
    }

    /**
     * The tables are static here, so every FireBlock shares one burn table, while the game keeps
     * one per fire block.
     */
    public void setFlammable(Block block, int encouragement, int flammability) {
        IGNITE_ODDS.put(block, encouragement);
        BURN_ODDS.put(block, flammability);
    }

    static int burnOdds(BlockState state) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return 0;
        }
        return BURN_ODDS.getOrDefault(state.getBlock(), 0);
    }

    static int igniteOdds(BlockState state) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return 0;
        }
        return IGNITE_ODDS.getOrDefault(state.getBlock(), 0);
    }

    private static BooleanProperty sideProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> null;
        };
    }

    @Override
    protected boolean canBurn(BlockState state) {
        return igniteOdds(state) > 0;
    }

    // On a sturdy or burnable floor fire stands plain; otherwise it clings to the burnable sides.
    public BlockState getStateForPlacement(BlockGetter level, BlockPos pos) {
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        if (!canBurn(below) && !below.isFaceSturdy(level, belowPos, Direction.UP)) {
            BlockState state = defaultBlockState();
            for (Direction direction : Direction.values()) {
                BooleanProperty side = sideProperty(direction);
                if (side != null) {
                    state = state.setValue(side, level.getBlockState(pos.relative(direction))
                            .isFlammable(level, pos.relative(direction), direction.getOpposite()));
                }
            }
            return state;
        }
        return defaultBlockState();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP) || isValidFireLocation(level, pos);
    }

    private boolean isValidFireLocation(BlockGetter level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos side = pos.relative(direction);
            if (level.getBlockState(side).isFlammable(level, side, direction.getOpposite())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return canSurvive(state, level, pos) ? getStateWithAge(level, pos, state.getValue(AGE))
                : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        level.scheduleTick(pos, this, getFireTickDelay(level.getRandom()));
    }

    private static int getFireTickDelay(RandomSource random) {
        return 30 + random.nextInt(10);
    }

    private BlockState getStateWithAge(LevelAccessor level, BlockPos pos, int age) {
        BlockState state = getState(level, pos);
        return state.is(Blocks.FIRE) ? state.setValue(AGE, age) : state;
    }

    // The game's fire step: age, burn out without fuel, burn neighbours away, and spread to air
    // beside burnable blocks (weather and the difficulty weigh in as they do in the game).
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.scheduleTick(pos, this, getFireTickDelay(random));
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)) {
            return;
        }
        if (!state.canSurvive(level, pos)) {
            level.removeBlock(pos, false);
            return;
        }
        BlockState below = level.getBlockState(pos.below());
        // The game asks the dimension's infiniburn block tag instead of naming these two blocks,
        // so it can also differ by dimension, as bedrock does in the End.
        boolean infinite = below.is(Blocks.NETHERRACK) || below.is(Blocks.MAGMA_BLOCK);
        int age = state.getValue(AGE);
        if (!infinite && level.isRaining() && isNearRain(level, pos) && random.nextFloat() < 0.2f + age * 0.03f) {
            level.removeBlock(pos, false);
            return;
        }
        int newAge = Math.min(MAX_AGE, age + random.nextInt(3) / 2);
        if (age != newAge) {
            state = state.setValue(AGE, newAge);
            level.setBlock(pos, state, Block.UPDATE_INVISIBLE);
        }
        if (!infinite) {
            if (!isValidFireLocation(level, pos)) {
                BlockPos belowPos = pos.below();
                if (!level.getBlockState(belowPos).isFaceSturdy(level, belowPos, Direction.UP) || age > 3) {
                    level.removeBlock(pos, false);
                }
                return;
            }
            if (age == MAX_AGE && random.nextInt(4) == 0 && !canBurn(level.getBlockState(pos.below()))) {
                level.removeBlock(pos, false);
                return;
            }
        }
        // The game takes 50 off each of these chances in biomes tagged for increased fire burnout;
        // this stub uses the plain values everywhere.
        checkBurnOut(level, pos.east(), 300, random, age);
        checkBurnOut(level, pos.west(), 300, random, age);
        checkBurnOut(level, pos.below(), 250, random, age);
        checkBurnOut(level, pos.above(), 250, random, age);
        checkBurnOut(level, pos.north(), 300, random, age);
        checkBurnOut(level, pos.south(), 300, random, age);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 4; dy++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    int chance = 100;
                    if (dy > 1) {
                        chance += (dy - 1) * 100;
                    }
                    BlockPos target = pos.offset(dx, dy, dz);
                    int odds = getIgniteOddsAt(level, target);
                    if (odds > 0) {
                        // The game halves this spread value in biomes tagged for increased fire
                        // burnout; the stub does not.
                        int spread = (odds + 40 + level.getDifficulty().getId() * 7) / (age + 30);
                        if (spread > 0 && random.nextInt(chance) <= spread
                                && (!level.isRaining() || !isNearRain(level, target))) {
                            int spreadAge = Math.min(MAX_AGE, age + random.nextInt(5) / 4);
                            level.setBlock(target, getStateWithAge(level, target, spreadAge), Block.UPDATE_ALL);
                        }
                    }
                }
            }
        }
    }

    private static boolean isNearRain(Level level, BlockPos pos) {
        return level.isRainingAt(pos) || level.isRainingAt(pos.west()) || level.isRainingAt(pos.east())
                || level.isRainingAt(pos.north()) || level.isRainingAt(pos.south());
    }

    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age) {
        BlockState target = level.getBlockState(pos);
        int odds = target.getFlammability(level, pos, Direction.UP);
        if (random.nextInt(chance) < odds) {
            if (random.nextInt(age + 10) < 5 && !level.isRainingAt(pos)) {
                int newAge = Math.min(age + random.nextInt(5) / 4, MAX_AGE);
                level.setBlock(pos, getStateWithAge(level, pos, newAge), Block.UPDATE_ALL);
            } else {
                // The game gives a block that catches fire its catch-fire handling here, which
                // primes TNT; this stub only removes the block.
                level.removeBlock(pos, false);
            }
        }
    }

    // Only air catches: then the most eager burnable neighbour decides.
    private int getIgniteOddsAt(LevelReader level, BlockPos pos) {
        if (!level.isEmptyBlock(pos)) {
            return 0;
        }
        int odds = 0;
        for (Direction direction : Direction.values()) {
            BlockPos side = pos.relative(direction);
            odds = Math.max(level.getBlockState(side).getFireSpreadSpeed(level, side, direction.getOpposite()), odds);
        }
        return odds;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE, NORTH, EAST, SOUTH, WEST, UP);
    }
}
