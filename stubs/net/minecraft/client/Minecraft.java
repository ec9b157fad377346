// Stand-in for Minecraft's Minecraft: the client — its state, its registration events, its tick and its frames (see README).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client. The stand-in runs it in the launcher's thread next to the integrated server: the launcher
 * makes it, posts its registration events ({@link #registerClientContent}), joins it to the server's
 * player ({@link #joinWorld}), then calls {@link #tick} and {@link #renderFrame} after each server tick.
 */
public class Minecraft {
    @Nullable
    private static Minecraft instance;

    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final Gui gui = new Gui();
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final ItemRenderer itemRenderer = new ItemRenderer(itemColors);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(blockColors);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Tutorial tutorial = new Tutorial();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> rendererProviders = new HashMap<>();
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> modLayers = new HashMap<>();
    @Nullable
    private Overlay overlay;
    @Nullable
    private IntegratedServer singleplayerServer;
    private boolean pause;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, Minecraft.class.getClassLoader());
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this, entityRenderDispatcher, renderBuffers);
        this.particleEngine = new ParticleEngine(resourceManager);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Host plumbing: the client registration events on the mod bus, in the order the game reaches them while
     * it starts (particle providers, tint handlers, GUI layers, reload listeners, model layers), then the
     * first resource load, which bakes the model layers and makes the entity renderers. The registries must
     * be filled (RegisterEvent posted) before this.
     */
    public void registerClientContent(IEventBus modBus) {
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
        modBus.post(new RegisterColorHandlersEvent.Block(blockColors));
        modBus.post(new RegisterColorHandlersEvent.Item(itemColors, blockColors));
        modBus.post(new RegisterGuiLayersEvent(gui.layers()));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(modLayers));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(rendererProviders));
        reloadResourcePacks();
    }

    /** Bakes the model layers, makes the entity renderers and runs every client reload listener, here and now. */
    public CompletableFuture<Void> reloadResourcePacks() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>(LayerDefinitions.createRoots());
        modLayers.forEach((location, supplier) -> roots.put(location, supplier.get()));
        entityModels.setRoots(roots);
        entityRenderDispatcher.createRenderers(rendererProviders, new EntityRendererProvider.Context(entityRenderDispatcher,
                itemRenderer, blockRenderer, resourceManager, entityModels, modelManager, font));
        // The listeners run one after another on this thread, and the barrier passes at once,
        // whereas the game runs their preparation on background workers.
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : reloadListeners) {
            listener.reload(barrier, resourceManager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run,
                    Runnable::run).join();
        }
        // The game reloads asynchronously behind a loading overlay, and its future completes only
        // when the reload ends; here all the work is finished before returning, so the future is
        // already complete.
        return CompletableFuture.completedFuture(null);
    }

    /** Host plumbing: the client enters the single-player world as the server's player, in that player's dimension. */
    public void joinWorld(IntegratedServer server, ServerPlayer serverPlayer) {
        this.singleplayerServer = server;
        this.screen = null;
        ClientLevel clientLevel = new ClientLevel(this, (ServerLevel) serverPlayer.level());
        setLevel(clientLevel);
        this.player = new LocalPlayer(clientLevel, serverPlayer);
    }

    /** A new level (or none): the particles and renderers start over. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.player = null;
        levelRenderer.setLevel(level);
        particleEngine.setLevel(level);
        gameRenderer.getMainCamera().reset();
    }

    /**
     * One client tick: ClientTickEvent.Pre, then (unless paused) the player follows the server, the world's
     * ambient block effects run and the particles move, then ClientTickEvent.Post. The client follows its
     * player into another dimension.
     */
    public void tick() {
        // Unlike the game, which also stays unpaused while the integrated server is open to LAN,
        // this pauses on any pausing screen or overlay whenever a single-player server exists.
        pause = singleplayerServer != null && (screen != null && screen.isPauseScreen() || overlay != null && overlay.isPauseScreen());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null && player.serverPlayer().level() != level.serverLevel()) {
            joinWorld(singleplayerServer, player.serverPlayer());
        }
        if (!pause && level != null && player != null) {
            player.syncFromServer();
            gameRenderer.tick();
            levelRenderer.tick();
            level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame at the given partial tick: the camera, fog and level stages, the entities, then the GUI. */
    public void renderFrame(float partialTick) {
        // The game measures the tick delta from elapsed real time; here each frame counts as
        // exactly one tick, whatever rate the host draws at.
        deltaTracker.advance(1.0F, partialTick, pause);
        itemRenderer.clearRendered();
        blockRenderer.clearRendered();
        gameRenderer.render(deltaTracker, true);
    }

    public boolean isPaused() {
        return pause;
    }

    public void setScreen(@Nullable Screen screen) {
        // The game calls removed() on the old screen, then initialises the new one and shows the
        // title screen for null when there is no level; this only calls onClose() and stores the
        // screen.
        if (this.screen != null) {
            this.screen.onClose();
        }
        this.screen = screen;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Nullable
    public Entity getCameraEntity() {
        // This is always the player, whereas the game returns a separately settable camera entity,
        // which can be another entity, such as a spectated one.
        return player;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    @Nullable
    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public DeltaTracker getTimer() {
        return deltaTracker;
    }
}
