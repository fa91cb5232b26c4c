/*
 * Draws a thin horizontal progress bar as three stacked panes: a translucent track across the full
 * width, a bar whose width follows the clamped progress, and a helper bar used only by the
 * indeterminate animation. Width and progress changes call updateProgress, which stores the bar
 * width in fields. layoutChildren then sizes and places the panes from those fields and, while the
 * control is indeterminate, starts an IndeterminateTransition if none is running. That transition
 * rewrites the same width and offset fields on each frame and requests layout, so all geometry
 * reaches the screen through the next layout pass. The -fx-color CSS property repaints all three
 * panes.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.PaintConverter;
import javafx.geometry.Insets;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

public class ProgressBarSkin extends SkinBase<ProgressBar> {
    
    /**
     * Bar colour, styled through -fx-color via COLOR; its default is a Color, which the cast in
     * the constructor relies on.
     */
    private StyleableObjectProperty<Paint> color;

    private static final double DARKER_BRIGHTER_FACTOR = 0.1;

    /**
     * Opacity multiplier for the track colour, so the track shows the bar colour at a quarter of
     * its opacity.
     */
    private static final double OPACITY_FACTOR = 0.25;

    private static final String DEFAULT_COLOR = "#3C87EE";
    
    private StackPane track;
    private StackPane bar;
    private StackPane helperBar;

    /**
     * The widths and offsets below are written by updateProgress and by the transition and read by
     * layoutChildren; the offsets are added to the content x.
     */
    private double barWidth;
    private double helperBarWidth;
    
    private double barTranslateX;
    private double helperBarTranslateX;

    /**
     * Non-null while an indeterminate animation exists; layoutChildren creates it when it is null,
     * and updateProgress stops and clears it so the next layout builds a fresh one.
     */
    private Animation indeterminateTransition;
    
    /**
     * Indicates whether the last progress update was made while the
     * control was indeterminate.
     */
    private boolean wasIndeterminate = false;
    
    public ProgressBarSkin(ProgressBar control) {
        super(control);
        this.color = new SimpleStyleableObjectProperty<>(COLOR, ProgressBarSkin.this, "color", Paint.valueOf(DEFAULT_COLOR));

        Color lighterColor = null;
        // A null colour would leave the track and both bars unfilled.
        Color currentColor = (Color) color.get();

        if (currentColor != null) {
            lighterColor = lighterTone(currentColor);
        }

        track = new StackPane();
         // All three panes use a preferred height of 3, which becomes the control's preferred
         // height through the bar.
         track.setPrefHeight(3);
        track.getStyleClass().setAll("pb-track");
        track.setBackground(new Background(new BackgroundFill(lighterColor, CornerRadii.EMPTY, Insets.EMPTY)));

        
        bar = new StackPane();
        bar.setPrefHeight(3);
        bar.getStyleClass().setAll("pb-bar");
        bar.setBackground(new Background(new BackgroundFill(currentColor, CornerRadii.EMPTY, Insets.EMPTY)));

        helperBar = new StackPane();
        helperBar.setPrefHeight(3);
        helperBar.getStyleClass().setAll("pb-bar");
        helperBar.setBackground(new Background(new BackgroundFill(currentColor, CornerRadii.EMPTY, Insets.EMPTY)));

       
        // The order sets the painting order, with the track behind both bars.
        getChildren().setAll(track, bar, helperBar);

        // Repaints all three panes when the paint changes, for example from a style sheet; a null
        // value keeps the previous fills.
        color.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // Only a colour has a lighter tone; for another paint the track is left unfilled.
                track.setBackground(new Background(new BackgroundFill(newValue instanceof Color ? lighterTone((Color) newValue) : null, CornerRadii.EMPTY, Insets.EMPTY)));
                bar.setBackground(new Background(new BackgroundFill(newValue, CornerRadii.EMPTY, Insets.EMPTY)));
                helperBar.setBackground(new Background(new BackgroundFill(newValue, CornerRadii.EMPTY, Insets.EMPTY)));
            }
        });

        // Any change to width or progress recomputes the bar width, and so also restarts a running
        // indeterminate animation. The listeners are registered through the skin, so dispose
        // removes them.
        registerInvalidationListener(control.widthProperty(), observable -> updateProgress());
        registerInvalidationListener(control.progressProperty(), observable -> updateProgress());

        // request a layout pass
        control.requestLayout();

    }

    /**
     * Keeps hue and saturation, multiplies brightness by 10 (deriveColor clamps it to 1) and
     * opacity by OPACITY_FACTOR; for the default colour this gives a full-brightness tone at 0.25
     * opacity.
     */
    private Color lighterTone(Color currentColor) {
        return currentColor.deriveColor(0, 1, 10, OPACITY_FACTOR);
    }

    /**
     * Sets the determinate bar width from the current width and progress, and discards any running
     * animation so that a changed width or mode restarts it on the next layout pass.
     */
    private void updateProgress() {
        ProgressBar control = getSkinnable();

        final boolean isIndeterminate = control.isIndeterminate();

        // Zeroing the fields and the transition here means layoutChildren sees no transition and
        // creates a new one whose track length matches the new width.
        if(indeterminateTransition != null) {
            indeterminateTransition.stop();
            indeterminateTransition = null;
            barWidth = 0;
            barTranslateX = 0;
            helperBarWidth = 0;
            helperBarTranslateX = 0;

        }

        // Skipped only when both this update and the previous one were indeterminate, so the
        // animation keeps control of barWidth; the first indeterminate update still sets it from
        // the progress.
        if (!isIndeterminate || !wasIndeterminate) {
            int majorTickUnits = 2;
            // The net result is the content width times the progress clamped to 0..1: a width of
            // 200 with no insets and progress 0.3 gives 200*2*0.3/2 = 60, progress below 0 gives
            // 0, and progress above 1 gives 200. The cast truncates the content width to whole
            // pixels.
            barWidth = (int) (control.getWidth() - snappedLeftInset() - snappedRightInset());
            barWidth *= majorTickUnits; //set to a bigger width than that of the progress bar
            barWidth *= Math.min(1, Math.max(0, control.getProgress()));
            barWidth = barWidth / majorTickUnits;
        }

        wasIndeterminate = isIndeterminate;

        // request a layout pass
        getSkinnable().requestLayout();
    }

    /**
     * Stops the indeterminate animation of a skin that is no longer used.
     */
    @Override public void dispose() {
        if (indeterminateTransition != null) {
            indeterminateTransition.stop();
        }
        super.dispose();
    }

    /** {@inheritDoc} */
    @Override protected void layoutChildren(final double x, final double y,
                                            final double w, final double h) {
        // The track fills the whole content area, and both bars are placed from the stored fields,
        // so no bar moves until a layout pass runs.
        track.resizeRelocate(x, y, w, h);
        bar.resizeRelocate(x + barTranslateX, y, barWidth, h);
        helperBar.resizeRelocate(x + helperBarTranslateX, y, helperBarWidth, h);

        boolean isIndeterminate = getSkinnable().isIndeterminate();

        // The transition is created after the track has been resized, so the track length it
        // captures is the width from this pass.
        if(isIndeterminate && indeterminateTransition == null) {
            createIndeterminateTimeline();
        }
    }

    /** {@inheritDoc} */
    @Override protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The preferred width is at least 100 pixels, whatever the bar's own preferred width.
        return Math.max(100, leftInset + bar.prefWidth(getSkinnable().getWidth()) + rightInset);
    }

    /** {@inheritDoc} */
    @Override protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + bar.prefHeight(width) + bottomInset;
    }

    /** {@inheritDoc} */
    @Override protected double computeMaxWidth(double height,double topInset, double rightInset, double bottomInset, double leftInset) {
        // The maximum equals the preferred size, so layouts that respect max sizes do not grow the
        // control past it.
        return getSkinnable().prefWidth(height);
    }

    /** {@inheritDoc} */
    @Override protected double computeMaxHeight(double width,double topInset, double rightInset, double bottomInset, double leftInset) {
        return getSkinnable().prefHeight(width);
    }

    private void createIndeterminateTimeline() {
        indeterminateTransition = new IndeterminateTransition(this);
        indeterminateTransition.play();
    }

    /**
     * Maps -fx-color to the skin's color property; both methods cast the node's skin to
     * ProgressBarSkin, so they rely on this skin being installed.
     */
    private static final CssMetaData<ProgressBar, Paint> COLOR =
            new CssMetaData<ProgressBar, Paint>("-fx-color", PaintConverter.getInstance(), Paint.valueOf(DEFAULT_COLOR)) {
                @Override
                public boolean isSettable(ProgressBar node) {
                    ProgressBarSkin skin = (ProgressBarSkin) node.getSkin();
                    // A bound colour is left to its binding and is not styled.
                    return skin.color == null || !skin.color.isBound();
                }

                @Override
                public StyleableProperty<Paint> getStyleableProperty(ProgressBar node) {
                    ProgressBarSkin skin = (ProgressBarSkin) node.getSkin();
                    return skin.color;
                }
            };
    
    /**
     * Control's own metadata followed by -fx-color, shared by every instance and read-only.
     */
    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;
    static {
        final List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<>(Control.getClassCssMetaData());
        styleables.add(COLOR);
        STYLEABLES = Collections.unmodifiableList(styleables);
    }

    /**
     * @return The CssMetaData associated with this class, which may include the
     * CssMetaData of its super classes.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return STYLEABLES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    /**
     * Drives the indeterminate look over a linear 2 second cycle that repeats forever, moving bar
     * and then helperBar across the track.
     */
    private static class IndeterminateTransition extends Transition {
        /**
         * Weak, so a running animation does not keep a replaced skin reachable; interpolate stops
         * the animation once the skin is gone.
         */
        private final WeakReference<ProgressBarSkin> skin;
        //const
        double trackLength;

        IndeterminateTransition(ProgressBarSkin progressBarSkin) {
            skin = new WeakReference<>(progressBarSkin);
            if(progressBarSkin != null) {
                trackLength = progressBarSkin.track.getWidth();
            }
            setInterpolator(Interpolator.LINEAR);
            setCycleCount(Transition.INDEFINITE);
            setCycleDuration(Duration.seconds(2));
        }

        @Override protected void interpolate(double frac) {
            final ProgressBarSkin s = skin.get();
            if (s == null) {
                stop();
            } else {
                if(!s.getSkinnable().isIndeterminate()) {
                    s.barTranslateX = 0;
                    s.helperBarTranslateX = 0;
                } else {
                    // With trackLength 300: up to frac .25 the bar grows from 0 to 187.5 at the
                    // left edge, and up to .375 it keeps that width while its offset moves right
                    // to 112.5.
                    if ( frac <= .25) {
                        s.barWidth = 2.5 * frac * trackLength;
                    } else if (frac > .25 && frac <= .375) {
                        s.barTranslateX = (3 * frac - .75) * trackLength;
                    } else if (frac > .375 && frac <= .625) {
                        // delta falls from 0.625 to 0, and the offset keeps the bar's right edge
                        // at the end of the track while it shrinks; past .5 helperBar grows from
                        // the left and reaches half the track at .625.
                        double delta = -2.5*frac + 1.5625;
                        s.barWidth = delta * trackLength;
                        s.barTranslateX = trackLength -  delta * trackLength;
                        if(frac > .5) {
                            s.helperBarWidth = (4 * frac - 2) * trackLength;
                        }
                    } else if (frac > .625 && frac <= .75) {
                        // helperBar keeps growing until .65, reaching 0.6 of the track (180 for
                        // 300), while its offset rises from 0 to about 0.33 of the track and bar
                        // is hidden.
                        if(frac < .65) {
                            s.helperBarWidth = (4 * frac - 2) * trackLength;
                        }
                        s.helperBarTranslateX = (2.64 * frac - 1.65) * trackLength;
                        s.barWidth = 0;
                        s.barTranslateX = 0;
                    } else if (frac > .75 && frac <= .9) {
                        // helperBar shrinks from 0.6 of the track to 0 while its offset runs from
                        // about 0.33 to 1.0, so it leaves at the right end.
                        s.helperBarWidth = (-4 * frac + 3.6) * trackLength ;
                        s.helperBarTranslateX = (4.466 * frac - 3.0194) * trackLength;
                    } else if (frac > .9) {
                        s.barWidth = 0;
                        s.barTranslateX = 0;
                        s.helperBarWidth = 0;
                        s.helperBarTranslateX = 0;
                    }
                }

                // request a layout pass
                s.getSkinnable().requestLayout();
            }
        }
    }
}
