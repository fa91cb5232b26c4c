package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.BottomNavigationSkin;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A bar of buttons at the bottom of a view, one selected at a time.
 */
public class BottomNavigation extends Control {

    /**
     * FIXED shows every button's text; SHIFTING shows only the selected button's text.
     */
    public enum Type {
        FIXED, SHIFTING
    }

    public BottomNavigation() {
        getStyleClass().add("bottom-navigation");
    }

    private final ObservableList<BottomNavigationButton> actionItems = FXCollections.observableArrayList();
    public final ObservableList<BottomNavigationButton> getActionItems() { return actionItems; }

    private final ObjectProperty<Type> type = new SimpleObjectProperty<>(this, "type", Type.FIXED);
    public final ObjectProperty<Type> typeProperty() { return type; }
    public final Type getType() { return type.get(); }
    public final void setType(Type value) { type.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new BottomNavigationSkin(this);
    }
}
