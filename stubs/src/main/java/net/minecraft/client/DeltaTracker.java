// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker: only what Skyfront uses.
package net.minecraft.client;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker.DefaultValue(0.0F);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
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

    class Timer implements DeltaTracker {
        private float deltaTickResidual;
        private float realtimeDeltaTicks;
        private long lastMs;
        private long lastUiMs;
        private final float msPerTick;
        private final FloatUnaryOperator targetMsptProvider;

        public Timer(float ticksPerSecond, long time, FloatUnaryOperator targetMsptProvider) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastUiMs = this.lastMs = time;
            this.targetMsptProvider = targetMsptProvider;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            // Nothing in this stub advances the timer, so this stays 0 and runsNormally is
            // ignored; Minecraft's timer advances each frame and gives a paused value when
            // runsNormally is false.
            return deltaTickResidual;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return realtimeDeltaTicks > 7.0F ? 0.5F : realtimeDeltaTicks;
        }
    }
}
