// Stand-in for Minecraft's RegistryDataLoader and tag loading: reads the mod's damage types, structures, structure sets and tags from data/ into the server's registries, plain (see README).
package net.minecraft.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import org.slf4j.Logger;

/**
 * Errors here are logged and loading goes on; the game's registry loading collects them and stops
 * with an exception once all registries are read.
 */
public final class RegistryDataLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    // The stand-in DamageType holds the message id and exhaustion; "scaling" and "effects" are not kept.
    private static final Codec<DamageType> DAMAGE_TYPE = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion)
    ).apply(i, DamageType::new));

    // "type" names the registered StructureType; its codec reads the rest of the file.
    private static final Codec<Structure> STRUCTURE = dispatch(BuiltInRegistries.STRUCTURE_TYPE.byNameCodec(),
            Structure::type, StructureType::codec);

    private static final Codec<StructurePlacement> PLACEMENT = dispatch(BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec(),
            StructurePlacement::type, StructurePlacementType::codec);

    /**
     * Only an id is accepted for "structure" here; the game's field also takes a structure written
     * inline.
     */
    private static final Codec<StructureSet.StructureSelectionEntry> SET_ENTRY = RecordCodecBuilder.create(i -> i.group(
            holderById(Registries.STRUCTURE).fieldOf("structure").forGetter(StructureSet.StructureSelectionEntry::structure),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSet.StructureSelectionEntry::weight)
    ).apply(i, StructureSet.StructureSelectionEntry::new));

    private static final Codec<StructureSet> STRUCTURE_SET = RecordCodecBuilder.create(i -> i.group(
            SET_ENTRY.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            PLACEMENT.fieldOf("placement").forGetter(StructureSet::placement)
    ).apply(i, (structures, placement) -> new StructureSet(structures, placement)));

    /**
     * Only "values" as a list of strings is read here; the game's tag files also accept entries
     * written as objects with "id" and "required", which make this parse fail, and a "replace"
     * flag, which this codec ignores.
     */
    private static final Codec<List<String>> TAG_FILE = Codec.STRING.listOf().fieldOf("values").codec();

    private RegistryDataLoader() {
    }

    /**
     * Called once by the server after the mod's registries are filled and before levels exist: the
     * tags named by tag files are declared first (so "#tag" references in structures resolve to the
     * live tag), then damage types, structures and structure sets are read, then every tag file of
     * every registry is bound, added to the members the stand-in's areas already put in the tag.
     */
    public static void load(RegistryAccess registries, ResourceManager resources) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        // The vanilla placement type registers itself when its class is initialised.
        Objects.requireNonNull(StructurePlacementType.RANDOM_SPREAD);

        Map<ResourceKey<?>, Registry<?>> all = new LinkedHashMap<>();
        registries.registries().forEach(r -> all.putIfAbsent(r.key(), r));
        Map<Registry<?>, Map<ResourceLocation, List<String>>> tagFiles = new LinkedHashMap<>();
        for (Registry<?> registry : all.values()) {
            Map<ResourceLocation, List<String>> files = readTagFiles(resources, "tags/" + directory(registry.key()));
            if (!files.isEmpty()) {
                tagFiles.put(registry, files);
                declareTags(registry, files.keySet());
            }
        }

        loadElements(registries.registryOrThrow(Registries.DAMAGE_TYPE), DAMAGE_TYPE, ops, resources);
        loadElements(registries.registryOrThrow(Registries.STRUCTURE), STRUCTURE, ops, resources);
        // Structure sets must come after structures because their entries look up structures
        // already registered; the game instead hands out references that are bound after every
        // file is read, so its order does not matter.
        loadElements(registries.registryOrThrow(Registries.STRUCTURE_SET), STRUCTURE_SET, ops, resources);

        tagFiles.forEach(RegistryDataLoader::bindTags);
    }

    /** The game's folder for a registry: its path, under its namespace unless that is minecraft. */
    private static String directory(ResourceKey<? extends Registry<?>> key) {
        ResourceLocation id = key.location();
        return id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    private static <E> void loadElements(Registry<E> registry, Decoder<E> decoder, RegistryOps<JsonElement> ops,
            ResourceManager resources) {
        Map<ResourceLocation, JsonElement> files = new TreeMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(resources, directory(registry.key()), GSON, files);
        files.forEach((id, json) -> {
            ResourceKey<E> key = ResourceKey.create(registry.key(), id);
            if (registry.containsKey(key)) {
                LOGGER.error("Duplicate {} {} ignored", registry.key().location(), id);
                return;
            }
            decoder.parse(ops, json)
                    .ifSuccess(value -> Registry.register(registry, key, value))
                    .ifError(e -> LOGGER.error("Couldn't load {} {}: {}", registry.key().location(), id, e.message()));
        });
    }

    private static Map<ResourceLocation, List<String>> readTagFiles(ResourceManager resources, String directory) {
        Map<ResourceLocation, JsonElement> files = new TreeMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(resources, directory, GSON, files);
        Map<ResourceLocation, List<String>> tags = new LinkedHashMap<>();
        files.forEach((id, json) -> TAG_FILE.parse(JsonOps.INSTANCE, json)
                .ifSuccess(values -> tags.put(id, values))
                .ifError(e -> LOGGER.error("Couldn't read tag {} in {}: {}", id, directory, e.message())));
        return tags;
    }

    /** Makes each tag known to its registry, keeping the members it has. */
    private static <E> void declareTags(Registry<E> registry, Set<ResourceLocation> ids) {
        Map<TagKey<E>, List<Holder<E>>> current = new LinkedHashMap<>();
        for (ResourceLocation id : ids) {
            TagKey<E> tag = TagKey.create(registry.key(), id);
            List<Holder<E>> members = new ArrayList<>();
            registry.getTagOrEmpty(tag).forEach(members::add);
            current.put(tag, members);
        }
        registry.bindTags(current);
    }

    private static <E> void bindTags(Registry<E> registry, Map<ResourceLocation, List<String>> files) {
        Map<TagKey<E>, List<Holder<E>>> resolved = new LinkedHashMap<>();
        for (ResourceLocation id : files.keySet()) {
            resolved.put(TagKey.create(registry.key(), id), new ArrayList<>(resolve(registry, files, id, new LinkedHashSet<>())));
        }
        registry.bindTags(resolved);
    }

    /**
     * A tag's members: those it already has, its listed elements and the members of the tags it
     * references. Entries naming something this stand-in does not hold (vanilla biomes and tags that
     * are not rebuilt) are left out.
     */
    private static <E> Set<Holder<E>> resolve(Registry<E> registry, Map<ResourceLocation, List<String>> files,
            ResourceLocation id, Set<ResourceLocation> visiting) {
        Set<Holder<E>> members = new LinkedHashSet<>();
        if (!visiting.add(id)) {
            LOGGER.error("Tag cycle through {} in {}", id, registry.key().location());
            return members;
        }
        registry.getTagOrEmpty(TagKey.create(registry.key(), id)).forEach(members::add);
        List<String> skipped = new ArrayList<>();
        for (String entry : files.getOrDefault(id, List.of())) {
            boolean isTag = entry.startsWith("#");
            ResourceLocation target = ResourceLocation.tryParse(isTag ? entry.substring(1) : entry);
            if (target == null) {
                skipped.add(entry);
            } else if (isTag) {
                if (files.containsKey(target) || registry.getTag(TagKey.create(registry.key(), target)).isPresent()) {
                    members.addAll(resolve(registry, files, target, visiting));
                } else {
                    skipped.add(entry);
                }
            } else {
                registry.getHolder(target).ifPresentOrElse(members::add, () -> skipped.add(entry));
            }
        }
        visiting.remove(id);
        // The game fails the whole tag when a required entry is missing; here such entries are
        // dropped and only logged at debug level.
        if (!skipped.isEmpty()) {
            LOGGER.debug("Tag {} in {}: not held here, left out: {}", id, registry.key().location(), skipped);
        }
        return members;
    }

    /** A value written as a map whose "type" field names its codec (the game's Codec.dispatch). */
    private static <K, V> Codec<V> dispatch(Codec<K> typeCodec, Function<? super V, ? extends K> typeOf,
            Function<? super K, ? extends MapCodec<? extends V>> codecOf) {
        MapCodec<K> typeField = typeCodec.fieldOf("type");
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<V, T>> decode(DynamicOps<T> ops, T input) {
                return typeField.codec().parse(ops, input)
                        .flatMap(type -> codecOf.apply(type).codec().parse(ops, input).<V>map(v -> v))
                        .map(v -> Pair.of(v, ops.empty()));
            }

            @SuppressWarnings("unchecked")
            @Override
            public <T> DataResult<T> encode(V input, DynamicOps<T> ops, T prefix) {
                K type = typeOf.apply(input);
                MapCodec<V> codec = (MapCodec<V>) codecOf.apply(type);
                return typeField.encode(type, ops, new LinkedHashMap<>())
                        .flatMap(fields -> codec.encode(input, ops, fields))
                        .map(fields -> ops.createMap(fields.entrySet().stream()
                                .map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()))));
            }
        };
    }

    /** A registry entry written as its id, looked up through the registries that RegistryOps carries. */
    private static <E> Codec<Holder<E>> holderById(ResourceKey<? extends Registry<E>> registryKey) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Can't access registry " + registryKey.location() + " without RegistryOps");
                }
                HolderGetter<E> getter = registryOps.<E>getter(registryKey).orElse(null);
                if (getter == null) {
                    return DataResult.error(() -> "Unknown registry " + registryKey.location());
                }
                return ResourceLocation.CODEC.parse(ops, input).flatMap(id -> getter.get(ResourceKey.create(registryKey, id))
                        .<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, ops.empty())))
                        .orElseGet(() -> DataResult.error(() -> "Missing element " + id + " in " + registryKey.location())));
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
                return input.unwrapKey().map(key -> ResourceLocation.CODEC.encodeStart(ops, key.location()))
                        .orElseGet(() -> DataResult.error(() -> "Can't write an unregistered " + registryKey.location()));
            }
        };
    }
}
