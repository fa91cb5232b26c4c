package com.gluonhq.charm.glisten.animation;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides the node down into place from above its parent while it fades in.
 */
public class FadeInDownBigTransition extends SlideFadeTransition {

    public FadeInDownBigTransition(Node node, boolean opaque) {
        this(node, opaque, DEFAULT_DURATION);
    }

    /**
     * @param node the node to animate
     * @param opaque true keeps the node fully opaque while it moves
     * @param duration the duration of the transition
     */
    public FadeInDownBigTransition(Node node, boolean opaque, Duration duration) {
        super(node, true, Side.TOP, opaque, duration);
    }
}
