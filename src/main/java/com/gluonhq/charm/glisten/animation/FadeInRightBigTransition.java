package com.gluonhq.charm.glisten.animation;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides the node in from beyond the right edge of its parent while it fades in.
 */
public class FadeInRightBigTransition extends SlideFadeTransition {

    public FadeInRightBigTransition(Node node, boolean opaque) {
        this(node, opaque, DEFAULT_DURATION);
    }

    /**
     * @param node the node to animate
     * @param opaque true keeps the node fully opaque while it moves
     * @param duration the duration of the transition
     */
    public FadeInRightBigTransition(Node node, boolean opaque, Duration duration) {
        super(node, true, Side.RIGHT, opaque, duration);
    }
}
