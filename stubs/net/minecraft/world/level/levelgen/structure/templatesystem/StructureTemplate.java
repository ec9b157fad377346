// Stand-in for Minecraft's StructureTemplate: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    /** The data version the game writes into saved templates (1.21.1). */
    private static final int DATA_VERSION = 3955;

    private final List<List<StructureBlockInfo>> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public StructureTemplate() {
    }

    public Vec3i getSize() {
        return this.size;
    }

    /** The blocks of the first palette, template-relative (plumbing for tests and the launcher). */
    public List<StructureBlockInfo> blocks() {
        return this.palettes.isEmpty() ? List.of() : List.copyOf(this.palettes.get(0));
    }

    public List<StructureEntityInfo> entities() {
        return List.copyOf(this.entityInfoList);
    }

    /** Copies the blocks (and, if asked, the non-player entities) of a box of the world into this template. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, @Nullable Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return;
        }
        BlockPos end = pos.offset(size).offset(-1, -1, -1);
        BlockPos min = new BlockPos(Math.min(pos.getX(), end.getX()), Math.min(pos.getY(), end.getY()), Math.min(pos.getZ(), end.getZ()));
        BlockPos max = new BlockPos(Math.max(pos.getX(), end.getX()), Math.max(pos.getY(), end.getY()), Math.max(pos.getZ(), end.getZ()));
        this.size = size;
        List<StructureBlockInfo> infos = new ArrayList<>();
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos at = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(at);
                    if (toIgnore != null && state.is(toIgnore)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.getBlockEntity(at);
                    CompoundTag nbt = blockEntity != null ? blockEntity.saveWithId(level.registryAccess()) : null;
                    infos.add(new StructureBlockInfo(at.subtract(min), state, nbt));
                }
            }
        }
        this.palettes.clear();
        this.palettes.add(ordered(infos));
        this.entityInfoList.clear();
        if (withEntities) {
            AABB box = new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
            for (Entity entity : level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player))) {
                Vec3 relative = new Vec3(entity.getX() - min.getX(), entity.getY() - min.getY(), entity.getZ() - min.getZ());
                CompoundTag tag = new CompoundTag();
                entity.save(tag);
                // For a painting, the game takes its own hanging position relative to the box.
                // This stub uses the block its position falls in for every entity.
                BlockPos blockPos = entity.blockPosition().subtract(min);
                this.entityInfoList.add(new StructureEntityInfo(relative, blockPos, tag));
            }
        }
    }

    /**
     * The order the game keeps: solid blocks first, then blocks with block entities, then the rest
     * (so attached blocks are placed after what holds them), each by y, then x, then z.
     */
    private static List<StructureBlockInfo> ordered(List<StructureBlockInfo> infos) {
        Comparator<StructureBlockInfo> byPos = Comparator.<StructureBlockInfo>comparingInt(i -> i.pos().getY())
                .thenComparingInt(i -> i.pos().getX()).thenComparingInt(i -> i.pos().getZ());
        List<StructureBlockInfo> full = new ArrayList<>();
        List<StructureBlockInfo> withEntity = new ArrayList<>();
        List<StructureBlockInfo> other = new ArrayList<>();
        for (StructureBlockInfo info : infos) {
            if (info.nbt() != null) {
                withEntity.add(info);
            } else if (info.state().blocksMotion()) {
                full.add(info);
            } else {
                other.add(info);
            }
        }
        full.sort(byPos);
        withEntity.sort(byPos);
        other.sort(byPos);
        List<StructureBlockInfo> all = new ArrayList<>(full);
        all.addAll(withEntity);
        all.addAll(other);
        return all;
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos startPos) {
        return getBoundingBox(startPos, settings.getRotation(), settings.getRotationPivot(), settings.getMirror());
    }

    public BoundingBox getBoundingBox(BlockPos startPos, Rotation rotation, BlockPos pivot, Mirror mirror) {
        Vec3i far = this.size.offset(-1, -1, -1);
        BlockPos a = transform(BlockPos.ZERO, mirror, rotation, pivot);
        BlockPos b = transform(BlockPos.ZERO.offset(far), mirror, rotation, pivot);
        return BoundingBox.fromCorners(a, b).move(startPos);
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /**
     * Mirrors a template position (LEFT_RIGHT flips z, FRONT_BACK flips x), then turns it about the
     * pivot in the xz plane; a clockwise quarter turn about the origin maps (x, z) to (-z, x).
     */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** The same transform for a point inside a block (entity positions); a block spans [0, 1). */
    public static Vec3 transform(Vec3 vec, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = vec.x;
        double y = vec.y;
        double z = vec.z;
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = 1.0 - z;
            case FRONT_BACK -> x = 1.0 - x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3((double) (px - pz) + z, y, (double) (px + pz + 1) - x);
            case CLOCKWISE_90 -> new Vec3((double) (px + pz + 1) - z, y, (double) (pz - px) + x);
            case CLOCKWISE_180 -> new Vec3((double) (px + px + 1) - x, y, (double) (pz + pz + 1) - z);
            default -> mirrored ? new Vec3(x, y, z) : vec;
        };
    }

    /** The blocks of one kind, moved to where the template would put them at {@code pos} (states unturned). */
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        if (this.palettes.isEmpty()) {
            return out;
        }
        for (StructureBlockInfo info : this.palettes.get(0)) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(pos), info.state(), info.nbt()));
            }
        }
        return out;
    }

    /**
     * Moves every block to its world position and runs the settings' processors over it in order;
     * a processor returning null drops the block. States are left unturned.
     */
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos offset, BlockPos pos,
            StructurePlaceSettings settings, List<StructureBlockInfo> infos, @Nullable StructureTemplate template) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo original : infos) {
            BlockPos world = calculateRelativePosition(settings, original.pos()).offset(offset);
            StructureBlockInfo current = new StructureBlockInfo(world, original.state(),
                    original.nbt() != null ? original.nbt().copy() : null);
            Iterator<StructureProcessor> processors = settings.getProcessors().iterator();
            while (current != null && processors.hasNext()) {
                // After this loop, the game gives each processor one more pass over the whole
                // processed list through finalizeProcessing; this stub has no such pass.
                current = processors.next().processBlock(level, offset, pos, original, current, settings);
            }
            if (current != null) {
                out.add(current);
            }
        }
        return out;
    }

    /**
     * Places the processed, turned blocks that fall inside the settings' box (all if none), loads
     * their block entities, then the entities. False when the template is empty.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (this.palettes.isEmpty()) {
            return false;
        }
        // The game picks the palette through the settings, by a fixed index or at random from the
        // position. This stub always places the first palette.
        List<StructureBlockInfo> blocks = this.palettes.get(0);
        if ((blocks.isEmpty() && (settings.isIgnoreEntities() || this.entityInfoList.isEmpty()))
                || this.size.getX() < 1 || this.size.getY() < 1 || this.size.getZ() < 1) {
            return false;
        }
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : processBlockInfos(level, offset, pos, settings, blocks, this)) {
            BlockPos at = info.pos();
            if (box != null && !box.isInside(at)) {
                continue;
            }
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            // The random argument goes unused here. The game draws a loot table seed from it for
            // each randomizable container it fills. Before setting the block, it also clears any
            // old block entity at this spot, which this stub does not.
            if (level.setBlock(at, state, flags) && info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(at);
                if (blockEntity != null) {
                    CompoundTag nbt = info.nbt().copy();
                    nbt.putInt("x", at.getX());
                    nbt.putInt("y", at.getY());
                    nbt.putInt("z", at.getZ());
                    blockEntity.loadWithComponents(nbt, level.registryAccess());
                }
            }
        }
        if (!settings.isIgnoreEntities()) {
            placeEntities(level, offset, settings);
        }
        return true;
    }

    private void placeEntities(ServerLevelAccessor level, BlockPos offset, StructurePlaceSettings settings) {
        BoundingBox box = settings.getBoundingBox();
        for (StructureEntityInfo info : this.entityInfoList) {
            BlockPos at = transform(info.blockPos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).offset(offset);
            if (box != null && !box.isInside(at)) {
                continue;
            }
            Vec3 v = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot())
                    .add(offset.getX(), offset.getY(), offset.getZ());
            CompoundTag tag = info.nbt().copy();
            ListTag posTag = new ListTag();
            posTag.add(DoubleTag.valueOf(v.x));
            posTag.add(DoubleTag.valueOf(v.y));
            posTag.add(DoubleTag.valueOf(v.z));
            tag.put("Pos", posTag);
            tag.remove("UUID");
            // The game wraps this call and treats any exception as no entity. Here an exception
            // passes out of placeInWorld.
            Optional<Entity> created = EntityType.create(tag, level.getLevel());
            created.ifPresent(entity -> {
                // The game asks the entity itself through Entity.rotate and Entity.mirror, which
                // entity types may override. This stub applies one formula to every entity.
                float yRot = turnedYRot(entity.getYRot(), settings.getMirror(), settings.getRotation());
                entity.moveTo(v.x, v.y, v.z, yRot, entity.getXRot());
                level.addFreshEntityWithPassengers(entity);
            });
        }
    }

    /** An entity's facing after the template's mirror and rotation, as the game turns it. */
    private static float turnedYRot(float yRot, Mirror mirror, Rotation rotation) {
        float mirrored = switch (mirror) {
            case LEFT_RIGHT -> -yRot;
            case FRONT_BACK -> 180.0F - yRot;
            default -> yRot;
        };
        float wrapped = mirrored % 360.0F;
        return switch (rotation) {
            case CLOCKWISE_90 -> wrapped + 90.0F;
            case CLOCKWISE_180 -> wrapped + 180.0F;
            case COUNTERCLOCKWISE_90 -> wrapped + 270.0F;
            default -> wrapped;
        };
    }

    /** Writes the template in the game's structure file layout (palette, blocks, entities, size). */
    public CompoundTag save(CompoundTag tag) {
        ListTag blocks = new ListTag();
        if (this.palettes.isEmpty()) {
            tag.put("blocks", blocks);
            tag.put("palette", new ListTag());
        } else {
            List<List<BlockState>> paletteStates = new ArrayList<>();
            for (int p = 0; p < this.palettes.size(); p++) {
                paletteStates.add(new ArrayList<>());
            }
            List<StructureBlockInfo> first = this.palettes.get(0);
            for (int i = 0; i < first.size(); i++) {
                StructureBlockInfo info = first.get(i);
                CompoundTag block = new CompoundTag();
                block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
                block.putInt("state", idFor(paletteStates.get(0), info.state()));
                if (info.nbt() != null) {
                    block.put("nbt", info.nbt());
                }
                blocks.add(block);
                for (int p = 1; p < this.palettes.size(); p++) {
                    idFor(paletteStates.get(p), this.palettes.get(p).get(i).state());
                }
            }
            tag.put("blocks", blocks);
            if (paletteStates.size() == 1) {
                tag.put("palette", statesTag(paletteStates.get(0)));
            } else {
                ListTag all = new ListTag();
                for (List<BlockState> states : paletteStates) {
                    all.add(statesTag(states));
                }
                tag.put("palettes", all);
            }
        }
        ListTag entities = new ListTag();
        for (StructureEntityInfo info : this.entityInfoList) {
            CompoundTag entity = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(info.pos().x));
            pos.add(DoubleTag.valueOf(info.pos().y));
            pos.add(DoubleTag.valueOf(info.pos().z));
            entity.put("pos", pos);
            entity.put("blockPos", ints(info.blockPos().getX(), info.blockPos().getY(), info.blockPos().getZ()));
            if (info.nbt() != null) {
                entity.put("nbt", info.nbt());
            }
            entities.add(entity);
        }
        tag.put("entities", entities);
        tag.put("size", ints(this.size.getX(), this.size.getY(), this.size.getZ()));
        // The game stamps its own current data version here, while this stub always writes this
        // fixed constant.
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }

    private static int idFor(List<BlockState> states, BlockState state) {
        int index = states.indexOf(state);
        if (index >= 0) {
            return index;
        }
        states.add(state);
        return states.size() - 1;
    }

    private static ListTag statesTag(List<BlockState> states) {
        ListTag list = new ListTag();
        for (BlockState state : states) {
            list.add(NbtUtils.writeBlockState(state));
        }
        return list;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) {
            list.add(IntTag.valueOf(v));
        }
        return list;
    }

    /** Reads a template written in the game's structure file layout. */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        this.palettes.clear();
        this.entityInfoList.clear();
        ListTag sizeTag = tag.getList("size", 3);
        this.size = sizeTag.size() >= 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        ListTag blockList = tag.getList("blocks", 10);
        if (tag.contains("palettes", 9)) {
            ListTag all = tag.getList("palettes", 9);
            for (int i = 0; i < all.size(); i++) {
                loadPalette(blocks, all.getList(i), blockList);
            }
        } else {
            loadPalette(blocks, tag.getList("palette", 10), blockList);
        }
        ListTag entities = tag.getList("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            ListTag pos = entity.getList("pos", 6);
            ListTag blockPos = entity.getList("blockPos", 3);
            if (entity.contains("nbt")) {
                this.entityInfoList.add(new StructureEntityInfo(
                        new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)),
                        new BlockPos(blockPos.getInt(0), blockPos.getInt(1), blockPos.getInt(2)),
                        entity.getCompound("nbt")));
            }
        }
    }

    private void loadPalette(HolderGetter<Block> blocks, ListTag paletteTag, ListTag blockList) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            states.add(NbtUtils.readBlockState(blocks, paletteTag.getCompound(i)));
        }
        List<StructureBlockInfo> infos = new ArrayList<>();
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            ListTag pos = block.getList("pos", 3);
            int index = block.getInt("state");
            // The game maps an id that is not in the palette to air and keeps the block; this stub
            // drops the block.
            if (index < 0 || index >= states.size()) {
                continue;
            }
            infos.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), states.get(index),
                    block.contains("nbt") ? block.getCompound("nbt") : null));
        }
        this.palettes.add(ordered(infos));
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT, "<StructureBlockInfo | %s | %s | %s>", this.pos, this.state, this.nbt);
        }
    }

    public record StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
    }
}
