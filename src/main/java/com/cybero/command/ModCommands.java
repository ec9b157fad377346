/*
 * Registers a single operator-only command tree under "sundered_realms" when NeoForge fires the
 * command-registration event, and runs each leaf through a private static handler. Every handler
 * reads the caller's level, position and yaw from the command source, acts on entities or
 * structures around that spot, and reports through a translatable message. Success returns 1 or
 * the number of entities affected, and failure returns 0, which Brigadier hands back as the
 * command result. Spawn handlers create an entity, position it, run spawn setup and only then add
 * it to the level. The class keeps no state of its own; settlements and incursions are held by
 * per-level managers fetched on each call.
 */
package com.cybero.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.cybero.CybeRo;
import com.cybero.block.ThroneBlock;
import com.cybero.entity.nether.NetherRiftEntity;
import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.KingEntity;
import com.cybero.entity.village.MountedPlateKnightEntity;
import com.cybero.entity.village.PlateKnightEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.world.Incursion;
import com.cybero.world.IncursionManager;
import com.cybero.world.Settlement;
import com.cybero.world.SettlementManager;
import com.cybero.world.VillageScan;
import com.cybero.world.castle.CastleStructure;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.Jail;
import com.cybero.world.town.TownPeoplePiece;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillageGuards;
import com.cybero.world.village.VillagePlacer;
import com.cybero.world.village.VillageRepairs;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The debug command tree, op-only: kings, knights, guards and builders, villages, towns, castles
 * and jails, rifts, incursions and strongholds.
 */
@EventBusSubscriber(modid = "sundered_realms")
public final class ModCommands {
    /**
     * Never instantiated; every member is static and reached through the event bus or the command
     * tree.
     */
    private ModCommands() {}

    /**
     * The event bus finds this method because the class is an EventBusSubscriber. The permission
     * check sits on the root literal, so every branch below it needs level 2. Several spellings
     * share a handler: "rift open" and "rift open great" both open a great rift, "stronghold
     * capture" and "capture chieftain" both pass warlord false, and a bare "knights spawn" gives
     * one mounted knight.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Brigadier rejects counts outside the declared ranges before any handler runs: 1 to 16
        // for guards and 1 to 8 for knights. The guard-kind literals hang under the count
        // argument, so naming a kind also needs a count, as in "guards spawn 3 sword". A bare
        // "guards spawn" gives four guards of rotating kinds.
        event.getDispatcher().register(Commands.literal("sundered_realms")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("rift")
                        .then(Commands.literal("open")
                                .executes(context -> openRift(context, NetherRiftEntity.Size.GREAT, false))
                                .then(Commands.literal("with_warning")
                                        .executes(context -> openRift(context, NetherRiftEntity.Size.GREAT, true)))
                                .then(Commands.literal("small")
                                        .executes(context -> openRift(context, NetherRiftEntity.Size.SMALL, false))
                                        .then(Commands.literal("with_warning")
                                                .executes(context -> openRift(context, NetherRiftEntity.Size.SMALL, true))))
                                .then(Commands.literal("great")
                                        .executes(context -> openRift(context, NetherRiftEntity.Size.GREAT, false))
                                        .then(Commands.literal("with_warning")
                                                .executes(context -> openRift(context, NetherRiftEntity.Size.GREAT, true)))))
                        .then(Commands.literal("close")
                                .executes(ModCommands::closeRift)))
                .then(Commands.literal("incursion")
                        .then(Commands.literal("start")
                                .executes(context -> startIncursion(context, null))
                                .then(Commands.literal("small")
                                        .executes(context -> startIncursion(context, NetherRiftEntity.Size.SMALL)))
                                .then(Commands.literal("great")
                                        .executes(context -> startIncursion(context, NetherRiftEntity.Size.GREAT))))
                        .then(Commands.literal("skip")
                                .executes(ModCommands::skipIncursion))
                        .then(Commands.literal("stop")
                                .executes(ModCommands::stopIncursion)))
                .then(Commands.literal("stronghold")
                        .then(Commands.literal("capture")
                                .executes(context -> captureVillage(context, false))
                                .then(Commands.literal("chieftain")
                                        .executes(context -> captureVillage(context, false)))
                                .then(Commands.literal("warlord")
                                        .executes(context -> captureVillage(context, true))))
                        .then(Commands.literal("fast")
                                .executes(ModCommands::fastStronghold))
                        .then(Commands.literal("break")
                                .executes(ModCommands::breakStronghold)))
                .then(Commands.literal("guards")
                        .then(Commands.literal("spawn")
                                .executes(context -> spawnGuards(context, 4, null))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 16))
                                        .executes(context -> spawnGuards(context,
                                                IntegerArgumentType.getInteger(context, "count"), null))
                                        .then(guardKind(GuardEntity.Kind.SHIELD))
                                        .then(guardKind(GuardEntity.Kind.SWORD))
                                        .then(guardKind(GuardEntity.Kind.CROSSBOW))))
                        .then(Commands.literal("clear")
                                .executes(ModCommands::clearGuards)))
                .then(Commands.literal("town")
                        .then(Commands.literal("place")
                                .executes(ModCommands::placeTown)))
                .then(Commands.literal("castle")
                        .then(Commands.literal("place")
                                .then(Commands.literal("fort")
                                        .executes(context -> placeCastle(context, "fort")))
                                .then(Commands.literal("royal")
                                        .executes(context -> placeCastle(context, "royal"))))
                        .then(Commands.literal("where")
                                .executes(ModCommands::castleWhere)))
                .then(Commands.literal("jail")
                        .then(Commands.literal("place")
                                .executes(ModCommands::placeJail)))
                .then(Commands.literal("village")
                        .then(Commands.literal("place")
                                .executes(ModCommands::placeVillage))
                        .then(Commands.literal("damage")
                                .executes(ModCommands::damageVillage)))
                .then(Commands.literal("builders")
                        .then(Commands.literal("spawn")
                                .executes(ModCommands::spawnBuilder))
                        .then(Commands.literal("clear")
                                .executes(ModCommands::clearBuilders)))
                .then(Commands.literal("knights")
                        .then(Commands.literal("spawn")
                                .executes(context -> spawnKnights(context, true, 1))
                                .then(Commands.literal("foot")
                                        .executes(context -> spawnKnights(context, false, 1))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 8))
                                                .executes(context -> spawnKnights(context, false,
                                                        IntegerArgumentType.getInteger(context, "count")))))
                                .then(Commands.literal("mounted")
                                        .executes(context -> spawnKnights(context, true, 1))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 8))
                                                .executes(context -> spawnKnights(context, true,
                                                        IntegerArgumentType.getInteger(context, "count")))))
                                // Plain "plate" leaves the rank to the knight; the named ranks set it.
                                .then(Commands.literal("plate")
                                        .executes(context -> spawnPlateKnights(context, null, 1))
                                        .then(plateRank("black", false))
                                        .then(plateRank("captain", true)))
                                .then(Commands.literal("plate_mounted")
                                        .executes(context -> spawnMountedPlateKnights(context, null, 1))
                                        .then(mountedPlateRank("black", false))
                                        .then(mountedPlateRank("captain", true))))
                        .then(Commands.literal("clear")
                                .executes(ModCommands::clearKnights)))
                .then(Commands.literal("king")
                        .then(Commands.literal("spawn")
                                .executes(context -> spawnKing(context, false)))
                        .then(Commands.literal("throne")
                                .executes(context -> spawnKing(context, true)))
                        .then(Commands.literal("clear")
                                .executes(ModCommands::clearKings))));
    }

    /**
     * Puts a king three blocks ahead of the caller. With a throne, the king sits on that block's
     * centre; without one, he stands at the exact fractional point. Returns 0 without a message if
     * the entity type cannot create an instance.
     */
    private static int spawnKing(CommandContext<CommandSourceStack> context, boolean throne) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Vec3 pos = source.getPosition();
        // Pitch is forced to 0, so looking up or down does not move the spot, and the vector is a
        // horizontal unit. Yaw 0 gives (0, 0, 1), toward +Z; yaw 90 gives (-1, 0, 0).
        Vec3 look = Vec3.directionFromRotation(0, source.getRotation().y);

        KingEntity king = ModEntityTypes.KING.get().create(level);
        if (king == null) return 0;

        // Three blocks ahead, facing back at the caller.
        BlockPos seat = BlockPos.containing(pos.x + look.x * 3, pos.y, pos.z + look.z * 3);
        if (throne) {
            // fromYRot snaps the yaw to the nearest horizontal direction, and the opposite of that
            // turns the throne toward the caller.
            Direction facing = Direction.fromYRot(source.getRotation().y).getOpposite();
            // The throne takes the kingdom's main colour, or red outside a villager kingdom.
            Kingdoms.Kingdom kingdom = Kingdoms.at(level, seat);
            // Kingdoms.at may return null, and that case falls back to red, the same as a kingdom
            // that is not a villager one.
            ThroneBlock.place(level, seat, facing,
                    kingdom != null && kingdom.isVillager() ? kingdom.main() : DyeColor.RED);
            // The half-block offsets centre the king on the throne block, and his yaw comes from
            // the throne's facing rather than the caller's raw yaw, so the two line up exactly.
            king.moveTo(seat.getX() + 0.5, seat.getY(), seat.getZ() + 0.5, facing.toYRot(), 0);
        } else {
            // Adding 180 to the caller's yaw turns the king to face back at the caller.
            king.moveTo(pos.x + look.x * 3, pos.y, pos.z + look.z * 3, source.getRotation().y + 180, 0);
        }
        // Seat him before he is added to the level, so he starts on the throne.
        king.finalizeSpawn(level, level.getCurrentDifficultyAt(king.blockPosition()), MobSpawnType.COMMAND, null);
        // The throne position is recorded before seatNow is called.
        if (throne) {
            king.setThrone(seat);
            king.seatNow();
        }
        // The king joins the level only after position, spawn setup and seating are all done.
        level.addFreshEntity(king);

        // The true flag also sends the message to other operators, not just to the caller.
        source.sendSuccess(() -> Component.translatable(
                throne ? "commands.sundered_realms.king.throne" : "commands.sundered_realms.king.spawned"), true);
        return 1;
    }

    /**
     * AABB(pos, pos).inflate(64) is a 128-block cube centred on the caller. Each king inside it is
     * discarded, which removes it outright instead of killing it. The count is both reported and
     * returned, and zero still counts as success.
     */
    private static int clearKings(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Vec3 pos = source.getPosition();
        List<KingEntity> kings = source.getLevel().getEntitiesOfClass(KingEntity.class, new AABB(pos, pos).inflate(64));
        kings.forEach(Entity::discard);
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.king.cleared", kings.size()), true);
        return kings.size();
    }

    /** Knights in a line across where you face, either on foot or mounted. */
    private static int spawnKnights(CommandContext<CommandSourceStack> context, boolean mounted, int count) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Vec3 pos = source.getPosition();
        Vec3 look = Vec3.directionFromRotation(0, source.getRotation().y);
        // Rotating the look vector a quarter turn in the horizontal plane gives the sideways axis.
        // For look (0, 0, 1) the result is (-1, 0, 0).
        Vec3 across = new Vec3(-look.z, 0, look.x);

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Far enough apart that two bodies do not share one block.
            double side = (i - (count - 1) / 2.0) * (mounted ? 2.5 : 1.5);
            // Mounted knights stand five blocks ahead and foot knights three. With three foot
            // knights, side is -1.5, 0 and 1.5, which centres the line on the caller's look. Four
            // mounted knights get -3.75, -1.25, 1.25 and 3.75.
            Vec3 at = pos.add(look.scale(mounted ? 5 : 3)).add(across.scale(side));
            Mob knight = mounted
                    ? ModEntityTypes.MOUNTED_KNIGHT.get().create(level)
                    : ModEntityTypes.KNIGHT.get().create(level);
            // A failed create skips only that slot. Because spawned counts only the knights
            // actually added, the reported total can be lower than the count asked for.
            if (knight == null) continue;
            knight.moveTo(at.x, at.y, at.z, source.getRotation().y + 180, 0);
            knight.finalizeSpawn(level, level.getCurrentDifficultyAt(knight.blockPosition()), MobSpawnType.COMMAND, null);
            level.addFreshEntity(knight);
            spawned++;
        }

        // The lambda passed to sendSuccess needs an effectively final copy of the loop counter.
        int total = spawned;
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.knights.spawned", total), true);
        return spawned;
    }

    /** One rank of plate knights on foot, with an optional count. */
    private static LiteralArgumentBuilder<CommandSourceStack> plateRank(String name, boolean captain) {
        // Builds a literal that runs with a count of 1 by itself, or takes a count argument of 1
        // to 8. The primitive captain flag boxes to a non-null Boolean, so a named rank always
        // sets the look.
        return Commands.literal(name)
                .executes(context -> spawnPlateKnights(context, captain, 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 8))
                        .executes(context -> spawnPlateKnights(context, captain,
                                IntegerArgumentType.getInteger(context, "count"))));
    }

    /** Plate knights on foot; a null rank leaves the look to the knight. */
    private static int spawnPlateKnights(CommandContext<CommandSourceStack> context, Boolean captain, int count) {
        // Uses the same line layout as foot knights: three blocks ahead with 1.5 blocks between
        // bodies. Captain is null only from the bare "plate" literal.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Vec3 pos = source.getPosition();
        Vec3 look = Vec3.directionFromRotation(0, source.getRotation().y);
        Vec3 across = new Vec3(-look.z, 0, look.x);

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            double side = (i - (count - 1) / 2.0) * 1.5;
            Vec3 at = pos.add(look.scale(3)).add(across.scale(side));
            PlateKnightEntity knight = ModEntityTypes.PLATE_KNIGHT.get().create(level);
            if (knight == null) continue;
            if (captain != null) {
                RandomSource random = level.getRandom();
                // The second value is a coin flip. The third is always true for a captain, and
                // true for about 30% of black knights.
                knight.setLook(captain, random.nextBoolean(), captain || random.nextFloat() < 0.3F);
            }
            knight.moveTo(at.x, at.y, at.z, source.getRotation().y + 180, 0);
            // Spawn setup runs after the look has been set and after the knight has been moved.
            knight.finalizeSpawn(level, level.getCurrentDifficultyAt(knight.blockPosition()), MobSpawnType.COMMAND, null);
            level.addFreshEntity(knight);
            spawned++;
        }

        int total = spawned;
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.knights.spawned", total), true);
        return spawned;
    }

    /** One rank of mounted plate knights, with an optional count. */
    private static LiteralArgumentBuilder<CommandSourceStack> mountedPlateRank(String name, boolean captain) {
        // Mirrors plateRank, but routes to the mounted handler.
        return Commands.literal(name)
                .executes(context -> spawnMountedPlateKnights(context, captain, 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 8))
                        .executes(context -> spawnMountedPlateKnights(context, captain,
                                IntegerArgumentType.getInteger(context, "count"))));
    }

    /** Mounted plate knights; a null rank leaves the captaincy to the knight. */
    private static int spawnMountedPlateKnights(CommandContext<CommandSourceStack> context, Boolean captain, int count) {
        // Mounted bodies stand five blocks ahead with 2.5 blocks between them, the same spacing
        // the mounted plain knights use.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Vec3 pos = source.getPosition();
        Vec3 look = Vec3.directionFromRotation(0, source.getRotation().y);
        Vec3 across = new Vec3(-look.z, 0, look.x);

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            double side = (i - (count - 1) / 2.0) * 2.5;
            Vec3 at = pos.add(look.scale(5)).add(across.scale(side));
            MountedPlateKnightEntity knight = ModEntityTypes.MOUNTED_PLATE_KNIGHT.get().create(level);
            if (knight == null) continue;
            // A null captain, from the bare "plate_mounted" literal, leaves the knight's captaincy
            // alone.
            if (captain != null) knight.setCaptain(captain);
            knight.moveTo(at.x, at.y, at.z, source.getRotation().y + 180, 0);
            knight.finalizeSpawn(level, level.getCurrentDifficultyAt(knight.blockPosition()), MobSpawnType.COMMAND, null);
            level.addFreshEntity(knight);
            spawned++;
        }

        int total = spawned;
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.knights.spawned", total), true);
        return spawned;
    }

    /**
     * The class filter matches AbstractKnight and any subclass of it, inside the same 128-block
     * cube the other clear commands use.
     */
    private static int clearKnights(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Vec3 pos = source.getPosition();
        List<AbstractKnight> knights = source.getLevel()
                .getEntitiesOfClass(AbstractKnight.class, new AABB(pos, pos).inflate(64));
        knights.forEach(Entity::discard);
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.knights.cleared", knights.size()), true);
        return knights.size();
    }

    private static LiteralArgumentBuilder<CommandSourceStack> guardKind(GuardEntity.Kind kind) {
        // Locale.ROOT keeps the literal the same under every default locale. Under a Turkish
        // locale, for example, a plain lowercase would turn "I" into a dotless i. Reading "count"
        // here works because this node is only ever attached below the count argument.
        return Commands.literal(kind.name().toLowerCase(Locale.ROOT))
                .executes(context -> spawnGuards(context, IntegerArgumentType.getInteger(context, "count"), kind));
    }

    /**
     * Places each guard on open ground three to eight blocks from a centre, and gives it that
     * centre as its home. A null kind means the guards rotate through every kind.
     */
    private static int spawnGuards(CommandContext<CommandSourceStack> context, int count,
                                   @Nullable GuardEntity.Kind kind) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos here = BlockPos.containing(source.getPosition());
        // They belong to the bell if there is one within 64 blocks, and to this spot if there is not.
        BlockPos bell = VillageScan.findBell(level, here, 64).orElse(null);
        BlockPos center = bell != null ? bell : here;

        int spawned = 0;
        // A random starting index varies which kinds appear. If values() holds three kinds and
        // first is 2, four guards get indices 2, 0, 1 and 2.
        int first = level.getRandom().nextInt(GuardEntity.Kind.values().length);
        for (int i = 0; i < count; i++) {
            GuardEntity guard = ModEntityTypes.GUARD.get().create(level);
            // Unlike the knight commands, a failed create here stops the whole loop instead of
            // skipping one slot.
            if (guard == null) break;
            // Each guard gets up to 20 random tries. A guard that finds no spot is never added,
            // and the loop moves on to the next one.
            for (int attempt = 0; attempt < 20; attempt++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                // Distances are measured from the centre of the centre block. With centre x 100,
                // angle 0 and radius 5, x is floor(100.5 + 5) = 105.
                double radius = 3 + level.getRandom().nextDouble() * 5;
                int x = Mth.floor(center.getX() + 0.5 + Math.cos(angle) * radius);
                int z = Mth.floor(center.getZ() + 0.5 + Math.sin(angle) * radius);
                // This height is the first Y above the highest motion-blocking non-leaf block, so
                // the guard's feet rest on the ground, not in it.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                guard.moveTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360, 0);
                // A spot is accepted only if the body fits without collision, no liquid touches
                // its box, and the block under its feet is solid.
                if (level.noCollision(guard) && !level.containsAnyLiquid(guard.getBoundingBox())
                        && level.getBlockState(guard.blockPosition().below()).isSolid()) {
                    // This goes through NeoForge's hook, which lets event listeners see the spawn,
                    // rather than calling finalizeSpawn directly as the knight and king commands
                    // do.
                    EventHooks.finalizeMobSpawn(guard, level, level.getCurrentDifficultyAt(guard.blockPosition()),
                            MobSpawnType.COMMAND, null);
                    // Rotate through the kinds when none is asked for.
                    guard.equip(kind != null ? kind : GuardEntity.Kind.values()[(first + i) % GuardEntity.Kind.values().length]);
                    // Home is the bell when one was found, so guards spawned anywhere within 64
                    // blocks of it all share the same home.
                    guard.setHome(center);
                    level.addFreshEntity(guard);
                    spawned++;
                    break;
                }
            }
        }

        // Only a run where no guard was placed counts as failure. A partial run reports success
        // with the number actually placed.
        if (spawned == 0) {
            source.sendFailure(Component.translatable("commands.sundered_realms.guards.no_room"));
            return 0;
        }
        int total = spawned;
        source.sendSuccess(() -> bell != null
                ? Component.translatable("commands.sundered_realms.guards.spawned", total, bell.toShortString())
                : Component.translatable("commands.sundered_realms.guards.spawned_here", total), true);
        return spawned;
    }

    /** Places a village at the chunk you stand in. */
    private static int placeVillage(CommandContext<CommandSourceStack> context) {
        // Registry.get returns null for an unregistered id, and that case returns 0 without any
        // message.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Structure village = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("village_half_timbered"));
        if (village == null) return 0;

        // Placement is anchored on the chunk holding the caller, not on the caller's exact block.
        StructureStart start = VillagePlacer.place(level, village,
                new ChunkPos(BlockPos.containing(source.getPosition())));
        if (!start.isValid()) {
            source.sendFailure(Component.translatable("commands.sundered_realms.village.no_room"));
            return 0;
        }
        // Only X and Z of the bounding-box centre are reported, since the Y of the box centre is
        // not where anyone would stand.
        BlockPos middle = start.getBoundingBox().getCenter();
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.village.placed",
                middle.getX() + ", " + middle.getZ()), true);
        return 1;
    }

    /** Places the jail around you, then spawns its guards and prisoners. */
    private static int placeJail(CommandContext<CommandSourceStack> context) {
        // Returns 0 silently if the structure manager has no template under that id.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        StructureTemplate template = level.getStructureManager()
                .get(CybeRo.id("town/half_timbered/jail")).orElse(null);
        if (template == null) return 0;

        // The template is placed by its corner; offset it so it lands around the caller.
        BlockPos origin = BlockPos.containing(source.getPosition()).offset(-15, -1, -17);
        // Default settings mean no rotation and no mirror, which matches the Rotation.NONE passed
        // for the guards. Flag 2 sends block changes to clients without neighbour updates.
        template.placeInWorld(level, origin, origin, new StructurePlaceSettings(), level.getRandom(), 2);
        // People are spawned only after the blocks are placed, so they appear inside the finished
        // jail. The lambda shifts each template-relative position by the origin.
        for (TownPeoplePiece.Person person : Jail.guards(at -> at.offset(origin), Rotation.NONE)) {
            TownPeoplePiece.spawnGuard(level, person, level.getRandom());
        }
        for (TownPeoplePiece.Person person : Jail.prisoners(at -> at.offset(origin))) {
            TownPeoplePiece.spawnPrisoner(level, person, level.getRandom());
        }
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.jail.placed"), true);
        return 1;
    }

    /** Names the villager kingdom you stand in, where its heart is and how far away it lies. */
    private static int castleWhere(CommandContext<CommandSourceStack> context) {
        // Reports the kingdom without moving or changing anything. The false flag keeps the reply
        // to the caller alone.
        CommandSourceStack source = context.getSource();
        BlockPos here = BlockPos.containing(source.getPosition());
        Kingdoms.Kingdom kingdom = Kingdoms.at(source.getLevel(), here);
        if (kingdom == null || !kingdom.isVillager()) {
            source.sendFailure(Component.translatable("commands.sundered_realms.castle.no_kingdom"));
            return 0;
        }
        BlockPos heart = kingdom.heart();
        // The distance runs from the heart to the caller's column at Y 0 and is truncated to an
        // int. A heart at (0, 0, 0) and a caller at x 300, z 400 give 500.
        int distance = (int) Math.sqrt(heart.distSqr(new BlockPos(here.getX(), 0, here.getZ())));
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.castle.where",
                kingdom.title(), heart.getX() + ", " + heart.getZ(), distance), false);
        return 1;
    }

    /** Places a fort or royal castle at the chunk you stand in. */
    private static int placeCastle(CommandContext<CommandSourceStack> context, String kind) {
        // Kind selects between two registry ids built from the same pattern, so "fort" looks up
        // castle_fort_half_timbered.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Structure castle = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("castle_" + kind + "_half_timbered"));
        if (castle == null) return 0;

        ChunkPos chunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        // Royal castles are placed through CastleStructure.anywhere.
        StructureStart start = castle instanceof CastleStructure castleStructure && castleStructure.isRoyal()
                ? CastleStructure.anywhere(() -> VillagePlacer.place(level, castle, chunk))
                : VillagePlacer.place(level, castle, chunk);
        if (!start.isValid()) {
            source.sendFailure(Component.translatable("commands.sundered_realms.castle.no_room"));
            return 0;
        }
        BlockPos middle = start.getBoundingBox().getCenter();
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.castle.placed",
                middle.getX() + ", " + middle.getZ()), true);
        return 1;
    }

    /** Places a town at the chunk you stand in. */
    private static int placeTown(CommandContext<CommandSourceStack> context) {
        // Same flow as placeVillage with the town structure: registry lookup, chunk placement, a
        // validity check, then report the X and Z of the centre.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Structure town = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("town_half_timbered"));
        if (town == null) return 0;

        StructureStart start = VillagePlacer.place(level, town,
                new ChunkPos(BlockPos.containing(source.getPosition())));
        if (!start.isValid()) {
            source.sendFailure(Component.translatable("commands.sundered_realms.town.no_room"));
            return 0;
        }
        BlockPos middle = start.getBoundingBox().getCenter();
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.town.placed",
                middle.getX() + ", " + middle.getZ()), true);
        return 1;
    }

    /** Blasts the nearest building of the village you are standing in. */
    private static int damageVillage(CommandContext<CommandSourceStack> context) {
        // Finds the village around the caller, then blasts its nearest building. Returns the
        // blast's result as the command result.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos here = BlockPos.containing(source.getPosition());

        // Search an 8-block grid around you for a piece of one of our villages.
        StructureStart village = null;
        // dx and dz step -24, -16 and so on up to 24: a 7 by 7 grid of 49 probes at the caller's
        // Y. Both loop conditions stop at the first village found.
        for (int dx = -24; dx <= 24 && village == null; dx += 8) {
            for (int dz = -24; dz <= 24 && village == null; dz += 8) {
                StructureStart start = level.structureManager()
                        .getStructureWithPieceAt(here.offset(dx, 0, dz), VillageGuards.OUR_VILLAGES);
                // An invalid start means no piece of those villages covers the probe, so it is
                // reset to null and the search goes on.
                village = start.isValid() ? start : null;
            }
        }
        if (village == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.village.not_here"));
            return 0;
        }

        // The building nearest to where you stand.
        VillageBuildingPiece nearest = null;
        double best = Double.MAX_VALUE;
        // Distance is squared and taken from each building's bounding-box centre. On a tie the
        // earlier piece is kept, because the comparison is strict.
        for (StructurePiece piece : village.getPieces()) {
            if (!(piece instanceof VillageBuildingPiece building)) continue;
            // Skip the village green.
            if (building.templateName().endsWith("/green")) continue;
            double d = building.getBoundingBox().getCenter().distSqr(here);
            if (d < best) {
                best = d;
                nearest = building;
            }
        }
        // A village with no building pieces other than the green ends here with 0 and no message.
        if (nearest == null) return 0;

        int gone = VillageRepairs.blast(level, nearest, 2.5);
        // Keeps only the last path segment and swaps underscores for spaces, so a template ending
        // in "/small_house" reads "small house". A name with no slash is used whole, since
        // lastIndexOf returns -1.
        String name = nearest.templateName().substring(nearest.templateName().lastIndexOf('/') + 1).replace('_', ' ');
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.village.damaged",
                gone, name), true);
        return gone;
    }

    /** One builder by the bell. */
    private static int spawnBuilder(CommandContext<CommandSourceStack> context) {
        // Uses the same ring search as the guards: up to 20 random spots three to eight blocks
        // from the bell or the caller. It returns as soon as one spot passes.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos here = BlockPos.containing(source.getPosition());
        // Like the guards: he belongs to the bell, or to this spot if there is no bell nearby.
        BlockPos bell = VillageScan.findBell(level, here, 64).orElse(null);
        BlockPos center = bell != null ? bell : here;

        BuilderEntity builder = ModEntityTypes.BUILDER.get().create(level);
        if (builder == null) return 0;
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double radius = 3 + level.getRandom().nextDouble() * 5;
            int x = Mth.floor(center.getX() + 0.5 + Math.cos(angle) * radius);
            int z = Mth.floor(center.getZ() + 0.5 + Math.sin(angle) * radius);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            builder.moveTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360, 0);
            // A spot is rejected if the body collides, touches liquid, or has no solid block
            // beneath it. Only the last case reads the block under the feet.
            if (!level.noCollision(builder) || level.containsAnyLiquid(builder.getBoundingBox())
                    || !level.getBlockState(builder.blockPosition().below()).isSolid()) continue;
            EventHooks.finalizeMobSpawn(builder, level, level.getCurrentDifficultyAt(builder.blockPosition()),
                    MobSpawnType.COMMAND, null);
            // Home is set before the builder takes the kingdom's colours, and both happen before
            // the builder is added to the level.
            builder.setHome(center);
            builder.takeKingdomColors();
            level.addFreshEntity(builder);
            source.sendSuccess(() -> bell != null
                    ? Component.translatable("commands.sundered_realms.builders.spawned", bell.toShortString())
                    : Component.translatable("commands.sundered_realms.builders.spawned_here"), true);
            return 1;
        }
        // All 20 tries failed. The builder was never added, and the guards' no-room message is
        // reused.
        source.sendFailure(Component.translatable("commands.sundered_realms.guards.no_room"));
        return 0;
    }

    /**
     * Removes every builder in the 128-block cube centred on the caller and returns how many were
     * removed.
     */
    private static int clearBuilders(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Vec3 pos = source.getPosition();
        List<BuilderEntity> builders = source.getLevel()
                .getEntitiesOfClass(BuilderEntity.class, new AABB(pos, pos).inflate(64));
        builders.forEach(Entity::discard);
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.builders.cleared", builders.size()), true);
        return builders.size();
    }

    /**
     * Same sweep as clearBuilders, for guards. Guards spawned with a distant bell as home are
     * removed only if they are inside the cube.
     */
    private static int clearGuards(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Vec3 pos = source.getPosition();
        List<GuardEntity> guards = source.getLevel()
                .getEntitiesOfClass(GuardEntity.class, new AABB(pos, pos).inflate(64));
        guards.forEach(Entity::discard);
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.guards.cleared", guards.size()), true);
        return guards.size();
    }

    /**
     * The settlement manager is fetched per level on each call. A null result from captureNow is
     * reported with the incursion no-room message. Warlord is false for both "capture" and
     * "capture chieftain".
     */
    private static int captureVillage(CommandContext<CommandSourceStack> context, boolean warlord) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Settlement settlement = SettlementManager.get(level)
                .captureNow(level, BlockPos.containing(source.getPosition()), warlord);
        if (settlement == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.incursion.no_room"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.stronghold.captured",
                settlement.getCenter().toShortString()), true);
        return 1;
    }

    /**
     * Looks for the nearest settlement within 160 of the caller. toggleFast returns the new state,
     * and the message gets 20 when fast was switched on and 1 when it was switched off.
     */
    private static int fastStronghold(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Settlement settlement = SettlementManager.get(source.getLevel())
                .nearest(BlockPos.containing(source.getPosition()), 160, true).orElse(null);
        if (settlement == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.stronghold.none"));
            return 0;
        }
        boolean fast = settlement.toggleFast();
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.stronghold.fast",
                fast ? 20 : 1), true);
        return 1;
    }

    /**
     * Uses the same nearest-settlement lookup as fastStronghold, then ruins what it finds.
     */
    private static int breakStronghold(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Settlement settlement = SettlementManager.get(source.getLevel())
                .nearest(BlockPos.containing(source.getPosition()), 160, true).orElse(null);
        if (settlement == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.stronghold.none"));
            return 0;
        }
        settlement.ruin(source.getLevel());
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.stronghold.broken"), true);
        return 1;
    }

    /**
     * A null size comes from a bare "incursion start" and is passed to the manager unchanged.
     */
    private static int startIncursion(CommandContext<CommandSourceStack> context,
                                      @Nullable NetherRiftEntity.Size size) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        IncursionManager.Started started = IncursionManager.get(level)
                .start(level, BlockPos.containing(source.getPosition()), size, true);
        Incursion incursion = started.incursion();
        if (incursion == null) {
            // Only ALREADY_ACTIVE and HELD have their own messages; every other failure reads as
            // no room.
            String key = switch (started.failure()) {
                case ALREADY_ACTIVE -> "commands.sundered_realms.incursion.already";
                case HELD -> "commands.sundered_realms.incursion.held";
                default -> "commands.sundered_realms.incursion.no_room";
            };
            source.sendFailure(Component.translatable(key));
            return 0;
        }
        // The size name is lower-cased with Locale.ROOT to build a translation key, so a size
        // named GREAT looks up "...incursion.size.great".
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.incursion.started",
                incursion.getCenter().toShortString(),
                Component.translatable("commands.sundered_realms.incursion.size." + incursion.getSize().name().toLowerCase(Locale.ROOT)),
                incursion.getGold()), true);
        // This extra line goes only to the caller, because of the false flag.
        if (incursion.isBigVillage()) {
            source.sendSuccess(() -> Component.translatable("commands.sundered_realms.incursion.capturable"), false);
        }
        return 1;
    }

    /**
     * Acts on the nearest incursion within 128 of the caller, using the manager of the caller's
     * level.
     */
    private static int skipIncursion(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Incursion incursion = IncursionManager.get(level).nearest(BlockPos.containing(source.getPosition()), 128).orElse(null);
        if (incursion == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.incursion.none"));
            return 0;
        }
        incursion.skip(level);
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.incursion.skipped"), true);
        return 1;
    }

    /**
     * Uses the same lookup as skipIncursion, then stops the incursion instead of skipping it.
     */
    private static int stopIncursion(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Incursion incursion = IncursionManager.get(level).nearest(BlockPos.containing(source.getPosition()), 128).orElse(null);
        if (incursion == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.incursion.none"));
            return 0;
        }
        incursion.stop(level);
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.incursion.stopped"), true);
        return 1;
    }

    private static int openRift(CommandContext<CommandSourceStack> context, NetherRiftEntity.Size size, boolean warning) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // Square the facing to the nearest cardinal so the wall is never offset by looking at an angle.
        float yaw = Math.round(source.getRotation().y / 90) * 90;
        Vec3 look = Vec3.directionFromRotation(0, yaw);
        // The rift stands seven blocks ahead of the caller, at ground height for that column.
        Vec3 spot = source.getPosition().add(look.scale(7));
        int x = Mth.floor(spot.x);
        int z = Mth.floor(spot.z);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

        // Plane the wall sits in: a cardinal yaw has exactly one horizontal component nonzero.
        boolean alongX = Math.abs(look.z) > Math.abs(look.x);
        NetherRiftEntity rift = ModEntityTypes.NETHER_RIFT.get().create(level);
        if (rift == null) return 0;
        // Along X, the rift sits on an X block edge with Z centred. Otherwise X is centred and Z
        // sits on an edge.
        rift.moveTo(alongX ? x : x + 0.5, y, alongX ? z + 0.5 : z, yaw, 0);
        // Size is set before the rift enters the level. State is set only afterward: WARNING when
        // asked for, otherwise BUILDING.
        rift.setRiftSize(size);
        level.addFreshEntity(rift);
        rift.setState(warning ? NetherRiftEntity.State.WARNING : NetherRiftEntity.State.BUILDING);

        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.rift.opened",
                new BlockPos(x, y, z).toShortString()), true);
        return 1;
    }

    /**
     * Collapses the closest living rift within 64 blocks on each axis. Dead and collapsing ones are
     * filtered out, so a rift already going away is not picked.
     */
    private static int closeRift(CommandContext<CommandSourceStack> context) {
        // The box is a 128-block cube centred on the caller. Among the rifts that pass the filter,
        // the one with the smallest squared distance is collapsed.
        CommandSourceStack source = context.getSource();
        Vec3 pos = source.getPosition();
        NetherRiftEntity rift = source.getLevel()
                .getEntitiesOfClass(NetherRiftEntity.class, new AABB(pos, pos).inflate(64),
                        r -> r.isAlive() && r.getState() != NetherRiftEntity.State.COLLAPSING)
                .stream()
                .min(Comparator.comparingDouble(r -> r.distanceToSqr(pos)))
                .orElse(null);
        if (rift == null) {
            source.sendFailure(Component.translatable("commands.sundered_realms.rift.none"));
            return 0;
        }
        rift.collapse();
        source.sendSuccess(() -> Component.translatable("commands.sundered_realms.rift.closed"), true);
        return 1;
    }
}
