package com.cybero.event;

import com.cybero.network.KingdomTitlePayload;
import com.cybero.network.ModNetwork;
import com.cybero.world.castle.RoyalCastles;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.town.TownStructure;
import com.cybero.world.town.TownTrees;
import com.cybero.world.village.VillageGuards;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks, each second, which region and which of our villages a player is standing in, and tells the client to show a title when the region or village
 * <i>changes</i>.
 * <ul>
 *   <li>the region title needs 3 seconds in the new region so brushing a border doesn't flicker ⇒ "Kingdom of X" / "Dominion of X" / the Wilds;</li>
 *   <li>the village title needs a single second of presence and fires when <i>entering</i> ⇒ "[Town of] &lt;Name&gt;", plus the kingdom's title when the
 *       village lies in a villager kingdom; leaving shows nothing.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "sundered_realms")
public final class KingdomEvents {

    private KingdomEvents() {
    }

    /**
     * Seconds here are checks, since onPlayerTick only runs every 20th tick; a candidate region
     * needs 3 consecutive checks before its title is sent.
     */
    private static final int STEADY = 3;         // 3s presence for the region title
    private static final int STEADY_VILLAGE = 1; // 1s presence for the village title

    /**
     * Per-player debounce state: the settled region/village plus the candidate being counted
     * toward it. A candidate that changes resets its count to 1.
     */
    private static final class Where {
        String region;
        String regionCandidate;
        int regionSeconds;
        String village;
        String villageCandidate;
        int villageSeconds;
    }

    /**
     * Keyed by UUID, a fresh object per lookup, so weak keys give no eviction guarantee here;
     * entries live as long as the JVM holds the key instance.
     */
    private static final Map<UUID, Where> WHERE = new WeakHashMap<>();

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            // Only the Overworld server level registers castles; the biome source's identity hash
            // is passed so a different generator instance on the same seed is distinguishable.
            RoyalCastles.register(level.getSeed(), Kingdoms.biomes(level),
                    System.identityHashCode(level.getChunkSource().getGenerator().getBiomeSource()));
        }
    }

    /** Each loaded chunk queues its neighbourhood for TownTrees, which clears towns of wild trees. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            TownTrees.loaded(level, event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            TownTrees.tick(level);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Once per second per player, with the player's own tickCount, so players are not all
        // checked on the same server tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        Kingdoms.Kingdom kingdom = Kingdoms.at(level, pos);
        Where where = WHERE.computeIfAbsent(player.getUUID(), id -> new Where());

        // Clearing the settled values means re-entering any region or village later shows its
        // title again after the usual debounce; the candidates are left as they were.
        if (kingdom == null) { // no kingdom here ⇒ reset
            where.region = null;
            where.village = null;
            return;
        }

        // ---- Region (3-second debounce) ----
        String region = kingdom.type() == Kingdoms.Type.WILD ? "wild" : kingdom.id();
        // Wild areas all share the key "wild", so moving between two wild areas shows no new
        // title.
        if (!region.equals(where.region)) {
            if (region.equals(where.regionCandidate)) {
                where.regionSeconds++;
            } else {
                where.regionCandidate = region;
                where.regionSeconds = 1;
            }
            // With STEADY = 3: checks at seconds 1, 2, 3 in the same new region send the title on
            // the third; a different region in between restarts at 1.
            if (where.regionSeconds >= STEADY) {
                where.region = region;
                ModNetwork.send(player, regionTitle(kingdom));
            }
        }

        // ---- Village (1-second debounce) ----
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, VillageGuards.OUR_VILLAGES);
        // A village is identified by its structure start chunk, e.g. "12,-5", so two pieces of the
        // same village count as one.
        String village = start.isValid() ? start.getChunkPos().x + "," + start.getChunkPos().z : null;
        if (village != null && !village.equals(where.village)) {
            if (village.equals(where.villageCandidate)) {
                where.villageSeconds++;
            } else {
                where.villageCandidate = village;
                where.villageSeconds = 1;
            }
            // STEADY_VILLAGE = 1 makes the first check inside a new village send the title at
            // once.
            if (where.villageSeconds >= STEADY_VILLAGE) {
                where.village = village;
                ModNetwork.send(player, villageTitle(level, start));
            }
        } else if (village == null) {
            where.village = null; // left the village ⇒ forget it
            where.villageCandidate = null;
        }
    }

    /** The region title: "Kingdom of X" / "Dominion of X" in the kingdom's lighter colour, or the Wilds title. */
    public static KingdomTitlePayload regionTitle(Kingdoms.Kingdom kingdom) {
        if (kingdom.type() == Kingdoms.Type.WILD) {
            return new KingdomTitlePayload(false, Component.empty(),
                    Component.translatable("sundered_realms.kingdom.wilds").withStyle(ChatFormatting.ITALIC),
                    Component.empty(), WILDS_COLOR);
        }
        Component caption = Component.translatable(kingdom.type() == Kingdoms.Type.ILLAGER
                ? "sundered_realms.kingdom.dominion_of" : "sundered_realms.kingdom.kingdom_of");
        // The kingdom's name, in the lighter of its two colours.
        return new KingdomTitlePayload(true, caption,
                Component.literal(kingdom.name()).withStyle(ChatFormatting.BOLD), Component.empty(),
                lighter(kingdom.main(), kingdom.trim()).getTextColor());
    }

    /** The village title: "[Town of] &lt;Name&gt;", with the kingdom's title when the village lies in a villager kingdom. */
    public static KingdomTitlePayload villageTitle(ServerLevel level, StructureStart start) {
        // The kingdom is looked up at the village's bounding-box centre, not at the player, so the
        // title matches wherever the player entered.
        Kingdoms.Kingdom kingdom = Kingdoms.at(level, start.getBoundingBox().getCenter());
        boolean ours = kingdom != null && kingdom.isVillager();
        Component shown = settlementName(level, start);
        return new KingdomTitlePayload(false, Component.empty(), shown,
                ours ? Component.literal(kingdom.title()) : Component.empty(),
                ours ? lighter(kingdom.main(), kingdom.trim()).getTextColor() : 0xFFFFFF);
    }

    /** A settlement's displayed name, prefixed with "Town of" for towns. */
    public static Component settlementName(ServerLevel level, StructureStart start) {
        Kingdoms.Kingdom kingdom = Kingdoms.at(level, start.getBoundingBox().getCenter());
        // Outside any kingdom the name is generated with the half-timbered style.
        Kingdoms.Style style = kingdom != null ? kingdom.style() : Kingdoms.Style.HALF_TIMBERED;
        // Name depends only on seed, start chunk and style, so it is the same every visit and on
        // every server with that seed.
        String name = Kingdoms.villageName(level.getSeed(), start.getChunkPos().x, start.getChunkPos().z, style);
        return start.getStructure() instanceof TownStructure
                ? Component.translatable("sundered_realms.kingdom.town_of", name)
                : Component.literal(name);
    }

    private static final int WILDS_COLOR = 0xB4B4B4;

    static DyeColor lighter(DyeColor a, DyeColor b) {
        // Ties go to the first argument, the kingdom's main colour.
        return luminance(a) >= luminance(b) ? a : b;
    }

    private static double luminance(DyeColor color) {
        int rgb = color.getTextColor();
        // Weighted sum of the 8-bit channels; white 0xFFFFFF gives 255, pure red 0xFF0000 gives
        // about 76.
        return 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
    }
}
