// Stand-in for Minecraft's DeltaTracker: how far the frame is between two ticks (see README).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A fixed value, as the game uses for ZERO and ONE. */
    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }

    /**
     * The frame timer: the stand-in draws one frame per client tick at a partial tick the host chooses,
     * so a frame's tick delta is the ticks elapsed since the last frame. While paused the game time stands
     * still at the partial tick it paused on.
     */
    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        public void advance(float deltaTicks, float partialTick, boolean paused) {
            this.deltaTicks = deltaTicks;
            if (paused && !this.paused) {
                this.pausedPartialTick = this.partialTick;
            }
            this.paused = paused;
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally && paused) {
                return pausedPartialTick;
            }
            return partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
