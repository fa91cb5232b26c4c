// Stand-in for the maker's device service library (not available here): tells the platform from the javafx.platform property.
package com.gluonhq.attach.util;

public final class Platform {

    private Platform() {
    }

    /**
     * @return true unless the javafx.platform property names a mobile platform
     */
    public static boolean isDesktop() {
        String platform = System.getProperty("javafx.platform", "desktop");
        return !platform.equalsIgnoreCase("android") && !platform.equalsIgnoreCase("ios");
    }
}
