package com.gluonhq.impl.charm.glisten.util;

public final class GlistenSettings {

    private GlistenSettings() {
    }

    /**
     * @return true when the system property {@code charm.experimental.performance} is "true"
     */
    public static boolean isExperimentalPerformance() {
        return Boolean.getBoolean("charm.experimental.performance");
    }
}
