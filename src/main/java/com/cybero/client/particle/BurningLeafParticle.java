/*
 * Defines a client-side burning leaf particle and its provider. The constructor keeps the sprite
 * set because the frame is re-chosen from the particle's age on every tick, so the leaf steps
 * through the set as it ages. Each tick the leaf drifts on a sine path, has its fall speed capped
 * and rocks back and forth, then fades over its last quarter of life. Separately, getLightColor
 * raises its block light while it is young so it glows regardless of surroundings.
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
 * A burning leaf that falls slowly with a swaying rotation, glows brightly
 * while young and fades out near the end of its life.
 */
public class BurningLeafParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float swayPhase;
    private final float spinSpeed;

    protected BurningLeafParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Lifetime is 60..99 ticks.
        this.lifetime = 60 + this.random.nextInt(40);
        this.quadSize = 0.1F + this.random.nextFloat() * 0.06F;
        this.friction = 0.96F;
        this.gravity = 0.02F;
        this.swayPhase = this.random.nextFloat() * Mth.TWO_PI;
        this.spinSpeed = (this.random.nextFloat() - 0.5F) * 0.3F;
        this.roll = this.random.nextFloat() * Mth.TWO_PI;
        this.oRoll = this.roll;
        // Sets the frame for age 0 so the leaf has a sprite before its first tick.
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        this.oRoll = this.roll;
        super.tick();
        if (this.removed) {
            return;
        }
        // Re-picks the frame every tick so the sprite advances with age.
        this.setSpriteFromAge(this.sprites);
        if (this.onGround) {
            this.xd = 0.0;
            this.zd = 0.0;
        } else {
            float sway = this.swayPhase + this.age * 0.18F;
            this.xd += Mth.sin(sway) * 0.006;
            this.zd += Mth.cos(sway * 0.7F) * 0.006;
            this.yd = Math.max(this.yd, -0.07);
            // Spin is scaled by cos(sway), so the rotation reverses as the sway swings, giving a
            // rocking motion rather than a steady spin.
            this.roll += this.spinSpeed * Mth.cos(sway);
        }
        float life = (float) this.age / this.lifetime;
        // Fades over the last 25%: at age 90 of 100, life is 0.9 and alpha is 1 - 0.15/0.25 = 0.4.
        this.alpha = life > 0.75F ? 1.0F - (life - 0.75F) / 0.25F : 1.0F;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Adds partialTick so brightness changes smoothly between ticks.
        float life = (this.age + partialTick) / this.lifetime;
        int packed = super.getLightColor(partialTick);
        // The low byte of packed light holds block light as 0..240. Block light stays at 240 until
        // life 0.4, then drops linearly: at life 0.5 it is 240 * 0.5 = 120, and the max keeps it
        // no dimmer than the world's own value.
        if (life <= 0.6F) {
            // Full block light while young, fading to the world light by 60% of its life.
            int block = Math.max(packed & 0xFF, (int) (240.0F * Math.min(1.0F, (0.6F - life) / 0.2F)));
            // Masks the sky light bits back in so only block light is changed.
            return block | (packed & 0x00FF0000);
        }
        return packed;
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
            return new BurningLeafParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
