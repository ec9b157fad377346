// Stand-in for Blaze3D's RenderSystem: the GL state switches the mod flips, kept as plain state (see README).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;
    private static boolean depthTest = true;
    private static boolean depthMask = true;
    private static boolean defaultBlendFunc = true;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * In this stub it only sets a flag, whereas Blaze3D also sets the standard alpha blend
     * function.
     */
    public static void defaultBlendFunc() {
        defaultBlendFunc = true;
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    /**
     * Empty in this stub, whereas Blaze3D resets the texture matrix to identity.
     */
    public static void resetTextureMatrix() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static boolean isDepthMaskEnabled() {
        return depthMask;
    }
}
