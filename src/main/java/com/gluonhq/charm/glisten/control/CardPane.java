package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.CardPaneSkin;

import javafx.beans.DefaultProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;

/**
 * A CardPane is a control that defines a scrollable area composed by simple
 * {@link CardCell}s. This control exposes a pull to refresh function.
 * 
 * <p><img src="doc-files/CardPane.png" alt="">
 * <p><img src="doc-files/CardPane-pull-to-refresh.png" alt="">
 * 
 */
@DefaultProperty("items")
public class CardPane<T> extends Control {
    
    private final ObservableList<T> items = FXCollections.observableArrayList();
    
    public CardPane() {
        getStyleClass().add("card-pane");
        // The default factory makes a plain CardCell for each item. Setting a null factory removes
        // this default.
        cellFactory.set(p -> new CardCell<T>());
    }
    
    public final ObservableList<T> getItems() {
        return items;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CardPaneSkin<>(this);
    }
    
    private final ObjectProperty<Callback<CardPane<T>,CardCell<T>>> cellFactory = new SimpleObjectProperty<>();
    

    /**
     * Cell factory property.
     * @return the object property containing the cell factory
     */
    public final ObjectProperty<Callback<CardPane<T>,CardCell<T>>> cellFactoryProperty() {
        return cellFactory;
    }

    /**
     * Sets the cell factory
     * @param factory the cell factory
     */
    public final void setCellFactory(Callback<CardPane<T>,CardCell<T>> factory) {
        this.cellFactory.set(factory);
    }

    /**
     * Returns the cell factory
     * @return the cell factory
     */
    public final Callback<CardPane<T>,CardCell<T>> getCellFactory() {
        return cellFactory.get();
    }
    
    private final ObjectProperty<Node> placeholder = new SimpleObjectProperty<>();

    /**
     * A property that allows a developer to set a node to be shown
     * when the CardPane has no items.
     * @return The node to show when the {@link CardPane} has no items in it.
     */
    public final ObjectProperty<Node> placeholderProperty() {
        return placeholder;
    }

    /**
     * Sets a node to be shown when the CardPane has no items.
     * @param value The node to show when the {@link CardPane} has no items in it.
     */
    public final void setPlaceholder(Node value) {
        this.placeholder.set(value);
    }

    /**
     * Returns the node to be shown when the CardPane has no items in it.
     * @return The node to show when the {@link CardPane} has no items in it.
     */
    public Node getPlaceholder() {
        return this.placeholder.get();
    }
    
    /**
     * The property name "swipeRefresh" differs from the accessor name onPullToRefresh. Anything
     * that looks properties up by name sees "swipeRefresh".
     */
    private final ObjectProperty<EventHandler<ActionEvent>> onPullToRefresh = new SimpleObjectProperty<>(this, "swipeRefresh");
    /**
     * A property that will be fired when the user performs a pull to refresh gesture, if this property
     * is null, this gesture will not be allowed in the UI.
     * @return the pull to refresh event handler
     */
    public final ObjectProperty<EventHandler<ActionEvent>> onPullToRefreshProperty() {
        return onPullToRefresh;
    }
    /**
     * Defines an event handler that fires when the user performs a pull to refresh gesture.
     * @param eventHandler which fires when pulled over a threshold value.
     */
    public final void setOnPullToRefresh(EventHandler<ActionEvent> eventHandler) {
        onPullToRefresh.set(eventHandler);
    }
    /**
     * Returns the current pull to refresh event handler.
     * @return the current pull to refresh event handler.
     */
    public final EventHandler<ActionEvent> getOnPullToRefresh() {
        return onPullToRefresh.get();
    }

}
