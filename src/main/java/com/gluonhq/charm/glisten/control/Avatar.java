/*
 * Holds an image and a radius as properties for AvatarSkin to draw; the control draws nothing
 * itself.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.AvatarSkin;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;

/**
 * An image shown in a circle of the given radius.
 */
public class Avatar extends Control {

    public Avatar() {
        // Gives radius 20 and no image.
        this(20, null);
    }

    public Avatar(double radius, Image image) {
        getStyleClass().add("avatar");
        // The radius is stored as given, with no check for zero or negative values.
        setRadius(radius);
        setImage(image);
    }

    private final ObjectProperty<Image> image = new SimpleObjectProperty<>(this, "image");
    public final ObjectProperty<Image> imageProperty() { return image; }
    public final Image getImage() { return image.get(); }
    public final void setImage(Image value) { image.set(value); }

    private final DoubleProperty radius = new SimpleDoubleProperty(this, "radius");
    public final DoubleProperty radiusProperty() { return radius; }
    public final double getRadius() { return radius.get(); }
    public final void setRadius(double value) { radius.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AvatarSkin(this);
    }
}
