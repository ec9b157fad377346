// Stand-in for Minecraft's ParticleEngine: the registered providers make particles, which it ticks until they die (see README).
package net.minecraft.client.particle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import org.slf4j.Logger;

public class ParticleEngine {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation PARTICLES_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    // The game's cap per render type; the oldest particle makes room for a new one.
    private static final int MAX_PARTICLES_PER_TYPE = 16384;

    @Nullable
    protected ClientLevel level;
    private final ResourceManager resourceManager;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new IdentityHashMap<>();
    private final Map<ParticleRenderType, ArrayDeque<Particle>> particles = new LinkedHashMap<>();
    private final ArrayDeque<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, Integer> created = new HashMap<>();

    public ParticleEngine(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** A provider that draws from the type's sprite set, loaded as the game loads the particle descriptions. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        sprites.rebind(loadSprites(type));
        spriteSets.put(type, sprites);
        providers.put(type, registration.create(sprites));
    }

    /**
     * The textures listed in {@code assets/<ns>/particles/<name>.json}; without that file (the stand-in has
     * no atlas to draw from anyway) the set holds one sprite named after the particle type.
     */
    private List<TextureAtlasSprite> loadSprites(ParticleType<?> type) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) {
            throw new IllegalStateException("Particle type " + type + " is not registered");
        }
        List<ResourceLocation> names = new ArrayList<>();
        Optional<Resource> description = resourceManager.getResource(id.withPath(path -> "particles/" + path + ".json"));
        if (description.isPresent()) {
            try (Reader reader = new InputStreamReader(description.get().open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray textures = json.has("textures") ? json.getAsJsonArray("textures") : new JsonArray();
                for (JsonElement texture : textures) {
                    names.add(ResourceLocation.parse(texture.getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Failed to load description for particle {}", id, e);
            }
        }
        if (names.isEmpty()) {
            names.add(id);
        }
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        for (ResourceLocation name : names) {
            sprites.add(new TextureAtlasSprite(PARTICLES_ATLAS, name, 0.0F, 1.0F, 0.0F, 1.0F));
        }
        return sprites;
    }

    /** Makes a particle through the type's provider and adds it; null when there is no provider or it made none. */
    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) {
            add(particle);
            return particle;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd,
                                                             double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) {
            return null;
        }
        created.merge(options.getType(), 1, Integer::sum);
        return provider.createParticle(options, level, x, y, z, xd, yd, zd);
    }

    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    /** Ticks every live particle, drops the dead ones, then lets in the ones added since the last tick. */
    public void tick() {
        for (ArrayDeque<Particle> queue : particles.values()) {
            queue.removeIf(particle -> {
                // A particle that throws here propagates unchanged; the game wraps the exception
                // in a crash report.
                particle.tick();
                return !particle.isAlive();
            });
        }
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            ArrayDeque<Particle> queue = particles.computeIfAbsent(particle.getRenderType(), t -> new ArrayDeque<>());
            if (queue.size() >= MAX_PARTICLES_PER_TYPE) {
                queue.removeFirst();
            }
            queue.addLast(particle);
        }
    }

    public void clearParticles() {
        particles.clear();
        particlesToAdd.clear();
    }

    public String countParticles() {
        return String.valueOf(particles.values().stream().mapToInt(ArrayDeque::size).sum());
    }

    /** Host plumbing: the live particles (ticked at least once or waiting to be let in), by render type order. */
    public List<Particle> particles() {
        List<Particle> all = new ArrayList<>();
        particles.values().forEach(all::addAll);
        all.addAll(particlesToAdd);
        return all;
    }

    /** Host plumbing: how many particles each type's provider has been asked for. */
    public int createdCount(ParticleType<?> type) {
        return created.getOrDefault(type, 0);
    }

    public boolean hasProvider(ParticleType<?> type) {
        return providers.containsKey(type);
    }

    @Nullable
    public SpriteSet spriteSet(ParticleType<?> type) {
        return spriteSets.get(type);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites of one particle type; rebound when the descriptions are (re)loaded. */
    static class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // Dividing by at least 1 means a lifetime of 0 does not throw here, as it does in the
            // game.
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }

        void rebind(List<TextureAtlasSprite> sprites) {
            this.sprites = List.copyOf(sprites);
        }
    }
}
