/*
 * Loads where castle inhabitants stand from JSON data files on each data reload and serves them by
 * a style/piece key. The NeoForge event hook registers a new listener instance, and its apply
 * method parses every file in the mod's namespace into a local map. It then swaps that map into
 * the shared static map under that map's lock. Lookups through of take the same lock, so they see
 * either the old or the new set of pieces, never a half-filled one.
 */
package com.cybero.world.castle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cybero.CybeRo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Where the people of a castle piece stand, read from the "castle_spots" JSON files and looked up by
 * style and piece name.
 */
@EventBusSubscriber(modid = "sundered_realms")
public final class CastleSpots extends SimpleJsonResourceReloadListener {

    /**
     * One person's ground and what they do on it, as read from JSON.
     */
    public record Spot(String who, BlockPos at, String kind,
                       @Nullable Direction watch, boolean mounted, boolean captain, boolean night, @Nullable BlockPos chain) {}

    public record Piece(@Nullable BlockPos door, @Nullable Direction doorSide, List<Spot> spots) {}

    private static final Map<String, Piece> PIECES = new HashMap<>();
    /**
     * Returned by of for any unknown key, so callers get an empty piece with no door instead of
     * null.
     */
    private static final Piece NONE = new Piece(null, null, List.of());

    private CastleSpots() {
        super(new Gson(), "castle_spots");
    }

    @SubscribeEvent
    public static void register(AddReloadListenerEvent event) {
        event.addListener(new CastleSpots());
    }

    /**
     * Keys come from file paths below castle_spots, so style "x" and piece "y" read
     * data/sundered_realms/castle_spots/x/y.json.
     */
    public static Piece of(String style, String piece) {
        synchronized (PIECES) {
            return PIECES.getOrDefault(style + "/" + piece, NONE);
        }
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, Piece> read = new HashMap<>();
        files.forEach((id, json) -> {
            // Files of other namespaces are ignored even when they sit under castle_spots.
            if (!id.getNamespace().equals("sundered_realms")) return;
            try {
                read.put(id.getPath(), parse(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                // A file that fails to parse is logged and left out, while the other files still
                // load.
                CybeRo.LOGGER.error("Castle spots {} can't be read", id, e);
            }
        });
        synchronized (PIECES) {
            PIECES.clear();
            PIECES.putAll(read);
        }
        CybeRo.LOGGER.info("Read the people's spots of {} castle pieces", read.size());
    }

    private static Piece parse(JsonObject o) {
        BlockPos door = null;
        Direction side = null;
        // A door written as JSON null counts as absent, so both door and side stay null.
        if (o.has("door") && !o.get("door").isJsonNull()) {
            var d = o.getAsJsonObject("door");
            door = pos(d.getAsJsonArray("at"));
            side = d.has("side") ? Direction.byName(d.get("side").getAsString()) : null;
        }
        var spots = new ArrayList<Spot>();
        // Only who and at are required: a missing kind becomes the empty string, missing watch or
        // chain become null, and missing flags read as false.
        if (o.has("spots")) for (var e : o.getAsJsonArray("spots")) {
            var s = e.getAsJsonObject();
            spots.add(new Spot(
                s.get("who").getAsString(), pos(s.getAsJsonArray("at")),
                s.has("kind") ? s.get("kind").getAsString() : "",
                s.has("watch") ? Direction.byName(s.get("watch").getAsString()) : null,
                flag(s, "mounted"), flag(s, "captain"), flag(s, "night"),
                s.has("chain") ? pos(s.getAsJsonArray("chain")) : null));
        }
        return new Piece(door, side, spots);
    }

    private static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    /**
     * Takes the first three entries as x, y, z. A shorter array throws, and apply catches that and
     * skips the whole file.
     */
    private static BlockPos pos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }
}
