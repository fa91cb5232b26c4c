/*
 * Skins a RefreshIndicator in two modes. While pulling, it draws a growing arc with an arrowhead
 * as a Path. While refreshing, it shows a ProgressIndicator bound to the control's progress. A
 * white circle sits behind a group holding a transparent bounds circle, the path and the progress
 * indicator, and both circles take the control's radius plus a fixed margin. Listeners keep
 * radius, colour, pull progress and mode in step: pull progress recomputes the arc's length and
 * angle and then rebuilds the path, and a mode change swaps which children are visible and
 * managed.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ProgressIndicator;
import com.gluonhq.impl.charm.glisten.control.RefreshIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.PaintConverter;
import javafx.scene.Group;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

public class RefreshIndicatorSkin extends SkinBase<RefreshIndicator> {

    /**
     * CSS sets this through the COLOR metadata; a change repaints the path and restyles the
     * progress indicator through the listener added in the constructor.
     */
    private StyleableObjectProperty<Paint> color = new SimpleStyleableObjectProperty<>(COLOR, this, "color", Paint.valueOf(DEFAULT_COLOR));

    /**
     * Extra radius of both circles beyond the control's radius; radius 20 gives circles of radius
     * 30.
     */
    private static final int CIRCLE_RADIUS_DELTA = 10;

    /**
     * Degrees of arc rotation per unit of pull progress while the progress is below 1.
     */
    private static final int ROTATION_SPEED = 60;

    private ProgressIndicator progressIndicator;

    private Circle circle;

    /**
     * While pulling, this transparent circle makes the group's bounds at least the full circle
     * size, so the centring in layoutChildren does not shift as the path changes shape.
     */
    private Circle boundsCircle;

    private Path path;

    private final Group group;

    /**
     * Signed sweep of the arc in degrees; it is negative while pulling, and updatePath uses its
     * absolute value.
     */
    private double arcLength = 300;

    /**
     * Radius of the arc's centre line; it follows the control's radius.
     */
    private double arcRadius = 0;

    /**
     * Start angle of the arc in degrees; it turns as the pull progresses.
     */
    private double arcAngle = 0;

    private static final String DEFAULT_COLOR = "#3C87EE";
    private static final CssMetaData<RefreshIndicator, Paint> COLOR =
            new CssMetaData<RefreshIndicator, Paint>("-fx-color",
                    PaintConverter.getInstance(), Paint.valueOf(DEFAULT_COLOR)) {
                // CSS may set the colour only while the property is not bound.
                @Override public boolean isSettable(RefreshIndicator node) {
                    RefreshIndicatorSkin skin = (RefreshIndicatorSkin) node.getSkin();
                    return skin.color == null || !skin.color.isBound();
                }
                @Override public StyleableProperty<Paint> getStyleableProperty(RefreshIndicator node) {
                    RefreshIndicatorSkin skin = (RefreshIndicatorSkin) node.getSkin();
                    return skin.color;
                }
            };
    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;
    static {
        // Starts from Control's metadata and appends COLOR, so the list from getClassCssMetaData
        // covers both.
        final List<CssMetaData<? extends Styleable, ?>> styleables =
                new ArrayList<>(Control.getClassCssMetaData());
        styleables.add(COLOR);
        STYLEABLES = Collections.unmodifiableList(styleables);
    }


    public RefreshIndicatorSkin(RefreshIndicator control) {
        super(control);

        // Init the circle
        double radius = control.getRadius();
        this.arcRadius = radius;
        this.circle = new Circle(radius + CIRCLE_RADIUS_DELTA, Color.WHITE);
        this.circle.getStyleClass().setAll("circle");

        // Init the progress indicator
        progressIndicator = new ProgressIndicator();
        progressIndicator.setRadius(radius);

        // Init the path
        path = new Path();
        // The colour listener is added later and fires only on a change, so the initial colour is
        // copied here.
        path.setStroke(color.getValue());
        path.setFill(color.getValue());

        boundsCircle = new Circle(radius + CIRCLE_RADIUS_DELTA, Color.TRANSPARENT);

        // Sets visibility for the mode at creation; the mode listener below handles later changes.
        if (control.getMode() == RefreshIndicator.Mode.REFRESHING) applyRefreshingMode();
        else applyPullingMode();

        control.radiusProperty().addListener(ov -> {
            double newRadius = control.getRadius();
            arcRadius = newRadius;
            progressIndicator.setRadius(newRadius);
            circle.setRadius(newRadius + CIRCLE_RADIUS_DELTA);
            boundsCircle.setRadius(newRadius + CIRCLE_RADIUS_DELTA);
            // A new radius resizes the circles, so a layout pass is requested to centre them
            // again.
            control.requestLayout();
        });

        color.addListener((ov, oldValue, newValue) -> {
            if (newValue != null) {
                path.setStroke(newValue);
                path.setFill(newValue);
                // A paint's text names its colours 0xrrggbbaa, which CSS reads as #rrggbbaa; a
                // gradient keeps its CSS form.
                progressIndicator.setStyle("-fx-color: " + newValue.toString().replace("0x", "#") + ";");
            }
        });

        // Init the main group
        group = new Group(boundsCircle, path, progressIndicator);

        // The circle comes first, so it is drawn beneath the group.
        getChildren().addAll(circle, group);

        control.pullProgressProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
            // Length and angle are updated before the path is rebuilt, because updatePath reads
            // both fields.
            updateLengthAndAngle(((Number) newValue).doubleValue());
            updatePath();
        });

        control.modeProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
            if (newValue == RefreshIndicator.Mode.REFRESHING) applyRefreshingMode();
            else applyPullingMode();
        });

        progressIndicator.progressProperty().bind(control.progressProperty());
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // The circle is centred on the skin's area, and the group is offset by half its local
        // bounds so it is centred too; with x 0 and w 80 the centre is 40, and a group 60 wide
        // starts at 10.
        double centerX = snapSize(x + w / 2);
        double centerY = snapSize(y + h / 2);
        circle.setCenterX(centerX);
        circle.setCenterY(centerY);

        double startX = snapSize(centerX - group.getBoundsInLocal().getWidth() / 2);
        double startY = snapSize(centerY - group.getBoundsInLocal().getHeight() / 2);
        if (getSkinnable().getMode() == RefreshIndicator.Mode.REFRESHING) {
            // In refreshing mode the group is placed one pixel further right and down.
            group.relocate(startX + 1, startY + 1);
        } else {
            group.relocate(startX , startY);
        }
    }

    private void updateLengthAndAngle(double value) {
        // Below 1 the path is faint and the arc grows with the pull; a value of 0.5 gives length
        // -160 and angle -30. At 1 or more the path is fully opaque, arcLength keeps its last
        // value, and only the angle keeps turning, at 50 degrees per unit.
        if (value < 1) {
            path.setOpacity(0.2);
            arcLength = -(value / 1 * 320);
            arcAngle = -value * ROTATION_SPEED;
        } else {
            path.setOpacity(1);
            arcAngle = -value * 50;
        }
    }

    private void updatePath() {
        // The arrow's length and width both equal the arc length capped at 30 degrees, and
        // arcWidth grows linearly up to a sixth of arcRadius at length 30; a length of 15 with
        // arcRadius 24 gives arcWidth 2.
        double length = Math.abs(arcLength);
        double arrowLength = length > 30 ? 30 : length;
        double arrowWidth = length > 30 ? 30 :  length;
        double ta = Math.tan(Math.toRadians(arrowLength));
        double t1 = Math.toRadians(arrowWidth);
        double arcWidth = length > 30 ? arcRadius / 6 : (arcRadius / 6) * length / 30;
        // x0,y0 and x6,y6 are the inner and outer edges at the start angle, and x1,y1 and x5,y5
        // are the inner and outer edges at the end angle plus the arrow length; each y is negated
        // because screen y grows downward.
        double x0 = (arcRadius - arcWidth / 2) * Math.cos(Math.toRadians(arcAngle));
        double y0 = -(arcRadius - arcWidth / 2) * Math.sin(Math.toRadians(arcAngle));
        double angle = arcLength + arcAngle;
        double x1 = (arcRadius - arcWidth / 2) * Math.cos(Math.toRadians(angle + arrowLength));
        double y1 = -(arcRadius - arcWidth / 2) * Math.sin(Math.toRadians(angle + arrowLength));
        // x2, x3 and x4 are the arrowhead points: the end radius is scaled down and up by t1 times
        // ta, and x3 is offset from x2 between them.
        double x2 = (arcRadius * Math.cos(Math.toRadians(angle + arrowLength))) * (1 - t1 * ta);
        double y2 = -arcRadius * Math.sin(Math.toRadians(angle + arrowLength)) * (1 - t1 * ta);
        double x3 = x2 + 2 * arcRadius * t1 * ta  * Math.cos(Math.toRadians(60 - angle - arrowLength));
        double y3 = y2 + 2 * arcRadius * t1 * ta  * Math.sin(Math.toRadians(60 - angle - arrowLength));
        double x4 = (arcRadius * Math.cos(Math.toRadians(angle + arrowLength))) * (1 + t1 * ta);
        double y4 = -arcRadius * Math.sin(Math.toRadians(angle + arrowLength)) * (1 + t1 * ta);
        double x5 = (arcRadius + arcWidth / 2) * Math.cos(Math.toRadians(angle + arrowLength));
        double y5 = -(arcRadius + arcWidth / 2) * Math.sin(Math.toRadians(angle + arrowLength));
        double x6 = (arcRadius + arcWidth / 2) * Math.cos(Math.toRadians(arcAngle));
        double y6 = -(arcRadius + arcWidth / 2) * Math.sin(Math.toRadians(arcAngle));

        ArcTo arcToInner = new ArcTo();
        arcToInner.setX(x1);
        arcToInner.setY(y1);
        arcToInner.setRadiusX(arcRadius - arcWidth / 2);
        arcToInner.setRadiusY(arcRadius - arcWidth / 2);
        arcToInner.setSweepFlag(true);
        // The large-arc flag is set once the sweep passes 180 degrees plus the arrow length,
        // otherwise ArcTo would take the shorter way round; the inner and outer arcs use opposite
        // sweep flags so the path runs out along one edge and back along the other.
        arcToInner.setLargeArcFlag(length > 180 + arrowLength);

        ArcTo arcToOuter = new ArcTo();
        arcToOuter.setX(x6);
        arcToOuter.setY(y6);
        arcToOuter.setRadiusX(arcRadius + arcWidth / 2);
        arcToOuter.setRadiusY(arcRadius + arcWidth / 2);
        arcToOuter.setSweepFlag(false);
        arcToOuter.setLargeArcFlag(length > 180 + arrowLength);

        // Below a length of 115 the shape is a plain band; from 115 on, three arrowhead points are
        // inserted between the inner and outer end points.
        if (length < 115) {
            path.getElements().setAll(new MoveTo(x0, y0), arcToInner, new LineTo(x5, y5), arcToOuter, new ClosePath());
        } else {
            path.getElements().setAll(new MoveTo(x0, y0), arcToInner, new LineTo(x2, y2), new LineTo(x3, y3), new LineTo(x4, y4), new LineTo(x5, y5), arcToOuter, new ClosePath());
        }
    }

    private void applyPullingMode() {
        // Managed and visible are switched together, so hidden nodes also leave layout;
        // applyRefreshingMode sets the exact inverse.
        path.setManaged(true);
        path.setVisible(true);
        boundsCircle.setManaged(true);
        boundsCircle.setVisible(true);
        progressIndicator.setManaged(false);
        progressIndicator.setVisible(false);
    }

    private void applyRefreshingMode() {
        path.setManaged(false);
        path.setVisible(false);
        boundsCircle.setManaged(false);
        boundsCircle.setVisible(false);
        progressIndicator.setManaged(true);
        progressIndicator.setVisible(true);
    }

    /**
     * @return The CssMetaData associated with this class, which may include the
     * CssMetaData of its super classes.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        // Returns the unmodifiable list built once in the static block.
        return STYLEABLES;
    }

    /**
     *  {@inheritDoc}
     *  @return The CssMetaData associated with this class, which may include the
     *  CssMetaData of its super classes.
     */
    @Override 
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }
}
