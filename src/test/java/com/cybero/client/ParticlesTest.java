package com.cybero.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.client.particle.AshFlakeParticle;
import com.cybero.client.particle.BurningLeafParticle;
import com.cybero.client.particle.DragonFlameParticle;
import com.cybero.client.particle.DragonSmokeParticle;
import com.cybero.client.particle.EmberParticle;
import com.cybero.registry.ModParticles;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import org.junit.jupiter.api.Test;

/** The mod's particles, made by their providers, move as they are sent and die at the end of their life. */
class ParticlesTest {

    @Test
    void eachParticleIsMadeByItsProviderMovesAndLivesItsLife() {
        BlockPos site = TestGame.freshSite();
        Map<SimpleParticleType, Class<?>> kinds = new LinkedHashMap<>();
        kinds.put(ModParticles.DRAGON_FLAME.get(), DragonFlameParticle.class);
        kinds.put(ModParticles.SOUL_DRAGON_FLAME.get(), DragonFlameParticle.class);
        kinds.put(ModParticles.DRAGON_EMBER.get(), EmberParticle.class);
        kinds.put(ModParticles.SOUL_DRAGON_EMBER.get(), EmberParticle.class);
        kinds.put(ModParticles.ASH_FLAKE.get(), AshFlakeParticle.class);
        kinds.put(ModParticles.BURNING_LEAF.get(), BurningLeafParticle.class);
        kinds.put(ModParticles.DRAGON_SMOKE.get(), DragonSmokeParticle.class);
        // High in the air, sent east at a third of a block a tick.
        double x = site.getX() + 0.5;
        double y = site.getY() + 20.0;
        Map<SimpleParticleType, Particle> made = new LinkedHashMap<>();
        kinds.forEach((type, kind) -> {
            // Each particle starts at the same point with a speed of 0.3 along x and none along y
            // or z.
            Particle particle = TestGame.GAME.client.particleEngine.createParticle(type, x, y, site.getZ() + 0.5, 0.3, 0.0, 0.0);
            assertInstanceOf(kind, particle);
            made.put(type, particle);
        });
        // After 11 ticks at 0.3 a tick, a particle that kept its speed would be 3.3 blocks east;
        // the check asks only for more than 1, which leaves room for drag.
        TestGame.run("tick 11");
        made.forEach((type, particle) -> {
            assertTrue(particle.isAlive(), type + " died young");
            assertTrue(particle.getX() > x + 1.0, type + " did not move on");
            // Alive is not enough: the engine must still hold the particle in its list.
            assertTrue(TestGame.GAME.client.particleEngine.particles().contains(particle));
        });
        // Flames live at most 19 ticks and fade out over the second half of their life.
        Particle flame = made.get(ModParticles.DRAGON_FLAME.get());
        // At tick 11 a flame of at most 19 ticks is past half its life (9.5 ticks), so its fade
        // has begun.
        assertTrue(flame.getAlpha() < 1.0F);
        // The longest lived, the smoke, lasts under 260 ticks.
        TestGame.run("tick 255");
        made.forEach((type, particle) -> {
            assertFalse(particle.isAlive(), type + " outlived its life");
            assertFalse(TestGame.GAME.client.particleEngine.particles().contains(particle));
        });
    }
}
