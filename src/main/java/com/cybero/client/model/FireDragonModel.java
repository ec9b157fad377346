package com.cybero.client.model;

import com.cybero.CybeRo;
import com.cybero.entity.dragon.FireDragonEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class FireDragonModel extends GeoModel<FireDragonEntity> {
    private static final ResourceLocation MODEL = CybeRo.id("geo/entity/dragon.geo.json");
    private static final ResourceLocation ANIMATIONS = CybeRo.id("animations/entity/dragon.animation.json");
    public static final ResourceLocation TEXTURE = CybeRo.id("textures/entity/dragon/dragon_fire.png");

    @Override public ResourceLocation getModelResource(FireDragonEntity d) { return MODEL; }
    @Override public ResourceLocation getTextureResource(FireDragonEntity d) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(FireDragonEntity d) { return ANIMATIONS; }

    // Smooth-look fraction shared out along the neck chain (base -> head).
    private static final String[] NECK = {"neck1", "neck2", "neck3", "neck4", "neck5", "neck6", "neck7", "head"};
    /**
     * Each bone takes this fraction of the look angle. The shares add to 1.0, so the whole chain
     * turns by exactly lookYaw and lookPitch.
     */
    private static final float[] SHARE = {0.06f, 0.08f, 0.10f, 0.12f, 0.14f, 0.14f, 0.14f, 0.22f};

    private float partial; // this frame's partial-tick fraction (set in setCustomAnimations, read by wingDrag)

    @Override
    public void setCustomAnimations(FireDragonEntity d, long instanceId, AnimationState<FireDragonEntity> state) {
        super.setCustomAnimations(d, instanceId, state);
        float pt = state.getPartialTick();

        float want = 0f, wantPitch = 0f, rawYaw = Float.NaN;
        Vec3 target = d.getLook();
        boolean ambient = !d.isDeadOrDying() && d.getMode() != FireDragonEntity.Mode.SLEEP && d.getMode() != FireDragonEntity.Mode.WAKING;
        if (target != null && ambient) {
            // Chase the target: horizontal bearing vs the (interpolated) body yaw gives the yaw,
            // clamped to 70 deg each way; vertical pitch relative to the body clamped too.
            Vec3 eye = d.neckBase();
            Vec3 to = target.subtract(eye);
            double h = Math.sqrt(to.x * to.x + to.z * to.z);
            float bodyYaw = Mth.rotLerp(pt, d.yRotO, d.getYRot());
            float bodyPitch = d.getMode() == FireDragonEntity.Mode.HOVER ? 0f : Mth.lerp(pt, d.xRotO, d.getXRot());
            // atan2(z, x) minus 90 turns the horizontal direction to the target into Minecraft
            // yaw. Subtracting the body yaw makes it relative, and wrapDegrees keeps it in [-180,
            // 180). rawYaw stays NaN when there is no target, and eyes() reads that as "glance at
            // random".
            rawYaw = Mth.wrapDegrees((float) (Mth.atan2(to.z, to.x) * (180f / (float) Math.PI)) - 90f - bodyYaw);
            want = Mth.clamp(rawYaw, -70f, 70f);
            // The horizontal distance is floored at 0.1 so a target straight above or below still
            // gives a finite pitch. The range is asymmetric, 40 degrees up and 60 down.
            wantPitch = Mth.clamp((float) (-Mth.atan2(to.y, Math.max(h, 0.1)) * (180f / (float) Math.PI)) - bodyPitch, -40f, 60f);
        }
        long now = Util.getMillis();
        // The first frame has no previous timestamp and assumes 0.05 s. The step is capped at 0.1
        // s, so a stall or pause cannot make the eases and springs jump.
        float dt = d.lookTime == 0 ? 0.05f : Math.min(0.1f, (now - d.lookTime) / 1000f);
        d.lookTime = now;
        // framerate-independent ease factor — looks glide rather than snap
        float k = 1f - (float) Math.exp(-dt * 6.0);
        d.lookYaw += (want - d.lookYaw) * k;
        d.lookPitch += (wantPitch - d.lookPitch) * k;

        for (int i = 0; i < NECK.length; i++) {
            GeoBone b = getAnimationProcessor().getBone(NECK[i]);
            if (b == null) continue;
            // Subtracted because bone rotation signs run opposite to entity yaw and pitch.
            b.setRotY(b.getRotY() - d.lookYaw * SHARE[i] * Mth.DEG_TO_RAD);
            b.setRotX(b.getRotX() - d.lookPitch * SHARE[i] * Mth.DEG_TO_RAD);
            b.resetStateChanges();
        }
        partial = pt;
        weight(d, dt);
        eyes(d, pt, dt, ambient, rawYaw, wantPitch);
        webs();
        // Final pass: move every bone snapshot's rotation onto the branch nearest its rest rotation.
        tidySnapshots(d, instanceId);
    }

    /** Keeps each bone's rotation on the branch nearest the rest rotation. (x+pi, pi-y, z+pi) is the same
     *  orientation as (x, y, z), so the shape is unchanged; only the stored angles change. */
    private static void tidySnapshots(FireDragonEntity d, long instanceId) {
        AnimatableManager<FireDragonEntity> man = d.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (BoneSnapshot snap : man.getBoneSnapshotCollection().values()) {
            BoneSnapshot init = snap.getBone().getInitialSnapshot();
            double rx = snap.getRotX(), ry = snap.getRotY(), rz = snap.getRotZ();
            double ax = near(rx, init.getRotX()), ay = near(ry, init.getRotY()), az = near(rz, init.getRotZ());
            // Second candidate: (x+π, π-y, z+π) is the same orientation as (x, y, z), each angle
            // moved onto ref's branch. Whichever candidate is closer to the rest rotation in
            // summed squared distance wins.
            double bx = near(rx + Math.PI, init.getRotX()), by = near(Math.PI - ry, init.getRotY()),
                    bz = near(rz + Math.PI, init.getRotZ());
            if (sq(bx - init.getRotX()) + sq(by - init.getRotY()) + sq(bz - init.getRotZ())
                    < sq(ax - init.getRotX()) + sq(ay - init.getRotY()) + sq(az - init.getRotZ())) {
                ax = bx; ay = by; az = bz;
            }
            // Only rewrites the snapshot when the chosen angles differ by more than 1e-4 rad, so
            // unchanged bones are left alone.
            if (Math.abs(ax - rx) > 1e-4 || Math.abs(ay - ry) > 1e-4 || Math.abs(az - rz) > 1e-4)
                snap.updateRotation((float) ax, (float) ay, (float) az);
        }
    }

    /**
     * Adds the whole number of 2π turns that brings a closest to ref, so the result stays within π
     * of ref. Example: a = 6.0 with ref = 0 gives 6.0 - 2π ≈ -0.283.
     */
    private static double near(double a, double ref) { return a + Mth.TWO_PI * Math.round((ref - a) / Mth.TWO_PI); }
    private static double sq(double v) { return v * v; }

    // ==================== Limb weight ====================
    // Spring-dampers driven by the body's turn rate and accelerations: the tail lags the turn and
    // overshoots, the neck counter-sways, and in flight the legs and wings react to the motion.
    private String[] tail;
    private static final String[] LEGS = {"left_front_leg", "right_front_leg", "left_hind_leg", "right_hind_leg"};
    private static final String[] LOWER_LEGS = {"left_front_forearm", "right_front_forearm", "left_hind_shin", "right_hind_shin"};
    // sway holds [angle deg, velocity deg/s] pairs:
    //   0 tail base yaw | 2 tail mid yaw | 4 neck yaw | 6 tail pitch | 8 thigh pitch | 10 shin pitch
    //  12 wing roll load | 14 wing lift | 16 left hand | 18 right hand | 20 roll-rate lean

    private void weight(FireDragonEntity d, float dt) {
        if (tail == null) {
            List<String> t = new ArrayList<>();
            // Counts tail1, tail2, … until the first missing bone, then appends the spade. The
            // array is built once, on the first frame, and cached.
            for (int i = 1; getAnimationProcessor().getBone("tail" + i) != null; i++) t.add("tail" + i);
            t.add("tail_spade");
            tail = t.toArray(new String[0]);
        }
        float[] s = d.sway;
        boolean alive = !d.isDeadOrDying() && d.getMode() != FireDragonEntity.Mode.SLEEP;

        // Rates and accelerations are only resampled once per game tick, but this runs every
        // render frame.
        if (d.tickCount != d.swayTick) {
            float yawRate = net.minecraft.util.Mth.wrapDegrees(d.yBodyRot - d.yBodyRotO) * 20f;
            float pitchRate = (d.getXRot() - d.xRotO) * 20f;
            double vy = (d.getY() - d.yo) * 20.0;
            float yr = d.yBodyRot * net.minecraft.util.Mth.DEG_TO_RAD;
            double vf = (-(d.getX() - d.xo) * net.minecraft.util.Mth.sin(yr)
                       + (d.getZ() - d.zo) * net.minecraft.util.Mth.cos(yr)) * 20.0;
            // Accelerations are only valid when the previous sample was exactly one tick ago.
            // After a skipped tick or on the first sample they reset to zero instead of spiking.
            // Each is a half-step low-pass of the raw finite difference.
            if (d.swayTick >= 0 && d.tickCount - d.swayTick == 1) {
                float rawYawAccel = (yawRate - d.swayRate) * 20f; d.swayYawAccel += (rawYawAccel - d.swayYawAccel) * 0.5f;
                float rawPitchAccel = (pitchRate - d.swayPitchRate) * 20f; d.swayPitchAccel += (rawPitchAccel - d.swayPitchAccel) * 0.5f;
                float rawUpAccel = (float) (vy - d.swayVy) * 20f; d.swayUpAccel += (rawUpAccel - d.swayUpAccel) * 0.5f;
                float rawFwdAccel = (float) (vf - d.swayVf) * 20f; d.swayFwdAccel += (rawFwdAccel - d.swayFwdAccel) * 0.5f;
            } else {
                d.swayYawAccel = d.swayPitchAccel = d.swayUpAccel = d.swayFwdAccel = 0f;
            }
            float roll = d.bank + d.spiral;
            float rd = (roll - d.swayRoll) * 20f;
            // A roll jump of more than 150 degrees in one tick (3000 deg/s × 1/20 s) counts as a
            // discontinuity, so the previous rate is kept.
            if (Math.abs(rd) > 3000f) rd = d.swayRollRate; // discontinuity: no giant tail kick
            d.swayRollAccel += ((rd - d.swayRollRate) * 20f - d.swayRollAccel) * 0.5f;
            d.swayRoll = roll; d.swayRollRate = rd;
            d.swayRate = yawRate; d.swayPitchRate = pitchRate; d.swayVy = vy; d.swayVf = vf; d.swayTick = d.tickCount;
        }
        boolean air = d.isAirborne();
        float yawAccel = alive ? net.minecraft.util.Mth.clamp(d.swayYawAccel, -2000f, 2000f) : 0f;
        float rate = alive ? net.minecraft.util.Mth.clamp(d.swayRate, -300f, 300f) : 0f; // yaw turn rate (tail re-centres)
        float pitchAccel = (alive && air) ? net.minecraft.util.Mth.clamp(d.swayPitchAccel, -1500f, 1500f) : 0f;
        float upAccel = (alive && air) ? net.minecraft.util.Mth.clamp(d.swayUpAccel, -60f, 60f) : 0f;
        float fwdAccel = (alive && air) ? net.minecraft.util.Mth.clamp(d.swayFwdAccel, -60f, 60f) : 0f;
        float rollAccel = (alive && air) ? net.minecraft.util.Mth.clamp(d.swayRollAccel, -3000f, 3000f) : 0f;
        float rollRateNow = (alive && air) ? net.minecraft.util.Mth.clamp(d.swayRollRate, -900f, 900f) : 0f;
        // Airspeed: movement in the last tick drives a low-frequency rock on the wings and the legs.
        // Strongest with the wings closed.
        double spd = Math.sqrt(net.minecraft.util.Mth.square(d.getX() - d.xo) + net.minecraft.util.Mth.square(d.getY() - d.yo)
                + net.minecraft.util.Mth.square(d.getZ() - d.zo)); // blocks/tick
        // spd is in blocks per tick, so the gust reaches its 1.5 cap at 6 blocks per tick.
        float gust = (alive && air) ? net.minecraft.util.Mth.clamp((float) spd / 4f, 0f, 1.5f) : 0f;
        gust *= (1f - 0.7f * d.wingsOpen); // open wings catch what's there
        // The millis are wrapped so the float keeps sub-second precision. The per-entity offset
        // (id mod 97, times 3.1 s) makes dragons rock out of phase.
        float gt = (Util.getMillis() % 10_000_000L) / 1000f
                 + (d.getId() % 97) * 3.1f;
        float nRock = gust * (net.minecraft.util.Mth.sin(gt * 2.3f) + 0.6f * net.minecraft.util.Mth.sin(gt * 3.9f + 1.7f)
                + 0.3f * net.minecraft.util.Mth.sin(gt * 7.1f + 0.4f));   // wing rock
        float nLift = gust * (net.minecraft.util.Mth.sin(gt * 1.9f + 2.5f) + 0.5f * net.minecraft.util.Mth.sin(gt * 4.7f));  // wing lift
        float nLegs = gust * (net.minecraft.util.Mth.sin(gt * 2.9f + 0.8f) + 0.5f * net.minecraft.util.Mth.sin(gt * 5.3f + 2.0f)); // legs

        // Fixed ~120 Hz sub-steps so the springs behave the same at any framerate.
        int steps = Math.max(1, net.minecraft.util.Mth.ceil(dt / (1f / 120f)));
        float h = dt / steps;
        for (int step = 0; step < steps; step++) {
            spring(s,  0, 1.2f, 0.24f, -0.18f * rate, -1.2f * yawAccel, h);  // yaw vs turn rate
            spring(s,  2, 0.9f, 0.22f, s[0], 0.0f, h);             // mid follows the base's yaw
            spring(s,  4, 1.6f, 0.40f, 0.05f * rate, -0.15f * yawAccel, h); // neck counter-sway
            spring(s,  6, 1.6f, 0.45f, 0f, -0.35f * pitchAccel - 15f * upAccel, h);        // tail pitch
            spring(s,  8, 1.4f, 0.42f, 0f, -0.40f * pitchAccel - 20f * upAccel + 18f * fwdAccel + 240f * nLegs, h); // thighs; gust rocks them
            spring(s, 10, 2.0f, 0.40f, s[8], 0f, h);                // shins trailing the thigh
            spring(s, 12, 1.4f, 0.22f, 0f, 1.4f * rollAccel + 600f * nRock, h); // wing roll load + gust rock
            spring(s, 14, 1.7f, 0.30f, 0f, 22f * upAccel - 0.25f * pitchAccel + 300f * nLift, h); // wing lift; gust lifts wings
            spring(s, 16, 2.2f, 0.22f, s[14] + s[12], 0f, h);       // left hand follows the wing
            spring(s, 18, 2.2f, 0.22f, s[14] - s[12], 0f, h);       // right hand (roll sign flipped)
            // lean against the roll rate, fed into the wing spread
            spring(s, 20, 1.1f, 0.32f, net.minecraft.util.Mth.clamp(-0.035f * rollRateNow, -20f, 20f), 0f, h);
        }
        // sway has 22 floats. Even indices are angles: 0–10 are clamped to ±45 degrees and 12–20
        // to ±25. Velocities at odd indices are not clamped.
        for (int i = 0; i < 12; i += 2) s[i] = net.minecraft.util.Mth.clamp(s[i], -45f, 45f);          // tail/neck/legs
        for (int i = 12; i < 22; i += 2) s[i] = net.minecraft.util.Mth.clamp(s[i], -25f, 25f);         // wings/hands/roll lean

        wingDrag(d, s, air && alive, rollRateNow, dt);

        // Tail: yaw bends it through the turn (base half from s0, rest from s2), pitch grows toward the tip.
        int n = tail.length;
        for (int i = 0; i < n; i++) {
            var b = getAnimationProcessor().getBone(tail[i]);
            if (b == null) continue;
            // Each half of the tail sums to its spring angle. Example: with n = 8 and s0 = 20,
            // each of the first 4 bones bends 5 degrees.
            float yawD = ((i < n / 2) ? s[0] : s[2]) / n * 2f;
            // The per-bone pitch grows linearly from 0.5/n to (1.5 - 1/n)/n of s6 toward the tip.
            float pitchD = (s[6] / n) * (0.5f + (float) i / n); // strongest at the tip
            b.setRotY(b.getRotY() - yawD * net.minecraft.util.Mth.DEG_TO_RAD);
            b.setRotX(b.getRotX() - pitchD * net.minecraft.util.Mth.DEG_TO_RAD);
            b.resetStateChanges();
        }
        // Neck/head sway with the turn, shared along the chain like the look.
        for (int i = 0; i < NECK.length; i++) {
            var b = getAnimationProcessor().getBone(NECK[i]);
            if (b == null) continue;
            b.setRotY(b.getRotY() - s[4] * SHARE[i] * net.minecraft.util.Mth.DEG_TO_RAD);
            b.resetStateChanges();
        }
        // Legs in flight: the thigh takes s8, the lower leg the remaining bend from s10.
        if (air) {
            for (int i = 0; i < LEGS.length; i++) {
                var hip = getAnimationProcessor().getBone(LEGS[i]);
                var shin = getAnimationProcessor().getBone(LOWER_LEGS[i]);
                if (hip != null) {
                    hip.setRotX(hip.getRotX() - s[8] * net.minecraft.util.Mth.DEG_TO_RAD);
                    hip.resetStateChanges();
                }
                if (shin != null) {
                    // The shin only adds the part of its spring that differs from the thigh, since
                    // it already inherits the thigh rotation through its parent, at 60% strength.
                    shin.setRotX(shin.getRotX() - (s[10] - s[8]) * 0.6f * net.minecraft.util.Mth.DEG_TO_RAD);
                    shin.resetStateChanges();
                }
            }
        }
    }

    /** Aerial wings: roll load and lift from the springs bend the wings, the spiral counter-roll presses
     *  them and opens the inner wing, and wingsOpen eases toward the entity's wanted spread. */
    private void wingDrag(FireDragonEntity d, float[] s, boolean aerial, float rollRate, float dt) {
        float b = aerial ? 1f : 0f;
        // stack carries a sign. Positive bends and spreads the left wing, negative the right. It
        // is zero on the ground.
        float stack = b * (0.5f * s[20] + d.spiralCounter(partial));
        // The spiral spread fades out as the roll rate reaches 400 deg/s. It also fades while
        // sinceSpiral runs from 35 to 50.
        float spiralBlend = net.minecraft.util.Mth.clamp(1f - Math.abs(rollRate) / 400f, 0f, 1f)
                * net.minecraft.util.Mth.clamp((50f - d.sinceSpiral) / 15f, 0f, 1f); // roll inhibits the spiral spread
        // Intent eases (fast on, slow off).
        float intent = aerial ? d.wingsOpenAfterSpiral() : 0f;
        // Rate 14 opens and rate 5 closes, so the wings take about three times longer to fold than
        // to spread.
        d.wingsOpen += (intent - d.wingsOpen) * (1f - (float) Math.exp(-dt * (intent > d.wingsOpen ? 14.0 : 5.0)));
        // Each side opens at least as far as wingsOpen. A stack of 9 or more fully opens that side
        // when spiralBlend is 1.
        float wsL = Math.max(d.wingsOpen, net.minecraft.util.Mth.clamp(stack / 9f, 0f, 1f) * spiralBlend);
        float wsR = Math.max(d.wingsOpen, net.minecraft.util.Mth.clamp(-stack / 9f, 0f, 1f) * spiralBlend);

        var lw = getAnimationProcessor().getBone("left_wing");
        var rw = getAnimationProcessor().getBone("right_wing");
        // The side the stack pushes toward bends 1.4 degrees per unit, the other side only 0.25.
        float floppL = (stack > 0f ? 1.4f : 0.25f) * stack;
        float floppR = (stack < 0f ? 1.4f : 0.25f) * stack;
        float foldDamp = 1f - 0.65f * d.wingsOpen; // open wings sway less with the roll load
        if (lw != null) {
            lw.setRotZ(lw.getRotZ() + (b * (foldDamp * s[12] + s[14]) + floppL) * net.minecraft.util.Mth.DEG_TO_RAD);
            lw.resetStateChanges();
        }
        if (rw != null) {
            rw.setRotZ(rw.getRotZ() + (b * (foldDamp * s[12] - s[14]) + floppR) * net.minecraft.util.Mth.DEG_TO_RAD);
            rw.resetStateChanges();
        }
        // Forearms: hand springs lag the wing, mirrored per side; the counter-roll tilts the outer forearm.
        var lf = getAnimationProcessor().getBone("left_wing_forearm");
        var rf = getAnimationProcessor().getBone("right_wing_forearm");
        if (lf != null) {
            lf.setRotY(lf.getRotY() - b * 0.7f * (s[16] - s[14] - s[12]) * net.minecraft.util.Mth.DEG_TO_RAD);
            lf.setRotZ(lf.getRotZ() + 0.3f * Math.max(0f, -stack) * net.minecraft.util.Mth.DEG_TO_RAD);
            lf.resetStateChanges();
        }
        if (rf != null) {
            rf.setRotY(rf.getRotY() + b * 0.7f * (s[18] - s[14] + s[12]) * net.minecraft.util.Mth.DEG_TO_RAD);
            rf.setRotZ(rf.getRotZ() - 0.3f * Math.max(0f, stack) * net.minecraft.util.Mth.DEG_TO_RAD);
            rf.resetStateChanges();
        }
        spread("left", wsL, 1f, net.minecraft.util.Mth.clamp(stack / 20f, 0f, 1f) * wsL);
        spread("right", wsR, -1f, net.minecraft.util.Mth.clamp(-stack / 20f, 0f, 1f) * wsR);
    }

    // Spread targets (deg, X/Y/Z offsets from the rest pose) blended in by w; "wide" fans the hand further.
    private static final float[] OPEN_FOREARM = {0.15f, -4.25f, -2.01f};
    private static final float[] OPEN_FINGER = {0.04f, -0.75f, -3.0f};
    private static final float WIDE_FOREARM = 8.0f; // deg wider at full wide spread
    private static final float[] WIDE_FAN = {9f, 4.5f, 0f, -4.5f}; // finger 3 stays put, the rest fan out
    private static final String[] SPREAD_SKINS = {"wing_skin_arm", "wing_skin1", "wing_skin2", "wing_skin3", "wing_skin4"};
    private static final double ARM_CORNER_Y = -63.1606;
    private static final double HUMERUS = 59.0;
    private static final double FLANK_BACK = 54.0;

    /** Blends the arm bones toward the spread pose and scales the skin panels back to full height. */
    private void spread(String s, float w, float m, float wide) {
        // Below this weight the spread is skipped entirely, so nothing is lerped.
        if (w <= 0.001f) return; // folded: bones stay as animated
        openBone(s + "_wing_forearm", new float[]{OPEN_FOREARM[0], OPEN_FOREARM[1], OPEN_FOREARM[2] - WIDE_FOREARM * wide}, w, m);
        for (int i = 1; i <= 4; i++)
            openBone(s + "_wing_finger" + i, new float[]{OPEN_FINGER[0], OPEN_FINGER[1], OPEN_FINGER[2] - WIDE_FAN[i - 1] * wide}, w, m);
        for (String sk : SPREAD_SKINS) {
            var skin = getAnimationProcessor().getBone(s + "_" + sk);
            if (skin == null) continue;
            // Example: w = 0.5 moves a skin scaled to 0.4 up to 0.7.
            skin.setScaleY(net.minecraft.util.Mth.lerp(w, skin.getScaleY(), 1f));
            skin.resetStateChanges();
        }
    }

    /** Eases one bone toward its own rest rotation plus the spread target (mirror m flips the lateral
     *  components so both sides open the same way). */
    private void openBone(String name, float[] d, float w, float m) {
        var b = getAnimationProcessor().getBone(name);
        if (b == null) return;
        BoneSnapshot init = b.getInitialSnapshot();
        b.setRotX(net.minecraft.util.Mth.lerp(w, b.getRotX(), init.getRotX() - d[0] * net.minecraft.util.Mth.DEG_TO_RAD));
        b.setRotY(net.minecraft.util.Mth.lerp(w, b.getRotY(), init.getRotY() - m * d[1] * net.minecraft.util.Mth.DEG_TO_RAD));
        b.setRotZ(net.minecraft.util.Mth.lerp(w, b.getRotZ(), init.getRotZ() + m * d[2] * net.minecraft.util.Mth.DEG_TO_RAD));
        b.resetStateChanges();
    }

    /**
     * A semi-implicit Euler damped oscillator. s[i] holds the angle and s[i+1] the velocity.
     * stiffHz sets the natural frequency, damp is the damping ratio (below 1, so it overshoots),
     * and inForce is added as an acceleration.
     */
    private static void spring(float[] s, int i, float stiffHz, float damp, float target, float inForce, float h) {
        float w = 2f * (float) Math.PI * stiffHz;
        float force = w * w * (target - s[i]) - 2f * damp * w * s[i + 1] + inForce;
        s[i + 1] += force * h;
        s[i] += s[i + 1] * h;
    }

    // Drowsiness curve for a fresh lie-down: half-closed, a bump near 8.5 ticks, then a slow droop to shut.
    static float drowsy(float age) {
        float dip = 0.6f * (float) Math.exp(-Math.pow((age - 8.5f) / 4f, 2));
        float sink = net.minecraft.util.Mth.clamp((age - 26f) / 16f, 0f, 1f);
        return Math.min(1f, 0.30f + dip + 0.70f * sink);
    }

    // One blink: closing (0-2), held shut (2-3), reopening (3-6.5).
    static float lid(float t) {
        if (t < 0f || t > 6.5f) return 0f;
        // Smoothstep while closing, then ease-out while reopening. At t = 6.5 the result is back
        // to 0.
        if (t < 2f) { float q = t / 2f; return q * q * (3f - 2f * q); }
        if (t < 3f) return 1f;
        float q = (t - 3f) / 3.5f;
        return 1f - q * (2f - q);
    }

    // Eyes: the gaze follows the look target beyond what the neck covers, or glances around at random;
    // pupils ease toward it, lids blink on a random schedule and shut while asleep.
    private void eyes(FireDragonEntity d, float partial, float dt, boolean ambient, float rawYaw, float pitch) {
        float tick = d.tickCount + partial;
        if (!Float.isNaN(rawYaw)) {
            d.gazeYaw = Mth.wrapDegrees(rawYaw - d.lookYaw);
            d.gazePitch = pitch - d.lookPitch;
        } else if (tick >= d.nextGlance) {
            d.gazeYaw = (d.getRandom().nextFloat() - 0.5f) * 160f;
            d.gazePitch = (d.getRandom().nextFloat() - 0.5f) * 40f;
            d.nextGlance = tick + 15f + d.getRandom().nextInt(45);
        }
        float k = 1f - (float) Math.exp(-dt * 18.0); // pupil eases, not snaps
        d.eyeYaw += (d.gazeYaw - d.eyeYaw) * k;
        d.eyePitch += (d.gazePitch - d.eyePitch) * k;

        // Blinks: periodic, one in three followed by a second blink 8 ticks later.
        if (tick >= d.nextBlink) {
            d.blinkStart = tick;
            // -100 puts the second blink far outside lid's 0–6.5 window, so no second blink
            // happens.
            d.blinkAgain = d.getRandom().nextInt(3) == 0 ? tick + 8f : -100f;
            d.nextBlink = tick + 50f + d.getRandom().nextInt(90);
        }
        // Dead or asleep means fully shut lids. While waking, normal blinking takes over.
        boolean calm = !ambient && d.getMode() != FireDragonEntity.Mode.WAKING;
        float blinkLid = Math.max(lid(tick - d.blinkStart), lid(tick - d.blinkAgain));
        float blink = calm ? 1f : blinkLid; // dead or asleep: fully closed
        // Fresh lie-down: close gradually along the drowsiness curve instead of popping shut.
        float since = tick - d.lieDownStart;
        if (d.getMode() == FireDragonEntity.Mode.SLEEP && !d.asleepOnArrival && since < 46f) {
            blink = drowsy(since);
        }
        for (int s = -1; s <= 1; s += 2) {
            String p = s < 0 ? "left_" : "right_";
            var pupil = getAnimationProcessor().getBone(p + "pupil");
            var eyelid = getAnimationProcessor().getBone(p + "eyelid");
            if (pupil != null) {
                float u = s < 0 ? -d.eyeYaw : d.eyeYaw;
                // Example: an eye yaw of 36 degrees sets that pupil's Z position to -0.7. The
                // opposite eye sees u = -36, which clamps to -1.4.
                float seen = net.minecraft.util.Mth.clamp((72f - u) / 72f, -1f, 1f);
                pupil.setPosZ(-1.4f * seen);
                pupil.setPosY(-net.minecraft.util.Mth.clamp(d.eyePitch / 40f, -1f, 1f) * 0.5f);
                pupil.setScaleZ(d.isEnraged() ? 0.55f : 1f);
                pupil.resetStateChanges();
            }
            if (eyelid != null) {
                // A full blink scales the lid to 3.8 times its height.
                eyelid.setScaleY(1f + blink * 2.8f);
                eyelid.resetStateChanges();
            }
        }
    }

    // ==================== Webs ====================
    // Each membrane is a bone stretched so that its two local corners land on live joint positions:
    // the inner web spans elbow and arm corner, the flank web spans arm corner and the body flank.
    private double[][] flankInBody;
    /** Flank end point; x is mirrored per side. Converted once into rest body-bone coordinates. */
    private static final double[] FLANK_END = {13.5, 55, 30};

    private void webs() {
        GeoBone chest = bone("chest"), spine = bone("body"), root = bone("root");
        if (chest == null || spine == null || root == null) return;
        if (flankInBody == null) {
            Joint spineRest = Joint.rest(spine), rootRest = Joint.rest(root);
            flankInBody = new double[2][];
            for (int i = 0; i < 2; i++) {
                double sx = i == 0 ? 1 : -1;
                // The flank point is stored in rest body-bone coordinates, the inverse of root and
                // then body. That happens once, so each frame only needs the chest's live pose to
                // place it. Side i = 0 negates x.
                flankInBody[i] = spineRest.unapply(rootRest.unapply(new double[]{-sx * FLANK_END[0], FLANK_END[1], FLANK_END[2]}));
            }
        }
        Joint chestNow = Joint.now(chest);
        for (int i = 0; i < 2; i++) {
            String s = i == 0 ? "left" : "right";
            double sx = i == 0 ? 1 : -1;
            GeoBone wing = bone(s + "_wing"), forearm = bone(s + "_wing_forearm"), skinArm = bone(s + "_wing_skin_arm"),
                    web = bone(s + "_wing_web"), skinInner = bone(s + "_wing_skin_inner"),
                    webFlank = bone(s + "_wing_web_flank"), skinFlank = bone(s + "_wing_skin_flank");
            if (wing == null || forearm == null || skinArm == null || web == null || skinInner == null || webFlank == null || skinFlank == null) continue;
            Joint wingNow = Joint.now(wing);
            double[] shoulder = {web.getPivotX(), web.getPivotY(), web.getPivotZ()};                 // web origin (shoulder)
            double[] elbow = wingNow.apply(new double[]{forearm.getPivotX(), forearm.getPivotY(), forearm.getPivotZ()}); // elbow
            // The arm corner sits ARM_CORNER_Y below the skin-arm pivot. It is carried out through
            // the skin, forearm and wing transforms.
            double[] armCorner = wingNow.apply(Joint.now(forearm).apply(Joint.now(skinArm).apply(
                    new double[]{skinArm.getPivotX(), skinArm.getPivotY() + ARM_CORNER_Y, skinArm.getPivotZ()}))); // arm corner
            double[] flank = chestNow.unapply(flankInBody[i]);                                          // flank end
            // Web-local corners matching the elbow, arm corner and flank.
            double[] elbowLocal = {-sx * HUMERUS, 0, 0};
            double[] armCornerLocal = {-sx * HUMERUS, ARM_CORNER_Y, 0};
            double[] flankLocal = {2 * sx, -FLANK_BACK, 0};
            stretch(elbowLocal, armCornerLocal, subtract(elbow, shoulder), subtract(armCorner, shoulder), web, skinInner);
            stretch(armCornerLocal, flankLocal, subtract(armCorner, shoulder), subtract(flank, shoulder), webFlank, skinFlank);
        }
    }

    private GeoBone bone(String name) { return getAnimationProcessor().getBone(name); }

    /** Rotates and scales the web bone so its local corners s1/s2 land on the edge vectors cv1/cv2;
     *  the skin child counter-rotates by the fit's in-plane angle. */
    private static void stretch(double[] s1, double[] s2, double[] cv1, double[] cv2, GeoBone web, GeoBone skin) {
        // The 2D determinant of the two web-local corners. It solves the linear map that sends s1
        // to cv1 and s2 to cv2.
        double d = s1[0] * s2[1] - s2[0] * s1[1];
        double[] m = cross(cv1, cv2);
        double ml = Math.sqrt(dot(m, m));
        // degenerate corners or parallel edges: no plane to fit
        if (Math.abs(d) < 1e-6 || ml < 1e-6) return;
        // Flips the normal so it matches the winding of the local corners.
        double side = d > 0 ? 1 : -1;
        double[] l = new double[3], f = new double[3];
        for (int k = 0; k < 3; k++) {
            m[k] *= side / ml;
            l[k] = (cv1[k] * s2[1] - cv2[k] * s1[1]) / d;
            f[k] = (cv2[k] * s1[0] - cv1[k] * s2[0]) / d;
        }
        // in-plane angle that makes the two mapped axes orthogonal
        double azim = 0.5 * Math.atan2(2 * dot(l, f), dot(l, l) - dot(f, f));
        double ca = Math.cos(azim), sa = Math.sin(azim);
        double[] u1 = new double[3], u2 = new double[3];
        for (int k = 0; k < 3; k++) {
            u1[k] = ca * l[k] + sa * f[k];
            u2[k] = -sa * l[k] + ca * f[k];
        }
        double nz = Math.sqrt(dot(u1, u1)), nf = Math.sqrt(dot(u2, u2));
        if (nz < 1e-6 || nf < 1e-6) return;
        for (int k = 0; k < 3; k++) { u1[k] /= nz; u2[k] /= nf; }
        // Euler angles are pulled out of the basis in the same Z·Y·X order that turn() builds.
        web.setRotX((float) Math.atan2(u2[2], m[2]));
        web.setRotY((float) Math.asin(net.minecraft.util.Mth.clamp(-u1[2], -1, 1)));
        web.setRotZ((float) Math.atan2(u1[1], u1[0]));
        web.setScaleX((float) nz); web.setScaleY((float) nf); web.setScaleZ(1);
        web.resetStateChanges();
        skin.setRotX(0); skin.setRotY(0); skin.setRotZ((float) -azim);
        skin.resetStateChanges();
    }

    private record Joint(double[] pivot, double[][] r, double[] scale, double[] pos) {
        static double[][] turn(double x, double y, double z) {
            double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y),
                    cz = Math.cos(z), sz = Math.sin(z);
            // R = Rz·Ry·Rx, where the rows are output axes.
            return new double[][]{
                    {cz*cy, cz*sy*sx - sz*cx, cz*sy*cx + sz*sx},
                    {sz*cy, sz*sy*sx + cz*cx, sz*sy*cx - cz*sx},
                    {-sy,   cy*sx,             cy*cx}};
        }
        /** The bone's current pose. */
        static Joint now(GeoBone b) {
            return new Joint(new double[]{b.getPivotX(), b.getPivotY(), b.getPivotZ()},
                    turn(b.getRotX(), b.getRotY(), b.getRotZ()),
                    new double[]{b.getScaleX(), b.getScaleY(), b.getScaleZ()},
                    new double[]{-b.getPosX(), b.getPosY(), b.getPosZ()});
        }
        static Joint rest(GeoBone b) {
            BoneSnapshot i = b.getInitialSnapshot();
            return new Joint(new double[]{b.getPivotX(), b.getPivotY(), b.getPivotZ()},
                    turn(i.getRotX(), i.getRotY(), i.getRotZ()), new double[]{1, 1, 1}, new double[3]);
        }
        double[] apply(double[] p) {
            double[] d = new double[3];
            for (int k = 0; k < 3; k++) d[k] = (p[k] - pivot[k]) * scale[k];
            double[] o = new double[3];
            for (int k = 0; k < 3; k++)
                o[k] = r[k][0] * d[0] + r[k][1] * d[1] + r[k][2] * d[2] + pivot[k] + pos[k];
            return o;
        }
        /** Inverse of apply. */
        double[] unapply(double[] p) {
            double[] d = new double[3];
            for (int k = 0; k < 3; k++) d[k] = p[k] - pos[k] - pivot[k];
            double[] o = new double[3];
            for (int k = 0; k < 3; k++)
                o[k] = (r[0][k] * d[0] + r[1][k] * d[1] + r[2][k] * d[2]) / scale[k] + pivot[k];
            return o;
        }
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
    private static double[] subtract(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
}
