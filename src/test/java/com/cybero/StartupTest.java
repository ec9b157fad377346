/*
 * Boots the game through TestGame.level() at the start of each test, then checks what the mod
 * registered: registry entries in its namespace, attributes for living types, the spawn-egg tab,
 * server config, network payload channels and the root command. count keeps only keys in the mod's
 * namespace, so vanilla entries never change the totals.
 */
package com.cybero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.config.ServerConfig;
import com.cybero.network.CameraShakePayload;
import com.cybero.network.GroundWavePayload;
import com.cybero.network.KingdomTitlePayload;
import com.cybero.network.ShockwavePayload;
import com.cybero.registry.ModAttachments;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;
import com.cybero.registry.ModParticles;
import com.cybero.registry.ModSounds;
import com.cybero.registry.ModStructures;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** What the mod registers when the launcher starts it. */
class StartupTest {

    @Test
    void everyRegistryEntryOfTheModIsRegistered() {
        TestGame.level();
        // Matching the deferred register's size against the namespaced block keys shows that each
        // block in BLOCKS was registered and that no other mod block exists.
        assertEquals(ModBlocks.BLOCKS.getEntries().size(), count(BuiltInRegistries.BLOCK.keySet()));
        // Fixed totals from here on: adding or removing a block, entity type, sound, particle or
        // structure piece means updating the matching number.
        assertEquals(8, ModBlocks.BLOCKS.getEntries().size());
        assertEquals(ModItems.ITEMS.getEntries().size(), count(BuiltInRegistries.ITEM.keySet()));
        assertEquals(17, count(BuiltInRegistries.ENTITY_TYPE.keySet()));
        assertEquals(12, count(BuiltInRegistries.SOUND_EVENT.keySet()));
        assertEquals(7, count(BuiltInRegistries.PARTICLE_TYPE.keySet()));
        assertEquals(4, count(BuiltInRegistries.STRUCTURE_TYPE.keySet()));
        assertEquals(5, count(BuiltInRegistries.STRUCTURE_PIECE.keySet()));
        assertEquals(1, count(BuiltInRegistries.STRUCTURE_PLACEMENT.keySet()));
        assertEquals(1, count(BuiltInRegistries.STRUCTURE_PROCESSOR.keySet()));
        assertNotNull(ModAttachments.TOWN_TREES_CLEARED.get());
        assertNotNull(ModSounds.DRAGON_ROAR.get());
        assertNotNull(ModStructures.VILLAGE.get());
        assertNotNull(ModParticles.DRAGON_FLAME.get());
    }

    @Test
    void everyLivingTypeHasAttributesAndTheTabsHoldTheItems() {
        TestGame.level();
        // Walks every entity type, vanilla included, and keeps the mod's own. A type counts as
        // living only if creating it in the test level gives a LivingEntity; a null result fails
        // the instanceof check and is skipped.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(CybeRo.MOD_ID)
                    && type.create(TestGame.level()) instanceof LivingEntity) {
                // The type's id is the failure message, naming the type that lacks attributes.
                assertTrue(DefaultAttributes.hasSupplier(type), BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            }
        }
        // The spawn-eggs tab must list the king spawn egg among its display items.
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.SPAWN_EGGS).getDisplayItems().stream()
                .anyMatch(stack -> stack.is(ModItems.KING_SPAWN_EGG.get())));
        assertTrue(ServerConfig.SPEC.isLoaded());
    }

    @Test
    void thePayloadsAndTheCommandTreeAreRegistered() {
        TestGame.level();
        // One sample of each payload, built only to reach its type; the field values play no part
        // in the channel check.
        for (CustomPacketPayload payload : new CustomPacketPayload[] {new CameraShakePayload(1.0F, 1),
                new GroundWavePayload(0, 0, 0, 1.0F, 1.0F), new ShockwavePayload(0, 0, 0, 1.0F),
                new KingdomTitlePayload(true, Component.empty(), Component.empty(), Component.empty(), 0)}) {
            assertTrue(NetworkRegistry.hasChannel(payload), payload.type().id().toString());
        }
        // The mod's commands must sit under a "sundered_realms" root literal.
        assertNotNull(TestGame.GAME.server.getCommands().getDispatcher().getRoot().getChild("sundered_realms"));
    }

    private static long count(java.util.Set<net.minecraft.resources.ResourceLocation> keys) {
        return keys.stream().filter(id -> id.getNamespace().equals(CybeRo.MOD_ID)).count();
    }
}
