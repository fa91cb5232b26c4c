package com.gluonhq.impl.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.RefreshIndicatorSkin;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * The indicator of pull to refresh: while PULLING it follows how far the list is pulled, while
 * REFRESHING it shows the refresh progress.
 */
public class RefreshIndicator extends Control {

    public enum Mode {
        PULLING, REFRESHING
    }

    public RefreshIndicator() {
        getStyleClass().add("refresh-indicator");
    }

    private final DoubleProperty radius = new SimpleDoubleProperty(this, "radius", 12);
    public final DoubleProperty radiusProperty() { return radius; }
    public final double getRadius() { return radius.get(); }

    /** How far the list is pulled, 1 being far enough to refresh. */
    private final DoubleProperty pullProgress = new SimpleDoubleProperty(this, "pullProgress");
    public final DoubleProperty pullProgressProperty() { return pullProgress; }
    public final void setPullProgress(double value) { pullProgress.set(value); }

    private final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(this, "mode", Mode.PULLING);
    public final ObjectProperty<Mode> modeProperty() { return mode; }
    public final Mode getMode() { return mode.get(); }
    public final void setMode(Mode value) { mode.set(value); }

    /** The refresh progress, negative while unknown. */
    private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress", -1);
    public final DoubleProperty progressProperty() { return progress; }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RefreshIndicatorSkin(this);
    }
}
