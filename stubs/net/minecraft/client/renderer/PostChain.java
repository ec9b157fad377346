// Stand-in for Minecraft's PostChain: a post-processing chain read from its JSON; a missing file fails as in the game (see README).
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation location;
    private final List<String> passes = new ArrayList<>();
    private final Map<String, Float> uniforms = new HashMap<>();
    private int screenWidth;
    private int screenHeight;
    private int processed;
    private boolean closed;

    /**
     * Reads the chain and checks that each pass's program exists, as loading the shaders would: a missing
     * file throws FileNotFoundException (an IOException), a malformed one a JsonParseException.
     */
    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
                     ResourceLocation location) throws IOException, JsonParseException {
        this.screenTarget = screenTarget;
        this.location = location;
        this.screenWidth = screenTarget.viewWidth;
        this.screenHeight = screenTarget.viewHeight;
        Resource resource = resourceManager.getResourceOrThrow(location);
        try (Reader reader = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray passArray = json.has("passes") ? json.getAsJsonArray("passes") : new JsonArray();
            for (JsonElement pass : passArray) {
                String name = pass.getAsJsonObject().get("name").getAsString();
                ResourceLocation program = ResourceLocation.parse(name);
                ResourceLocation programFile = program.withPath(path -> "shaders/program/" + path + ".json");
                if (resourceManager.getResource(programFile).isEmpty()) {
                    throw new FileNotFoundException("Invalid shader " + programFile + " in " + location);
                }
                passes.add(name);
            }
        } catch (IllegalStateException | NullPointerException | ClassCastException e) {
            throw new JsonParseException("Failed to parse post shader " + location, e);
        }
    }

    public final String getName() {
        return location.toString();
    }

    /**
     * Only the sizes are stored; the game also resizes the chain's render targets.
     */
    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    /**
     * Unlike the game's chain, which runs each pass's shader over its targets, this only counts
     * the call.
     */
    public void process(float partialTick) {
        if (closed) {
            throw new IllegalStateException("Post chain " + location + " is closed");
        }
        processed++;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Host plumbing: what the chain was last given and how often it ran. */
    public Map<String, Float> uniforms() {
        return Map.copyOf(uniforms);
    }

    public int processedCount() {
        return processed;
    }

    public List<String> passes() {
        return List.copyOf(passes);
    }
}
