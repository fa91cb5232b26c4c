package com.gluonhq.charm.glisten.control;

import javafx.scene.control.ListCell;

/**
 * A cell of a CharmListView. Its updateItem is public, so the list's skin can fill cells it
 * places itself, such as the floating header.
 */
public class CharmListCell<T> extends ListCell<T> {

    public CharmListCell() {
        getStyleClass().add("charm-list-cell");
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
    }
}
