package com.gluonhq.charm.glisten.animation;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides the node out beyond the left edge of its parent while it fades out.
 */
public class FadeOutLeftBigTransition extends SlideFadeTransition {

    public FadeOutLeftBigTransition(Node node, boolean opaque) {
        this(node, opaque, DEFAULT_DURATION);
    }

    /**
     * @param node the node to animate
     * @param opaque true keeps the node fully opaque while it moves
     * @param duration the duration of the transition
     */
    public FadeOutLeftBigTransition(Node node, boolean opaque, Duration duration) {
        super(node, false, Side.LEFT, opaque, duration);
    }
}
