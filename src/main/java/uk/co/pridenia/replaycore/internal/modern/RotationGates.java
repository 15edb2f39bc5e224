/*
 * Maps a RotationConfig to a gate: THRESHOLD gives plain RotationThresholds, MATCH wraps those
 * thresholds in a LatchedRotationGate, and a null, disabled or OFF config gives the shared NONE
 * gate.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class RotationGates {

    /**
     * Never permits a cut, and its other calls do nothing.
     */
    public static final RotationGate NONE = new RotationGate() {
        @Override
        public boolean permits(long elapsedMillis, long estimatedBytes) {
            return false;
        }

        @Override
        public void release() {
            // No-op
        }

        @Override
        public void latch() {
            // No-op
        }

        @Override
        public void unlatch() {
            // No-op
        }
    };

    private RotationGates() {
    }

    public static RotationGate forConfig(RotationConfig config) {
        // Checked before the mode, so a disabled config gets NONE even when its mode is not OFF.
        if (config == null || !config.isEnabled()) {
            return NONE;
        }
        switch (config.mode()) {
            case THRESHOLD:
                return new RotationThresholds(config.maxDurationMillis(), config.maxSizeBytes());
            case MATCH:
                RotationThresholds safetyNet = new RotationThresholds(
                        config.maxDurationMillis(),
                        config.maxSizeBytes());
                return new LatchedRotationGate(safetyNet);
            case OFF:
            default:
                return NONE;
        }
    }
}
