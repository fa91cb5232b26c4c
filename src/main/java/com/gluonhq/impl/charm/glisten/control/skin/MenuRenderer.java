/*
 * Renders a Menu as a vertical column of labeled controls, placed inside the popup content that
 * PopupRenderer supplies. The constructor builds one node per existing item and records it in an
 * item-to-node map. It also listens to the menu's item list, so later changes add nodes or remove
 * them through that map. Each node mirrors its item's style classes, disabled state, text and
 * graphic by binding, and check and radio items also bind their selection both ways. Clicking a
 * node fires its item and then hides the menu.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import java.util.HashMap;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class MenuRenderer extends PopupRenderer {

    private final VBox vBox = new VBox();
    /**
     * Lets a removed item's node be found so it can leave the VBox; it is keyed through the item's
     * equals and hashCode, so adding the same item twice keeps only the latest node here.
     */
    private final HashMap<MenuItem, Node> menuItemToNode;

    public MenuRenderer(final Menu menu) {
        setContent(vBox);
        // setAll replaces the root's style classes rather than adding to them, so the ScrollPane
        // drops the class PopupRenderer gave it and carries only this one.
        getRootNode().getStyleClass().setAll("menu");
        menuItemToNode = new HashMap<>();
        for (MenuItem menuItem : menu.getItems()) {
            final Node node = createMenuItem(menu, menuItem);
            menuItemToNode.put(menuItem, node);
            vBox.getChildren().add(node);
        }
        // Nodes for items added later go in at the items' own index in the VBox.
        menu.getItems().addListener((ListChangeListener<MenuItem>) c -> menuItemsChanged(menu, vBox, c) );
    }

    private void menuItemsChanged(final Menu menu, final VBox vbox, final ListChangeListener.Change<? extends MenuItem> c) {
        while (c.next()) {
            // Removals come first, so an item that a replacement keeps gets its new node.
            if (c.wasRemoved()) {
                for (MenuItem item : c.getRemoved()) {
                    // An item with no map entry yields null here, and removing null from the child
                    // list removes nothing.
                    vbox.getChildren().remove(menuItemToNode.get(item));
                    menuItemToNode.remove(item);
                }
            }
            if (c.wasAdded()) {
                // getFrom is the menu-list index of the first added item; items added at 2 and 3
                // go into the VBox at 2 and 3, which holds while the VBox children stay in the
                // same order as the items.
                int index = c.getFrom();
                for (MenuItem item : c.getAddedSubList()) {
                    final Node node = createMenuItem(menu, item);
                    menuItemToNode.put(item, node);
                    vbox.getChildren().add(index++, node);
                }
            }
        }
    }

    private static Node createMenuItem(final Menu menu, final MenuItem menuItem) {
        // Check and radio items are tested first; any other MenuItem subclass, including a nested
        // Menu, falls through to a plain Label.
        if (menuItem instanceof CheckMenuItem) {
            CheckBox check = bindMenuItem(menu, menuItem, new CheckBox());
            check.selectedProperty().bindBidirectional(((CheckMenuItem) menuItem).selectedProperty());
            return check;
        } else if (menuItem instanceof RadioMenuItem) {
            RadioButton radio = bindMenuItem(menu, menuItem, new RadioButton());
            radio.selectedProperty().bindBidirectional(((RadioMenuItem) menuItem).selectedProperty());
            return radio;
        } else {
            return bindMenuItem(menu, menuItem, new Label());
        }
    }

    private static <T extends Labeled> T bindMenuItem(final Menu menu, final MenuItem menuItem, T labeled) {
        // Only the style classes present at this moment are copied; later changes to the item's
        // style classes do not reach the node.
        labeled.getStyleClass().addAll(menuItem.getStyleClass());

        labeled.disableProperty().bind(menuItem.disableProperty());
        labeled.textProperty().bind(menuItem.textProperty());

        labeled.graphicProperty().bind(menuItem.graphicProperty());

        labeled.setMaxWidth(Double.MAX_VALUE);
        labeled.setWrapText(true);

        // The click handler fires the item's action first and then hides the menu given to the
        // renderer.
        labeled.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent e) -> {
            menuItem.fire();
            menu.hide();
        });
        return labeled;
    }
}
