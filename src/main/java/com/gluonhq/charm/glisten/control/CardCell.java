package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.CardCellSkin;

import javafx.scene.control.Cell;
import javafx.scene.control.Skin;

/**
 * A card in a CardPane. By default it shows the text of its item; subclasses override updateItem
 * to show more.
 */
public class CardCell<T> extends Cell<T> {

    public CardCell() {
        getStyleClass().add("card-cell");
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.toString());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CardCellSkin<>(this);
    }
}
