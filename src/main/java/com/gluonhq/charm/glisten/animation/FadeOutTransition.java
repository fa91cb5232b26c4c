/*
 * Fades the node out where it stands; once stopped, the shared base restores opacity 1 and zero
 * translation for reuse.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Fades the node out in place.
 */
public class FadeOutTransition extends SlideFadeTransition {

    public FadeOutTransition(Node node) {
        this(node, DEFAULT_DURATION);
    }

    public FadeOutTransition(Node node, Duration duration) {
        super(node, false, null, false, duration);
    }
}
