package com.cybero.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cybero.entity.village.PrisonerEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a prisoner with the pillager, piglin or villager body, chosen by its kind. Each act's
 * pose comes from {@link PrisonerPoses}; a change of act blends in from the last pose shown, and
 * on the bars the arms reach to the bars while the frame steps back so the face clears them.
 *
 * <p>The instance is shared by every prisoner, so the per-prisoner blend state lives on the
 * prisoner itself.
 */
public class PrisonerModel extends EntityModel<PrisonerEntity> {

    /** Ticks over which a new act blends in from the last shown pose. */
    private static final float BLEND_TICKS = 12f;

    /** One kind's baked parts in pose order, the overlay parts copied from their base part, the
     * arm length and the face outline. */
    private record Rig(ModelPart root, ModelPart[] parts, List<ModelPart[]> copies,
            float armLength, float[] face) {
        static Rig of(ModelPart root, String[] order, String[][] copies, float armLength, float[] face) {
            ModelPart[] parts = new ModelPart[order.length];
            // A null name leaves a null slot, so a rig may lack a pose part; every reader of parts
            // must check for null.
            for (int i = 0; i < order.length; i++) parts[i] = order[i] == null ? null : find(root, order[i]);
            List<ModelPart[]> pairs = new ArrayList<>();
            // Copy pairs are {overlay, base}; a pair whose overlay is absent from the tree is
            // dropped, while a missing base part makes find throw.
            for (String[] c : copies) if (root.hasChild(c[0])) pairs.add(new ModelPart[] {find(root, c[1]), root.getChild(c[0])});
            return new Rig(root, parts, pairs, armLength, face);
        }
    }

    /** Corners of the head as {@code (y, z)} pairs, px, used to find how far the face reaches forward. */
    private static final float[] LONG_FACE = {-10f, -4f, 0f, -4f, -3f, -6f, 1f, -6f};
    /** Corners of the piglin's head as {@code (y, z)} pairs, px. */
    private static final float[] SNOUT_FACE = {-8f, -4f, 0f, -4f, -4f, -5f, 0f, -5f};
    /** The gap kept between the hands and the bars, px. */
    private static final float HAND_GAP = 0.6f;
    /** The gap kept between the face and the bars, px. */
    private static final float FACE_GAP = 1.0f;
    /** Half the depth of an arm's box, px. */
    private static final float ARM_HALF = 2f;

    private final Rig illager;
    private final Rig piglin;
    private final Rig villager;

    /** The rig in use for the prisoner being drawn. The instance is shared by every prisoner,
     * so a field holds the current one's between setup and render. */
    private Rig active;

    /** The pose in effect this frame, in {@link PrisonerPoses} layout; built and mutated in place. */
    private final float[] pose = new float[PrisonerPoses.SIZE];
    private final float[] target = new float[PrisonerPoses.SIZE];

    /** How far the frame is stepped back from the bars this frame, px; set in {@link #onTheBars}. */
    private float back;

    public PrisonerModel(EntityRendererProvider.Context context) {
        ModelPart ill = context.bakeLayer(ModelLayers.PILLAGER);
        // The pillager's hat and folded arms are hidden; it poses with its separate right and left
        // arms instead.
        find(ill, "hat").visible = false;
        ill.getChild("arms").visible = false;
        illager = Rig.of(ill,
                new String[] { "head", "body", null, "right_arm", "left_arm", "right_leg", "left_leg" },
                new String[0][], 10f, LONG_FACE);

        ModelPart pig = context.bakeLayer(ModelLayers.PIGLIN);
        for (String hidden : new String[] { "ear", "cloak" })
            if (pig.hasChild(hidden)) pig.getChild(hidden).visible = false;
        piglin = Rig.of(pig,
                new String[] { "head", "body", null, "right_arm", "left_arm", "right_leg", "left_leg" },
                new String[][] {
                        { "jacket", "body" }, { "right_sleeve", "right_arm" }, { "left_sleeve", "left_arm" },
                        { "right_pants", "right_leg" }, { "left_pants", "left_leg" } },
                10f, SNOUT_FACE);

        ModelPart vil = context.bakeLayer(ModelLayers.VILLAGER);
        villager = Rig.of(vil,
                new String[] { "head", "body", "arms", null, null, "right_leg", "left_leg" },
                new String[0][], 6f, LONG_FACE);

        // Start on a valid rig so rightFoot or a render before any setupAnim has parts to read.
        active = illager;
    }

    /**
     * Looks first among direct children, then at any part in the tree that holds the name; throws
     * if no part does.
     */
    private static ModelPart find(ModelPart root, String name) {
        if (root.hasChild(name)) return root.getChild(name);
        // otherwise the name lives somewhere in the tree; take the part that holds it
        return root.getAllParts().filter(p -> p.hasChild(name)).findFirst()
                .map(p -> p.getChild(name)).orElseThrow();
    }

    @Override
    public void setupAnim(PrisonerEntity prisoner, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        PrisonerEntity.Kind kind = prisoner.kind();

        // pick the rig for this kind and reset its pose
        active = switch (kind) {
            case PIGLIN -> piglin;
            case VILLAGER -> villager;
            default -> illager;
        };
        // Parts accumulate rotations with +=, so each frame must start from the baked pose or
        // offsets would pile up.
        active.root().getAllParts().forEach(ModelPart::resetPose);

        PrisonerEntity.Act act = prisoner.act();
        // The fraction of a tick, e.g. ageInTicks 105.25 gives 0.25.
        float partial = ageInTicks - (int) ageInTicks;
        PrisonerPoses.at(act, kind, prisoner.actSeconds(partial), target);

        // ease into a new act from the last pose shown rather than snap
        if (prisoner.shownAct != act.ordinal()) {
            // Clones because shownLast is overwritten below each frame; the blend must start from
            // a fixed snapshot. Null only before the first frame ever drawn, which then snaps.
            prisoner.shownFrom = prisoner.shownLast == null ? null : prisoner.shownLast.clone();
            prisoner.shownAct = act.ordinal();
            prisoner.shownSince = ageInTicks;
        }
        // Blend progress runs 0 to 1 over BLEND_TICKS; 6 ticks after a change gives 0.5.
        float b = prisoner.shownFrom == null ? 1f : Mth.clamp((ageInTicks - prisoner.shownSince) / BLEND_TICKS, 0f, 1f);
        // Smoothstep eases both ends; 0.25 becomes 0.15625, while 0.5 stays 0.5.
        b = b * b * (3f - 2f * b);
        for (int i = 0; i < PrisonerPoses.SIZE; i++)
            pose[i] = b >= 1f ? target[i] : Mth.lerp(b, prisoner.shownFrom[i], target[i]);

        // on the bars the arms reach to the bars and the frame steps back so the face clears them
        back = 0f;
        // Runs after the blend so the bars fit adjusts the blended pose, and before shownLast is
        // saved so the next blend starts from the pose actually shown.
        if (act == PrisonerEntity.Act.BARS) onTheBars(prisoner, partial, b, headPitch * Mth.DEG_TO_RAD * 0.6f);

        if (prisoner.shownLast == null) prisoner.shownLast = new float[PrisonerPoses.SIZE];
        System.arraycopy(pose, 0, prisoner.shownLast, 0, PrisonerPoses.SIZE);

        ModelPart[] parts = active.parts();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) continue;
            parts[i].xRot += pose[i * 3];
            parts[i].yRot += pose[i * 3 + 1];
            parts[i].zRot += pose[i * 3 + 2];
        }
        // Only rigs with a right arm have the left as well, so parts[4] is taken to be present
        // here.
        if (parts[PrisonerPoses.RIGHT_ARM] != null) { // the shoulders shift in opposite directions
            parts[PrisonerPoses.RIGHT_ARM].z += pose[PrisonerPoses.SHOULDER];
            parts[PrisonerPoses.LEFT_ARM].z -= pose[PrisonerPoses.SHOULDER];
        }

        // walking: swing legs and arms; parts a rig lacks are skipped
        if (act == PrisonerEntity.Act.WALK) {
            // Cosine of limbSwing gives the stride; arms swing half as far and counter to the legs
            // on the same side.
            float swing = Mth.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
            add(PrisonerPoses.RIGHT_LEG, swing);
            add(PrisonerPoses.LEFT_LEG, -swing);
            add(PrisonerPoses.RIGHT_ARM, -swing * 0.5f);
            add(PrisonerPoses.LEFT_ARM, swing * 0.5f);
        }

        // the head follows the look
        ModelPart head = parts[PrisonerPoses.HEAD];
        // Yaw is capped at 75 degrees and scaled by 0.9, so it reaches at most 67.5 degrees; pitch
        // is scaled by 0.6, the same factor passed to onTheBars.
        head.yRot += Mth.clamp(netHeadYaw, -75f, 75f) * Mth.DEG_TO_RAD * 0.9f;
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.6f;

        // Runs last so the overlays take every rotation added above.
        for (ModelPart[] pair : active.copies()) pair[1].copyFrom(pair[0]); // overlay layers follow their base part
    }

    /** Steps the frame back so the face keeps its gap from the bars and aims the arms at them. */
    private void onTheBars(PrisonerEntity prisoner, float partial, float blend, float lookPitch) {
        double ahead = prisoner.barsAhead(partial);
        // NaN means no bars ahead; back stays 0 and the arms keep their posed pitch.
        if (Double.isNaN(ahead)) return;
        // A block is 16 px; dividing by the render scale converts world distance into model space,
        // e.g. 1 block at 0.9375 gives about 17.07 px.
        float plane = (float) (ahead * 16d / scaleOf(prisoner.kind())); // blocks to the model's px

        float lean = pose[PrisonerPoses.LEAN];
        ModelPart[] parts = active.parts();
        ModelPart head = parts[PrisonerPoses.HEAD];

        // the farthest corner of the face decides how far the frame must step back
        float pitch = head.xRot + pose[PrisonerPoses.HEAD] + lookPitch;
        float[] face = active.face();
        float front = -Float.MAX_VALUE;
        for (int i = 0; i < face.length; i += 2)
            front = Math.max(front, ahead(face[i], face[i + 1], pitch, 1f, head.y, head.z, lean));
        // Step back only by the amount the face would cross the plane less its gap, scaled by the
        // blend so the step eases in with the act.
        back = Math.max(0f, front - (plane - FACE_GAP)) * blend;

        // the hands reach to the bars, shifted by however far the frame stepped back
        float reach = plane + back - HAND_GAP;
        if (parts[PrisonerPoses.ARMS] != null) {
            aimArm(PrisonerPoses.ARMS, reach, 0f, blend); // the folded arms move as one
        } else {
            aimArm(PrisonerPoses.RIGHT_ARM, reach, pose[PrisonerPoses.SHOULDER], blend);
            aimArm(PrisonerPoses.LEFT_ARM, reach, -pose[PrisonerPoses.SHOULDER], blend);
        }
    }

    /**
     * Pitches an arm so its hand lands at {@code reach}. The pitch of farthest reach is found by a
     * scan; if the reach is beyond it the arm takes that pitch, otherwise the pitch is bisected
     * between the raised end of the scan and that peak.
     */
    private void aimArm(int part, float reach, float shoulder, float blend) {
        ModelPart arm = active.parts()[part];
        float lean = pose[PrisonerPoses.LEAN];
        // As the arm's yaw grows, its forward sweep shrinks by this cosine factor.
        float turn = Mth.cos(arm.yRot + pose[part * 3 + 1]); // the reach shrinks as the arm turns
        float z = arm.z + shoulder;
        float length = active.armLength();

        // sweep from nearly straight up down to hanging, and keep the farthest reach
        final float lo = -3.0915928f;
        float best = lo, farthest = handAhead(lo, arm.y, z, turn, lean, length);
        for (float a = lo + 0.05f; a < 0f; a += 0.05f) {
            float f = handAhead(a, arm.y, z, turn, lean, length);
            if (f > farthest) { farthest = f; best = a; }
        }

        float target;
        // Hands that cannot reach the bars hold the pitch that comes closest.
        if (reach >= farthest) {
            target = best; // out of reach; take the farthest pitch
        } else {
            // between lo and best the reach rises; bisect for the pitch that meets it
            float from = lo, to = best;
            // Eighteen halvings narrow the interval by 2^18, to under a hundred-thousandth of a
            // radian.
            for (int i = 0; i < 18; i++) {
                float m = (from + to) / 2f;
                if (handAhead(m, arm.y, z, turn, lean, length) < reach) from = m; else to = m;
            }
            target = (from + to) / 2f;
        }
        int i = part * 3;
        // Stored as an offset from the baked xRot, because setupAnim adds pose values onto the
        // part's rotation.
        pose[i] = Mth.lerp(blend, pose[i], target - arm.xRot);
    }

    /**
     * How far forward a hand at pitch {@code xRot} stands: whichever of the two faces of the
     * arm's end is the further forward.
     *
     * @param z the shoulder's depth plus any shoulder shift from the pose
     */
    private static float handAhead(float xRot, float y, float z, float turn, float lean, float length) {
        return Math.max(ahead(length, -ARM_HALF, xRot, turn, y, z, lean),
                        ahead(length, ARM_HALF, xRot, turn, y, z, lean));
    }

    private static float ahead(float y, float z, float xRot, float turn, float jointY, float jointZ, float lean) {
        float cos = Mth.cos(xRot), sin = Mth.sin(xRot);
        float py = jointY + y * cos - z * sin;          // down the part, before the frame's lean
        float pz = jointZ + (y * sin + z * cos) * turn; // forward, scaled by the part's yaw
        // Model y grows downward, so 24 - py is the height above the hips; lean tips that forward
        // while depth tips back.
        return (24f - py) * Mth.sin(lean) - pz * Mth.cos(lean); // forward after the lean about the hips at 24px
    }

    /** The render scale for a kind. */
    public static float scaleOf(PrisonerEntity.Kind kind) {
        // Piglins draw at full size and the rest at 15/16; onTheBars uses this to convert to px,
        // so it must match the renderer's scale.
        return kind == PrisonerEntity.Kind.PIGLIN ? 1f : 0.9375f;
    }

    private void add(int part, float xRot) {
        ModelPart p = active.parts()[part];
        if (p != null) p.xRot += xRot;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, int color) {
        poseStack.pushPose();
        placePose(poseStack);
        active.root().render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    /** Applies the whole-frame drop and step back, then the lean about the hips. */
    private void placePose(PoseStack poseStack) {
        // Drop and back are in px, translated as blocks. Positive y lowers the model because model
        // space points y down.
        poseStack.translate(0f, pose[PrisonerPoses.DROP] / 16f, back / 16f);
        // The hips sit 24 px, 1.5 blocks, below the origin; the lean rotates about them, matching
        // ahead().
        poseStack.translate(0f, 1.5f, 0f); // the hips, about which the frame leans
        poseStack.mulPose(Axis.XP.rotation(pose[PrisonerPoses.LEAN]));
        poseStack.translate(0f, -1.5f, 0f);
    }

    /**
     * Where the sole of the right foot sits in the posed model this frame, in blocks, following
     * the leg's pose and the frame's drop, step back and lean; null if the rig has no right leg.
     */
    @Nullable
    public Vector3f rightFoot() {
        // Reads the leg's final rotations, so it is only valid after setupAnim for the same
        // prisoner.
        ModelPart leg = active.parts()[PrisonerPoses.RIGHT_LEG];
        if (leg == null) return null;
        // the sole, eleven and a half pixels down the leg from its pivot
        Vector3f foot = new Vector3f(0f, 11.5f, 0f)
                .rotate(new Quaternionf().rotationZYX(leg.zRot, leg.yRot, leg.xRot))
                .add(leg.x, leg.y, leg.z).div(16f);
        // the same lean about the hips as the frame
        foot.sub(0f, 1.5f, 0f).rotate(Axis.XP.rotation(pose[PrisonerPoses.LEAN])).add(0f, 1.5f, 0f);
        // Applied in the order placePose uses, so the foot matches the drawn model.
        return foot.add(0f, pose[PrisonerPoses.DROP] / 16f, back / 16f);
    }
}
