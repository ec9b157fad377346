package com.cybero.client.model;

import com.cybero.entity.village.PrisonerEntity;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * The poses a prisoner acts out (see {@link PrisonerEntity#act()}): a held base with small idle
 * motions, written as rotations per part plus a whole-body drop, lean and shoulder shift.
 */
public final class PrisonerPoses {

    /**
     * Static only; never instantiated.
     */
    private PrisonerPoses() {}

    /** Indices into the pose array: xRot, yRot, zRot per part in rig order
     * ({@code head, body, arms, rightArm, leftArm, rightLeg, leftLeg}), then the drop of the whole
     * body in px, the lean of the whole frame about its hips, and the shoulder shift in px. */
    public static final int HEAD = 0, BODY = 1, ARMS = 2, RIGHT_ARM = 3, LEFT_ARM = 4,
            RIGHT_LEG = 5, LEFT_LEG = 6, DROP = 21, LEAN = 22, SHOULDER = 23, SIZE = 24;

    private static final float PI = (float) Math.PI;

    /** How far a seated prisoner is lowered, px. */
    private static final float SIT_DROP = 10f;

    /**
     * Fill {@code out} with the pose for {@code act} at {@code t} seconds in.
     *
     * @param kind which rig the body is laid out in
     * @param out  receives {@link #SIZE} values
     */
    public static void at(PrisonerEntity.Act act, PrisonerEntity.Kind kind, float t, float[] out) {
        // Acts leave most slots unset, so the array is zeroed first; a rest pose is all zeros.
        Arrays.fill(out, 0f);
        // Villagers have a single folded arms part instead of separate arms.
        boolean separateArms = kind != PrisonerEntity.Kind.VILLAGER; // has separate arms to move
        switch (act) {
            case SIT -> { // seated, legs forward
                // A positive drop lowers the body by 10 px through the translation in
                // PrisonerModel.
                out[DROP] = SIT_DROP;
                set(out, RIGHT_LEG, -PI / 2, 0.12f, 0);
                set(out, LEFT_LEG, -PI / 2, -0.12f, 0);
                // his head hangs forward and drifts
                float breathe = 0.04f * sin(t / 3.5f);
                set(out, HEAD, 0.55f + breathe, 0.15f * sin(t / 7f), 0);
                if (separateArms) {
                    set(out, RIGHT_ARM, -0.75f + breathe, 0, 0.05f);
                    set(out, LEFT_ARM, -0.75f + breathe, 0, -0.05f);
                }
            }
            case HANDS -> { // seated, knees drawn up, head bowed into his hands
                out[DROP] = SIT_DROP;
                float k = t % 5f;
                // A sob fills the first 1.6 s of each 5 s cycle, its envelope rising to 1 at 0.8
                // s, times a shake of two cycles per second.
                float sob = k < 1.6f ? sq(Mth.sin(k / 1.6f * PI)) * sin(t * 2f) : 0; // a burst of sobbing
                float breathe = 0.03f * sin(t / 3.5f);
                set(out, RIGHT_LEG, -PI / 2 + 0.25f, 0.2f, 0);
                set(out, LEFT_LEG, -PI / 2 + 0.25f, -0.2f, 0);
                set(out, HEAD, 0.7f + 0.03f * sob + breathe, 0, 0);
                set(out, RIGHT_ARM, -2.25f + 0.03f * sob + breathe, -0.42f, 0); // hands over his eyes
                set(out, LEFT_ARM, -2.25f + 0.03f * sob + breathe, 0.42f, 0);
                out[LEAN] = 0.12f + 0.02f * sob;
            }
            case STAND -> { // standing with head down, looking up now and then
                float k = t % 6f;
                // Keyframes: head down until 3 s, up by 3.6 s, held to 4.8 s, back down by 5.4 s.
                float look = seg(k, 0f, 0f, 3f,0f, 3.6f,1f, 4.8f,1f, 5.4f,0f, 6f,0f);
                float sway = sin(t / 6f);
                set(out, HEAD, 0.5f - 0.55f * look,0.25f * look * sin(t / 3f), 0);
                set(out, ARMS, -0.75f + 0.03f * sin(t / 3f), 0, 0);
                set(out, BODY, 0, 0.04f * sway, 0); // his weight shifts
                set(out, RIGHT_LEG,0, 0, 0.03f + 0.03f * sway); set(out, LEFT_LEG, 0, 0, -0.03f + 0.03f * sway);
                out[LEAN] = -0.04f;
            }
            case BARS -> { // rattling the bars. The bars themselves are fitted in PrisonerModel, so
                // everything here - lean included - is a wish, not a distance.
                float k = t % 5f;
                // Zero until 1.6 s into the cycle, peaks at 2.5 s, zero again at 3.4 s.
                float rattle = sq(Mth.sin(Math.min(Math.max(k - 1.6f, 0f), 1.8f) / 1.8f * PI)); // the thrash
                float shake = rattle * sin(t * 3.5f);
                float sway = rattle * sin(t * 2.5f);
                // Villagers lean more steadily and sway less, as they have no separate arms to
                // brace.
                float lean = separateArms ? seg(k, 0f, 0.02f, 1.4f, 0.055f, 3.4f,0.045f, 4.2f,0f, 5f,0.02f) + 0.012f * sway
                : seg(k, 0f, 0.045f, 1.4f, 0.05f, 3.4f,0.05f, 4.2f,0.04f, 5f,0.045f) + 0.004f * sway;
                float reach = seg(k, 0f, -1.85f, 1.4f, -1.75f, 3.4f,-1.75f, 4.2f,-1.95f, 5f,-1.85f);
                float down = separateArms ? seg(k, 0f, 0.1f, 1.4f, -0.05f, 3.4f,0f, 4.2f,0.4f, 5f,0.1f)
                : seg(k, 0f, 0.02f, 1.4f, -0.02f, 3.4f,0f, 4.2f,0.06f, 5f,0.02f);
                // between rattles his head turns to search along the bars
                float search = (1f - rattle) * sin(t / 2.5f) * seg(k, 0f, 1f, 1.4f, 1f, 2f,0f, 4.2f,0f, 5f,1f);
                set(out, HEAD, down - lean + (separateArms ? 0.06f : 0.03f) * shake,
                0.3f * search + 0.12f * sway, 0.04f * sway);
                if (separateArms) {
                    set(out, BODY, 0, -0.08f * shake, 0);
                    out[SHOULDER] = -0.4f * shake;
                    set(out, RIGHT_ARM, reach + 0.15f * shake, -0.12f, 0);
                    set(out, LEFT_ARM, reach - 0.15f * shake, 0.12f, 0);
                } else {
                    set(out, BODY, 0, 0.06f * sway, 0);
                    set(out, ARMS, -0.75f + 0.08f * shake, 0, 0);
                }
                out[LEAN] = lean;
            }
            case STRAIN -> { // pulling against his chain, the whole body leaning into it
                float k = t % 4f;
                // Three half-sine surges in 2.4 s with the troughs clamped to zero, then 1.6 s of
                // rest.
                float pull = k < 2.4f ? Math.max(0f, Mth.sin(k / 2.4f * 3f * PI)) : 0;
                float lean = 0.22f + 0.16f * pull;
                float claw = sin(t * 2.5f);
                set(out, RIGHT_LEG, 0.55f + 0.2f * pull, 0, 0.05f);
                set(out, LEFT_LEG, -0.35f - 0.1f * pull, 0, -0.05f);
                set(out, RIGHT_ARM, -1.35f + 0.35f * claw * pull - 0.1f, 0.1f, 0);
                set(out, LEFT_ARM, -1.35f - 0.35f * claw * pull - 0.1f, -0.1f, 0);
                set(out, HEAD, -lean - 0.15f, 0.15f * claw * pull, 0); // thrown back
                out[LEAN] = lean;
            }
            case SLUMP -> { // spent, slumped on the floor with a sigh now and then
                out[DROP] = SIT_DROP;
                float k = t % 5f;
                // Zero until 3.5 s, peaks at 4.1 s and ends at 4.7 s of each 5 s cycle.
                float sigh = Mth.sin(Math.min(Math.max(k - 3.5f, 0f), 1.2f) / 1.2f * PI); // one long exhale
                // legs out before him, chin to his chest, arms at his sides
                set(out, RIGHT_LEG, -PI / 2 + 0.2f, 0.25f, 0);
                set(out, LEFT_LEG, -PI / 2 + 0.05f, -0.2f, 0);
                set(out, HEAD, 0.85f - 0.35f * sigh, 0, 0.08f); // the sigh lifts his head
                set(out, RIGHT_ARM, -0.25f - 0.1f * sigh, 0, 0.3f);
                set(out, LEFT_ARM, -0.2f - 0.1f * sigh, 0, -0.3f);
                out[LEAN] = -0.12f;
            }
            default -> {
            }
        }
    }

    private static void set(float[] o, int i, float xr, float yr, float zr) {
        o[i * 3] = xr;
        o[i * 3 + 1] = yr;
        o[i * 3 + 2] = zr;
    }

    /**
     * Takes turns, not radians: sin(t / 3.5) completes a cycle every 3.5 seconds.
     */
    private static float sin(float turns) { return Mth.sin(turns * 2f * PI); }
    private static float sq(float v) { return v * v; }

    /** A value along a curve of {@code {time, value}} keyframes, eased between neighbours and
     * holding the last value past the end. */
    private static float seg(float t, float... keys) {
        // Keys are read as pairs; with t before the first time, the loop matches nothing and the
        // last value is returned.
        for (int i = 0; i + 3 < keys.length; i += 2) {
            float t0 = keys[i], v0 = keys[i + 1], t1 = keys[i + 2], v1 = keys[i + 3];
            if (t >= t0 && t <= t1) {
                // Equal neighbouring times give a jump straight to the later value.
                float k = t1 > t0 ? (t - t0) / (t1 - t0) : 1f;
                return v0 + (v1 - v0) * (1f - Mth.cos(k * PI)) / 2f;
            }
        }
        return keys[keys.length - 1];
    }

}
