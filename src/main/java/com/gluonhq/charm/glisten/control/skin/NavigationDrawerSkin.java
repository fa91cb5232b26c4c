/*
 * Skin for a NavigationDrawer: a BorderPane with the header on top and, in its center, a scrolling
 * vertical box of the items followed by the footer. Its preferred width comes from the scene width
 * at construction, capped separately for phones and tablets. Any change to the header, items or
 * footer rebuilds the box. Separately, each item has a click handler that selects it, may close
 * the drawer and fires ITEM_SELECTED. The selection also follows the application's current view,
 * matched by view name.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.attach.display.DisplayService;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.impl.charm.glisten.util.ViewTools;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class NavigationDrawerSkin extends SkinBase<NavigationDrawer> {

    private final BorderPane content;
    private final ScrollPane scroller;
    private final VBox container;
    /**
     * Phone width is the scene width minus 56, capped at 320; a 360-wide scene gives min(304, 320)
     * = 304.
     */
    private static final int MOBILE_SUBTRAHEND = 56;
    private static final int MOBILE_MAX_WIDTH = 320;
    /**
     * Tablet width is the scene width minus 64, capped at 400; an 800-wide scene gives min(736,
     * 400) = 400.
     */
    private static final int MOBILE_SUBTRAHEND_TABLET = 64;
    private static final int MOBILE_MAX_WIDTH_TABLET = 400;

    public NavigationDrawerSkin(NavigationDrawer control) {
        super(control);

        container = new VBox();
        container.getStyleClass().add("container");

        scroller = new ScrollPane(container);
        scroller.setFitToWidth(true);

        content = new BorderPane();
        
        content.setCenter(scroller);

        // The scene is read here, so the control must already be in a scene when the skin is
        // built.
        double prefWidth = Math.min(control.getScene().getWidth() - MOBILE_SUBTRAHEND, MOBILE_MAX_WIDTH);
        // With no display service, or one that is not a tablet, the phone width is used.
        Double width = DisplayService.create()
            .filter(DisplayService::isTablet)
            .map(s -> Math.min(control.getScene().getWidth() - MOBILE_SUBTRAHEND_TABLET, MOBILE_MAX_WIDTH_TABLET))
            .orElse(prefWidth);
        
        content.setPrefWidth(width);
        content.setMaxWidth(MOBILE_MAX_WIDTH);
        
        getChildren().add(content);

        refreshNavigationDrawer();
        // Invalidation listeners fire on any change, and each one rebuilds the whole box.
        getSkinnable().headerProperty().addListener((InvalidationListener) observable -> refreshNavigationDrawer());
        getSkinnable().getItems().addListener((InvalidationListener) observable -> refreshNavigationDrawer());
        getSkinnable().footerProperty().addListener((InvalidationListener) observable -> refreshNavigationDrawer());

        // Items present now get their handler here; the list listener only sees later changes.
        for (Node item : getSkinnable().getItems()) {
            addHandlers(item);
        }
        // Removals are handled before additions, so an item that a replacement keeps has one
        // handler.
        getSkinnable().getItems().addListener((ListChangeListener) c -> {
            while (c.next()) {
                if (c.wasRemoved()) {
                    List<? extends Node> items = c.getRemoved();
                    for (Node item : items) {
                        removeHandlers(item);
                    }
                }
                if (c.wasAdded()) {
                    List<? extends Node> items = c.getAddedSubList();
                    for (Node item : items) {
                        addHandlers(item);
                    }
                }
            }
        });
        
        final AppManager app = AppManager.getInstance();
        updateSelection(app.getView());
        app.viewProperty().addListener((InvalidationListener) o -> updateSelection(app.getView()));

    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // The border pane fills the skin's whole area.
        content.resizeRelocate(x, y, w, h);
    }

    private void refreshNavigationDrawer() {
        Node header = getSkinnable().getHeader();
        ObservableList<Node> items = getSkinnable().getItems();
        Node footer = getSkinnable().getFooter();

        content.setTop(header);
        container.getChildren().clear();
        if (items != null) {
            // Items are copied in list order, and the footer is added after them inside the
            // scrolling box.
            container.getChildren().setAll(items);
        }
        if (footer != null) {
            container.getChildren().add(footer);
        }
    }

    private void addHandlers(Node item) {
        item.addEventHandler(MouseEvent.MOUSE_CLICKED, itemMouseEventHandler);
    }
    
    private void removeHandlers(Node item) {
        item.removeEventHandler(MouseEvent.MOUSE_CLICKED, itemMouseEventHandler);
    }

    /**
     * One handler is shared by all items; the event source tells which item was clicked. The
     * selection is set before the drawer closes and before ITEM_SELECTED is fired.
     */
    private EventHandler<MouseEvent> itemMouseEventHandler = e -> {
        Node item = (Node) e.getSource();
        getSkinnable().setSelectedItem(item);
        if (item instanceof NavigationDrawer.Item) {
            if (((NavigationDrawer.Item) item).isAutoClose()) {
                getSkinnable().close();
            }
        }
        Event.fireEvent(getSkinnable(), new Event(NavigationDrawer.ITEM_SELECTED));
    };

    /**
     * Selects the first view item whose view name matches the given view's name; if none matches,
     * the selection is left unchanged.
     */
    private void updateSelection(View view) {
        for (Node item : getSkinnable().getItems()) {
            if ((item instanceof NavigationDrawer.ViewItem) && ((NavigationDrawer.ViewItem) item).getViewName().equals(ViewTools.findViewName(view))) {
                getSkinnable().setSelectedItem(item);
                break;
            }
        }        
    }
}
