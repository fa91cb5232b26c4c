/*
 * Extends the JavaFX progress indicator with a radius that defaults to 12 and can be set from code
 * or from CSS through -fx-radius, and draws it with ProgressIndicatorSkin. The radius property is
 * created with its CssMetaData, and that metadata is added to a static list returned as this
 * control's CSS metadata, so the CSS engine can find and style it.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.ProgressIndicatorSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.SizeConverter;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A circular progress indicator, with a radius that can be set from code or
 * with the CSS property -fx-radius.
 *
 * As an example:
 *      ProgressIndicator progress = new ProgressIndicator();
 *      progress.setRadius(10);
 */
public class ProgressIndicator extends javafx.scene.control.ProgressIndicator {

    private static final String DEFAULT_STYLE_CLASS = "progress-indicator";

    public ProgressIndicator() {
        // setAll removes the style classes added by the superclass and leaves only
        // "progress-indicator".
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ProgressIndicatorSkin(this);
    }

   /**
     * Radius property
     */
    private StyleableDoubleProperty radius = new SimpleStyleableDoubleProperty(RADIUS, this, "radius", 12d);
    /**
     * A value set from code binds nothing, so a later CSS rule may still override it.
     */
    public final void setRadius(double value) { radiusProperty().set(value); }
    public final double getRadius() { return radius.get(); }
    public final StyleableDoubleProperty radiusProperty() { return radius; }

    /**
     * SizeConverter reads CSS sizes such as "10px". The default of 12 matches the property's
     * initial value.
     */
    private static final CssMetaData<ProgressIndicator, Number> RADIUS =
        new CssMetaData<ProgressIndicator, Number>("-fx-radius",
            SizeConverter.getInstance(), 12d) {

        @Override
        public boolean isSettable(ProgressIndicator node) {
            // CSS may set the radius only while the property is not bound. A field that is still
            // null is treated as settable.
            return node.radius == null || !node.radius.isBound();
        }

        @Override
        public StyleableProperty<Number> getStyleableProperty(ProgressIndicator node) {
            // The cast holds because StyleableDoubleProperty implements StyleableProperty of
            // Number.
            return (StyleableProperty<Number>) node.radiusProperty();
        }
    };

    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;
    static {
        // Copies Control's class metadata once, at class initialization, before RADIUS is
        // appended.
        final List<CssMetaData<? extends Styleable, ?>> styleables =
            new ArrayList<CssMetaData<? extends Styleable, ?>>(Control.getClassCssMetaData());
        styleables.add(RADIUS);
        // Wrapped so callers cannot change the shared static list.
        STYLEABLES = Collections.unmodifiableList(styleables);
    }
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return STYLEABLES;
    }
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        // Returns the class list, so every instance exposes -fx-radius to the CSS engine.
        return getClassCssMetaData();
    }

}
