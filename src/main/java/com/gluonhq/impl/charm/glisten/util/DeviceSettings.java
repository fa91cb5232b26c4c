package com.gluonhq.impl.charm.glisten.util;

import com.gluonhq.attach.util.Platform;

import javafx.scene.Node;

public final class DeviceSettings {

    private DeviceSettings() {
    }

    /**
     * Marks the node with the style class of the device kind it runs on, "desktop" or "mobile",
     * so stylesheets can size it for that device.
     */
    public static void dedicatedSetup(Node node) {
        node.getStyleClass().add(Platform.isDesktop() ? "desktop" : "mobile");
    }
}
