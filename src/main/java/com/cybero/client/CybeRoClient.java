/*
 * Sets up the client side of the mod: a config screen, entity renderers, model layer definitions,
 * particle providers and dye-based tints for the throne block and its item. The constructor only
 * hooks the static handlers onto the mod event bus. Each handler then fills in its registry event
 * when the loader posts that event. The throne block tint and the throne item tint use the same
 * colour rule, so a placed throne matches the item it came from.
 */
package com.cybero.client;

import com.cybero.block.ThroneBlock;
import com.cybero.client.dev.PhotoTour;
import com.cybero.client.model.BuilderModel;
import com.cybero.client.model.GuardModel;
import com.cybero.client.particle.AshFlakeParticle;
import com.cybero.client.particle.BurningLeafParticle;
import com.cybero.client.particle.DragonFlameParticle;
import com.cybero.client.particle.DragonSmokeParticle;
import com.cybero.client.particle.EmberParticle;
import com.cybero.client.renderer.BerserkerAxeRenderer;
import com.cybero.client.renderer.BuilderRenderer;
import com.cybero.client.renderer.DragonFireballRenderer;
import com.cybero.client.renderer.FireDragonRenderer;
import com.cybero.client.renderer.GuardRenderer;
import com.cybero.client.renderer.KingRenderer;
import com.cybero.client.renderer.KnightRenderer;
import com.cybero.client.renderer.MountedKnightRenderer;
import com.cybero.client.renderer.MountedPlateKnightRenderer;
import com.cybero.client.renderer.NetherRiftRenderer;
import com.cybero.client.renderer.PiglinBerserkerRenderer;
import com.cybero.client.renderer.PiglinChieftainRenderer;
import com.cybero.client.renderer.PiglinWarlordRenderer;
import com.cybero.client.renderer.PlateKnightRenderer;
import com.cybero.client.renderer.PrisonerRenderer;
import com.cybero.entity.nether.HoglinRiderEntity;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;
import com.cybero.registry.ModParticles;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HoglinRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only entry point, loaded only on the {@link Dist#CLIENT} side.
 */
@Mod(value = "sundered_realms", dist = Dist.CLIENT)
public final class CybeRoClient {

    /**
     * The listeners are only added here. Which event each method reference handles is taken from
     * its parameter type, and its body runs later, when the bus posts that event.
     */
    public CybeRoClient(IEventBus modEventBus, ModContainer modContainer) {
        // The mod's config screen is the generic NeoForge configuration screen, built from this
        // mod container.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        modEventBus.addListener(CybeRoClient::registerRenderers);
        modEventBus.addListener(CybeRoClient::registerLayers);
        modEventBus.addListener(CybeRoClient::registerParticles);
        modEventBus.addListener(CybeRoClient::registerBlockColors);
        modEventBus.addListener(CybeRoClient::registerItemColors);
        modEventBus.addListener(KingdomTitles::registerLayer);
        PhotoTour.init();
    }

    /**
     * Each call binds an entity type to a factory that receives the renderer context. Calling
     * get() reads the entity type from the mod's registry when this event fires.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.PIGLIN_WARLORD.get(), PiglinWarlordRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.PIGLIN_BERSERKER.get(), PiglinBerserkerRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.BERSERKER_AXE.get(), BerserkerAxeRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.PIGLIN_CHIEFTAIN.get(), PiglinChieftainRenderer::new);

        // The hoglin rider gets no renderer class of its own. It goes through the helper below,
        // which wraps the vanilla hoglin renderer.
        event.registerEntityRenderer(ModEntityTypes.HOGLIN_RIDER.get(), vanillaHoglinRenderer());

        event.registerEntityRenderer(ModEntityTypes.NETHER_RIFT.get(), NetherRiftRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.GUARD.get(), GuardRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.BUILDER.get(), BuilderRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.KNIGHT.get(), KnightRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.PLATE_KNIGHT.get(), PlateKnightRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.MOUNTED_KNIGHT.get(), MountedKnightRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.MOUNTED_PLATE_KNIGHT.get(), MountedPlateKnightRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.KING.get(), KingRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.PRISONER.get(), PrisonerRenderer::new);

        event.registerEntityRenderer(ModEntityTypes.FIRE_DRAGON.get(), FireDragonRenderer::new);

        // The firestorm entity draws nothing of its own.
        event.registerEntityRenderer(ModEntityTypes.DRAGON_FIREBALL.get(), DragonFireballRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.FIRESTORM.get(), NoopRenderer::new);
    }

    /**
     * Each particle type is bound to a provider that receives that type's sprite set. The soul
     * flame and soul ember reuse the provider classes of the normal flame and ember, but each type
     * still gets its own sprites.
     */
    private static void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.DRAGON_FLAME.get(), DragonFlameParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SOUL_DRAGON_FLAME.get(), DragonFlameParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DRAGON_EMBER.get(), EmberParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SOUL_DRAGON_EMBER.get(), EmberParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ASH_FLAKE.get(), AshFlakeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BURNING_LEAF.get(), BurningLeafParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DRAGON_SMOKE.get(), DragonSmokeParticle.Provider::new);
    }

    private static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Only tint index 0 is coloured, using the dye's diffuse colour from the COLOR state. That
        // colour has no alpha, so OR-ing in 0xFF000000 makes it opaque: a diffuse 0x123456 becomes
        // 0xFF123456. Every other tint index returns opaque white, which leaves the texture as it
        // is.
        event.register(
                (state, level, pos, tintIndex) -> tintIndex == 0
                        ? (0xFF000000 | state.getValue(ThroneBlock.COLOR).getTextureDiffuseColor())
                        : 0xFFFFFFFF,
                ModBlocks.THRONE.get());
    }

    /**
     * The item tint repeats the block rule, so a held throne matches the placed block's colour.
     */
    private static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(
                (stack, tintIndex) -> {
                    // Only layer 0 is tinted. Other layers are drawn untinted in opaque white.
                    if (tintIndex != 0) return 0xFFFFFFFF;
                    // An item with no stored block state falls back to the empty properties
                    // instead of null, so the lookup below is always safe to call.
                    BlockItemStateProperties state = stack.getOrDefault(
                            DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
                    // get returns null when the stack carries no COLOR value.
                    DyeColor color = state.get(ThroneBlock.COLOR);
                    // Without a stored colour the item shows as red. With a stored colour it gets
                    // the same opaque diffuse value as the block.
                    return 0xFF000000 | (color == null ? DyeColor.RED : color).getTextureDiffuseColor();
                },
                ModItems.THRONE.get());
    }

    /**
     * Binds the guard and builder layer keys to their mesh builders, so those models can be baked
     * from these layers.
     */
    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(GuardModel.LAYER, GuardModel::createBodyLayer);
        event.registerLayerDefinition(BuilderModel.LAYER, BuilderModel::createBodyLayer);
    }

    /** Draws the rider with the vanilla hoglin renderer. */
    private static EntityRendererProvider<HoglinRiderEntity> vanillaHoglinRenderer() {
        // HoglinRenderer is typed for the vanilla hoglin. The raw EntityRenderer cast is what lets
        // it be returned as a provider for HoglinRiderEntity.
        return context -> (EntityRenderer) new HoglinRenderer(context);
    }
}
