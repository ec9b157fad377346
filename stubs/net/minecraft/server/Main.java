// Stand-in for the game's start: loads the mod as FML does, runs single player (an in-process server and its client) with one operator player, and reads lines (see README).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Main {
    /** The stand-in's own packages: everything else in the mod's root is the mod. */
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "net/neoforged/", "com/mojang/", "software/bernie/");

    public final IEventBus modBus = new EventBus();
    public final List<ModContainer> containers = new ArrayList<>();
    public final List<Object> mods = new ArrayList<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    public MinecraftServer server;
    public ServerPlayer player;
    /** The client, as single player runs it in the same process. */
    public Minecraft client;

    public static void main(String[] args) throws IOException {
        if (System.getProperty("sundered_realms.photoTour") != null) {
            photoTour();
            return;
        }
        Main game = start(Long.getLong("seed", 0L));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            game.line(line);
        }
        game.server.stopServer();
    }

    /** Loads the mod, fires the registration events, starts the server and places the player. */
    public static Main start(long seed) {
        Main game = new Main();
        game.loadMod();
        game.startServer(seed);
        return game;
    }

    /**
     * The mod's photo tour ({@code -Dsundered_realms.photoTour=<tour>}): the client starts on the title screen
     * with no world, the mod makes its world from there, and the client's single-player server (when there is
     * one), the client and a frame run in turn until the client stops. The host's own commands run as the
     * player that types them.
     */
    private static void photoTour() {
        Main game = new Main();
        game.loadMod();
        for (ModContainer container : game.containers) {
            container.loadConfigs(ModConfig.Type.SERVER);
        }
        Commands.hostCommands = (source, command) -> {
            if (!(source.getEntity() instanceof ServerPlayer typing)) return false;
            game.player = typing;
            game.server = typing.server;
            return game.hostCommand(("/" + command).split("\\s+"));
        };
        game.client.setScreen(new TitleScreen());
        while (game.client.isRunning()) {
            IntegratedServer server = game.client.getSingleplayerServer();
            if (server != null) server.tickServer(() -> true);
            game.client.tick();
            game.client.renderFrame(0.5F);
        }
        if (game.client.getSingleplayerServer() != null) game.client.getSingleplayerServer().stopServer();
    }

    /** Finds the mod's classes, constructs the @Mod classes and subscribes the @EventBusSubscriber ones, then registers. */
    private void loadMod() {
        List<Class<?>> classes = modClasses();
        for (Class<?> cls : classes) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod != null && onThisSide(mod.dist())) {
                // One container per mod id: every @Mod class of the mod receives the same one.
                ModContainer container = containers.stream().filter(c -> c.getModId().equals(mod.value())).findFirst()
                        .orElseGet(() -> { ModContainer c = new ModContainer(mod.value(), modBus); containers.add(c); return c; });
                mods.add(construct(cls, container));
            }
        }
        for (Class<?> cls : classes) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub != null && onThisSide(sub.value())) {
                EventBus.subscribeByType(cls, modBus, NeoForge.EVENT_BUS);
                subscribers.add(cls);
            }
        }
        RegisterEvent.postAll(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        CreativeModeTabs.tabs().forEach((key, tab) -> modBus.post(new BuildCreativeModeTabContentsEvent(tab, key)));
        // NeoForge registers the @GameTest methods of @GameTestHolder classes; every namespace is enabled.
        GameTestHooks.registerGametests(classes, Set.of());
        client = new Minecraft(new File("."));
        client.registerClientContent(modBus);
    }

    /** Single player is the client side: client-only classes load, dedicated-server-only ones do not. */
    private static boolean onThisSide(Dist[] dists) {
        for (Dist dist : dists) {
            if (dist == Dist.CLIENT) return true;
        }
        return false;
    }

    private static Object construct(Class<?> cls, ModContainer container) {
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    args[i] = params[i] == IEventBus.class ? container.getEventBus()
                            : params[i] == ModContainer.class ? container
                            : params[i] == Dist.class ? Dist.CLIENT : null;
                }
                return c.newInstance(args);
            }
            throw new IllegalStateException(cls + " has no public constructor");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + cls, e);
        }
    }

    /** The classes of the mod: every class in the root that holds META-INF/neoforge.mods.toml, outside the stand-in. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                for (String name : classNames(url)) {
                    if (HOST_PACKAGES.stream().noneMatch(name::startsWith)) {
                        out.add(Class.forName(name.replace('/', '.').replaceAll("\\.class$", ""), false, loader));
                    }
                }
            }
        } catch (IOException | ClassNotFoundException | URISyntaxException e) {
            throw new IllegalStateException("Failed to scan the mod", e);
        }
        return out;
    }

    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String n = e.nextElement().getName();
                    if (n.endsWith(".class")) names.add(n);
                }
            }
            return names;
        }
        Path root = Paths.get(toml.toURI()).getParent().getParent();
        // Maven keeps the mod's resources in target/classes with its classes; the tests' copy is the same.
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class"))
                    .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
        }
        return names;
    }

    /** Starts the server with the mod's server config loaded, places one operator player at the world's spawn, and joins the client. */
    private void startServer(long seed) {
        for (ModContainer container : containers) {
            container.loadConfigs(ModConfig.Type.SERVER);
        }
        server = new IntegratedServer(new LevelSettings("world", GameType.CREATIVE, false, Difficulty.NORMAL, true,
                new GameRules(), null), seed);
        ServerLevel overworld = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(server, overworld, profile);
        player.moveTo(0.5, overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0.0F, 0.0F);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(player);
        client.joinWorld((IntegratedServer) server, player);
        // A bar is printed when what the player reads on it changes: its name, or its fill by a tenth.
        Map<ServerBossEvent, String> shown = new WeakHashMap<>();
        ServerBossEvent.changeListener = bar -> {
            String text = bar.getPlayers().contains(player) && bar.isVisible()
                    ? String.format("%s %d%%", bar.getName().getString(), (int) (bar.getProgress() * 10) * 10) : "";
            if (!text.equals(shown.getOrDefault(bar, ""))) {
                shown.put(bar, text);
                if (!text.isEmpty()) System.out.println("[boss bar] " + text);
            }
        };
    }

    /** Runs one line: {@code /...} as a command of the player, {@code tick N}, or a host command. */
    public void line(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                default -> {
                    if (!hostCommand(words)) command(line);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[error] " + line + ": " + e.getMessage());
        }
    }

    /** Runs the line if it is one of the host's own commands, and answers whether it was. */
    private boolean hostCommand(String[] words) {
        switch (words[0]) {
            case "/setblock" -> setblock(words);
            case "/summon" -> summon(words);
            case "/time" -> time(words);
            case "/tp" -> tp(words);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Runs a command as the player, through the server's dispatcher. */
    public void command(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Runs n ticks: the server's, then the client's, then a frame, as single player does. */
    public void tick(int n) {
        // Server tick, client tick and frame run in lockstep with a fixed partial tick of 0.5. The
        // game runs the integrated server on its own thread and renders at the fraction of a tick
        // that has actually elapsed.
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            client.tick();
            client.renderFrame(0.5F);
        }
    }

    // --- The host's own commands that a run needs to set up the world --------------------------

    /** {@code /setblock x y z block[prop=value,...]}, coordinates absolute or {@code ~} relative to the player. */
    private void setblock(String[] w) {
        // Words after the state, such as a destroy or keep mode or block data, are ignored here,
        // unlike the game's /setblock, which obeys them.
        BlockPos pos = BlockPos.containing(coordinate(w[1], player.getX()), coordinate(w[2], player.getY()),
                coordinate(w[3], player.getZ()));
        BlockState state = parseState(w[4]);
        player.serverLevel().setBlock(pos, state, Block.UPDATE_ALL);
        System.out.println("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    /** {@code /summon entity [x y z]}: the entity is finalized as a command spawn, as in the game. */
    private void summon(String[] w) {
        EntityType<?> type = EntityType.byString(w[1]).orElseThrow(() -> new IllegalArgumentException("Unknown entity: " + w[1]));
        Vec3 at = w.length >= 5
                ? new Vec3(coordinate(w[2], player.getX()), coordinate(w[3], player.getY()), coordinate(w[4], player.getZ()))
                : player.position();
        ServerLevel level = player.serverLevel();
        Entity entity = type.create(level);
        if (entity == null) throw new IllegalArgumentException("Unable to summon entity");
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        }
        level.addFreshEntityWithPassengers(entity);
        System.out.println("Summoned new " + entity.getName().getString());
    }

    /** {@code /time set day|night|noon|midnight|N}. */
    private void time(String[] w) {
        // Only the four names and plain ticks are read here, while the game also accepts a d, s or
        // t unit, as in 1d.
        long time = switch (w[2]) {
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            default -> Long.parseLong(w[2]);
        };
        for (ServerLevel level : server.getAllLevels()) {
            level.setDayTime(time);
        }
        System.out.println("Set the time to " + time);
    }

    /** {@code /tp [@s] x y z}: the player moves there, coordinates absolute or {@code ~} relative to the player. */
    private void tp(String[] w) {
        // Only @s is taken as a target, unlike the game's /tp, which takes any entity selector and
        // an optional rotation.
        int at = w.length == 5 && w[1].equals("@s") ? 2 : 1;
        if (w.length != at + 3) throw new IllegalArgumentException("Usage: /tp [@s] <x> <y> <z>");
        double x = coordinate(w[at], player.getX());
        double y = coordinate(w[at + 1], player.getY());
        double z = coordinate(w[at + 2], player.getZ());
        player.teleportTo(x, y, z);
        System.out.println(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f", player.getName().getString(), x, y, z));
    }

    /**
     * A whole absolute number is used as given, so 10 stays 10.0, whereas the game's /tp and
     * /summon add 0.5 to x and z. A ^ local coordinate throws NumberFormatException here.
     */
    private static double coordinate(String word, double relativeTo) {
        if (word.startsWith("~")) {
            return relativeTo + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0.0);
        }
        return Double.parseDouble(word);
    }

    /** Parses {@code id[prop=value,...]} into a block state. */
    static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        ResourceLocation id = ResourceLocation.parse(bracket < 0 ? text : text.substring(0, bracket));
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown block: " + id));
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                Property<?> property = block.getStateDefinition().getProperty(kv[0]);
                if (property == null) throw new IllegalArgumentException("Unknown property: " + kv[0]);
                state = with(state, property, kv[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return state.setValue(property, parsed.orElseThrow(() -> new IllegalArgumentException("Bad value: " + value)));
    }
}
