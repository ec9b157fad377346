// Stand-in for Minecraft's CubeDefinition: one box of a part definition (see README).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float originX;
    private final float originY;
    private final float originZ;
    private final float dimX;
    private final float dimY;
    private final float dimZ;
    private final CubeDeformation grow;
    private final boolean mirror;

    CubeDefinition(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                   CubeDeformation grow, boolean mirror) {
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
    }

    /**
     * The texture size passed in is ignored, and the texture offset and mirror flag never reach
     * the baked box, unlike the game, where they set the cube's texture coordinates.
     */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(originX - grow.growX, originY - grow.growY, originZ - grow.growZ,
                originX + dimX + grow.growX, originY + dimY + grow.growY, originZ + dimZ + grow.growZ);
    }

    public int texU() {
        return texU;
    }

    public int texV() {
        return texV;
    }

    public boolean mirror() {
        return mirror;
    }
}
