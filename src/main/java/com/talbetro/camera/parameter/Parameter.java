/*
 * Groups the enums for string-valued camera settings. Each constant's public value field holds the
 * exact string that CameraParameters.writeTo checks against the device's supported list and writes
 * to the platform parameters. The private constructor keeps the holder class from being
 * instantiated.
 */
package com.talbetro.camera.parameter;

/**
 * Camera parameter values, each with the name the camera device uses for it.
 */
public final class Parameter {

    private Parameter() {
    }

    public enum FocusMode {
        /**
         * The order of these constants plays no part in fallback; setFocusMode takes its own
         * preference list.
         */
        CONTINUOUS_PICTURE("continuous-picture"), AUTO("auto"), FIXED("fixed"), INFINITY("infinity");

        public final String value;

        FocusMode(String value) {
            this.value = value;
        }
    }

    public enum FlashMode {
        OFF("off"), ON("on"), AUTO("auto"), TORCH("torch");

        public final String value;

        FlashMode(String value) {
            this.value = value;
        }
    }

    public enum ColorEffectMode {
        NONE("none");

        public final String value;

        ColorEffectMode(String value) {
            this.value = value;
        }
    }

    public enum SceneMode {
        AUTO("auto");

        public final String value;

        SceneMode(String value) {
            this.value = value;
        }
    }

    public enum WhiteBalanceMode {
        AUTO("auto");

        public final String value;

        WhiteBalanceMode(String value) {
            this.value = value;
        }
    }
}
