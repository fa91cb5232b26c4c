/*
 * Adds a press ripple to a control's skin. One circle is kept in the skin's children and restarts
 * on every press, growing from the press point for 400 ms while it fades out, clipped to the
 * control's bounds.
 */
package com.gluonhq.impl.charm.glisten.control.skin.util;

import java.lang.reflect.Method;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public final class CircularRippleEffect {

    private static final Duration DURATION = Duration.millis(400);

    private CircularRippleEffect() {
    }

    /**
     * Adds to the skin a circle that spreads from each press point over the control and fades
     * out, clipped to the control.
     */
    public static void apply(SkinBase<? extends Control> skin) {
        Control control = skin.getSkinnable();
        // Radius 0 and a half grey at 30% alpha; the fade below scales opacity on top of that
        // alpha.
        Circle ripple = new Circle(0, Color.gray(0.5, 0.3));
        ripple.getStyleClass().add("ripple");
        // Unmanaged, so layout neither sizes nor moves it; only centerX, centerY and the animated
        // radius place it.
        ripple.setManaged(false);
        ripple.setMouseTransparent(true);
        // Invisible until the first press starts the fade.
        ripple.setOpacity(0);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(control.widthProperty());
        clip.heightProperty().bind(control.heightProperty());
        ripple.setClip(clip);
        children(skin).add(ripple);

        control.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            double w = control.getWidth();
            double h = control.getHeight();
            // the ripple ends covering the corner farthest from the press point
            double radius = Math.hypot(Math.max(e.getX(), w - e.getX()), Math.max(e.getY(), h - e.getY()));
            ripple.setCenterX(e.getX());
            ripple.setCenterY(e.getY());
            // Raised above the other children on each press, including any added after apply.
            ripple.toFront();
            // A 100 by 40 control pressed at (10, 30) gives radius hypot(90, 30), about 94.9.
            Timeline grow = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(ripple.radiusProperty(), 0)),
                    new KeyFrame(DURATION, new KeyValue(ripple.radiusProperty(), radius)));
            FadeTransition fade = new FadeTransition(DURATION, ripple);
            fade.setFromValue(1);
            fade.setToValue(0);
            new ParallelTransition(grow, fade).playFromStart();
        });
    }

    @SuppressWarnings("unchecked")
    private static ObservableList<Node> children(SkinBase<?> skin) {
        try {
            // getChildren is protected in SkinBase, so this static helper reaches it by
            // reflection; any reflective failure becomes an IllegalStateException.
            Method getChildren = SkinBase.class.getDeclaredMethod("getChildren");
            getChildren.setAccessible(true);
            return (ObservableList<Node>) getChildren.invoke(skin);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
