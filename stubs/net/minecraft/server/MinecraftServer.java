// Stand-in for Minecraft's MinecraftServer: in-process, holds the flat overworld and the nether, players, commands, data; ticks its levels (see README).
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldgenBootstrap;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

public class MinecraftServer {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation ENTER_THE_NETHER = ResourceLocation.withDefaultNamespace("story/enter_the_nether");

    private final Thread serverThread;
    private final RegistryAccess.Frozen registryAccess;
    private final PrimaryLevelData worldData;
    private final ResourceManager resourceManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final StructureTemplateManager structureTemplateManager;
    private final ServerTickRateManager tickRateManager;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private int tickCount;
    private boolean running;

    /**
     * Starts a server in this thread: registries and data, commands (RegisterCommandsEvent), the mod's
     * reload listeners (AddReloadListenerEvent), then the flat overworld and the nether (LevelEvent.Load each).
     */
    public MinecraftServer(LevelSettings settings, long seed) {
        this.serverThread = Thread.currentThread();
        PoiTypes.bootstrap();
        this.registryAccess = createRegistryAccess();
        this.worldData = new PrimaryLevelData(settings, seed);
        this.resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, MinecraftServer.class.getClassLoader());
        net.minecraft.resources.RegistryDataLoader.load(registryAccess, resourceManager);
        this.structureTemplateManager = new StructureTemplateManager(resourceManager, BuiltInRegistries.BLOCK.asLookup());
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(resourceManager);
        this.tickRateManager = new ServerTickRateManager(this);
        this.playerList = new PlayerList(this);
        this.advancements.add(new AdvancementHolder(ENTER_THE_NETHER, List.of("entered_nether")));
        ServerLifecycleHooks.handleServerAboutToStart(this);

        this.commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        reloadResources();

        var biomes = registryAccess.registryOrThrow(Registries.BIOME).asLookup();
        addLevel(new ServerLevel(this, worldData, Level.OVERWORLD, DimensionType.OVERWORLD_TYPE,
                new FlatLevelSource(FlatLevelGeneratorSettings.getDefault(biomes)), true));
        addLevel(new ServerLevel(this, worldData, Level.NETHER, DimensionType.NETHER_TYPE,
                new FlatLevelSource(FlatLevelGeneratorSettings.nether(biomes)), false));
        this.running = true;
    }

    /** The data-driven registries of the server, filled by each area's bootstrap. */
    private static RegistryAccess.Frozen createRegistryAccess() {
        List<Registry<?>> registries = new ArrayList<>(WorldgenBootstrap.registries());
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        registries.add(damageTypes);
        MappedRegistry<BannerPattern> bannerPatterns = new MappedRegistry<>(Registries.BANNER_PATTERN);
        BannerPatterns.bootstrap(bannerPatterns);
        registries.add(bannerPatterns);
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments);
        registries.add(enchantments);
        return new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
    }

    /** Posts AddReloadListenerEvent and runs every listener's prepare and apply, here and now. */
    public void reloadResources() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess));
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(barrier, resourceManager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE,
                    Runnable::run, Runnable::run).join();
        }
    }

    private void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    /** One server tick: every level is ticked once, between LevelTickEvent.Pre and Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        tickRateManager.tick();
        // When frozen with no steps left, no level ticks and no LevelTickEvent is posted;
        // Minecraft still ticks each level and posts the events then, holding back most of what a
        // level runs while players keep ticking.
        if (!tickRateManager.runsNormally()) {
            return;
        }
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
    }

    /** Unloads the levels (LevelEvent.Unload) and forgets the running server. */
    public void stopServer() {
        if (!running) {
            return;
        }
        running = false;
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(player);
        }
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            level.close();
        }
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public Commands getCommands() {
        return commands;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public PrimaryLevelData getWorldData() {
        return worldData;
    }

    public GameRules getGameRules() {
        return worldData.getGameRules();
    }

    /** The server console as a command source: permission 4, at the overworld's origin surface. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        Vec3 position = level == null ? Vec3.ZERO : new Vec3(0.5, level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        // Feedback goes to CommandSource.NULL rather than to the log, as it does when Minecraft
        // makes the server itself the source; the position is the surface above 0, 0, where
        // Minecraft uses the world spawn.
        return new CommandSourceStack(CommandSource.NULL, position, Vec2.ZERO, level, 4, "Server",
                Component.literal("Server"), this, null);
    }

    /** Operators get level 4, as the game's default op permission level; others 0. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) {
        // Every op gets 4 here; Minecraft reads a level set for one op from that op's entry in its
        // ops list.
        return playerList.isOp(profile) ? 4 : 0;
    }

    /** What the server prints to its log. */
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
