package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * A screen of the application. The AppManager creates views from named factories, shows one at a
 * time below the app bar and fires a LifecycleEvent at each one it shows or hides.
 */
public class View extends BorderPane {

    public View() {
        this(null);
    }

    public View(Node content) {
        super(content);
        getStyleClass().add("view");
        addEventHandler(LifecycleEvent.SHOWING, e -> updateAppBar(AppManager.getInstance().getAppBar()));
    }

    /**
     * Called each time this view is about to be shown, with an app bar cleared of the previous view's nav
     * icon, title, action and menu items. Views override it to fill the app bar.
     *
     * @param appBar the application's app bar
     */
    protected void updateAppBar(AppBar appBar) {
    }
}
