package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.CardCell;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.CellSkinBase;
import javafx.scene.layout.Region;

/**
 * A {@link CellSkinBase} implementation for the {@link CardCell} control,
 * which implements the overriding of the computePrefWidth
 *
 * @param <T> the type parameter
 */
public class CardCellSkin<T> extends CellSkinBase<CardCell<T>> {

    /**
     * Creates a new CardCellSkin object
     *
     * @param control the CardCell control that is active
     */
    public CardCellSkin(CardCell<T> control) {
        super(control);
    }

    /**
     * Makes the card fill the enclosing ListView: the ListView's inner width minus the horizontal
     * padding of every Region between it and the cell, minus the cell's own padding, minus one
     * more pixel.
     */
    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {

        CardCell cardCell = getSkinnable();

        Node parent = cardCell;
        double listViewWidth = 0;
        double padding = 0;
        // Walks up the scene graph until it reaches a ListView. If the cell has no ListView
        // ancestor, getParent eventually returns null and the loop never stops.
        do {
            parent = parent.getParent();
            if (parent instanceof Region) {
                Region region = (Region) parent;
                final double regionPadding = snapSpace(region.getPadding().getLeft() + region.getPadding().getRight());
                if (region instanceof ListView) {
                    listViewWidth = snapSize(region.getWidth()) - regionPadding;
                } else {
                    padding +=  regionPadding;
                }
            }
        } while (! (parent instanceof ListView));
        return snapSize(listViewWidth) - snapSpace(padding)
                - snapSpace(cardCell.getPadding().getLeft() + cardCell.getPadding().getRight()) - 1;
    }
}
