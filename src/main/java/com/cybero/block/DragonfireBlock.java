package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.entity.dragon.FirestormEntity;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModDamageTypes;
import com.cybero.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The dragon's fire: it burns on anything that can carry it, ages on scheduled ticks for 30 to 60
 * seconds, lights ordinary fire on what burns beside it, and leaves ash when it dies. Blue fire
 * comes from a soul dragon.
 */
public class DragonfireBlock extends BaseFireBlock {

    public static final MapCodec<DragonfireBlock> CODEC = simpleCodec(DragonfireBlock::new);
    public static final BooleanProperty BLUE = BooleanProperty.create("blue");
    /**
     * AGE runs from 0 to 15. tick() puts the fire out when it reaches 15.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    /** Damage per contact, as vanilla fire's. */
    private static final float FIRE_DAMAGE = 1.0F;

    public DragonfireBlock(BlockBehaviour.Properties properties) {
        super(properties, FIRE_DAMAGE);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0).setValue(BLUE, false));
    }

    /** Fresh dragonfire, blue or red. */
    public static BlockState of(boolean blue) {
        // The default state is used, so new fire always starts at age 0.
        return ModBlocks.DRAGONFIRE.get().defaultBlockState().setValue(BLUE, blue);
    }

    /** Whether dragonfire can burn here: the block below carries it and no fluid is in the way. */
    public static boolean canBurnAt(LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState support = level.getBlockState(below);
        // Any fluid at the spot rules the fire out. Otherwise the block below needs a sturdy top
        // face or a flammable one.
        return level.getFluidState(pos).isEmpty()
                && (support.isFaceSturdy(level, below, Direction.UP) || support.isFlammable(level, below, Direction.UP));
    }

    @Override
    protected MapCodec<? extends BaseFireBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canBurn(BlockState state) {
        // This returns true for every state, so no block is ruled out on this check.
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE, BLUE);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canBurnAt(level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // The fire gives way when its support is gone.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Every placement starts the aging clock.
        level.scheduleTick(pos, this, delay(level.getRandom()));
    }

    /** Ticks between ages: 16 ages of 40 to 75 ticks last 30 to 60 seconds, and age 15 ends within 100. */
    private static int delay(RandomSource random) {
        // nextInt(36) gives 0 to 35, so each step takes 40 to 75 ticks. Sixteen steps are 640 to
        // 1200 ticks.
        return 40 + random.nextInt(36);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This is checked again when the tick runs, since the support may have changed while the
        // tick waited.
        if (!canSurvive(state, level, pos)) {
            level.removeBlock(pos, false);
            return;
        }
        int age = state.getValue(AGE);
        // At the last age the fire dies.
        if (age >= 15) {
            level.removeBlock(pos, false);
            // It leaves one or two ash layers, since nextInt(2) is 0 or 1.
            AshLayerBlock.pile(level, pos, 1 + random.nextInt(2));
            return;
        }
        // Spreading is tried on every age step, before the age moves on.
        spread(level, pos, random);
        // Only about one age step in eight asks whether the blaze has grown into a firestorm.
        if (random.nextInt(8) == 0) {
            FirestormEntity.tryFromFire(level, pos);
        }
        // Age is below 15 here, so age + 1 stays inside AGE's range.
        level.setBlock(pos, state.setValue(AGE, age + 1), Block.UPDATE_ALL);
        level.scheduleTick(pos, this, delay(random));
    }

    /** Lights ordinary fire on one free spot beside something that burns. */
    private static void spread(ServerLevel level, BlockPos pos, RandomSource random) {
        // One of the six sides is tried, up and down included. Only an air block can catch.
        BlockPos target = pos.relative(Direction.getRandom(random));
        if (!level.getBlockState(target).isAir()) return;
        for (Direction side : Direction.values()) {
            BlockPos next = target.relative(side);
            // side.getOpposite() is the neighbour's face that looks back at the target.
            if (level.getBlockState(next).isFlammable(level, next, side.getOpposite())) {
                // BaseFireBlock.getState picks the ordinary fire that suits the spot.
                level.setBlock(target, BaseFireBlock.getState(level, target), Block.UPDATE_ALL);
                return;
            }
        }
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Dragon-fire damage, so the dragon's own rules (fire-immune mobs still burn) apply.
        if (!level.isClientSide()) {
            entity.hurt(level.damageSources().source(ModDamageTypes.DRAGON_FIRE), FIRE_DAMAGE);
        }
        // Ignition runs on both sides and is set to eight seconds on each contact.
        entity.igniteForSeconds(8.0F);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(3) != 0) return;
        level.addParticle(state.getValue(BLUE) ? ModParticles.SOUL_DRAGON_FLAME.get() : ModParticles.DRAGON_FLAME.get(),
                pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble() * 0.6, pos.getZ() + random.nextDouble(),
                0.0, 0.04, 0.0);
        // This smoke comes only after a flame was shown, so about one call in twelve gives smoke.
        if (random.nextInt(4) == 0) {
            level.addParticle(ModParticles.DRAGON_SMOKE.get(), pos.getX() + random.nextDouble(), pos.getY() + 0.8,
                    pos.getZ() + random.nextDouble(), 0.0, 0.05, 0.0);
        }
    }
}
