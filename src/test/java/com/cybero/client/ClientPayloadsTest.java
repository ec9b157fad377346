package com.cybero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybero.TestGame;
import com.cybero.config.ClientConfig;
import com.cybero.network.CameraShakePayload;
import com.cybero.network.GroundWavePayload;
import com.cybero.network.KingdomTitlePayload;
import com.cybero.network.ModNetwork;
import com.cybero.network.ShockwavePayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The effects the server sends to the client as payloads: shake, ground wave, shockwave and kingdom titles. */
class ClientPayloadsTest {

    /**
     * Must match the logged warning exactly, because its occurrences are counted below.
     */
    private static final String SHADER_MISSING = "The dragon's shockwave screen effect couldn't be loaded";

    @Test
    void aCameraShakeWobblesTheCameraThenFadesScaledByTheClientConfig() {
        BlockPos site = TestGame.freshSite();
        Camera camera = TestGame.GAME.client.gameRenderer.getMainCamera();
        Vec3 at = TestGame.GAME.player.position();
        // A tick first, so the camera angles read as settled before the shake.
        TestGame.run("tick 1");
        float yaw = camera.getYRot();
        float pitch = camera.getXRot();

        CameraShakePayload.around(TestGame.level(), at, 10.0, 1.0F, 10);
        TestGame.run("tick 1");
        // Kept, to be compared with the same shake at half scale.
        float roll = camera.getRoll();
        assertNotEquals(0.0F, roll);
        assertNotEquals(yaw, camera.getYRot());
        assertNotEquals(pitch, camera.getXRot());
        // Ten more ticks, after which the roll is back to 0 and the yaw is back where it was.
        TestGame.run("tick 10");
        assertEquals(0.0F, camera.getRoll());
        assertEquals(yaw, camera.getYRot());

        // Players at or beyond the radius feel nothing.
        CameraShakePayload.around(TestGame.level(), at.add(12.0, 0.0, 0.0), 10.0, 1.0F, 10);
        TestGame.run("tick 1");
        assertEquals(0.0F, camera.getRoll());
        try {
            // The same shake at half the config scale wobbles half as far; at zero it is off.
            ClientConfig.CAMERA_SHAKE.set(0.5);
            CameraShakePayload.around(TestGame.level(), at, 10.0, 1.0F, 10);
            TestGame.run("tick 1");
            // The same shake after the same single tick, so the roll is exactly half.
            assertEquals(roll * 0.5F, camera.getRoll(), 1.0E-4F);
            // Lets this shake end before the next one starts.
            TestGame.run("tick 10");
            ClientConfig.CAMERA_SHAKE.set(0.0);
            CameraShakePayload.around(TestGame.level(), at, 10.0, 1.0F, 10);
            TestGame.run("tick 1");
            assertEquals(0.0F, camera.getRoll());
        } finally {
            // Put back to full scale, and ten ticks let any shake still running end.
            ClientConfig.CAMERA_SHAKE.set(1.0);
            TestGame.run("tick 10");
        }
    }

    @Test
    void aGroundWaveLiftsTheGroundAroundItsOrigin() throws InterruptedException {
        BlockPos site = TestGame.freshSite();
        Minecraft mc = TestGame.GAME.client;
        // A wave still drawn from an earlier test would make the empty check below fail.
        waitUntilNoWaveIsDrawn(mc);
        // Beyond 96 blocks the wave is not sent.
        GroundWavePayload.around(TestGame.level(), Vec3.atBottomCenterOf(site.east(100)), 22.0F, 1.0F);
        TestGame.run("tick 1");
        assertTrue(mc.getBlockRenderer().renderedBlocks().isEmpty());

        GroundWavePayload.around(TestGame.level(), Vec3.atBottomCenterOf(site), 22.0F, 1.0F);
        TestGame.run("tick 1");
        assertFalse(mc.getBlockRenderer().renderedBlocks().isEmpty());
        // What is lifted is the surface: the flat world's grass.
        assertTrue(mc.getBlockRenderer().renderedBlocks().stream().allMatch(state -> state.is(Blocks.GRASS_BLOCK)));
    }

    @Test
    void aShockwaveOnScreenTriesItsShaderAndSkipsItWhenMissing() {
        BlockPos site = TestGame.freshSite();
        Minecraft mc = TestGame.GAME.client;
        // A resource reload drops the chain (and a failed one), so the next shockwave loads it afresh.
        mc.reloadResourcePacks();
        Vec3 eye = TestGame.GAME.player.getEyePosition();
        // Behind the camera (it looks south) the wave is off screen: nothing is loaded.
        String behind = log(() -> {
            ShockwavePayload.around(TestGame.level(), eye.add(0.0, 0.0, -10.0), 96.0, 1.0F);
            TestGame.run("tick 2");
        });
        // Nothing was loaded, so nothing is warned about.
        assertFalse(behind.contains(SHADER_MISSING), behind);
        try {
            // Turned off in the config, a shockwave does not start.
            ClientConfig.SCREEN_SHOCKWAVE.set(false);
            String off = log(() -> {
                ShockwavePayload.around(TestGame.level(), eye.add(0.0, 0.0, 10.0), 96.0, 1.0F);
                TestGame.run("tick 2");
            });
            assertFalse(off.contains(SHADER_MISSING), off);
        } finally {
            ClientConfig.SCREEN_SHOCKWAVE.set(true);
        }
        // In front, the chain is built; its shader is missing, which is warned about once and the frames go on.
        String[] read = new String[1];
        String front = log(() -> {
            ShockwavePayload.around(TestGame.level(), eye.add(0.0, 0.0, 10.0), 96.0, 1.0F);
            read[0] = TestGame.run("tick 3");
        });
        // A limit of −1 keeps empty trailing parts, so the parts less one is the count even when
        // the warning ends the text: "a W b W" splits into 3 parts, which counts 2.
        assertEquals(1, front.split(SHADER_MISSING, -1).length - 1, front);
        // The frames go on: the game prints nothing tagged as an error meanwhile.
        assertFalse(read[0].contains("[error]"), read[0]);
    }

    @Test
    void aKingdomTitleShowsOnTheGuiLayer() throws InterruptedException {
        BlockPos site = TestGame.freshSite();
        Minecraft mc = TestGame.GAME.client;
        try {
            // Turned off in the config, a title is not shown.
            ClientConfig.KINGDOM_TITLES.set(false);
            // A different name from the title below, so its absence from the drawn text shows this
            // one never appeared.
            ModNetwork.send(TestGame.GAME.player, new KingdomTitlePayload(false, Component.empty(),
                    Component.literal("Ashford"), Component.empty(), 0xFFFFFF));
        } finally {
            ClientConfig.KINGDOM_TITLES.set(true);
        }
        ModNetwork.send(TestGame.GAME.player, new KingdomTitlePayload(true,
                Component.translatable("title.sundered_realms.kingdom_of"), Component.literal("Eldmoor"),
                Component.empty(), 0xD4AF37));
        // The name assembles letter by letter over wall-clock time: all seven are in within 0.7 s.
        Thread.sleep(800);
        TestGame.run("tick 1");
        String drawn = drawnText(mc.gui.lastFrame());
        assertTrue(drawn.contains("Eldmoor"), drawn);
        assertFalse(drawn.contains("Ashford"), drawn);
        // The name is drawn in the payload's colour.
        assertTrue(mc.gui.lastFrame().drawnTexts().stream().anyMatch(t -> t.text().equals("E")
                && (t.color() & 0xFFFFFF) == 0xD4AF37));
    }

    private static String drawnText(GuiGraphics frame) {
        return frame.drawnTexts().stream().map(GuiGraphics.DrawnText::text).collect(Collectors.joining());
    }

    /** Ground waves of other tests run out within about two seconds of wall-clock time. */
    private static void waitUntilNoWaveIsDrawn(Minecraft mc) throws InterruptedException {
        // Waits at most five seconds, then goes on even if a wave is still drawn.
        long until = System.currentTimeMillis() + 5000;
        TestGame.run("tick 1");
        while (!mc.getBlockRenderer().renderedBlocks().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            // A fresh frame, so the list of drawn blocks is current for the next check.
            mc.renderFrame(0.5F);
        }
    }

    /** What the mod logs (to standard error) while the task runs. */
    private static String log(Runnable task) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captured as UTF-8 and decoded with the same charset, and restored in finally so a
        // failure does not keep standard error captured.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setErr(err);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // Echoed to the real error stream, so the test log still shows it.
        err.print(text);
        return text;
    }
}
