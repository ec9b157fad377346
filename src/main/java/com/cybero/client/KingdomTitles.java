package com.cybero.client;

import com.mojang.math.Axis;
import com.cybero.CybeRo;
import com.cybero.config.ClientConfig;
import com.cybero.network.KingdomTitlePayload;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Draws kingdom and village names as an animated title when the player enters them. */
public final class KingdomTitles {
    // How far down the screen the title starts, as a share of the screen's height.
    private static final float TOP = 0.16f;
    private static final float NAME_SCALE = 2.25f;
    private static final float SMALL_SCALE = 1.75f;
    // Wilds regions are name-only, so they don't need to dominate the screen.
    private static final float WILDS_SCALE = 1.5f;
    // Max share of the screen's width a name may occupy; past this the scale comes down to fit.
    private static final float WIDEST = 0.8f;
    private static final float HOLD = 3.0f;
    private static final float SMALL_HOLD = 2.5f;
    private static final float FADE = 1.0f;
    private static final int CAPTION_COLOR = 0xE6E6E6;
    private static final int DOMINION_CAPTION_COLOR = 0xBEBEBE;
    private static final int UNDER_COLOR = 0xC8C8C8;

    private static Shown big;
    private static Shown small;
    /** Where the small text actually sits, eased from where it was to where the big title now puts it. */
    private static float smallDrop = -1;
    private static boolean underHidden;
    private static float underFade = 1f;
    private static long lastFrame;

    private record Shown(KingdomTitlePayload payload, long start, int seed) {
        float seconds(long now) { return (now - start) / 1000f; }
    }

    private KingdomTitles() {}

    public static void registerLayer(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.TITLE, CybeRo.id("kingdom_title"), KingdomTitles::render);
    }

    public static void show(KingdomTitlePayload payload) {
        if (!ClientConfig.KINGDOM_TITLES.get()) return;
        // The seed comes from the name text, so the same name always scatters its letters the same
        // way.
        Shown shown = new Shown(payload, Util.getMillis(), payload.name().getString().hashCode());
        if (payload.big()) {
            big = shown;
        } else {
            small = shown;
            // A new village shows the line naming what it belongs to again.
            underHidden = false;
            underFade = 1f;
        }
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = Util.getMillis();
        // dt is capped at 0.1 s, so after a hitch or the first frame (lastFrame 0) the easing
        // doesn't jump.
        float dt = Mth.clamp((now - lastFrame) / 1000f, 0f, 0.1f);
        lastFrame = now;
        // lastFrame is updated before this return, so dt stays small when titles resume.
        if (minecraft.options.hideGui || minecraft.player == null || (big == null && small == null)) return;
        var font = minecraft.font;
        float cx = g.guiWidth() / 2f;
        float top = g.guiHeight() * TOP;

        float bigBottom = 0;
        if (big != null) {
            bigBottom = drawBig(g, font, big, big.seconds(now), cx, top);
            // drawBig returns -1 once finished, so the big title clears itself.
            if (bigBottom < 0) big = null;
        }
        if (small != null) {
            // Keep the village text below the big title, easing toward its new place as that changes.
            float target = big != null ? bigBottom - top + 8 : 0;
            // smallDrop of -1 marks a fresh small title; it snaps to the target at first and eases
            // about 6 per second after that.
            smallDrop = smallDrop < 0 ? target : smallDrop + (target - smallDrop) * Math.min(1f, dt * 6f);
            // This is a text suffix check, so any name ending the same way as the big title hides
            // the line too.
            if (big != null && small.payload().under().getString().endsWith(big.payload().name().getString())) {
                // The big title already names what the village belongs to, so that line fades out.
                underHidden = true;
            }
            // Once hidden, the line fades out over 0.3 s and stays hidden until show() resets it.
            underFade = underHidden ? Math.max(0, underFade - dt / 0.3f) : 1f;
            if (!drawSmall(g, font, small, small.seconds(now), cx, top + smallDrop)) {
                small = null;
                smallDrop = -1;
            }
        }
    }

    /** The name assembles letter by letter; its caption fades in above; a line draws out underneath. */
    private static float drawBig(GuiGraphics g, Font font, Shown shown, float t, float cx, float top) {
        KingdomTitlePayload p = shown.payload();
        Component name = p.name();
        int n = name.getString().length();
        float rise = 0.25f;
        float per = 0.07f;
        // For example, a 10-letter name is fully assembled at 0.25 + 9·0.07 + 0.8 = 1.68 s.
        float assembled = rise + (n - 1) * per + 0.8f;
        float out = assembled + HOLD;
        // Each letter fades 0.025 s after the one before, so the end waits for the last letter
        // plus a 0.1 s margin.
        float endsAt = out + FADE + n * 0.025f + 0.1f;
        if (t > endsAt) return -1;

        Component caption = Component.literal(p.caption().getString().toUpperCase(Locale.ROOT)).withStyle(p.caption().getStyle());
        // Captions coming from a translation key ending in "dominion_of" get the dimmer colour.
        boolean dominion = p.caption().getContents() instanceof TranslatableContents tc && tc.getKey().endsWith("dominion_of");
        float captionScale = fit(g, font, caption, 1f, 2f);
        float y = top;
        letters(g, font, caption, cx, y, captionScale, dominion ? DOMINION_CAPTION_COLOR : CAPTION_COLOR, t,
            0, 0.03f, 0.5f, out, shown.seed() + 1, 2f, -0.4f, 1f);

        float nameScale = fit(g, font, name, NAME_SCALE, 0);
        y += 9 * captionScale + 3;
        float nameWidth = letters(g, font, name, cx, y, nameScale, p.color(), t, rise, per, 0.8f, out, shown.seed(), 0f, 1f, 1f);

        float lineY = y + 9 * nameScale + 3;
        // The line starts drawing 0.35 s before the name finishes and takes 0.6 s.
        float lineT = Mth.clamp((t - (assembled - 0.35f)) / 0.6f, 0f, 1f);
        float half = (nameWidth / 2 + 10) * ease(lineT);
        float fade = 1f - Mth.clamp((t - out) / FADE, 0f, 1f);
        line(g, cx, lineY, half, p.color(), Math.min(1f, ease(lineT) * 2f) * fade);
        return lineY + 2;
    }

    /** Draws a village or wilds name; returns false once it has fully faded out. */
    private static boolean drawSmall(GuiGraphics g, Font font, Shown shown, float t, float cx, float y) {
        KingdomTitlePayload p = shown.payload();
        Component name = p.name();
        int n = name.getString().length();
        float per = 0.045f;
        float out = (n - 1) * per + 0.6f + SMALL_HOLD;
        // A small title has the same end-time shape as drawBig, with no rise delay.
        if (t > out + FADE + n * 0.025f + 0.1f) return false;
        // A place that belongs to something gets a larger name with that owner written beneath it.
        boolean claimed = !p.under().getString().isEmpty();
        float nameScale = fit(g, font, name, claimed ? SMALL_SCALE : WILDS_SCALE, 0);
        letters(g, font, name, cx, y, nameScale, p.color(), t, 0, per, 0.6f, out, shown.seed(), 0f, 0.7f, 1f);
        if (claimed && underFade > 0f) {
            float captionScale = fit(g, font, p.under(), 1f, 1f);
            // The owner line starts 0.25 s before the name finishes assembling.
            letters(g, font, p.under(), cx, y + 9 * nameScale + 3, captionScale, UNDER_COLOR, t, (n - 1) * per + 0.6f - 0.25f,
                0.02f, 0.5f, out, shown.seed() + 2, 1f, 0.4f, underFade);
        }
        return true;
    }

    /** Largest scale, up to the wanted one, at which the text fits the allowed share of the screen width. */
    private static float fit(GuiGraphics g, Font font, Component text, float wanted, float letterGap) {
        float width = font.width(text) + letterGap * Math.max(0, text.getString().length() - 1);
        // Width is floored at 1 so empty text can't divide by zero; for example, on a 400-wide
        // screen, text 200 wide gets at most 400·0.8/200 = 1.6.
        return Math.min(wanted, g.guiWidth() * WIDEST / Math.max(1f, width));
    }

    /**
     * Draws the text letter by letter, each easing into place one after another and drifting away
     * as it fades out. Returns the laid-out width.
     */
    private static float letters(GuiGraphics g, Font font, Component text, float cx, float y, float scale,
                                 int color, float t, float delay, float step, float duration, float out,
                                 int seed, float gap, float drift, float alpha) {
        Style style = text.getStyle();
        // Codepoints, not chars, so a surrogate pair stays one glyph.
        int[] codes = text.getString().codePoints().toArray();
        Component[] glyphs = new Component[codes.length];
        float[] widths = new float[codes.length];
        float total = gap * Math.max(0, codes.length - 1);
        for (int i = 0; i < codes.length; i++) {
            glyphs[i] = Component.literal(new String(Character.toChars(codes[i]))).withStyle(style);
            widths[i] = font.width(glyphs[i]);
            total += widths[i];
        }

        float pen = cx - total * scale / 2;
        for (int i = 0; i < codes.length; i++) {
            // Letter i starts i·step seconds after delay and takes duration seconds to settle.
            float age = (t - delay - i * step) / duration;
            float in = Mth.clamp(age, 0f, 1f);
            float away = Mth.clamp((t - out - i * 0.025f) / FADE, 0f, 1f);
            // Opacity reaches full before the letter has travelled halfway in.
            float seen = Math.min(1f, in * 2.2f) * (1f - away) * alpha;
            int a = (int) (seen * 255);
            // Letters with alpha 8 or less are skipped, because the text renderer can treat very
            // low alpha as opaque.
            if (a > 8) {
                float remaining = 1f - ease(in);
                float slideX = remaining * (random(seed, i, 0) - 0.5f) * 16f * Math.abs(drift);
                // A negative drift makes letters rise up into place; on fade-out every letter
                // sinks upward by up to 8 pixels.
                float slideY = remaining * (8f + random(seed, i, 1) * 10f) * drift - away * away * 8f;
                float spin = remaining * (random(seed, i, 2) - 0.5f) * 50f * Math.abs(drift);
                float grow = scale * (1f + remaining * 0.3f * Math.abs(drift));
                var pose = g.pose();
                pose.pushPose();
                pose.translate(pen + widths[i] * scale / 2 + slideX * scale, y + 4.5f * scale + slideY * scale, 0);
                pose.mulPose(Axis.ZP.rotationDegrees(spin));
                pose.scale(grow, grow, 1f);
                // The glyph is centred on the pivot so spinning and growing happen around its
                // middle; 4.5 is half the 9-pixel line height.
                pose.translate(-widths[i] / 2, -4.5f, 0);
                g.drawString(font, glyphs[i], 0, 0, (a << 24) | (color & 0xffffff), true);
                pose.popPose();
            }
            pen += (widths[i] + gap) * scale;
        }
        return total * scale;
    }

    /** A line fading toward its ends, with a small gem in the middle. */
    private static void line(GuiGraphics g, float cx, float y, float half, int color, float alpha) {
        if (alpha <= 0.03f || half < 1f) return;
        int x = Math.round(cx);
        int yy = Math.round(y);
        int steps = Math.max(1, Math.round(half / 2));
        for (int i = -steps; i < steps; i++) {
            // f goes from 1 at the centre to near 0 at the ends, drawing the line in 2-pixel
            // segments.
            float f = 1f - Math.abs(i + 0.5f) / steps;
            int a = (int) (alpha * 0.85f * (float) Math.pow(f, 0.8) * 255);
            if (a > 3) g.fill(x + i * 2, yy, x + i * 2 + 2, yy + 1, (a << 24) | (color & 0xffffff));
        }
        int jewel = ((int) (alpha * 255) << 24) | (color & 0xffffff);
        g.fill(x - 1, yy - 1, x + 1, yy, jewel);
        g.fill(x - 2, yy, x + 2, yy + 1, jewel);
        g.fill(x - 1, yy + 1, x + 1, yy + 2, jewel);
    }

    private static float ease(float p) {
        float q = 1 - p;
        // A cubic ease-out: it is fast at the start and comes to rest smoothly at 1.
        return 1 - q * q * q;
    }

    private static float random(int seed, int i, int salt) {
        int h = seed * 0x9E3779B1 + i * 0x85EBCA6B + salt * 0xC2B2AE35;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The top 24 bits of the hash become a float in [0, 1).
        return (h >>> 8) / (float) 0x1000000;
    }
}
