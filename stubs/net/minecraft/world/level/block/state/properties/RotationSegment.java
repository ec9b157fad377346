// Stand-in for Minecraft's RotationSegment: yaw degrees to/from the 16 banner/sign segments (see README).
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    private static final int MAX_SEGMENT_INDEX = 15;

    public static int convertToSegment(float degrees) {
        return (int) Math.floor(degrees * 16.0f / 360.0f + 0.5) & MAX_SEGMENT_INDEX;
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5f;
    }

    public static int getMaxSegmentIndex() {
        return MAX_SEGMENT_INDEX;
    }
}
