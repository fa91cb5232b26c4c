/*
 * Slides a content node in from one side of the app's glass pane and back out, optionally
 * darkening the background as it moves. The side property decides both where layoutChildren places
 * the content, as a full-height strip on the left or right or a full-width strip at the top or
 * bottom, and which 600 ms slide the show and hide factories build. When fading is requested, the
 * background fade tracks each transition's progress. A left swipe or the mobile back button hides
 * the view.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.animation.FadeInDownBigTransition;
import com.gluonhq.charm.glisten.animation.FadeInLeftBigTransition;
import com.gluonhq.charm.glisten.animation.FadeInRightBigTransition;
import com.gluonhq.charm.glisten.animation.FadeInUpBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutDownBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutLeftBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutRightBigTransition;
import com.gluonhq.charm.glisten.animation.FadeOutUpBigTransition;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.animation.Transition;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * A {@link Layer} that shows its content sliding in from one side of the glass pane.
 */
public class SidePopupView extends Layer {

    /**
     * Background fade reached when the show ends; halfway through the 600 ms show it is 0.25.
     */
    private static final double DEFAULT_BACKGROUND_FADE_LEVEL = 0.5;
    private static final Duration DEFAULT_DURATION = Duration.millis(600.0);

    private Node content;
    /**
     * Stays null when no AppManager exists at construction; layoutChildren then fetches it on the
     * first showing layout.
     */
    private GlassPane glassPane = null;
    private final ObjectProperty<Side> sideProperty =
            new SimpleObjectProperty<Side>(Side.LEFT);

    /**
     * Constructs a SidePopupView with node as content on the LEFT side.
     */
    public SidePopupView(@NamedArg("content") Node content) {
        this(content, Side.LEFT, true);
    }

    /**
     * Constructs a SidePopupView with content and side.
     *
     * @param content of the SidePopupView
     * @param side the side from which the content is shown
     * @param fadeRequired whether the background should be faded
     */
    public SidePopupView(@NamedArg("content") Node content, @NamedArg("side") Side side, @NamedArg("fadeRequired") Boolean fadeRequired) {
        this.content = content;

        setSide(side);
        if (content != null)
            getChildren().add(content);

        AppManager appManager = AppManager.getInstance();
        if (appManager != null)
            glassPane = appManager.getGlassPane();

        // The transition is chosen from the side in effect when the factory runs, so changing the
        // side before a show changes the slide direction.
        setShowTransitionFactory(l -> {
            Transition showTransition = createShowTransition(content);
            showTransition.setDelay(Duration.ZERO);

            if (fadeRequired) {
                // Fade grows linearly with elapsed time, the cycle fraction times 0.5, so 150 ms
                // of 600 gives 0.125.
                showTransition.currentTimeProperty().addListener(o -> {
                    double frac = showTransition.getCurrentTime().toMillis() / showTransition.getCycleDuration().toMillis();
                    double backgroundFade = frac * DEFAULT_BACKGROUND_FADE_LEVEL;
                    setBackgroundFade(backgroundFade);
                });
            }
            return showTransition;
        });
        
        setHideTransitionFactory(l -> {
            Transition hideTransition = createHideTransition(content);
            hideTransition.setDelay(Duration.ZERO);
            
            if (fadeRequired) {
                hideTransition.currentTimeProperty().addListener(o -> {
                    double frac = hideTransition.getCurrentTime().toMillis() / hideTransition.getCycleDuration().toMillis();
                    // Mirrors the show fade, falling from 0.5 to 0; at 450 ms of 600 it is 0.125.
                    double backgroundFade = (1 - frac) * DEFAULT_BACKGROUND_FADE_LEVEL;
                    setBackgroundFade(backgroundFade);
                });
            }
            return hideTransition;
        });
        
        // Swiping left hides the view whatever side it is on.
        setOnSwipeLeft(e -> hide());

        // The back button closes the view, and consuming the event stops it from being handled
        // further.
        addEventHandler(AppManager.MobileEvent.BACK_BUTTON_PRESSED, event -> {
            hide();
            event.consume();
        });
    }

    /**
     * Defines the position of the popup view
     * It can be any specified side. Default value is {@code LEFT}.
     */
    public final ObjectProperty<Side> sideProperty() {
        return sideProperty;
    }
    public final void setSide(Side side) {
        sideProperty.set(side);
    }
    public final Side getSide() {
        return sideProperty.get();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutChildren() {
        boolean isShowing = isShowing();

        // Visibility follows the showing state before the early return, so hidden content is not
        // drawn.
        content.setVisible(isShowing);

        if (!isShowing) return;
        
        // Covers construction without an AppManager; one must exist by the first showing layout.
        if (glassPane == null) {
            glassPane = AppManager.getInstance().getGlassPane();
        }
        double prefWidth;
        double prefHeight;
        double x = 0.0;
        double y = 0.0;
        // Left and right take the full glass-pane height and their preferred width; top and bottom
        // take the full width and their preferred height. RIGHT and BOTTOM push the content to the
        // far edge, e.g. a 250-wide panel on a 400-wide pane gets x = 150.
        switch (getSide()) {
            case LEFT:
                prefHeight = glassPane.getHeight();
                prefWidth = content.prefWidth(prefHeight);
                break;
            case RIGHT:
                prefHeight = glassPane.getHeight();
                prefWidth = content.prefWidth(prefHeight);
                x = glassPane.getWidth() - prefWidth;
                break;
            case TOP:
                prefWidth = glassPane.getWidth();
                prefHeight = content.prefHeight(prefWidth);
                break;
            case BOTTOM:
                prefWidth = glassPane.getWidth();
                prefHeight = content.prefHeight(prefWidth);
                y = glassPane.getHeight() - prefHeight;
                break;
            // Any other side is laid out like LEFT.
            default:
                prefHeight = glassPane.getHeight();
                prefWidth = content.prefWidth(prefHeight);
                break;
        }
        content.resizeRelocate(x, y, prefWidth, prefHeight);
        super.layoutChildren();
    }

    /**
     * Compute pref width from the content
     */
    @Override protected double computePrefWidth(double height) {
        // The content's preferred size plus this layer's snapped insets, as for height below.
        return snappedLeftInset() + content.prefWidth(height) + snappedRightInset();
    }

    /**
     * Compute pref height from the content
     */
    @Override protected double computePrefHeight(double width) {
        return snappedTopInset() + content.prefHeight(width) + snappedBottomInset();
    }

    /**
     * Create the show transition
     */
    private Transition createShowTransition(Node content) {
        // Show slides in from the chosen side: TOP uses the downward transition and BOTTOM the
        // upward one; other values fall back to LEFT.
        switch (getSide()) {
            case LEFT:
                return new FadeInLeftBigTransition(content, false, DEFAULT_DURATION);
            case RIGHT:
                return new FadeInRightBigTransition(content, false, DEFAULT_DURATION);
            case TOP:
                return new FadeInDownBigTransition(content, false, DEFAULT_DURATION);
            case BOTTOM:
                return new FadeInUpBigTransition(content, false, DEFAULT_DURATION);
            default:
                return new FadeInLeftBigTransition(content, false, DEFAULT_DURATION);
        }
    }

    /**
     * Create the hide transition
     */
    private Transition createHideTransition(Node content) {
        // Hide reverses the show direction, so TOP leaves upward and BOTTOM downward.
        switch (getSide()) {
            case LEFT:
                return new FadeOutLeftBigTransition(content, false, DEFAULT_DURATION);
            case RIGHT:
                return new FadeOutRightBigTransition(content, false, DEFAULT_DURATION);
            case TOP:
                return new FadeOutUpBigTransition(content, false, DEFAULT_DURATION);
            case BOTTOM:
                return new FadeOutDownBigTransition(content, false, DEFAULT_DURATION);
            default:
                return new FadeOutLeftBigTransition(content, false, DEFAULT_DURATION);
        }
    }
}
