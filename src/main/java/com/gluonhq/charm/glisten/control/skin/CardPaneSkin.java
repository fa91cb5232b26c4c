package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.CardCell;
import com.gluonhq.charm.glisten.control.CardPane;
import com.gluonhq.charm.glisten.control.CharmListCell;
import com.gluonhq.charm.glisten.control.CharmListView;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.scene.control.SkinBase;

/**
 * Default implementation of Skin for the CardPane control, which shows
 * its items in a {@link CharmListView}, each one wrapped in a {@link CardCell}.
 *
 * @param <T> the item type of the {@link CardPane}'s elements
 */
public class CardPaneSkin<T> extends SkinBase<CardPane<T>> {

    private CharmListView<T, ?> listView = new CharmListView<>();
    private CharmListViewSkin.CharmVirtualFlow flow;

    /**
     * Constructs a new CardPaneSkin
     *
     * @param control the control for which a skin has to be created
     *
     */
    public CardPaneSkin(final CardPane<T> control) {
        super(control);

        listView.setCellFactory(param -> new OuterCell<>());
        listView.onPullToRefreshProperty().bind(control.onPullToRefreshProperty());
        // The list view's items follow the control's items through content binding, so cells are
        // never fed from a separate copy.
        Bindings.bindContent(listView.itemsProperty(), control.getItems());
        listView.placeholderProperty().bind(control.placeholderProperty());
        getChildren().add(listView);

        // The list view's skin, and so its virtual flow, only exists once the skin is created.
        // This one-shot listener captures the flow and then removes itself.
        InvalidationListener skinListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (listView.getSkin() != null) {
                    listView.skinProperty().removeListener(this);
                    flow = ((CharmListViewSkin) listView.getSkin()).getVirtualFlow();
                }
            }
        };
        listView.skinProperty().addListener(skinListener);
        control.cellFactoryProperty().addListener((observable, oldValue, newValue) -> {
            // flow stays null until the list view has a skin, so the cell factory must not change
            // before then. Recreating the cells makes every OuterCell ask the new factory for its
            // CardCell.
            flow.recreateCells();
            control.requestLayout();
        });
    }

    /**
     * A list cell that wraps a CardCell, created by the cell factory
     * of the CardPane, and passes its item on to it.
     */
    private class OuterCell<T> extends CharmListCell<T> {
        CardCell<T> cardCell;

        public OuterCell() {
            getStyleClass().add("outer-cell");
            // Each outer cell builds its own CardCell from the pane's current cell factory when it
            // is constructed. Later factory changes only take effect through recreateCells.
            CardPane<T> cardPane = (CardPane) CardPaneSkin.this.getSkinnable();
            cardCell = cardPane.getCellFactory().call(cardPane);
            setGraphic(cardCell);
            setText(null);
        }

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Forwards the item to the inner card so the card's content follows the recycled outer
            // cell.
            cardCell.updateItem(item, empty);
        }
    }

}
