/*
 * Fades the node from transparent to fully opaque where it stands, through the shared base with no
 * side.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Fades the node in in place.
 */
public class FadeInTransition extends SlideFadeTransition {

    public FadeInTransition(Node node) {
        this(node, DEFAULT_DURATION);
    }

    public FadeInTransition(Node node, Duration duration) {
        super(node, true, null, false, duration);
    }
}
