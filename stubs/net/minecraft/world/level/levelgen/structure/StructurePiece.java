// Stand-in for Minecraft's StructurePiece: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    @Nullable
    private Direction orientation;
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    protected int genDepth;
    private final StructurePieceType type;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Reads the part every piece saves: bounding box "BB", orientation "O" (-1 for none), depth "GD". */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), readBox(tag.getIntArray("BB")));
        // A missing "O" counts as no orientation here; the game reads "O" with getInt, which gives
        // 0 for a missing key, and turns that 0 into a facing.
        int o = tag.contains("O") ? tag.getInt("O") : -1;
        this.setOrientation(o == -1 ? null : Direction.from2DDataValue(o));
    }

    private static BoundingBox readBox(int[] bb) {
        if (bb.length != 6) {
            throw new IllegalArgumentException("A structure piece bounding box needs 6 ints, got " + bb.length);
        }
        return new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]);
    }

    /** The piece's saved form: its type id, the common part, then the piece's own data. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.STRUCTURE_PIECE.getKey(this.getType());
        // String.valueOf writes the text "null" for a piece type with no registry key, where the
        // game calls toString on the key and so fails on an unregistered type.
        tag.putString("id", String.valueOf(id));
        tag.putIntArray("BB", new int[] {this.boundingBox.minX(), this.boundingBox.minY(), this.boundingBox.minZ(),
                this.boundingBox.maxX(), this.boundingBox.maxY(), this.boundingBox.maxZ()});
        Direction direction = this.getOrientation();
        tag.putInt("O", direction == null ? -1 : direction.get2DDataValue());
        tag.putInt("GD", this.genDepth);
        this.addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    /** Places the part of the piece that lies in {@code box} (one chunk's box) into the level. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos);

    public BoundingBox getBoundingBox() {
        return this.boundingBox;
    }

    public int getGenDepth() {
        return this.genDepth;
    }

    public void setGenDepth(int genDepth) {
        this.genDepth = genDepth;
    }

    public BlockPos getLocatorPosition() {
        return new BlockPos(this.boundingBox.getCenter());
    }

    public boolean isCloseToChunk(ChunkPos chunkPos, int distance) {
        int x = chunkPos.getMinBlockX();
        int z = chunkPos.getMinBlockZ();
        return this.boundingBox.intersects(x - distance, z - distance, x + 15 + distance, z + 15 + distance);
    }

    public void move(int x, int y, int z) {
        this.boundingBox.move(x, y, z);
    }

    @Nullable
    public Direction getOrientation() {
        return this.orientation;
    }

    /** Sets the facing, and from it the mirror and rotation the game's piece helpers use. */
    public void setOrientation(@Nullable Direction orientation) {
        this.orientation = orientation;
        if (orientation == null) {
            this.rotation = Rotation.NONE;
            this.mirror = Mirror.NONE;
        } else {
            switch (orientation) {
                case SOUTH -> {
                    this.mirror = Mirror.LEFT_RIGHT;
                    this.rotation = Rotation.NONE;
                }
                case WEST -> {
                    this.mirror = Mirror.LEFT_RIGHT;
                    this.rotation = Rotation.CLOCKWISE_90;
                }
                case EAST -> {
                    this.mirror = Mirror.NONE;
                    this.rotation = Rotation.CLOCKWISE_90;
                }
                default -> {
                    this.mirror = Mirror.NONE;
                    this.rotation = Rotation.NONE;
                }
            }
        }
    }

    public Rotation getRotation() {
        return this.rotation;
    }

    public Mirror getMirror() {
        return this.mirror;
    }

    public StructurePieceType getType() {
        return this.type;
    }
}
