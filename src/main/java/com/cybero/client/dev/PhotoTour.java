package com.cybero.client.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.cybero.CybeRo;
import com.cybero.world.castle.CastleStructure;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.VillageBuildingPiece;
import com.cybero.world.village.VillagePlacer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/// Takes pictures for the docs without anyone playing: with the system
/// property `sundered_realms.photoTour=<tour>` set, the client makes a
/// world and runs the lines of `<game>/phototour/<tour>.tour`, one at a
/// time:
///
///     world normal [seed]          # first line only: a normal world, not a flat one
///     wait <ticks>
///     /<command>                   # run as the player
///     place <structure> <x> <y> <z> <rotation> <below>
///     views <template> [names]     # filed camera spots of the last placed structure
///     town <style> [all]           # build a town, then look at it
///     castle <kind>
///     heart                        # the royal castle of the kingdom nearest the middle
///     view <name> <ex> <ey> <ez> <lx> <ly> <lz>
///     follow <name> <mob> <ahead> <right> <up> [ticks] [lookUp]
///     gui show|hide                # pictures with the screen or without
///     fov <degrees>
///     quit
///
/// Every shot waits for the world round it to be drawn before it is taken;
/// the pictures go to `run/screenshots/phototour/<tour>/`.
public final class PhotoTour {

    private static final String WORLD = "photo_tour";
    private static final long SEED = 20_261_017L;
    /**
     * SETTLE is the fewest ticks and MOST the most ticks a view waits before its picture.
     */
    private static final int SETTLE = 12;
    private static final int MOST = 400;

    /**
     * `waited` counts the ticks this shot has waited so far.
     */
    private record Shot(String name, Vec3 eye, int[] waited, Follow follow) {}

    /// A camera kept on the nearest mob of a type, `ahead`/`right`/`up` off
    /// it and looking at its middle raised by `lookUp`; with `ticks` set the
    /// shot waits that long instead of for the world to be drawn.
    private record Follow(EntityType<?> type, double ahead, double right, double up, int ticks,
                          double lookUp) {}

    /// A structure the tour built: its template, where it was put and how
    /// it was turned.
    private record Placed(String template, BlockPos position, Rotation rotation) {}

    private static String tour;
    private static Deque<String> lines;
    private static boolean worldAsked;
    private static int waiting;
    private static CompletableFuture<?> busy;
    private static Shot shot;
    private static int shots;
    private static Placed last;
    private static boolean quitting;
    private static boolean gui;

    private PhotoTour() {}

    public static void init() {
        tour = System.getProperty("sundered_realms.photoTour");
        if (tour == null || tour.isBlank()) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(PhotoTour::onTick);
        CybeRo.LOGGER.info("Photo tour {}: the game will make a flat world and take its "
                + "pictures", tour);
    }

    private static Path game() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    private static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Nothing starts until the title screen shows with no loading overlay over it, and the
        // world is asked for only once.
        if (!worldAsked) {
            if (mc.screen instanceof TitleScreen
                    && mc.getOverlay() == null) {
                worldAsked = true;
                start(mc);
            }
            return;
        }
        // Until the world is open with its player and server, and the tour file has been read,
        // each tick does nothing.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null
                || lines == null) {
            return;
        }

        // The screen's visibility is set on every tick, so a `gui` line takes effect from the next
        // picture on.
        mc.options.hideGui = !gui;
        if (gui) {
            // keep chat out of pictures taken with the screen shown
            mc.gui.getChat().clearMessages(false);
        }
        // Toasts are cleared on every tick so popups stay out of the pictures.
        mc.getToasts().clear();

        // While a server job is running, no lines run and no pictures are taken.
        if (busy != null) {
            if (!busy.isDone()) {
                return;
            }
            // a job that returns lines (town, castle, heart) puts them
            // next in the queue
            if (!busy.isCompletedExceptionally() && busy.getNow(null) instanceof List<?> trail) {
                // Lines are pushed to the front from last to first, so a job's returned lines run
                // next and keep their order, ahead of whatever was already queued.
                for (int i = trail.size() - 1; i >= 0; i--) {
                    lines.addFirst((String) trail.get(i));
                }
            }
            busy = null;
        }
        if (waiting > 0) {
            waiting--;
            return;
        }
        if (shot != null) {
            shoot(mc);
            return;
        }
        if (quitting) {
            mc.stop();
            return;
        }

        // When the queue runs dry, the tour quits.
        String line = lines.pollFirst();
        if (line == null) {
            line = "quit";
        }
        // A line that throws is logged and skipped, and the tour goes on with the next one.
        try {
            run(mc, line.strip());
        } catch (RuntimeException e) {
            CybeRo.LOGGER.error("Photo tour: the line \"{}\" failed", line, e);
        }
    }

    private static void start(Minecraft mc) {
        var file = game().resolve("phototour").resolve(tour + ".tour");
        // a "world normal" line first in the tour makes a normal world
        // instead of a flat one
        Long normalSeed = null;
        try {
            lines = new ArrayDeque<>();
            for (var l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!l.isBlank() && !l.strip().startsWith("#")) {
                    lines.add(l.strip());
                }
            }
            // A `world normal` line counts only as the first line of the tour; anywhere else it
            // reaches `run` and is reported as unknown.
            if (!lines.isEmpty() && lines.peekFirst().startsWith("world normal")) {
                var w = lines.pollFirst().split("\\s+");
                normalSeed = w.length > 2 ? Long.parseLong(w[2]) : SEED;
            }
            // every run starts from a fresh save and an empty picture folder
            deleteTree(game().resolve("saves").resolve(WORLD));
            deleteTree(game().resolve("screenshots").resolve("phototour").resolve(tour));
            Files.createDirectories(game().resolve("screenshots").resolve("phototour").resolve(tour));
        } catch (IOException e) {
            CybeRo.LOGGER.error("Photo tour: can't read {}", file, e);
            mc.stop();
            return;
        }

        // keep running when the window loses focus
        mc.options.pauseOnLostFocus = false;
        // Turning the tutorial off keeps its hints off the screen.
        mc.getTutorial().setStep(TutorialSteps.NONE);

        GameRules rules = new GameRules();
        // Time, weather and mob spawning stay fixed, so every run of a tour shows the same light
        // and scene.
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        // Spectator mode flies through blocks. The `true` after the difficulty turns commands on,
        // which `/` lines and the queued `/tp` need.
        var settings = new LevelSettings(WORLD, GameType.SPECTATOR, false,
                Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);

        boolean normal = normalSeed != null;
        // Flat is the default; a `world normal` line switches both the preset and the structure
        // flag in WorldOptions.
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                new WorldOptions(normal ? normalSeed : SEED, normal, false),
                registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(normal ? WorldPresets.NORMAL : WorldPresets.FLAT).value()
                        .createWorldDimensions(),
                new TitleScreen());
    }

    private static void run(Minecraft mc, String line) {
        var server = mc.getSingleplayerServer();
        var w = line.split("\\s+");

        // Lines starting with a slash are run as the player on the server thread, followed by a
        // two-tick pause.
        if (line.startsWith("/")) {
            busy = server.submit(() -> server.getCommands().performPrefixedCommand(
                    player(server).createCommandSourceStack(), line.substring(1)));
            waiting = 2;
            return;
        }

        switch (w[0]) {
            case "wait" -> waiting = Integer.parseInt(w[1]);
            case "gui" -> gui = w[1].equals("show");
            case "fov" -> mc.options.fov().set(Integer.parseInt(w[1]));
            case "view" -> {
                var eye = new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]));
                var look = new Vec3(Double.parseDouble(w[5]), Double.parseDouble(w[6]),
                        Double.parseDouble(w[7]));
                var d = look.subtract(eye);
                // Same convention as the mob facing above: yaw 0 looks along +z, and a look point
                // one block along +x (dx 1, dz 0) gives atan2(-1, 0) = -90 degrees. The pitch is
                // negated because pitch turns negative when looking up.
                float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
                float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
                        Math.sqrt(d.x * d.x + d.z * d.z)));
                // the player is moved on the server thread; the shot waits
                // until the camera has arrived
                busy = server.submit(() -> {
                    var p = player(server);
                    // teleportTo places the feet, so the eye height is taken off to put the eye on
                    // the requested point.
                    p.teleportTo(server.overworld(), eye.x, eye.y - p.getEyeHeight(), eye.z, yaw, pitch);
                });
                // `view` lines and `follow` lines only set up a pending shot; it is taken over the
                // next ticks by `shoot`.
                shot = new Shot(w[1], eye, new int[]{0}, null);
            }
            case "follow" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                        .get(ResourceLocation.parse(w[2]));
                var follow = new Follow(type, Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        Double.parseDouble(w[5]),
                        w.length > 6 ? Integer.parseInt(w[6]) : 0,
                        w.length > 7 ? Double.parseDouble(w[7]) : 0);
                // This eye is never compared for follow shots; the camera is moved in `shoot`
                // instead.
                shot = new Shot(w[1], mc.player.getEyePosition(), new int[]{0}, follow);
            }
            case "place" -> {
                var id = ResourceLocation.parse(w[1]);
                var ground = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        Integer.parseInt(w[4]));
                var rotation = Rotation.valueOf(w[5].toUpperCase(Locale.ROOT));
                int under = Integer.parseInt(w[6]);
                busy = server.submit(() -> {
                    var level = server.overworld();
                    var piece = new VillageBuildingPiece(level.getStructureManager(), id, rotation,
                            ground.below(under), ground, under);
                    place(level, piece);
                    // Only the last placed structure is kept, for a later `views` line.
                    last = new Placed(id.getPath(), piece.position(), rotation);
                });
                waiting = 20;
            }
            case "views" -> {
                // A `views` line before any `place` line does nothing.
                if (last != null) {
                    queue(viewsOf(last, w[1], w.length > 2 ? Set.of(w[2].split(",")) : null));
                }
            }
            case "town" -> {
                boolean inside = w.length > 2 && w[2].equals("all");
                busy = server.submit(() -> town(server, w[1], inside));
                waiting = 40;
            }
            case "castle" -> {
                busy = server.submit(() -> castle(server, w[1]));
                waiting = 40;
            }
            case "heart" -> {
                busy = server.submit(() -> heart(server));
                waiting = 40;
            }
            case "quit" -> {
                quitting = true;
                waiting = 40;
                CybeRo.LOGGER.info("Photo tour {}: {} pictures in run/screenshots/phototour/{}",
                        tour, shots, tour);
            }
            default -> CybeRo.LOGGER.warn("Photo tour: what is \"{}\"?", line);
        }
    }

    private static ServerPlayer player(IntegratedServer server) {
        // The tour runs single player, so the first player on the list is the camera.
        return server.getPlayerList().getPlayers().get(0);
    }

    /// Takes the pending picture once the camera is in place and the world
    /// round it is drawn, or once the longest wait is over.
    private static void shoot(Minecraft mc) {
        // The count lives in a one-element array because records are immutable; the same Shot is
        // kept across ticks while the count goes up.
        int waited = ++shot.waited()[0];
        if (shot.follow() != null) {
            var f = shot.follow();
            Entity it = null;
            for (var e : mc.level.entitiesForRendering()) {
                if (e.getType() == f.type() && (it == null || e.distanceToSqr(mc.player)
                        < it.distanceToSqr(mc.player))) {
                    it = e;
                }
            }
            if (it == null) {
                CybeRo.LOGGER.warn("Photo tour: no {} to follow for {}", f.type(), shot.name());
                shot = null;
                return;
            }
            double yaw = Math.toRadians(it.getYRot());
            var middle = it.getBoundingBox().getCenter().add(0, f.lookUp(), 0);
            // A mob's yaw is in degrees and its facing direction on the ground is (-sin yaw, cos
            // yaw), so `ahead` moves along that direction and `right` across it. For yaw 0 the mob
            // faces +z; ahead 3, right 2 and up 1 put the eye at the mob's position plus (-2, 1,
            // 3).
            var eye = it.position().add(-Math.sin(yaw) * f.ahead() - Math.cos(yaw) * f.right(),
                    f.up(), Math.cos(yaw) * f.ahead() - Math.sin(yaw) * f.right());
            var d = middle.subtract(eye);
            float camYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float camPitch = (float) -Math.toDegrees(Math.atan2(d.y,
                    Math.sqrt(d.x * d.x + d.z * d.z)));
            // move the camera along with the mob, on the server thread
            var server = mc.getSingleplayerServer();
            // Each tick of a follow shot sends a new move, so the camera keeps up with the mob.
            server.execute(() -> {
                var p = player(server);
                p.teleportTo(server.overworld(), eye.x, eye.y - p.getEyeHeight(), eye.z, camYaw, camPitch);
            });
            // a fixed wait when ticks are given, otherwise until the world
            // round it is drawn
            boolean drawn = mc.levelRenderer.hasRenderedAllSections();
            // With `ticks` set, only that fixed count matters. Otherwise it waits at least SETTLE
            // ticks, and then until every section is drawn or MOST ticks have passed.
            if (f.ticks() > 0 ? waited < f.ticks() : waited < SETTLE
                    || (!drawn && waited < MOST)) {
                return;
            }
        }
        // The camera counts as arrived when the eye is within half a block of the asked spot.
        // Follow shots skip this check because their eye moves every tick.
        boolean there = mc.player.getEyePosition().distanceTo(shot.eye()) < 0.5;
        // Fixed views wait at least SETTLE ticks and for the camera to arrive, then for the world
        // to be drawn, up to MOST ticks.
        if (shot.follow() == null && (waited < SETTLE || !there
                || (!mc.levelRenderer.hasRenderedAllSections() && waited < MOST))) {
            return;
        }
        // a picture taken when the longest wait ran out may show a world
        // not yet all drawn; that is logged
        String name = String.format(Locale.ROOT, "phototour/%s/%03d_%s.png", tour, ++shots, shot.name());
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> {});
        if (waited >= MOST) {
            CybeRo.LOGGER.warn("Photo tour: {} taken before the world round it was all drawn", name);
        }
        shot = null;
        // One quiet tick after each picture comes before the next line runs.
        waiting = 1;
    }

    /// Builds a town of the given style in the first villager kingdom met
    /// along the x axis and returns its views: four from above, then the
    /// filed camera spots of each building, only the outside ones unless
    /// `inside`.
    private static List<String> town(IntegratedServer server, String style, boolean inside) {
        ServerLevel level = server.overworld();
        var town = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("town_" + style));
        if (town == null) {
            CybeRo.LOGGER.error("Photo tour: no structure town_{}", style);
            return List.of();
        }
        var start = StructureStart.INVALID_START;
        // Chunks are tried every 6 chunks along x at z 0, up to 400 tries, which reaches chunk
        // 2394, about block 38300.
        for (int step = 0; step < 400 && !start.isValid(); step++) {
            ChunkPos at = new ChunkPos(step * 6, 0);
            if (Kingdoms.at(level, at.getMiddleBlockPosition(0)).isVillager()) {
                start = VillagePlacer.place(level, town, at);
            }
        }
        if (!start.isValid()) {
            CybeRo.LOGGER.error("Photo tour: no town could be built");
            return List.of();
        }
        var views = new ArrayList<String>();
        BoundingBox all = start.getBoundingBox();
        BlockPos c = all.getCenter();
        // The views use a fixed ground height. For example, a corner view sits 110 blocks out on x
        // and on z, at height 9, and looks at the middle at height -61.
        int ground = -61;
        // from high over each corner, looking down at the middle
        for (int[] k : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            views.add(String.format(Locale.ROOT, "view town_from_above_%s%s %d %d %d %d %d %d",
                    k[1] < 0 ? "n" : "s", k[0] < 0 ? "w" : "e",
                    c.getX() + k[0] * 110, ground + 70, c.getZ() + k[1] * 110,
                    c.getX(), ground, c.getZ()));
        }
        // the filed spots of each building, once per template
        var seen = new HashSet<String>();
        // With `all`, null lets every filed spot through; otherwise only these outside names are
        // kept.
        var outside = inside ? null : Set.of("out_nw", "out_ne", "out_se", "out_sw", "front");
        for (var piece : start.getPieces()) {
            // `seen.add` returns false for a template already handled, so repeated buildings are
            // shown only once.
            if (piece instanceof VillageBuildingPiece b && seen.add(b.templateName())) {
                String template = ResourceLocation.parse(b.templateName()).getPath();
                views.addAll(viewsOf(new Placed(template, b.position(), b.rotation()), template, outside));
            }
        }
        return views;
    }

    /// Builds a half-timbered castle of the given kind in the first
    /// villager kingdom met along the x axis and returns its views.
    private static List<String> castle(IntegratedServer server, String kind) {
        ServerLevel level = server.overworld();
        var fortress = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("castle_" + kind + "_half_timbered"));
        if (fortress == null) {
            CybeRo.LOGGER.error("Photo tour: no structure castle_{}_half_timbered", kind);
            return List.of();
        }
        var start = StructureStart.INVALID_START;
        for (int step = 0; step < 400 && !start.isValid(); step++) {
            ChunkPos at = new ChunkPos(step * 6, 0);
            if (Kingdoms.at(level, at.getMiddleBlockPosition(0)).isVillager()) {
                start = "royal".equals(kind)
                        ? CastleStructure.anywhere(() -> VillagePlacer.place(level, fortress, at))
                        : VillagePlacer.place(level, fortress, at);
            }
        }
        if (!start.isValid()) {
            CybeRo.LOGGER.error("Photo tour: no castle could be built");
            return List.of();
        }
        return castleViews(kind, start);
    }

    /// Finds the villager kingdom whose heart is nearest the world's middle
    /// and returns the views of the royal castle generated at that heart,
    /// if there is one.
    private static List<String> heart(IntegratedServer server) {
        ServerLevel level = server.overworld();
        // The identity hash of the biome source is passed to Kingdoms.of together with the seed.
        int source = System.identityHashCode(level.getChunkSource().getGenerator().getBiomeSource());
        // the villager kingdom nearest the middle of the world
        Kingdoms.Kingdom best = null;
        // The candidates are kingdoms in a 5 by 5 grid round the origin, and the one whose heart
        // is closest to block 0,0,0 wins.
        for (int gx = -2; gx <= 2; gx++) {
            for (int gz = -2; gz <= 2; gz++) {
                Kingdoms.Kingdom k = Kingdoms.of(level.getSeed(), Kingdoms.biomes(level), source, gx, gz);
                if (k.isVillager()
                        && (best == null
                            || k.heart().distSqr(BlockPos.ZERO)
                                < best.heart().distSqr(BlockPos.ZERO))) {
                    best = k;
                }
            }
        }
        if (best == null) {
            CybeRo.LOGGER.error("Photo tour: no villager kingdom near the world's middle");
            return List.of();
        }
        ChunkPos heart = new ChunkPos(best.heart());
        // load the chunks round the heart so the castle there is generated
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                level.getChunk(heart.x + dx, heart.z + dz);
            }
        }
        Structure royal = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(CybeRo.id("castle_royal_half_timbered"));
        var start = level.structureManager().getStartForStructure(
                SectionPos.bottomOf(level.getChunk(heart.x, heart.z)), royal, level.getChunk(heart.x, heart.z));
        CybeRo.LOGGER.info("Photo tour: the {}'s heart {} (seat {}): {}", best.title(),
                best.heart().toShortString(), best.seat().toShortString(),
                start != null && start.isValid()
                        ? "its royal castle round " + start.getBoundingBox().getCenter().toShortString()
                        : "NO royal castle");
        if (start != null && start.isValid()) {
            return castleViews("royal", start);
        }
        return List.of();
    }

    private static List<String> castleViews(String kind, StructureStart start) {
        // the box of the buildings only
        var all = BoundingBox
                .encapsulatingBoxes(start.getPieces().stream()
                        .filter(p -> p instanceof VillageBuildingPiece).map(
                        StructurePiece::getBoundingBox)
                        .toList())
                .orElse(start.getBoundingBox());
        var c = all.getCenter();
        // The first building's height serves as the ground; -60 is used when there are no
        // buildings.
        int ground = start.getPieces().stream()
                .filter(p -> p instanceof VillageBuildingPiece)
                .mapToInt(p -> ((VillageBuildingPiece) p)
                        .position().getY())
                .findFirst().orElse(-60);
        // half the castle's widest side
        int half = Math.max(all.getXSpan(), all.getZSpan()) / 2;
        var views = new ArrayList<String>();
        int up = Math.min(half + 20, 70);
        // go above the castle first and let the world round it load
        views.add(String.format(Locale.ROOT, "/tp @s %d %d %d",
                c.getX(), ground + 40, c.getZ()));
        // The wait of 200 ticks lets the land round the castle load before the first view.
        views.add("wait 200");
        // from above each corner, looking down at the middle
        for (int[] k : new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            views.add(String.format(Locale.ROOT,
                    "view %s_from_above_%s%s %d %d %d %d %d %d",
                    kind, k[1] < 0 ? "n" : "s", k[0] < 0 ? "w" : "e",
                    c.getX() + k[0] * Math.min(half + 30, 60), ground + up, c.getZ() + k[1] * Math.min(half + 30, 60),
                    c.getX(), ground, c.getZ()));
        }
        // each side from outside
        String[] sides = {"north", "east", "south", "west"};
        int[][] out = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int i = 0; i < 4; i++) {
            views.add(String.format(Locale.ROOT,
                    "view %s_outside_%s %d %d %d %d %d %d",
                    kind, sides[i], c.getX() + out[i][0] * (half + 14), ground + 7,
                    c.getZ() + out[i][1] * (half + 14), c.getX(), ground + 9, c.getZ()));
        }
        // the courtyard from each corner, halfway in
        String[] corners = {"nw", "ne", "se", "sw"};
        int[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        int in = half / 2;
        for (int i = 0; i < 4; i++) {
            views.add(String.format(Locale.ROOT,
                    "view %s_courtyard_from_%s %d %d %d %d %d %d",
                    kind, corners[i], c.getX() + corner[i][0] * in, ground + 5,
                    c.getZ() + corner[i][1] * in, c.getX(), ground + 2, c.getZ()));
        }
        return views;
    }

    /// The camera spots filed for a template in
    /// `phototour/views/<template>.json`, turned and moved the way the
    /// structure was placed, as `view` lines; `only`, when given, keeps just
    /// the spots of those names.
    private static List<String> viewsOf(Placed placed, String template, Set<String> only) {
        var out = new ArrayList<String>();
        var file = game().resolve("phototour").resolve("views").resolve(template + ".json");
        if (!Files.exists(file)) {
            CybeRo.LOGGER.warn("Photo tour: no camera spots for {} "
                    + "(python tools/photo_tour.py views)", template);
            return out;
        }
        try {
            var json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Only the part after the last slash names the views.
            String label = template.substring(template.lastIndexOf('/') + 1);
            for (var e : json.getAsJsonArray("views")) {
                var v = e.getAsJsonObject();
                String name = v.get("name").getAsString();
                if (only != null && !only.contains(name)) {
                    continue;
                }
                var eye = world(placed, v.getAsJsonArray("eye"));
                var look = world(placed, v.getAsJsonArray("look"));
                out.add(String.format(Locale.ROOT, "view %s_%s %.2f %.2f %.2f %.2f %.2f %.2f",
                        label, name, eye.x, eye.y, eye.z, look.x, look.y, look.z));
            }
        } catch (IOException | RuntimeException e) {
            CybeRo.LOGGER.error("Photo tour: can't read {}", file, e);
        }
        return out;
    }

    /// A point in the template's own coordinates, turned and moved into the
    /// world the way the structure was placed.
    private static Vec3 world(Placed placed, JsonArray local) {
        var p = new Vec3(local.get(0).getAsDouble(), local.get(1).getAsDouble(),
                local.get(2).getAsDouble());
        // The spot is turned round the template's origin, then moved to where the piece was put,
        // matching how it was placed.
        return StructureTemplate.transform(p, Mirror.NONE, placed.rotation(), BlockPos.ZERO)
                .add(placed.position().getX(), placed.position().getY(), placed.position().getZ());
    }

    private static void queue(List<String> more) {
        for (int i = more.size() - 1; i >= 0; i--) {
            lines.addFirst(more.get(i));
        }
    }

    /// Deletes a directory and everything in it, if it is there.
    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (var walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so every directory is empty when
            // it is deleted.
            for (var p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /// Builds the piece into every chunk its box touches, one chunk at a
    /// time.
    private static void place(ServerLevel level,
                              StructurePiece piece) {
        var box = piece.getBoundingBox();
        // A shift by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives too, for example -1 becomes chunk -1.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // The chunk is loaded before anything is written into it.
                level.getChunk(cx, cz);
                // Each pass is clipped to one chunk at full build height, so the piece is drawn in
                // slices that together cover its box.
                piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), new BoundingBox(
                        chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                        chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()),
                        chunk, box.getCenter());
            }
        }
    }

}
