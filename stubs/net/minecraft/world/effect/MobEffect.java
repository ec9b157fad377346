// Stand-in for Minecraft's MobEffect: plain, only what the mod calls (see README).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Each effect's behaviour comes from a Kind rather than a subclass. Only regeneration, poison,
 * wither, instant health and instant damage ever change health. Every other kind neither ticks nor
 * does anything when it starts.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Template> attributeModifiers = new LinkedHashMap<>();
    private final Kind kind;
    private String descriptionId;

    // What an effect does each tick or at once; the stand-in keeps the few vanilla ones that change health.
    enum Kind { NONE, REGENERATION, POISON, WITHER, HEAL, HARM }

    protected MobEffect(MobEffectCategory category, int color) {
        this(category, color, Kind.NONE);
    }

    MobEffect(MobEffectCategory category, int color, Kind kind) {
        this.category = category;
        this.color = color;
        this.kind = kind;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public boolean isInstantenous() {
        return kind == Kind.HEAL || kind == Kind.HARM;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new Template(id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = map.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(template.id());
                instance.addOrUpdateTransientModifier(template.create(amplifier));
            }
        });
    }

    public void removeAttributeModifiers(AttributeMap map) {
        attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = map.getInstance(attribute);
            if (instance != null) instance.removeModifier(template.id());
        });
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return switch (kind) {
            case REGENERATION -> { int i = 50 >> amplifier; yield i <= 0 || duration % i == 0; }
            case POISON -> { int i = 25 >> amplifier; yield i <= 0 || duration % i == 0; }
            case WITHER -> { int i = 40 >> amplifier; yield i <= 0 || duration % i == 0; }
            case HEAL, HARM -> duration >= 1;
            default -> false;
        };
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        switch (kind) {
            case REGENERATION -> { if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F); }
            case POISON -> { if (entity.getHealth() > 1.0F) entity.hurt(entity.damageSources().magic(), 1.0F); }
            case WITHER -> entity.hurt(entity.damageSources().wither(), 1.0F);
            // Unlike the game, undead entities are not inverted here: HEAL always heals and HARM
            // always hurts.
            case HEAL -> entity.heal((float) Math.max(4 << amplifier, 0));
            case HARM -> entity.hurt(entity.damageSources().magic(), (float) (6 << amplifier));
            default -> { }
        }
        return true;
    }

    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
            // An unregistered effect gives effect.unregistered here, where the game gives
            // effect.unregistered_sadface.
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    record Template(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeModifier create(int amplifier) {
            return new AttributeModifier(id, amount * (double) (amplifier + 1), operation);
        }
    }
}
