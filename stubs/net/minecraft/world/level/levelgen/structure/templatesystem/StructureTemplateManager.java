// Stand-in for Minecraft's StructureTemplateManager: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import javax.annotation.Nullable;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

/**
 * Templates come from the mod's resources, data/<ns>/structure/<path>.nbt (through the server's
 * ResourceManager, or straight from the classpath).
 * A template that is not there is missing: get answers empty, and getOrCreate hands out an empty
 * template (the same one on every call) without making get find it.
 */
public class StructureTemplateManager {
    @Nullable
    private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;
    private final Map<ResourceLocation, Optional<StructureTemplate>> loaded = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, StructureTemplate> created = new ConcurrentHashMap<>();

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
    }

    public StructureTemplateManager(HolderGetter<Block> blockLookup) {
        this.resourceManager = null;
        this.blockLookup = blockLookup;
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> template = get(id);
        // The game stores the new template too, so a later get finds it.
        return template.orElseGet(() -> this.created.computeIfAbsent(id, k -> new StructureTemplate()));
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return this.loaded.computeIfAbsent(id, this::tryLoad);
    }

    /** Puts a template under an id, as saving one from a structure block does (plumbing). */
    public void put(ResourceLocation id, StructureTemplate template) {
        this.loaded.put(id, Optional.of(template));
        this.created.remove(id);
    }

    private Optional<StructureTemplate> tryLoad(ResourceLocation id) {
        if (this.resourceManager != null) {
            Optional<Resource> resource = this.resourceManager.getResource(
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (InputStream in = resource.get().open()) {
                return Optional.of(read(in));
            } catch (IOException e) {
                // The game logs a failed read and answers empty; this stub throws.
                throw new IllegalStateException("Could not read structure template " + id, e);
            }
        }
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = StructureTemplateManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(read(in));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read structure template " + id + " from " + path, e);
        }
    }

    private StructureTemplate read(InputStream in) throws IOException {
        CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        StructureTemplate template = new StructureTemplate();
        // No data fixing; the game first upgrades older files by their DataVersion.
        template.load(this.blockLookup, tag);
        return template;
    }
}
