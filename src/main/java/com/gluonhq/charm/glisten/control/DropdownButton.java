package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.DropdownButtonSkin;

import javafx.beans.DefaultProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;

/**
 * A control holding a list of menu items, one of which is the selected item.
 */
@DefaultProperty("items")
public class DropdownButton extends Control {

    private final ObservableList<MenuItem> menuItems = FXCollections.observableArrayList();

    public DropdownButton() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    // --- selectedItem
    /**
     * Represents the selected item. This item must exist within the
     * internal {@link #getItems() items list}.
     */
    public final ObjectProperty<MenuItem> selectedItemProperty() { return selectedItem; }
    public final void setSelectedItem(MenuItem value) {
        selectedItem.set(value);
    }
    public final MenuItem getSelectedItem() {
        return selectedItem.get();
    }
    /**
     * Each new value must already be in the items list, so add items before selecting one.
     */
    private final ObjectProperty<MenuItem> selectedItem = new SimpleObjectProperty<MenuItem>(this, "selectedItem") {
        @Override
        protected void invalidated() {
            // Null also fails this check unless the list holds a null entry.
            if (! menuItems.contains(get())) {
                // Throws after the value is already stored, so the property keeps the rejected
                // item.
                throw new RuntimeException("MenuItem must exist in the items collection");
            }
        }
    };

    // --- items
    /**
     * The items list within the DropdownButton.
     */
    public final ObservableList<MenuItem> getItems() {
        // The live list. Removing the selected item from it does not clear the selection.
        return menuItems;
    }

    @Override protected Skin<?> createDefaultSkin() {
        return new DropdownButtonSkin(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "dropdown-button";
}
