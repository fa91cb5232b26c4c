package com.gluonhq.charm.glisten.animation;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Grows the node from nothing to its laid out size (expand), or shrinks it to nothing (shrink),
 * about its centre. The bounds are read when the animation starts.
 */
public class ShrinkExpandAnimation extends Transition {

    private final Node node;
    private final boolean expand;
    private double x, y, width, height;

    public ShrinkExpandAnimation(Node node, boolean expand) {
        this.node = node;
        this.expand = expand;
        setCycleDuration(Duration.millis(200));
        statusProperty().addListener((o, ov, nv) -> {
            if (nv == Animation.Status.RUNNING && ov == Animation.Status.STOPPED) {
                x = node.getLayoutX();
                y = node.getLayoutY();
                width = node.getLayoutBounds().getWidth();
                height = node.getLayoutBounds().getHeight();
            }
        });
    }

    @Override
    protected void interpolate(double frac) {
        double scale = expand ? frac : 1 - frac;
        double w = width * scale;
        double h = height * scale;
        node.resizeRelocate(x + (width - w) / 2, y + (height - h) / 2, w, h);
    }
}
