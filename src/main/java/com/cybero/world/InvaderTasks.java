/*
 * Static helpers that invading mobs call to fight, loot gold, set houses on fire, plant a banner
 * and appear, hop or vanish through portal effects. The class keeps no state of its own. The only
 * shared state lives in each thief's persistent data: a list of saved item stacks under STOLEN_KEY
 * and the pre-theft main-hand item under WEAPON_KEY. A theft runs through canReach or accessSpot,
 * then openContainer, then stealGold or stealGoldBlock, which both hand off to carry; deliver or
 * dropStolenGold later empties the haul. Fire placement is gated by firesAllowed: findFireSpot or
 * findFireSpotNear pick an air block that ignite then fills.
 */
package com.cybero.world;

import com.cybero.config.ServerConfig;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.entity.nether.NetherRiftEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Shared Overworld behaviours of the invaders: fighting, stealing gold,
 * lighting fires, planting the war banner and moving through rifts.
 *
 * <p>Stolen gold and the thief's original weapon are both kept in the mob's
 * persistent data. Stolen gold is dropped when the thief dies.
 */
public final class InvaderTasks {
    /**
     * Private so the class of static helpers is never instantiated.
     */
    private InvaderTasks() {
    }

    // ---- fighting ----------------------------------------------------------

    /** True if the mob has a target or an attack or anger memory. */
    public static boolean isFighting(Mob mob) {
        return mob.getTarget() != null
                || mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                || mob.getBrain().hasMemoryValue(MemoryModuleType.ANGRY_AT);
    }

    /**
     * Brains with a registered WALK_TARGET memory get the target with a close-enough distance of 1
     * block. Other mobs path directly, but only when their navigation is idle or the speed is
     * above 1. A call at speed 1.0 during an ongoing path therefore does nothing rather than
     * restarting it.
     */
    public static void walkTo(Mob mob, Vec3 target, float speed) {
        if (mob.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED)) {
            mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, speed, 1));
        } else if (mob.getNavigation().isDone() || speed > 1.0f) {
            mob.getNavigation().moveTo(target.x, target.y, target.z, speed);
        }
    }

    /**
     * Sets the target through whichever memory the mob's brain uses; when the
     * target is farther than 14 blocks the mob walks toward it instead.
     */
    public static void hunt(Mob mob, LivingEntity target) {
        // Squared distances avoid a square root: 14 * 14 = 196, so a target 10 blocks away (100)
        // counts as close and one 15 blocks away (225) does not.
        boolean close = mob.distanceToSqr(target) < 14 * 14;
        // ANGRY_AT is checked first, so a brain with both memories registered is driven through
        // anger. The 600-tick expiry is 30 seconds at 20 ticks per second. The final setTarget
        // branch ignores distance entirely.
        if (mob.getBrain().checkMemory(MemoryModuleType.ANGRY_AT, MemoryStatus.REGISTERED)) {
            if (close) {
                mob.getBrain().setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, target.getUUID(), 600L);
            } else {
                walkTo(mob, target.position(), 1.0f);
            }
        } else if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
            if (close) {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
            } else {
                walkTo(mob, target.position(), 1.0f);
            }
        } else {
            mob.setTarget(target);
        }
    }

    // ---- plunder -----------------------------------------------------------

    /** Persistent-data key of the list of stolen item stacks. */
    public static final String STOLEN_KEY = "sundered_realms.stolen_gold";

    /** Persistent-data key of the weapon held before the first theft. */
    private static final String WEAPON_KEY = "sundered_realms.weapon";

    /** Total nugget value of everything the thief has stolen. */
    public static int carriedNuggets(LivingEntity thief) {
        // A missing key gives an empty list, so a mob that never stole returns 0. An entry that
        // fails to parse adds 0 instead of aborting the sum.
        ListTag haul = thief.getPersistentData().getList(STOLEN_KEY, Tag.TAG_COMPOUND);
        int nuggets = 0;
        for (int i = 0; i < haul.size(); i++) {
            nuggets += ItemStack.parse(thief.registryAccess(), haul.getCompound(i))
                    .map(VillageScan::nuggetsOf).orElse(0);
        }
        return nuggets;
    }

    /**
     * Empties every gold item out of the container at {@code pos} into the
     * thief's haul. Returns the nugget value taken, or 0 if nothing was taken.
     */
    public static int stealGold(ServerLevel level, Mob thief, BlockPos pos) {
        // With mobGriefing off, or with no container block entity at pos, nothing is touched and 0
        // is returned.
        if (level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && level.getBlockEntity(pos) instanceof Container container) {
            // When the key is absent this list is new and not yet stored in the persistent data,
            // which is why carry writes it back under STOLEN_KEY.
            ListTag haul = thief.getPersistentData().getList(STOLEN_KEY, Tag.TAG_COMPOUND);
            int taken = 0;
            ItemStack best = ItemStack.EMPTY;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                int nuggets = VillageScan.nuggetsOf(stack);
                if (nuggets <= 0) continue;
                // The total counts the value of the whole stack, while the comparison below uses
                // one item of each stack. A large stack of cheap pieces therefore never outranks a
                // single more valuable item just by count.
                taken += nuggets;
                // The single most valuable item is what the thief shows in hand.
                if (best.isEmpty() || VillageScan.nuggetsOf(stack.copyWithCount(1)) > VillageScan.nuggetsOf(best)) {
                    best = stack.copyWithCount(1);
                }
                // The stack is saved with its full count before its slot is emptied, so the haul
                // holds exactly what left the container.
                haul.add(stack.save(level.registryAccess()));
                container.setItem(i, ItemStack.EMPTY);
            }
            // No gold in any slot means nothing was removed, so there is no setChanged call, no
            // swap of the held item and no sound.
            if (taken == 0) {
                return 0;
            }
            // Marks the block entity dirty so the emptied slots are saved with the chunk.
            container.setChanged();
            carry(level, thief, haul, best);
            return taken;
        }
        return 0;
    }

    /** Breaks a gold block and adds it to the thief's haul. Returns its nugget value, or 0. */
    public static int stealGoldBlock(ServerLevel level, Mob thief, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) && VillageScan.isGoldBlock(state)) {
            // Passing false means the broken block drops nothing; its item goes into the haul
            // instead.
            level.destroyBlock(pos, false, thief);
            ItemStack loot = new ItemStack(state.getBlock().asItem());
            ListTag haul = thief.getPersistentData().getList(STOLEN_KEY, Tag.TAG_COMPOUND);
            haul.add(loot.save(level.registryAccess()));
            carry(level, thief, haul, loot);
            // A fixed 81 is returned, nine ingots of nine nuggets each, whichever gold block was
            // broken.
            return 81;
        }
        return 0;
    }

    /**
     * Records the original weapon on the first theft, stores the haul, shows the best piece in
     * hand and plays the admiring sound to nearby players.
     */
    private static void carry(ServerLevel level, Mob thief, ListTag haul, ItemStack best) {
        CompoundTag data = thief.getPersistentData();
        // Remember the original main-hand item once, so deliver() can give it back.
        if (!data.contains(WEAPON_KEY)) {
            ItemStack weapon = thief.getMainHandItem();
            // An empty hand is still recorded as an empty compound. That keeps later thefts from
            // overwriting the entry with the gold now in hand, and deliver parses it back to an
            // empty stack.
            data.put(WEAPON_KEY, weapon.isEmpty() ? new CompoundTag() : weapon.save(level.registryAccess()));
        }
        data.put(STOLEN_KEY, haul);
        // Hold the most valuable piece unless something worth more is already in hand.
        ItemStack held = thief.getMainHandItem();
        // Strictly less-than, so a held item of equal value stays in hand.
        if (VillageScan.nuggetsOf(held) < VillageScan.nuggetsOf(best)) {
            thief.setItemSlot(EquipmentSlot.MAINHAND, best.copyWithCount(1));
        }
        // The held piece is a copy of a haul entry. A zero drop chance stops it being dropped on
        // death on top of the haul itself, which would duplicate it.
        thief.setDropChance(EquipmentSlot.MAINHAND, 0f);
        thief.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.PIGLIN_ADMIRING_ITEM,
                SoundSource.HOSTILE, 1f, 1f);
    }

    /** Clears the haul and puts the original weapon back in hand. */
    public static void deliver(Mob thief) {
        // Discards the haul without dropping anything. Called on a mob that never stole, it finds
        // no WEAPON_KEY and empties the main hand.
        CompoundTag data = thief.getPersistentData();
        data.remove(STOLEN_KEY);
        ItemStack weapon = data.contains(WEAPON_KEY)
                ? ItemStack.parseOptional(thief.registryAccess(), data.getCompound(WEAPON_KEY))
                : ItemStack.EMPTY;
        data.remove(WEAPON_KEY);
        thief.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // 0.085 is the vanilla default equipment drop chance, undoing the zero set in carry.
        thief.setDropChance(EquipmentSlot.MAINHAND, 0.085f);
    }

    /** Gold is not stolen through walls. */
    public static boolean canReach(ServerLevel level, Mob mob, BlockPos pos) {
        // The ray runs from the eyes to the block centre against collision shapes, and fluids do
        // not stop it.
        BlockHitResult hit = level.clip(new ClipContext(mob.getEyePosition(), Vec3.atCenterOf(pos),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        // Either nothing was hit or the first block hit is the target itself. Any other block in
        // between makes the spot unreachable.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }

    /**
     * Barrels show opening through their OPEN state property. Any other block, container or not,
     * gets block event 1 with parameter 1, which chests use as their viewer count to raise the
     * lid.
     */
    public static void openContainer(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BarrelBlock) {
            level.setBlock(pos, state.setValue(BarrelBlock.OPEN, true), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.8f, 0.9f);
        } else {
            level.blockEvent(pos, state.getBlock(), 1, 1);
            level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.8f, 0.9f);
        }
    }

    /**
     * Unlike openContainer, the non-barrel branch only fires for a container block entity;
     * parameter 0 lowers a chest lid.
     */
    public static void closeContainer(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BarrelBlock) {
            level.setBlock(pos, state.setValue(BarrelBlock.OPEN, false), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.8f, 0.9f);
        } else if (level.getBlockEntity(pos) instanceof Container) {
            level.blockEvent(pos, state.getBlock(), 1, 0);
            level.playSound(null, pos, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.8f, 0.9f);
        }
    }

    /** A free standing spot with solid floor next to a container, or null. */
    @Nullable
    public static BlockPos accessSpot(ServerLevel level, BlockPos pos) {
        // Only the four horizontal sides are tried, each at the container's level and then one
        // block lower. That makes at most eight candidates.
        BlockState state = level.getBlockState(pos);
        // The front side is tried first.
        List<Direction> directions = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction front = state.getValue(HorizontalDirectionalBlock.FACING);
            directions.remove(front);
            directions.add(0, front);
        }
        for (Direction direction : directions) {
            BlockPos side = pos.relative(direction);
            for (BlockPos feet : new BlockPos[]{side, side.below()}) {
                BlockPos floor = feet.below();
                // Feet and head blocks need empty collision shapes, so grass or flowers pass but
                // slabs do not. The floor must have a sturdy top face.
                if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) continue;
                if (!level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) continue;
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                return feet;
            }
        }
        return null;
    }

    /** Drops every stolen item at the thief's location and clears the haul. */
    public static void dropStolenGold(LivingEntity thief) {
        // Without a haul the method returns early. Otherwise each parsable stack is spawned as an
        // item entity at the thief, unparsable entries are skipped, and the key is removed.
        CompoundTag data = thief.getPersistentData();
        if (!data.contains(STOLEN_KEY)) {
            return;
        }
        ListTag haul = data.getList(STOLEN_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < haul.size(); i++) {
            ItemStack.parse(thief.registryAccess(), haul.getCompound(i)).ifPresent(thief::spawnAtLocation);
        }
        data.remove(STOLEN_KEY);
    }

    // ---- fire --------------------------------------------------------------

    public static boolean firesAllowed(ServerLevel level) {
        // When the server config is not loaded yet, fires count as allowed as long as mobGriefing
        // is on.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && (!ServerConfig.SPEC.isLoaded() || ServerConfig.INVADERS_START_FIRES.get());
    }

    /** An air spot beside a flammable house block within {@code radius} of {@code around}, or null. */
    @Nullable
    public static BlockPos findFireSpot(ServerLevel level, BlockPos around, int radius, RandomSource random) {
        // Up to 48 random columns are tried. With radius 6, nextInt(13) - 6 gives offsets from -6
        // to 6. A negative radius makes the bound zero or less, which nextInt rejects, so radius
        // must be at least 0.
        for (int i = 0; i < 48; i++) {
            int x = around.getX() + random.nextInt(radius * 2 + 1) - radius;
            int z = around.getZ() + random.nextInt(radius * 2 + 1) - radius;
            // The heightmap gives the first free Y above the surface, so dy from 1 to 8 checks the
            // top eight blocks of the column.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int dy = 1; dy <= 8; dy++) {
                BlockPos burning = new BlockPos(x, top - dy, z);
                if (!isHouseFuel(level, burning)) continue;
                // The random starting side plus the modulo visits all four sides in a rotated
                // order, so no direction is always favoured.
                int offset = random.nextInt(4);
                for (int side = 0; side < 4; side++) {
                    Direction direction = Direction.from2DDataValue((offset + side) % 4);
                    BlockPos spot = burning.relative(direction);
                    BlockPos solid = spot.below();
                    if (!level.getBlockState(spot).isAir()) continue;
                    if (!level.getBlockState(spot.above()).isAir()) continue;
                    if (!level.getBlockState(solid).isFaceSturdy(level, solid, Direction.UP)) continue;
                    // The spot needs air at the spot and above it, a sturdy floor, and fire
                    // placement allowed there.
                    if (!BaseFireBlock.canBePlacedAt(level, spot, Direction.NORTH)) continue;
                    return spot;
                }
            }
        }
        return null;
    }

    /** An air spot beside a flammable house block close to {@code pos}, or null. */
    @Nullable
    public static BlockPos findFireSpotNear(ServerLevel level, BlockPos pos, RandomSource random) {
        for (int i = 0; i < 20; i++) {
            // Offsets are -2 to 2 on x and z and -1 to 2 on y. Unlike findFireSpot, there is no
            // headroom or floor check, so placement rests on canBePlacedAt alone.
            BlockPos burning = pos.offset(random.nextInt(5) - 2, random.nextInt(4) - 1, random.nextInt(5) - 2);
            if (!isHouseFuel(level, burning)) continue;
            int offset = random.nextInt(4);
            for (int side = 0; side < 4; side++) {
                BlockPos spot = burning.relative(Direction.from2DDataValue((offset + side) % 4));
                if (!level.getBlockState(spot).isAir()) continue;
                if (!BaseFireBlock.canBePlacedAt(level, spot, Direction.NORTH)) continue;
                return spot;
            }
        }
        return null;
    }

    private static boolean isHouseFuel(ServerLevel level, BlockPos pos) {
        // Flammable, not leaves, and solid-rendering, so only full opaque blocks such as planks or
        // logs count as fuel.
        BlockState state = level.getBlockState(pos);
        return state.isFlammable(level, pos, Direction.UP)
                && !state.is(BlockTags.LEAVES)
                && state.isSolidRender(level, pos);
    }

    public static void ignite(ServerLevel level, BlockPos pos, @Nullable Mob by) {
        // The gate and the air test are repeated at placement time, so a spot found earlier that
        // has since filled in, or a rule change, simply does nothing.
        if (!firesAllowed(level) || !level.getBlockState(pos).isAir()) {
            return;
        }
        // getState chooses the fire variant for the block below. The sound pitch varies between
        // 0.8 and 1.2.
        level.setBlock(pos, BaseFireBlock.getState(level, pos), Block.UPDATE_ALL_IMMEDIATE);
        level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.HOSTILE, 1f,
                level.getRandom().nextFloat() * 0.4f + 0.8f);
        level.gameEvent(by, GameEvent.BLOCK_PLACE, pos);
        if (by != null) {
            by.swing(InteractionHand.MAIN_HAND, true);
        }
    }

    // ---- the war standard --------------------------------------------------

    /** The invaders' black, red and yellow piglin banner. */
    public static ItemStack warBanner(HolderLookup.Provider registries) {
        // lookupOrThrow fails if the pattern registry is absent. addIfRegistered skips any single
        // pattern that is missing. Later layers are drawn over earlier ones: gradient, then
        // piglin, then border.
        HolderGetter<BannerPattern> patterns = registries.lookupOrThrow(Registries.BANNER_PATTERN);
        ItemStack banner = new ItemStack(Items.BLACK_BANNER);
        banner.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                .addIfRegistered(patterns, BannerPatterns.GRADIENT_UP, DyeColor.RED)
                .addIfRegistered(patterns, BannerPatterns.PIGLIN, DyeColor.YELLOW)
                .addIfRegistered(patterns, BannerPatterns.BORDER, DyeColor.YELLOW)
                .build());
        banner.set(DataComponents.ITEM_NAME, Component.translatable("item.sundered_realms.piglin_war_banner"));
        // Hides the pattern list from the item tooltip, leaving the translated name and uncommon
        // rarity.
        banner.set(DataComponents.HIDE_ADDITIONAL_TOOLTIP, Unit.INSTANCE);
        banner.set(DataComponents.RARITY, Rarity.UNCOMMON);
        return banner;
    }

    public static boolean plantWarBanner(ServerLevel level, BlockPos pos, Vec3 lookingFrom) {
        // A standing banner is two blocks tall, so both pos and the block above must be air.
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) {
            return false;
        }
        // Yaw is the angle from the viewer to the banner centre, and the added 180 turns the
        // banner back toward the viewer. Example: viewer due south, so dx = 0 and dz = -1; atan2
        // gives -90, minus 90 is -180, plus 180 is 0, which is segment 0 of the 16.
        float yaw = (float) (Mth.atan2(pos.getZ() + 0.5 - lookingFrom.z, pos.getX() + 0.5 - lookingFrom.x)
                * Mth.RAD_TO_DEG) - 90.0f;
        BlockState state = Blocks.BLACK_BANNER.defaultBlockState()
                .setValue(BannerBlock.ROTATION, RotationSegment.convertToSegment(yaw + 180.0f));
        // canSurvive rejects a spot without supporting ground below.
        if (!state.canSurvive(level, pos)) {
            return false;
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        // fromItem copies the patterns and name from the war banner item with black as the base
        // colour. sendBlockUpdated pushes them to clients.
        if (level.getBlockEntity(pos) instanceof BannerBlockEntity banner) {
            banner.fromItem(warBanner(level.registryAccess()), DyeColor.BLACK);
            banner.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
        level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1f, 0.8f);
        return true;
    }

    // ---- places ------------------------------------------------------------

    /** A surface spot in the ring between the two radii, without fluid below and near the center's height. */
    public static Optional<BlockPos> groundSpot(ServerLevel level, BlockPos center, int minRadius, int maxRadius,
                                                 RandomSource random) {
        // Up to 16 tries. Angle and radius are both uniform, so with radii 10 and 20 every
        // distance from 10 to 20 is equally likely and points cluster toward the inner edge by
        // area.
        for (int i = 0; i < 16; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
            int x = center.getX() + Mth.floor(Math.cos(angle) * radius);
            int z = center.getZ() + Mth.floor(Math.sin(angle) * radius);
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Columns more than 8 blocks above or below the centre are skipped, as are columns
            // whose top block holds fluid.
            if (Math.abs(pos.getY() - center.getY()) > 8) continue;
            if (!level.getFluidState(pos.below()).isEmpty()) continue;
            return Optional.of(pos);
        }
        return Optional.empty();
    }

    // ---- rift travel -------------------------------------------------------

    /**
     * Spawns a fresh invader out of a rift, facing {@code toward}, together
     * with any passengers it comes with. Returns null if the entity could not
     * be created.
     */
    @Nullable
    public static Mob spawnFromRift(ServerLevel level, NetherRiftEntity rift,
                                    EntityType<? extends Mob> type, BlockPos toward) {
        // The spot is chosen inside the rift, the mob faces toward, and spawn finalisation runs
        // before the mob and its riders join the level with particles and sound.
        Mob mob = type.create(level);
        if (mob == null) {
            return null;
        }
        NetherRiftEntity.Size size = rift.getRiftSize();
        // Picks a crossing point at least 1.5 blocks in from each rift edge: with width 7 it lies
        // between minX + 1.5 and minX + 5.5, converted to world space by the rift's toWorld.
        double crossAt = size.minX() + 1.5 + level.getRandom().nextDouble() * (size.width - 3);
        Vec3 stepsOut = rift.toWorld(crossAt, 1, 0);
        float yaw = (float) (Mth.atan2(toward.getZ() - stepsOut.z, toward.getX() - stepsOut.x)
                * Mth.RAD_TO_DEG) - 90.0f;
        mob.moveTo(stepsOut.x, stepsOut.y, stepsOut.z, yaw, 0f);
        mob.setYHeadRot(yaw);
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(stepsOut)),
                MobSpawnType.EVENT, null);
        if (mob instanceof Piglin piglin) {
            piglin.setBaby(false); // finalize may roll a baby
        }
        // Persistence keeps the invader from despawning. It is marked and its range widened before
        // it is added to the level.
        mob.setPersistenceRequired();
        NetherInvaders.markInvader(mob);
        widenFollowRange(mob);
        level.addFreshEntityWithPassengers(mob);
        // Riders only exist after finalisation, so their follow range is widened here; only direct
        // passengers are visited.
        for (Entity passenger : mob.getPassengers()) {
            if (passenger instanceof LivingEntity rider) {
                widenFollowRange(rider);
            }
        }

        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                stepsOut.x, stepsOut.y + 1, stepsOut.z, 40, 0.4, 0.8, 0.4, 0.05);
        level.playSound(null, stepsOut.x, stepsOut.y, stepsOut.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.2f, 0.5f);
        return mob;
    }

    /** Raises the follow range to at least 48 blocks. */
    public static void widenFollowRange(LivingEntity mob) {
        // Only the base value is raised, so attribute modifiers still apply on top. A range
        // already at 48 or more is never lowered.
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (range != null && range.getBaseValue() < 48) {
            range.setBaseValue(48);
        }
    }

    /**
     * A close-range teleport onto solid, dry ground near the target. Returns
     * false if no free spot was found.
     */
    public static boolean hop(ServerLevel level, Mob mob, Vec3 target) {
        BlockPos near = BlockPos.containing(target);
        RandomSource random = level.getRandom();
        // The first try is the target block itself, then up to 23 random offsets of -3 to 3 on x
        // and z and -2 to 2 on y.
        for (int i = 0; i < 24; i++) {
            BlockPos to = i == 0 ? near : near.offset(
                    random.nextInt(7) - 3, random.nextInt(5) - 2, random.nextInt(7) - 3);
            BlockPos floor = to.below();
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                continue;
            }
            Vec3 dest = Vec3.atBottomCenterOf(to);
            // The mob's own box at the destination must be free of collisions and of any liquid.
            AABB box = mob.getDimensions(mob.getPose()).makeBoundingBox(dest);
            if (!(level.noCollision(mob, box) && !level.containsAnyLiquid(box))) {
                continue;
            }
            level.sendParticles(ParticleTypes.PORTAL, mob.getX(), mob.getY() + mob.getBbHeight() / 2,
                    mob.getZ(), 30, 0.3, mob.getBbHeight() / 3, 0.3, 0.6);
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.6f);
            mob.teleportTo(dest.x, dest.y, dest.z);
            // Stopping navigation drops the path computed from the old position.
            mob.getNavigation().stop();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, dest.x, dest.y + mob.getBbHeight() / 2,
                    dest.z, 30, 0.3, mob.getBbHeight() / 3, 0.3, 0.05);
            level.playSound(null, dest.x, dest.y, dest.z,
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.6f);
            return true;
        }
        return false;
    }

    /** Removes the entity and its passengers without a death, so nothing is dropped. */
    public static void vanish(ServerLevel level, Entity entity) {
        // discard removes the entities without dying, so no death drops or loot happen. Direct
        // passengers are discarded before the mount.
        level.sendParticles(ParticleTypes.PORTAL,
                entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(),
                30, 0.3, entity.getBbHeight() / 3, 0.3, 0.6);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.6f);
        for (Entity passenger : entity.getPassengers()) {
            passenger.discard();
        }
        entity.discard();
    }
}
