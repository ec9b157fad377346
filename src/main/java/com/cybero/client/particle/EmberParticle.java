package com.cybero.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A small glowing spark: it keeps the drift it is given, rises a little on the heat and
 * jitters as it goes, then shrinks and fades out.
 */
public class EmberParticle extends TextureSheetParticle {

    private final float startSize;

    protected EmberParticle(ClientLevel level, double x, double y, double z,
                            double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        // Callers set the drift themselves (a gentle rise, or a spray from burning blocks), so it
        // is kept as given.
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Close to 1 so the spark keeps its drift for most of its life.
        this.friction = 0.96F;
        // Negative gravity is the buoyancy of the hot air carrying it.
        this.gravity = -0.02F;
        // Lives 20 to 59 ticks.
        this.lifetime = 20 + this.random.nextInt(40);
        // The starting size is 0.04 to 0.08 and is kept apart from quadSize, so the shrink in tick
        // is measured from it rather than compounding each tick.
        this.startSize = 0.04F + this.random.nextFloat() * 0.04F;
        this.quadSize = this.startSize;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick can remove the particle once its age passes its lifetime, and nothing more
        // should change after that.
        if (this.removed) {
            return;
        }
        // A small sideways jitter each tick keeps the sparks from moving in straight lines.
        this.xd += (this.random.nextFloat() - 0.5F) * 0.004F;
        this.zd += (this.random.nextFloat() - 0.5F) * 0.004F;
        // The life fraction grows from 0 toward 1. For example, age 30 of lifetime 40 gives 0.75.
        float life = (float) this.age / this.lifetime;
        // Shrinks to a third of its size and fades over the last 40% of its life.
        this.quadSize = this.startSize * (1.0F - life * 0.66F);
        // At life 0.8 the alpha is 1 - 0.2 / 0.4 = 0.5, and it reaches 0 at life 1.
        this.alpha = life > 0.6F ? 1.0F - (life - 0.6F) / 0.4F : 1.0F;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // An ember glows by itself, so it is drawn full-bright even in the dark.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is needed for the alpha fade to show.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Makes embers from the sprite set of the particle type it is registered for. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz) {
            return new EmberParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
