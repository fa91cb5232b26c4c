/*
 * Shows the selected MenuItem's text next to an arrow, and opens a MenuPopupView on a press. An
 * internal Menu mirrors the control's items, and each item gets an ACTION handler that makes it
 * the control's selected item. The skin keeps those handlers in a map so that an item leaving the
 * list has its own handler removed. A listener on the control's selection refreshes the label.
 * When items are added while nothing is selected, the menu's first item becomes the selection.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.DropdownButton;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;

import java.util.HashMap;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Default implementation of SkinBase for {@link DropdownButton} using
 * an {@link HBox} with a {@link Label} and an arrow {@link Region} as container,
 * and a {@link MenuPopupView} to show the {@link MenuItem}s
 */
public class DropdownButtonSkin extends SkinBase<DropdownButton> {

    private final Menu menu;
    private final HBox container;
    private final Label text;
    private final Region arrow;
    private final MenuPopupView menuPopupView;
    /**
     * Each handler is its own lambda instance, so the exact instance must be kept to remove it
     * later.
     */
    private final HashMap<MenuItem, EventHandler<ActionEvent>> menuItemToListener = new HashMap<>();

    public DropdownButtonSkin(DropdownButton control) {
        super(control);
        text = new Label();
        arrow = new Region();
        container = new HBox();
        menu = new Menu();

        // useContentSize is false, so the popup is measured again on each press: as wide as its
        // widest item and at least as wide as the container, whose width is set as its minimum.
        menuPopupView = new MenuPopupView(container, menu) {
            @Override
            protected boolean useContentSize() {
                return false;
            }
        };

        container.getStyleClass().add("container");
        arrow.getStyleClass().add("arrow");

        // The items already present are mirrored before the list listener is added, so they are
        // not added twice.
        addMenuItems(getSkinnable().getItems());
        control.getItems().addListener((ListChangeListener<MenuItem>) this::menuItemsChanged);

        container.setAlignment(Pos.CENTER);
        container.getChildren().addAll(text, arrow);
        getChildren().add(container);

        // The control may already have a selection; the listener below only sees later changes.
        if (control.getSelectedItem() != null) {
            setSelectedItem(control.getSelectedItem());
        }

        control.selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            setSelectedItem(control.getSelectedItem());
        });

        container.setOnMousePressed(event -> onMousePressedOnDropDownButton());
    }

    private void onMousePressedOnDropDownButton() {
        // The popup is at least as wide as the button: a 120-wide container gives the popup a
        // minimum width of 120.
        menuPopupView.setMinWidth(container.getBoundsInLocal().getWidth());
        menuPopupView.show();
    }

    private void menuItemsChanged(ListChangeListener.Change<? extends MenuItem> changed) {
        while(changed.next()) {
            if (changed.wasRemoved()) {
                // Removals run before additions in each change, so a replace first drops the old
                // items and then adds the new ones with fresh handlers.
                menu.getItems().removeAll(changed.getRemoved());
                for (MenuItem menuItem : changed.getRemoved()) {
                    EventHandler<ActionEvent> eventHandler = menuItemToListener.get(menuItem);
                    // The handler is taken from the map, the same instance that addMenuItems
                    // registered.
                    menuItem.removeEventHandler(ActionEvent.ACTION, eventHandler);
                    menuItemToListener.remove(menuItem);
                }
            }
            if (changed.wasAdded()) {
                addMenuItems(changed.getAddedSubList());
            }
        }
    }

    private void addMenuItems(List<? extends MenuItem> items) {
        // Returning early keeps get(0) below from running on an empty menu.
        if (items.isEmpty()) {
            return;
        }

        menu.getItems().addAll(items);

        for (MenuItem menuItem : items) {
            EventHandler<ActionEvent> eventHandler = event -> {
                getSkinnable().setSelectedItem(menuItem);
            };
            menuItem.addEventHandler(ActionEvent.ACTION, eventHandler);
            menuItemToListener.put(menuItem, eventHandler);
        }

        // Only when nothing is selected; the first item of the whole menu is chosen, not the first
        // one of this batch, and the selection listener then updates the label.
        MenuItem selectedItem = getSkinnable().getSelectedItem();
        if (selectedItem == null) {
            getSkinnable().setSelectedItem(menu.getItems().get(0));
        }
    }

    private void setSelectedItem(MenuItem menuItem) {
        text.setText(menuItem.getText());
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The size comes only from the container, that is, the label plus the arrow.
        return leftInset + container.prefWidth(height) + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + container.prefHeight(width) + bottomInset;
    }

    /**
     * Max equals pref, so the button never grows beyond its content.
     */
    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

}
