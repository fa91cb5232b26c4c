package com.gluonhq.charm.glisten.animation;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Shared base of the fade and "big" slide transitions: the node moves between its laid out
 * position and a position just outside its parent on the given side, while its opacity goes
 * between 0 and 1. With no side the node only fades.
 */
abstract class SlideFadeTransition extends Transition {

    static final Duration DEFAULT_DURATION = Duration.millis(500);

    private final Node node;
    private final boolean in;
    private final Side side;
    private final boolean opaque;

    /**
     * @param in true when the node comes into its place, false when it goes away
     * @param side the side it comes from or goes to, null for a fade in place
     * @param opaque true keeps the node fully opaque, so it only slides
     */
    SlideFadeTransition(Node node, boolean in, Side side, boolean opaque, Duration duration) {
        this.node = node;
        this.in = in;
        this.side = side;
        this.opaque = opaque;
        setCycleDuration(duration);
        setInterpolator(in ? Interpolator.EASE_OUT : Interpolator.EASE_IN);
        // a finished hide leaves the node in place, ready to be shown again
        statusProperty().addListener((o, ov, nv) -> {
            if (!in && nv == Status.STOPPED) {
                node.setTranslateX(0);
                node.setTranslateY(0);
                node.setOpacity(1);
            }
        });
    }

    @Override
    protected void interpolate(double frac) {
        // away is 0 when the node stands in place and 1 when it is fully gone
        double away = in ? 1 - frac : frac;
        node.setOpacity(opaque ? 1 : 1 - away);
        if (side == null) {
            return;
        }
        Bounds bounds = node.getLayoutBounds();
        double x = node.getLayoutX();
        double y = node.getLayoutY();
        switch (side) {
            case LEFT:
                node.setTranslateX(-away * (x + bounds.getMaxX()));
                break;
            case RIGHT:
                node.setTranslateX(away * (parentWidth() - x - bounds.getMinX()));
                break;
            case TOP:
                node.setTranslateY(-away * (y + bounds.getMaxY()));
                break;
            default:
                node.setTranslateY(away * (parentHeight() - y - bounds.getMinY()));
        }
    }

    private double parentWidth() {
        Parent parent = node.getParent();
        if (parent instanceof Region) {
            return ((Region) parent).getWidth();
        }
        return parent != null ? parent.getLayoutBounds().getWidth() : node.getLayoutBounds().getWidth();
    }

    private double parentHeight() {
        Parent parent = node.getParent();
        if (parent instanceof Region) {
            return ((Region) parent).getHeight();
        }
        return parent != null ? parent.getLayoutBounds().getHeight() : node.getLayoutBounds().getHeight();
    }
}
