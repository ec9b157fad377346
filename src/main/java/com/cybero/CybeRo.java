/*
 * Sets up the mod when it loads by registering the blocks, items, entity types, sounds, particles,
 * structures and attachments on the mod event bus, hooking up network setup, and registering the
 * server and client config specs. The static id helper builds resource locations under the mod's
 * namespace.
 */
package com.cybero;

import com.mojang.logging.LogUtils;
import com.cybero.config.ClientConfig;
import com.cybero.config.ServerConfig;
import com.cybero.network.ModNetwork;
import com.cybero.registry.ModAttachments;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;
import com.cybero.registry.ModParticles;
import com.cybero.registry.ModSounds;
import com.cybero.registry.ModStructures;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(CybeRo.MOD_ID)
public final class CybeRo {

    public static final String MOD_ID = "sundered_realms";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CybeRo(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModEntityTypes.register(modEventBus);
        ModSounds.register(modEventBus);
        ModParticles.register(modEventBus);
        ModStructures.register(modEventBus);
        ModAttachments.register(modEventBus);
        // Unlike the direct register calls above, this only adds a listener, so network setup runs
        // later, when the bus posts the event that ModNetwork::register accepts.
        modEventBus.addListener(ModNetwork::register);

        modContainer.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }

    /**
     * For example, id("ash") yields sundered_realms:ash.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
