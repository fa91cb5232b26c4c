package com.gluonhq.charm.glisten.animation;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides the node up into place from below its parent while it fades in.
 */
public class FadeInUpBigTransition extends SlideFadeTransition {

    public FadeInUpBigTransition(Node node, boolean opaque) {
        this(node, opaque, DEFAULT_DURATION);
    }

    /**
     * @param node the node to animate
     * @param opaque true keeps the node fully opaque while it moves
     * @param duration the duration of the transition
     */
    public FadeInUpBigTransition(Node node, boolean opaque, Duration duration) {
        super(node, true, Side.BOTTOM, opaque, duration);
    }
}
