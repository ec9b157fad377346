/*
 * Defines a client-side ash flake particle and the provider that builds it from a shared sprite
 * set. The provider passes the spawn position and velocity straight to the constructor, which
 * randomizes lifetime, size, sway phase, spin and starting roll. Each tick first lets the base
 * particle move and age it, then adds a small sinusoidal sideways drift, caps the fall speed and
 * spins it while airborne, and fades it out over the last fifth of its life.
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
 * A small dark ash flake that drifts down slowly under a gentle swirl.
 */
public class AshFlakeParticle extends TextureSheetParticle {

    private final float swayPhase;
    private final float spinSpeed;

    protected AshFlakeParticle(ClientLevel level, double x, double y, double z,
                               double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.pickSprite(sprites);
        // Lifetime falls in 80..159 ticks, since nextInt(80) returns 0 to 79.
        this.lifetime = 80 + this.random.nextInt(80);
        this.quadSize = 0.06F + this.random.nextFloat() * 0.06F;
        this.friction = 0.97F;
        this.gravity = 0.012F;
        this.swayPhase = this.random.nextFloat() * Mth.TWO_PI;
        // Spin lies between -0.1 and +0.1 radians per tick, so flakes turn either way.
        this.spinSpeed = (this.random.nextFloat() - 0.5F) * 0.2F;
        this.roll = this.random.nextFloat() * Mth.TWO_PI;
        // oRoll matches roll so the first frame does not interpolate from a zero angle.
        this.oRoll = this.roll;
    }

    @Override
    public void tick() {
        // Saved before super.tick() so rendering can interpolate between the previous and current
        // roll.
        this.oRoll = this.roll;
        super.tick();
        // super.tick() ages the particle and removes it once its age reaches lifetime; stopping
        // here applies no further motion to a removed particle.
        if (this.removed) {
            return;
        }
        if (this.onGround) {
            this.xd = 0.0;
            this.zd = 0.0;
        } else {
            float sway = this.swayPhase + this.age * 0.12F;
            this.xd += Mth.sin(sway) * 0.0025;
            this.zd += Mth.cos(sway * 0.8F) * 0.0025;
            // Caps the fall speed at 0.045 blocks per tick however long gravity has been acting.
            this.yd = Math.max(this.yd, -0.045);
            this.roll += this.spinSpeed;
        }
        float life = (float) this.age / this.lifetime;
        // Fades linearly over the last 20% of life: at age 144 of 160, life is 0.9 and alpha is 1
        // - 0.1/0.2 = 0.5.
        this.alpha = life > 0.8F ? 1.0F - (life - 0.8F) / 0.2F : 1.0F;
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
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new AshFlakeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
