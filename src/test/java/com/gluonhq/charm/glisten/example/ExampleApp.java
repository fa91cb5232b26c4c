/*
 * Builds the app that the control tests start: the app manager gets two views made by factories
 * keyed by name, the drawer gets an item for each, and start attaches everything to the stage.
 */
package com.gluonhq.charm.glisten.example;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.application.Application;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * The library's example: an app manager with a home view and a second view, a drawer that
 * switches between them and an app bar whose menu button opens the drawer.
 */
public class ExampleApp extends Application {

    @Override
    public void start(Stage stage) {
        AppManager appManager = AppManager.initialize();
        appManager.addViewFactory(AppManager.HOME_VIEW, () -> new ExampleView("Home", "Welcome home"));
        appManager.addViewFactory("second", () -> new ExampleView("Second", "The second view"));
        NavigationDrawer drawer = appManager.getDrawer();
        drawer.getItems().addAll(
                new NavigationDrawer.ViewItem("Home", AppManager.HOME_VIEW),
                new NavigationDrawer.ViewItem("Second", "second"));
        // The factories and drawer items are registered before start, so both views can be reached
        // from the first shown view.
        appManager.start(stage);
    }

    /**
     * A view showing one label, with its title kept for the app bar.
     */
    private static class ExampleView extends View {

        private final String title;

        ExampleView(String title, String text) {
            super(new Label(text));
            this.title = title;
        }

        @Override
        protected void updateAppBar(com.gluonhq.charm.glisten.control.AppBar appBar) {
            // The view holds no reference to the manager, so the menu button reaches the drawer
            // through AppManager.getInstance and opens it.
            appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> AppManager.getInstance().getDrawer().open()));
            appBar.setTitle(new Label(title));
        }
    }
}
