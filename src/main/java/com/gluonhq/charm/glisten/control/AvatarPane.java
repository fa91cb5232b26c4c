/*
 * A generic control whose state is held entirely in JavaFX properties: an observable item list,
 * the selected value, expanded and collapsible flags, an exit action, and two callbacks that turn
 * an item into an Avatar and into a content node. It draws nothing itself; createDefaultSkin
 * supplies an AvatarPaneSkin for it.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.AvatarPaneSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;

/**
 * A row of avatars, one per item; picking one sets the value and shows its content.
 */
public class AvatarPane<T> extends Control {

    /**
     * Delegates with a new empty observable list, so getItems starts as an empty list rather than
     * null.
     */
    public AvatarPane() {
        this(FXCollections.observableArrayList());
    }

    public AvatarPane(ObservableList<T> items) {
        getStyleClass().add("avatar-pane");
        // Field initializers run before this body wherever they sit in the source, so items
        // already exists here; the given list itself is held, not copied.
        this.items.set(items);
    }

    /**
     * A ListProperty reports to its listeners both the replacement of the whole list and edits
     * inside the list it holds.
     */
    private final ListProperty<T> items = new SimpleListProperty<>(this, "items");
    public final ListProperty<T> itemsProperty() { return items; }
    public final ObservableList<T> getItems() { return items.get(); }

    /**
     * Starts null; setValue takes any T, whether or not it is among the items.
     */
    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");
    public final ObjectProperty<T> valueProperty() { return value; }
    public final T getValue() { return value.get(); }
    public final void setValue(T v) { value.set(v); }

    private final BooleanProperty expanded = new SimpleBooleanProperty(this, "expanded");
    public final BooleanProperty expandedProperty() { return expanded; }
    public final boolean isExpanded() { return expanded.get(); }
    public final void setExpanded(boolean v) { expanded.set(v); }

    /**
     * Defaults to true, while expanded defaults to false.
     */
    private final BooleanProperty collapsible = new SimpleBooleanProperty(this, "collapsible", true);
    public final BooleanProperty collapsibleProperty() { return collapsible; }
    public final boolean isCollapsible() { return collapsible.get(); }
    public final void setCollapsible(boolean v) { collapsible.set(v); }

    private final ObjectProperty<Runnable> exitAction = new SimpleObjectProperty<>(this, "exitAction");
    public final ObjectProperty<Runnable> exitActionProperty() { return exitAction; }
    public final Runnable getExitAction() { return exitAction.get(); }
    public final void setExitAction(Runnable v) { exitAction.set(v); }

    /**
     * Both factories start null until set.
     */
    private final ObjectProperty<Callback<T, Node>> contentFactory = new SimpleObjectProperty<>(this, "contentFactory");
    public final ObjectProperty<Callback<T, Node>> contentFactoryProperty() { return contentFactory; }
    public final Callback<T, Node> getContentFactory() { return contentFactory.get(); }
    public final void setContentFactory(Callback<T, Node> v) { contentFactory.set(v); }

    private final ObjectProperty<Callback<T, Avatar>> avatarFactory = new SimpleObjectProperty<>(this, "avatarFactory");
    public final ObjectProperty<Callback<T, Avatar>> avatarFactoryProperty() { return avatarFactory; }
    public final Callback<T, Avatar> getAvatarFactory() { return avatarFactory.get(); }
    public final void setAvatarFactory(Callback<T, Avatar> v) { avatarFactory.set(v); }

    @Override
    protected Skin<?> createDefaultSkin() {
        // Called by Control when no skin has been set; each call builds a new skin bound to this
        // control.
        return new AvatarPaneSkin<>(this);
    }
}
