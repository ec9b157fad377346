// Stand-in for Blaze3D's RenderTarget: a frame buffer's size and binding, nothing is drawn (see README).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    // How many times it was bound for writing: the stand-in's trace of the draws that would go into it.
    private int writeBinds;

    public RenderTarget(int width, int height) {
        resize(width, height, false);
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Binds nothing here, unlike Blaze3D; it only counts the call.
     */
    public void bindWrite(boolean setViewport) {
        writeBinds++;
    }

    public void unbindWrite() {
    }

    public int writeBinds() {
        return writeBinds;
    }
}
