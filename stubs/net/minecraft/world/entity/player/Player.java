// Stand-in for Minecraft's Player: plain, only what the mod calls (see README).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private int score;
    // Ticks left before a disabled shield can be raised again (the game keeps this in item cooldowns).
    private int shieldCooldown;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.moveTo((double) pos.getX() + 0.5, (double) (pos.getY() + 1), (double) pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The game's Player also adds luck, block interaction range and mining attributes; this
        // stub adds only these four to the living ones.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Abilities getAbilities() { return abilities; }
    public String getScoreboardName() { return gameProfile.getName(); }
    public int getScore() { return score; }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        noPhysics = isSpectator();
        if (isSpectator()) setOnGround(false);
        if (shieldCooldown > 0) shieldCooldown--;
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // Players have no AI; gravity does not pull a flying or spectating player.
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        // Here a flying or spectating player only has its motion multiplied by 0.6 and is not
        // moved at all by this method, while in the game flight moves the player by input at its
        // flying speed.
        if (abilities.flying || isSpectator()) {
            setDeltaMovement(getDeltaMovement().scale(0.6));
            return;
        }
        super.travel(input);
    }

    // Mobs do not take a creative (invulnerable) player for an enemy.
    @Override
    public boolean canBeSeenAsEnemy() {
        return !abilities.invulnerable && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also refuses fall, fire, drowning and freezing damage when their game rules are
        // off; this stub checks only the invulnerable ability.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("bypasses_invulnerability")));
    }

    // Mob damage to players scales with difficulty, as in the game.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (source.getEntity() instanceof LivingEntity && !(source.getEntity() instanceof Player)) {
            Difficulty difficulty = level().getDifficulty();
            if (difficulty == Difficulty.PEACEFUL) amount = 0.0F;
            else if (difficulty == Difficulty.EASY) amount = Math.min(amount / 2.0F + 1.0F, amount);
            else if (difficulty == Difficulty.HARD) amount = amount * 3.0F / 2.0F;
        }
        return amount == 0.0F ? false : super.hurt(source, amount);
    }

    @Override
    public void startUsingItem(InteractionHand hand) {
        if (shieldCooldown > 0 && getItemInHand(hand).canPerformAction(ItemAbilities.SHIELD_BLOCK)) return;
        super.startUsingItem(hand);
    }

    @Override
    protected void hurtCurrentlyUsedShield(float damage) {
        // A shield that breaks here plays no break sound, unlike in the game.
        if (useItem.canPerformAction(ItemAbilities.SHIELD_BLOCK) && damage >= 3.0F) {
            int wear = 1 + Mth.floor(damage);
            EquipmentSlot slot = getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            useItem.hurtAndBreak(wear, this, slot);
            if (useItem.isEmpty()) {
                setItemSlot(slot, net.minecraft.world.item.ItemStack.EMPTY);
                stopUsingItem();
            }
        }
    }

    @Override
    protected void blockUsingShield(LivingEntity attacker) {
        super.blockUsingShield(attacker);
        if (attacker.canDisableShield() || attacker.getMainHandItem().canDisableShield(useItem, this, attacker)) disableShield();
    }

    public boolean canUseSlot(EquipmentSlot slot) {
        return slot != EquipmentSlot.BODY;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void disableShield() {
        shieldCooldown = 100;
        stopUsingItem();
        level().broadcastEntityEvent(this, (byte) 30);
    }

    public boolean isShieldOnCooldown() {
        return shieldCooldown > 0;
    }

    @Override
    public void awardKillScore(Entity killed, int score, DamageSource source) {
        this.score += score;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void sendSystemMessage(Component message) {
    }

    @Override
    protected boolean isAlwaysExperienceDropper() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Score", score);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        score = tag.getInt("Score");
    }
}
