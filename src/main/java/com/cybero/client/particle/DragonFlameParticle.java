package com.cybero.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A tongue of dragon fire: it flies off at the speed it is given, slows quickly, swells as it
 * burns, glows at full brightness and fades out over its short life.
 */
public class DragonFlameParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    /** Size at birth; the quad grows to about twice this by the end of its life. */
    private final float startSize;

    protected DragonFlameParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        // Only the client-side particle keeps the sprite set, so frames can be picked from its
        // age.
        this.sprites = sprites;
        // The breath sends flames at up to ten blocks a tick, so the given speed is kept as it is
        // rather than scattered the way the default particle speed is.
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // 0.87 per tick sheds most of a fast breath speed within the life, so a flame thrown at
        // 10 blocks a tick carries about 60 blocks, near the breath's reach.
        this.friction = 0.87F;
        // A slight lift: fire rises as it slows.
        this.gravity = -0.05F;
        // Lives 10 to 19 ticks.
        this.lifetime = 10 + this.random.nextInt(10);
        // Start size runs from 0.25 to 0.45.
        this.startSize = 0.25F + this.random.nextFloat() * 0.2F;
        this.quadSize = this.startSize;
        this.roll = this.random.nextFloat() * Mth.TWO_PI;
        // The previous roll matches at birth, so the first frame does not turn in from zero.
        this.oRoll = this.roll;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        // The roll is saved before moving, so rendering blends from the last tick's roll to this
        // one.
        this.oRoll = this.roll;
        super.tick();
        // super.tick() removes the particle once its age reaches the lifetime. Nothing more is
        // updated after that.
        if (this.removed) {
            return;
        }
        // The animation runs once over the life, so the last frame shows as it dies.
        this.setSpriteFromAge(this.sprites);
        // Life runs from 0 to just under 1. For example, with a lifetime of 12 at age 9, life is
        // 0.75, the size is 1.75 times the start, and alpha is 0.5.
        float life = (float) this.age / this.lifetime;
        this.quadSize = this.startSize * (1.0F + life);
        // A slow spin so neighbouring flames don't line up.
        this.roll += 0.05F;
        // Full until halfway, then fading to nothing.
        this.alpha = life < 0.5F ? 1.0F : 1.0F - (life - 0.5F) / 0.5F;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Fire gives its own light, so it is drawn full-bright whatever the surroundings.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is needed for the alpha fade to show.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Makes flames from the sprite set of the particle type it is registered for. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz) {
            // Each flame takes the speed it was spawned with unchanged.
            return new DragonFlameParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
