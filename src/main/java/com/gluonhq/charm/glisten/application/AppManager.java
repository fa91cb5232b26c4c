package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.impl.charm.glisten.util.StylesheetTools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Runs the application frame: named view factories, the view shown below the app bar, the
 * history that back returns through, the navigation drawer and the glass pane with its layers.
 */
public class AppManager {

    public static final String HOME_VIEW = "home";
    public static final String SPLASH_VIEW = "splash";

    private static AppManager instance;

    private final Map<String, Supplier<View>> viewFactories = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Deque<String> history = new ArrayDeque<>();
    private final ReadOnlyObjectWrapper<View> view = new ReadOnlyObjectWrapper<>(this, "view");
    private final AppBar appBar = new AppBar();
    private final BorderPane viewArea = new BorderPane();
    private final GlassPane glassPane;
    private NavigationDrawer drawer;

    private AppManager() {
        viewArea.setTop(appBar);
        glassPane = new GlassPane(viewArea);
    }

    /**
     * Creates the application's AppManager, replacing any earlier one.
     */
    public static AppManager initialize() {
        instance = new AppManager();
        return instance;
    }

    /**
     * @return the AppManager made by initialize, or null before that
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Shows the glass pane in the stage and switches to the splash view if there is one, else to
     * the home view. Escape acts as the back button.
     */
    public void start(Stage stage) {
        Scene scene = new Scene(glassPane, 360, 640);
        String css = StylesheetTools.asResource("glisten.css");
        if (css != null) {
            scene.getStylesheets().add(css);
        }
        scene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                back();
            }
        });
        stage.setScene(scene);
        switchView(viewFactories.containsKey(SPLASH_VIEW) ? SPLASH_VIEW : HOME_VIEW);
        stage.show();
    }

    public final GlassPane getGlassPane() {
        return glassPane;
    }

    public final AppBar getAppBar() {
        return appBar;
    }

    /**
     * @return the navigation drawer, created on first use
     */
    public final NavigationDrawer getDrawer() {
        if (drawer == null) {
            drawer = new NavigationDrawer();
        }
        return drawer;
    }

    public final ReadOnlyObjectProperty<View> viewProperty() {
        return view.getReadOnlyProperty();
    }

    public final View getView() {
        return view.get();
    }

    public final void addViewFactory(String viewName, Supplier<View> factory) {
        viewFactories.put(viewName, factory);
    }

    /**
     * Removes the factory and the view it made, so the view is not shown again.
     */
    public final void removeViewFactory(String viewName) {
        viewFactories.remove(viewName);
        views.remove(viewName);
        history.remove(viewName);
    }

    public final String findViewName(View view) {
        for (Map.Entry<String, View> entry : views.entrySet()) {
            if (entry.getValue() == view) {
                return entry.getKey();
            }
        }
        return null;
    }

    public final Optional<View> switchView(String viewName) {
        return switchView(viewName, ViewStackPolicy.USE);
    }

    /**
     * Shows the named view, made by its factory on first use. With USE, the view left is kept in
     * the history that back returns through; with SKIP it is not.
     *
     * @return the view shown, or empty if there is no view of that name
     */
    public final Optional<View> switchView(String viewName, ViewStackPolicy viewStackPolicy) {
        View current = getView();
        String currentName = findViewName(current);
        if (viewName.equals(currentName)) {
            return Optional.of(current);
        }
        Optional<View> next = createView(viewName);
        next.ifPresent(v -> {
            if (currentName != null && viewStackPolicy == ViewStackPolicy.USE) {
                history.push(currentName);
            }
            show(current, v);
        });
        return next;
    }

    /**
     * Returns to the last view kept in the history.
     *
     * @return the view shown, or empty if the history is empty
     */
    public final Optional<View> switchToPreviousView() {
        while (!history.isEmpty()) {
            Optional<View> previous = createView(history.pop());
            if (previous.isPresent()) {
                show(getView(), previous.get());
                return previous;
            }
        }
        return Optional.empty();
    }

    /**
     * The back button: the topmost showing layer may consume it, else back returns to the
     * previous view.
     */
    public final void back() {
        Layer top = glassPane.topLayer(false);
        if (top != null) {
            Event event = new Event(top, top, MobileEvent.BACK_BUTTON_PRESSED);
            Event.fireEvent(top, event);
            if (event.isConsumed()) {
                return;
            }
        }
        switchToPreviousView();
    }

    private Optional<View> createView(String viewName) {
        View v = views.get(viewName);
        if (v == null) {
            Supplier<View> factory = viewFactories.get(viewName);
            if (factory == null) {
                return Optional.empty();
            }
            v = factory.get();
            views.put(viewName, v);
        }
        return Optional.of(v);
    }

    private void show(View current, View next) {
        if (current != null) {
            Event.fireEvent(current, new LifecycleEvent(current, LifecycleEvent.HIDING));
        }
        // the app bar is cleared, then the view fills it as SHOWING reaches it
        appBar.setVisible(true);
        appBar.setNavIcon(null);
        appBar.setTitle(null);
        appBar.getActionItems().clear();
        appBar.getMenuItems().clear();
        appBar.setProgressBarVisible(false);
        Event.fireEvent(next, new LifecycleEvent(next, LifecycleEvent.SHOWING));
        appBar.setManaged(appBar.isVisible());
        viewArea.setCenter(next);
        view.set(next);
        if (current != null) {
            Event.fireEvent(current, new LifecycleEvent(current, LifecycleEvent.HIDDEN));
        }
        Event.fireEvent(next, new LifecycleEvent(next, LifecycleEvent.SHOWN));
    }

    /**
     * Events of the device that the application handles.
     */
    public static final class MobileEvent {

        /** Fired at the topmost showing layer when back is pressed. */
        public static final EventType<Event> BACK_BUTTON_PRESSED = new EventType<>(Event.ANY, "BACK_BUTTON_PRESSED");

        private MobileEvent() {
        }
    }
}
