package com.cybero.event;

import com.cybero.config.ServerConfig;
import com.cybero.entity.nether.NetherInvaders;

import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Piglin-family behaviour:
 * <ul>
 *   <li>unless {@code piglinsZombifyInOverworld} allows it, piglins and hoglins joining a level are made immune
 *       to zombification;</li>
 *   <li>once a second, an idle invader piglin is sent to hunt villagers, and any other idle piglin in the
 *       Overworld is sent to hunt fighters.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "sundered_realms")
public final class NetherMobEvents {

    private NetherMobEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // While zombification is allowed nothing is touched, so vanilla behaviour applies to both
        // piglins and hoglins.
        if (event.getLevel().isClientSide() || zombificationAllowed()) {
            return;
        }
        if (event.getEntity() instanceof AbstractPiglin piglin) {
            // Immunity is set on every join, so it also covers mobs loaded from disk and those
            // crossing dimensions.
            piglin.setImmuneToZombification(true);
        } else if (event.getEntity() instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractPiglin piglin)) {
            return;
        }
        // A piglin that already has a job is left alone so a hunt is not restarted every second.
        if (piglin.tickCount % 20 != 0 || piglin.level().isClientSide() || NetherInvaders.hasJob(piglin)) {
            return;
        }
        // Tagged invaders hunt villagers in any dimension; untagged piglins only act in the
        // Overworld.
        if (piglin.getTags().contains("sundered_realms.invader")) {
            // An idle invader raids the villagers.
            NetherInvaders.huntVillagers(piglin);
        } else if (piglin.level().dimension() == Level.OVERWORLD) {
            // Any other idle piglin in the Overworld goes after fighters.
            NetherInvaders.huntFighters(piglin);
        }
    }

    /** Whether piglins may zombify in the Overworld (false while the config isn't loaded yet). */
    private static boolean zombificationAllowed() {
        // Before the server config loads this yields false, so joining piglins are made immune by
        // default.
        return ServerConfig.SPEC.isLoaded() && ServerConfig.PIGLINS_ZOMBIFY_IN_OVERWORLD.get();
    }
}
