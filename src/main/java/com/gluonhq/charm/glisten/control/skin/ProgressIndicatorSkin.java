/*
 * Draws a circular progress indicator as a single stroked Arc whose start angle and negative
 * length are animated. In indeterminate mode a looping Timeline spins the arc while its length
 * grows and shrinks. In determinate mode the first update plays a 2 second opening sweep, and
 * later updates set the arc directly from the progress. The constructor starts the current mode
 * through initialize, and layoutChildren starts it again whenever the initialization flag is
 * clear, which the indeterminate listener arranges after each mode change. The radius and the
 * -fx-color CSS property set the arc's size and stroke, and the size methods fix the control to
 * the arc's diameter plus stroke and a margin.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.PaintConverter;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.util.Duration;

/**
 * The default skin implementation for the {@link ProgressIndicator} control.
 */
public class ProgressIndicatorSkin extends SkinBase<ProgressIndicator> {
	
    /**
     * Arc stroke colour, styled through -fx-color via COLOR.
     */
    private StyleableObjectProperty<Paint> color;
    
    /**
     * Each spin segment of the indeterminate loop lasts 1.4 s, and each next segment starts 450
     * degrees further clockwise.
     */
    private static final double INDETERMINATE_TIME_INTERVAL = 1.4; //seconds
    private static final int INDETERMINATE_ANGLE_INTERVAL = 450;
    private static final String DEFAULT_COLOR = "#3C87EE";
    	
    /**
     * Mirrors the control's indeterminate property through a binding, so the skin reads the mode
     * locally.
     */
    private final BooleanProperty isIndeterminate = new SimpleBooleanProperty(false);
    /**
     * Cleared on each mode change; layoutChildren then starts the current mode once and sets it
     * again.
     */
    private boolean initialization;
    
    /**
     * Set after the first determinate update, which plays the opening animation; later updates set
     * the arc directly.
     */
    private boolean determinateInitialize;
    private Arc spinner;
    /**
     * The looping indeterminate animation, reused across mode switches by replacing its frames.
     */
    private Timeline timeline;
    
    /**
     * Constructor for ProgressIndicatorSkin instances.
     * @param control the control that this skin should be installed onto
     */
    public ProgressIndicatorSkin(ProgressIndicator control) {
        super(control);
        this.color = new SimpleStyleableObjectProperty<>(COLOR, ProgressIndicatorSkin.this, "color", Paint.valueOf(DEFAULT_COLOR));

        isIndeterminate.bind(getSkinnable().indeterminateProperty());
    
        createNewSpinner(control);
        
        // Clearing initialization makes the next layout pass start the mode that now applies.
        // determinateInitialize is not reset here, so the opening determinate animation plays only
        // once per skin. The listeners are registered through the skin, so dispose removes them.
        registerChangeListener(getSkinnable().indeterminateProperty(), o -> {
        	// Stopping the loop here keeps it from writing the arc until layout starts whichever
        	// mode now applies.
        	if (timeline != null) timeline.stop();
        	initialization = false;
        	getSkinnable().requestLayout();
        } );
        
        registerChangeListener(getSkinnable().progressProperty(), o -> {
        	// Progress changes are ignored in indeterminate mode, where the loop drives the arc.
        	if (!isIndeterminate.get()) {
        		updateProgress(getSkinnable().getProgress());
        	}
        	
        });
        
        initialize();

        // request a layout pass
        control.requestLayout();
    }
    
    private void createNewSpinner(ProgressIndicator control) {
    	double radius = control.getRadius();
        // The arc starts at 90 degrees, the top of the circle, and covers the full 360 degrees
        // until a mode sets its length.
        spinner = new Arc(0, 0, radius, radius, 90, 360);
        spinner.setStrokeWidth(3);
        spinner.setFill(Color.TRANSPARENT);
        spinner.getStyleClass().setAll("spinner");
        spinner.strokeProperty().set(color.get());
        
        // The arc centre and the size methods depend on the radius, so a radius change also
        // requests layout.
        registerInvalidationListener(control.radiusProperty(), ov -> {
        	spinner.setRadiusX(control.getRadius());
			spinner.setRadiusY(control.getRadius());        	
        	control.requestLayout();
        } );
        
        // Later colour changes restyle the arc; the indeterminate frames keep the colour they
        // captured when they were built.
        color.addListener(((ov, oldValue, newValue) -> {
            if (newValue != null) {
                spinner.strokeProperty().set(newValue);
            }
        }));
 
        getChildren().setAll(spinner);
    }

	/**
	 * Called from the constructor to start whichever mode applies.
	 */
	private void initialize() {
        if (isIndeterminate.get()) {
            initializeTimeline();
        } else {
        	updateProgress(getSkinnable().getProgress());
        }
    }
	
	/**
	 * Builds four spin segments and a closing frame into one endless cycle; when called again it
	 * stops the existing timeline and replaces its frames instead of creating a new one.
	 */
	private void initializeTimeline() {
        if (timeline == null) {
        	timeline = new Timeline();
        	timeline.setCycleCount(Timeline.INDEFINITE);
        	timeline.setRate(1);
        	timeline.setDelay(Duration.ZERO);
        } else {
        	timeline.stop();
        	timeline.getKeyFrames().clear();
        }

        ObservableList<KeyFrame> frames = FXCollections.observableArrayList();
        int i;
		for (i = 0; i <= 3; i++) {
        	frames.addAll(indeterminateKeyFrames(i * INDETERMINATE_TIME_INTERVAL, -INDETERMINATE_ANGLE_INTERVAL * i));
        }
        
        // After the loop i is 4, so this closing frame sits at 5.6 s with start angle -1845, which
        // is -45 minus five full turns (1800 degrees); the next cycle returns to the first frame's
        // -45 with no visible jump.
        frames.add(new KeyFrame(Duration.seconds(i*INDETERMINATE_TIME_INTERVAL),
        new KeyValue(spinner.lengthProperty(), -5),
    		new KeyValue(spinner.startAngleProperty(), -INDETERMINATE_ANGLE_INTERVAL*i-45)
    	));
        timeline.getKeyFrames().setAll(frames);
    	timeline.playFromStart();
	}
	
	/**
	 * One segment beginning at duration: the arc grows from 5 to 250 degrees in 0.4 s while the
	 * start angle turns -45, holds 250 for 0.3 s while turning another -45, then shrinks to 5 in
	 * 0.4 s while turning -300. The gap before the next segment, at +1.4 s, turns a further -60 at
	 * length 5.
	 */
	private List<KeyFrame> indeterminateKeyFrames(double duration, int angle) {
		ObservableList<KeyFrame> frames = FXCollections.observableArrayList();
		frames.addAll(
    		new KeyFrame(Duration.seconds(duration),
        		new KeyValue(spinner.lengthProperty(), -5),
        		new KeyValue(spinner.startAngleProperty(), angle -45)
        	),
        	new KeyFrame(Duration.seconds(duration + 0.4),
            	new KeyValue(spinner.lengthProperty(), -250),
            	new KeyValue(spinner.startAngleProperty(), angle -90)
            ),
        	new KeyFrame(Duration.seconds(duration + 0.7),
                new KeyValue(spinner.lengthProperty(), -250),
                new KeyValue(spinner.startAngleProperty(), angle -135)
            ),
        	new KeyFrame(Duration.seconds(duration + 1.1),
        		new KeyValue(spinner.lengthProperty(), -5),
        		new KeyValue(spinner.startAngleProperty(), angle -435),
        		new KeyValue(spinner.strokeProperty(), color.getValue(), Interpolator.EASE_BOTH)
            )
		);
		return frames;
	}

    /**
     * The first determinate update after construction plays the opening sweep instead of setting
     * the arc; every later one, including the one the sweep makes when it finishes, sets the arc
     * at once.
     */
    private void updateProgress(double progress) {
        if (!determinateInitialize) {
            // Stops an indeterminate loop so it no longer writes the arc's angle and length.
            if (timeline != null) timeline.stop();
            playDeterminateAnimation(progress);
            determinateInitialize = true;
        } else {
        	// Negative length draws clockwise from the start angle, at the top; for example,
        	// progress 0.5 gives -180, a half circle.
        	spinner.setStartAngle(90);
        	spinner.setLength(-progress * 360);
            getSkinnable().requestLayout();
        }
    }
    
    /**
     * Over 2 s the start angle turns one full clockwise circle, from 90 to -270, while the length
     * grows to 95% of the target. For progress 0.4 the last frame has length (int)(-136.8) = -136,
     * and the finish handler then sets -144.
     */
    private void playDeterminateAnimation(double progress) {
    	Timeline t = new Timeline();
    	t.getKeyFrames().addAll(
    		new KeyFrame(Duration.seconds(0),
        		new KeyValue(spinner.startAngleProperty(), 90),
        		new KeyValue(spinner.lengthProperty(), 0)
        	),
        	new KeyFrame(Duration.seconds(0.5),
                new KeyValue(spinner.startAngleProperty(), 0),
                new KeyValue(spinner.lengthProperty(), -progress*0.25*360)
            ),
        	new KeyFrame(Duration.seconds(1),
                new KeyValue(spinner.startAngleProperty(), -90),
                new KeyValue(spinner.lengthProperty(), -progress*0.5*360)
            ),
        	new KeyFrame(Duration.seconds(1.5),
                new KeyValue(spinner.startAngleProperty(), -180),
                new KeyValue(spinner.lengthProperty(), -progress*0.75*360)
            ),
        	new KeyFrame(Duration.seconds(2),
                new KeyValue(spinner.startAngleProperty(), -270, Interpolator.EASE_BOTH),
                new KeyValue(spinner.lengthProperty(), (int) (-progress * .95 * 360), Interpolator.EASE_BOTH)
            )
    	);
    	t.setCycleCount(1);
    	t.play();
    	// When the animation finishes, the full length for the control's current progress is
    	// applied, replacing the 95% value, so a change made while it ran is not lost.
    	t.setOnFinished(e -> {
    		getSkinnable().requestLayout();
    		updateProgress(getSkinnable().getProgress());
    	});
    }

    /**
     * Stops the indeterminate animation of a skin that is no longer used.
     */
    @Override public void dispose() {
        if (timeline != null) timeline.stop();
        super.dispose();
    }

    @Override protected void layoutChildren(final double x, final double y,
                                            final double w, final double h) {
        // The centre is offset from the content origin by the radius plus the stroke width, inside
        // the area that the size methods reserve.
        spinner.setCenterX(snapSize(x + getSkinnable().getRadius() + spinner.getStrokeWidth()));
        spinner.setCenterY(snapSize(y + getSkinnable().getRadius() + spinner.getStrokeWidth()));
        
        // Runs after construction and after each mode change, starting the indeterminate loop or
        // applying the current progress.
        if (!initialization) {
            if (isIndeterminate.get()) {
                initializeTimeline();
            }
            if (!isIndeterminate.get()) {
                updateProgress(getSkinnable().getProgress());
            } 
            initialization = true;
        }
    }
    
    @Override protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Diameter plus stroke width plus a 5 pixel margin: a radius of 10 gives 20 + 3 + 5 = 28,
        // plus insets. Min and max return the same value, so the control keeps a fixed size.
        return leftInset + getSkinnable().getRadius()*2 + spinner.getStrokeWidth() + 5 + rightInset;
    }
    
    @Override protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }
    
    @Override protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + getSkinnable().getRadius()*2 + spinner.getStrokeWidth() + 5 + bottomInset;
    }

    @Override protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    @Override protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    /**
     * Maps -fx-color to the skin's color property; both methods cast the node's skin to
     * ProgressIndicatorSkin, so they rely on this skin being installed.
     */
    private static final CssMetaData<ProgressIndicator, Paint> COLOR =
            new CssMetaData<ProgressIndicator, Paint>("-fx-color", PaintConverter.getInstance(), Paint.valueOf(DEFAULT_COLOR)) {
                @Override
                public boolean isSettable(ProgressIndicator node) {
                    ProgressIndicatorSkin skin = (ProgressIndicatorSkin) node.getSkin();
                    // A bound colour is left to its binding and is not styled.
                    return skin.color == null || !skin.color.isBound();
                }

                @Override
                public StyleableProperty<Paint> getStyleableProperty(ProgressIndicator node) {
                    ProgressIndicatorSkin skin = (ProgressIndicatorSkin) node.getSkin();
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
}
