// Stand-in for Blaze3D's FogShape: the two fog shapes (see README).
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
