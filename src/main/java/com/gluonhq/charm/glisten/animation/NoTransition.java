package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.util.Duration;

/**
 * A transition that does nothing and finishes at once; used by layers without a transition.
 */
public class NoTransition extends Transition {

    public NoTransition() {
        setCycleDuration(Duration.ONE);
    }

    @Override
    protected void interpolate(double frac) {
    }
}
