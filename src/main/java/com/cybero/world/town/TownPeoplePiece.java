/*
 * Keeps a town's people as a list of role, packed data int, spawn spot and home, writes them to
 * NBT by enum ordinal and packed block longs, and reads them back in the same layout. When a chunk
 * is post-processed, each person whose spot lies in that chunk's box is sent by role to a spawner
 * that places the mob at the block centre, finalizes it as a structure spawn, applies the decoded
 * data and adds it to the level. The guard, knight and prisoner spawners are public static and
 * take any ServerLevelAccessor. The piece asks for no terrain adjustment.
 */
package com.cybero.world.town;

import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.entity.village.PrisonerEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModStructures;
import com.cybero.world.kingdom.Kingdoms;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * Spawns the people of a town: villagers, builders, guards, knights, horses
 * and prisoners, each on the spot stored for it, once the chunk holding that
 * spot is generated.
 */
public class TownPeoplePiece extends StructurePiece implements PieceBeardifierModifier {
    /**
     * Bit 3 of a prisoner's kind; the low three bits pick PrisonerEntity.Kind, so the two never
     * overlap, e.g. kind 10 means kind index 2, chained.
     */
    public static final int CHAINED = 8;

    /**
     * Ordinals are saved to NBT, and postProcess treats every role from KNIGHT onward except HORSE
     * as a knight, so reordering or inserting constants changes both saved data and dispatch.
     */
    public enum Role {
        VILLAGER, GUARD, BUILDER, PRISONER, KNIGHT, MOUNTED_KNIGHT, PLATE_KNIGHT, MOUNTED_PLATE_KNIGHT, KING, HORSE
    }

    /**
     * kind is packed per role; for a knight on night duty, at is its night post and home is where
     * it spawns; for a prisoner, home is the chain point or cell.
     */
    public record Person(Role role, int kind, BlockPos at, BlockPos home) {
    }

    /** Pack a guard's kind and watch direction into one data int. */
    public static int guardKind(GuardEntity.Kind kind, @Nullable Direction watch) {
        // The low bits hold the kind ordinal, which spawnGuard reads back with 0x7, so it must
        // stay below 8; bits 4 and up hold the 2D direction value plus one, with zero meaning no
        // watch, e.g. ordinal 2 with 2D value 3 packs to 2 | (4 << 4) = 66.
        return kind.ordinal() | ((watch == null ? 0 : watch.get2DDataValue() + 1) << 4);
    }

    /** Pack a knight's look flags and night watch into one data int. */
    public static int knightKind(boolean captain, boolean night, boolean engraved,
            boolean shield, @Nullable Direction watch) {
        // Bits 0 to 3 are captain 1, night 2, engraved 4, shield 8, and bits 4 and up hold the
        // watch as for guards, e.g. captain and night with 2D value 1 give 1 | 2 | (2 << 4) = 35.
        return (captain ? 1 : 0) | (night ? 2 : 0) | (engraved ? 4 : 0) | (shield ? 8 : 0)
                | ((watch == null ? 0 : watch.get2DDataValue() + 1) << 4);
    }

    private final List<Person> people;

    public TownPeoplePiece(BoundingBox town, List<Person> people) {
        // Depth is 0 and the piece's box is the town box given, which bounds the spots that
        // postProcess tests.
        super(ModStructures.TOWN_PEOPLE.get(), 0, town);
        this.people = people;
    }

    public TownPeoplePiece(CompoundTag tag) {
        super(ModStructures.TOWN_PEOPLE.get(), tag);
        this.people = new ArrayList<>();
        // Mirrors addAdditionalSaveData: the role comes back from its ordinal and both positions
        // from BlockPos.of on the stored longs.
        for (Tag t : tag.getList("People", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            people.add(new Person(Role.values()[p.getInt("Role")], p.getInt("Kind"),
                    BlockPos.of(p.getLong("At")), BlockPos.of(p.getLong("Home"))));
        }
    }

    /**
     * Returns the stored list itself, so changes made through it alter what is saved and spawned.
     */
    public List<Person> people() {
        return people;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Each person becomes one compound with Role as an ordinal, Kind as the raw int, and At
        // and Home as BlockPos.asLong.
        ListTag list = new ListTag();
        for (Person p : people) {
            CompoundTag c = new CompoundTag();
            c.putInt("Role", p.role().ordinal());
            c.putInt("Kind", p.kind());
            c.putLong("At", p.at().asLong());
            c.putLong("Home", p.home().asLong());
            list.add(c);
        }
        tag.put("People", list);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // Looked up from the first villager's home and reused for later villagers in this call; a
        // null result is retried at the next villager.
        Kingdoms.Kingdom kingdom = null;
        for (Person p : people) {
            // A knight on night duty spawns at its home, so that is the spot checked for it.
            BlockPos at = p.role() != Role.HORSE && p.role().ordinal() >= Role.KNIGHT.ordinal()
                    && (p.kind() & 2) != 0 ? p.home() : p.at();
            // Only spots inside this chunk's box are spawned, so a person whose spot lies in one
            // chunk is spawned only when that chunk is processed.
            if (!box.isInside(at) || level.isOutsideBuildHeight(at)) continue;
            if (p.role() == Role.PRISONER) {
                spawnPrisoner(level, p, random);
                continue;
            }
            if (p.role() == Role.GUARD) {
                spawnGuard(level, p, random);
                continue;
            }
            // HORSE must be caught before the ordinal test below, since its ordinal lies past
            // KNIGHT.
            if (p.role() == Role.HORSE) {
                spawnHorse(level, p, random);
                continue;
            }
            if (p.role().ordinal() >= Role.KNIGHT.ordinal()) {
                spawnKnight(level, p, random);
                continue;
            }
            // Only VILLAGER and BUILDER reach here; any role other than VILLAGER creates a
            // builder.
            Mob mob = p.role() == Role.VILLAGER
                    ? EntityType.VILLAGER.create(level.getLevel())
                    : ModEntityTypes.BUILDER.get().create(level.getLevel());
            if (mob == null) continue;
            // Half-block offsets centre the mob on the block; yaw is random in 0 to 360.
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            if (mob instanceof BuilderEntity builder) {
                builder.setHome(p.home());
                builder.takeKingdomColors();
            } else {
                if (kingdom == null) kingdom = Kingdoms.at(level.getLevel(), p.home());
                // Villagers are only tagged when the kingdom at the home is a villager kingdom;
                // otherwise they spawn without the tag.
                if (kingdom != null && kingdom.isVillager()) {
                    mob.getPersistentData().putString("sundered_realms:kingdom", kingdom.id());
                }
            }
            // Added with passengers, unlike the other spawners, which use addFreshEntity.
            level.addFreshEntityWithPassengers(mob);
        }
    }

    @Nullable
    public static GuardEntity spawnGuard(ServerLevelAccessor level, Person p, RandomSource random) {
        GuardEntity guard = ModEntityTypes.GUARD.get().create(level.getLevel());
        if (guard == null) return null;
        BlockPos at = p.at();
        guard.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        guard.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        guard.setHome(p.home());
        guard.takeKingdomColors();
        // Bit 3 is not read for guards; only the low three bits choose the kind.
        guard.equip(GuardEntity.Kind.values()[p.kind() & 0x7]);
        // Undoes guardKind's plus one, e.g. 66 >> 4 is 4, giving 2D value 3.
        if ((p.kind() >> 4) != 0) guard.setWatch(Direction.from2DDataValue((p.kind() >> 4) - 1));
        level.addFreshEntity(guard);
        return guard;
    }

    @Nullable
    public static AbstractKnight spawnKnight(ServerLevelAccessor level, Person p, RandomSource random) {
        // KNIGHT falls to the default branch along with any other role passed in.
        EntityType<? extends AbstractKnight> type = switch (p.role()) {
            case MOUNTED_KNIGHT -> ModEntityTypes.MOUNTED_KNIGHT.get();
            case PLATE_KNIGHT -> ModEntityTypes.PLATE_KNIGHT.get();
            case MOUNTED_PLATE_KNIGHT -> ModEntityTypes.MOUNTED_PLATE_KNIGHT.get();
            case KING -> ModEntityTypes.KING.get();
            default -> ModEntityTypes.KNIGHT.get();
        };
        AbstractKnight knight = type.create(level.getLevel());
        if (knight == null) return null;
        int kind = p.kind();
        boolean night = (kind & 2) != 0;
        // A night-duty knight is placed at its home and later given at as its night post.
        BlockPos at = night ? p.home() : p.at();
        knight.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        knight.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        knight.setHome(p.home());
        // Plate knights get all three look flags; mounted plate knights only take the captain bit;
        // other knight types ignore the flags.
        if (knight instanceof PlateKnightEntity plate) {
            plate.setLook((kind & 1) != 0, (kind & 4) != 0, (kind & 8) != 0);
            plate.equip();
        } else if (knight instanceof MountedPlateKnightEntity knighted) {
            knighted.setCaptain((kind & 1) != 0);
            knighted.equip();
        }
        // The watch direction is decoded as for guards, with null when bits 4 and up are zero.
        if (night) knight.setNightPost(p.at(), (kind >> 4) == 0 ? null : Direction.from2DDataValue((kind >> 4) - 1));
        knight.takeKingdomColors();
        level.addFreshEntity(knight);
        return knight;
    }

    private static void spawnHorse(ServerLevelAccessor level, Person p, RandomSource random) {
        Horse horse = EntityType.HORSE.create(level.getLevel());
        if (horse == null) return;
        BlockPos at = p.at();
        horse.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        horse.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        // Marks the horse persistent so the level does not despawn it like an ordinary animal.
        horse.setPersistenceRequired();
        level.addFreshEntity(horse);
    }

    /** Place one prisoner; bit 3 of the kind means chained, else kept in its cell. */
    public static void spawnPrisoner(ServerLevelAccessor level, Person p, RandomSource random) {
        // postProcess checks this as well, but this public method also checks it itself, returning
        // with nothing spawned.
        if (level.isOutsideBuildHeight(p.at())) return;
        PrisonerEntity prisoner = ModEntityTypes.PRISONER.get().create(level.getLevel());
        if (prisoner == null) return;
        BlockPos at = p.at();
        prisoner.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        prisoner.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        prisoner.setKind(PrisonerEntity.Kind.values()[p.kind() & 0x7]);
        if ((p.kind() & CHAINED) != 0) prisoner.chainTo(p.home());
        else prisoner.setCell(p.home());
        // Only villager prisoners take a rival kingdom's scarf colours and id; when no rival is
        // found, they keep whatever finalizeSpawn gave them.
        if (prisoner.kind() == PrisonerEntity.Kind.VILLAGER) {
            Kingdoms.Kingdom rival = rivalOf(level.getLevel(), p.home());
            if (rival != null) {
                prisoner.setScarf(rival.main(), rival.trim());
                prisoner.setKingdom(rival.id());
            }
        }
        level.addFreshEntity(prisoner);
    }

    /** A villager kingdom 1500 blocks off in one of eight directions, other than the one holding this position. */
    @Nullable
    private static Kingdoms.Kingdom rivalOf(ServerLevel level, BlockPos pos) {
        Kingdoms.Kingdom own = Kingdoms.at(level, pos);
        // Offsets are tried axes first, then diagonals, and the first match wins; a diagonal moves
        // 1500 on both x and z, about 2121 blocks, e.g. from (0, 64, 0) the first spot tried is
        // (1500, 64, 0).
        for (int[] d : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            Kingdoms.Kingdom k = Kingdoms.at(level, pos.offset(d[0] * 1500, 0, d[1] * 1500));
            if (k != null && k.isVillager() && (own == null || !k.id().equals(own.id()))) return k;
        }
        return null;
    }

    @Override
    public BoundingBox getBeardifierBox() {
        // The whole town box is reported, while NONE adjustment and a zero ground delta leave the
        // terrain unshaped.
        return boundingBox;
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.NONE;
    }

    @Override
    public int getGroundLevelDelta() {
        return 0;
    }
}
