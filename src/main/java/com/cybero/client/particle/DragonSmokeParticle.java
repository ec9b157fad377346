/*
 * Defines a large dark smoke particle and its provider. The constructor sets a random lifetime,
 * base size, growth factor and a slightly reddish dark tint, starts it fully transparent with
 * collision turned off, and gives it a tiny negative gravity so it rises. Each tick adds a
 * constant sideways push along x and reshapes alpha from age, while getQuadSize enlarges the quad
 * as it ages.
 */
package com.cybero.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A broad, slowly rising plume of dark smoke that fades in, grows as it ages,
 * then thins back out. Ignores world physics so the plume keeps its shape.
 */
public class DragonSmokeParticle extends TextureSheetParticle {

    private final float grow;

    protected DragonSmokeParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.pickSprite(sprites);
        // Lifetime is 160..259 ticks.
        this.lifetime = 160 + this.random.nextInt(100);
        this.quadSize = 0.7F + this.random.nextFloat() * 0.5F;
        // Growth factor is 1.0..2.5; by end of life the quad reaches quadSize * (1 + grow), up to
        // 3.5 times its start size.
        this.grow = 1.0F + this.random.nextFloat() * 1.5F;
        // Friction of 1.0 keeps velocity from decaying, so the spawn speed and the added drift
        // accumulate.
        this.friction = 1.0F;
        // Negative gravity accelerates the particle upward slightly each tick.
        this.gravity = -0.0005F;
        this.hasPhysics = false;
        float shade = 0.12F + this.random.nextFloat() * 0.10F;
        this.rCol = shade * 1.12F;
        this.gCol = shade;
        this.bCol = shade * 0.85F;
        // Starts invisible; tick raises alpha over the first tenth of life.
        this.alpha = 0.0F;
        this.roll = this.random.nextFloat() * Mth.TWO_PI;
        this.oRoll = this.roll;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }
        this.xd += 0.0006; // gentle drift east
        float life = (float) this.age / this.lifetime;
        // Alpha ramps from 0 to 0.85 over the first 10% of life, holds, then falls back to 0 over
        // the last 40%: at life 0.8 alpha is 0.2 / 0.4 * 0.85 = 0.425.
        this.alpha = life < 0.1F ? life / 0.1F * 0.85F
                : life > 0.6F ? (1.0F - life) / 0.4F * 0.85F
                : 0.85F;
    }

    @Override
    public float getQuadSize(float partialTick) {
        float life = (this.age + partialTick) / this.lifetime;
        // At life 0.5 with grow 2.0, the quad is drawn at twice its base size.
        return this.quadSize * (1.0F + this.grow * life);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz) {
            return new DragonSmokeParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
