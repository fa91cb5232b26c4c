/*
 * Drives the example application from startExample, or one built here with a splash view, to check
 * view switching, the navigation drawer, the floating action button and the view history. Views
 * are identified by the name ViewTools.findViewName gives them. Lifecycle events are captured by
 * handlers that append text to plain lists. Each check that depends on a transition first waits
 * with waitUntil. Work on the scene runs inside fx, and its return value carries results out to
 * the assertions.
 */
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.FxTest;
import com.gluonhq.charm.glisten.control.FloatingActionButton;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.SplashView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.glisten.util.ViewTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppManagerTest extends FxTest {

    /**
     * Returns the name the current view was registered under, such as home or second.
     */
    private static String viewName(AppManager appManager) {
        return ViewTools.findViewName(appManager.getView());
    }

    /**
     * Appends entries like "home HIDING" to events for each of the four lifecycle event types, so
     * a test can check the order in which the view fires them.
     */
    private static void record(View view, String name, List<String> events) {
        for (var type : List.of(LifecycleEvent.SHOWING, LifecycleEvent.SHOWN, LifecycleEvent.HIDING, LifecycleEvent.HIDDEN)) {
            view.addEventHandler(type, e -> events.add(name + " " + type.getName()));
        }
    }

    @Test
    void exampleShowsHomeAndTheDrawerSwitchesViewsAndBackReturns() {
        AppManager appManager = startExample();
        assertEquals("home", fx(() -> viewName(appManager)));
        assertNotNull(fx(() -> appManager.getAppBar().getTitle()));

        List<String> events = new ArrayList<>();
        fx(() -> record(appManager.getView(), "home", events));
        // the app bar's menu button opens the drawer, whose second item switches views
        NavigationDrawer drawer = appManager.getDrawer();
        List<String> drawerEvents = new ArrayList<>();
        // A SHOWN event seen at the drawer's parent marks the drawer as shown, and the wait below
        // polls for it.
        fx(() -> drawer.getParent().addEventHandler(LifecycleEvent.SHOWN, e -> drawerEvents.add("shown")));
        fx(() -> ((Button) appManager.getAppBar().getNavIcon()).fire());
        waitUntil("the drawer shows", () -> !drawerEvents.isEmpty());
        fx(() -> mouse(drawer.getItems().get(1), MouseEvent.MOUSE_CLICKED));
        assertEquals("second", fx(() -> viewName(appManager)));
        // Second is recorded only after the switch, so at this point the list holds just home's
        // two hiding events.
        fx(() -> record(appManager.getView(), "second", events));
        assertEquals(List.of("home HIDING", "home HIDDEN"), events);

        // the item closes the drawer; back while it shows would only close it
        waitUntil("the drawer closes", () -> !drawer.getParent().isVisible());
        events.clear();
        fx(appManager::back);
        assertEquals("home", fx(() -> viewName(appManager)));
        // Going back interleaves the two views: second starts hiding, home starts showing, then
        // second is hidden before home is shown.
        assertEquals(List.of("second HIDING", "home SHOWING", "second HIDDEN", "home SHOWN"), events);
        // the drawer follows the view shown, and its selected item stands out
        assertSame(drawer.getItems().get(0), fx(drawer::getSelectedItem));
        fx(() -> drawer.applyCss());
        // After CSS is applied, the selected and unselected items must differ in label text fill.
        assertFalse(fx(() -> ((Labeled) drawer.getItems().get(0).lookup(".label")).getTextFill()
                .equals(((Labeled) drawer.getItems().get(1).lookup(".label")).getTextFill())));
    }

    @Test
    void openDrawerShowsItsHeaderAndFooterAndTheHeaderArrowRunsItsAction() {
        AppManager appManager = startExample();
        NavigationDrawer drawer = appManager.getDrawer();
        NavigationDrawer.Header header = new NavigationDrawer.Header("Ann", "ann@mail");
        NavigationDrawer.Footer footer = new NavigationDrawer.Footer("Version 1");
        AtomicBoolean acted = new AtomicBoolean();
        List<String> shown = new ArrayList<>();
        fx(() -> {
            header.setOnAction(e -> acted.set(true));
            drawer.setHeader(header);
            drawer.setFooter(footer);
            drawer.getParent().addEventHandler(LifecycleEvent.SHOWN, e -> shown.add("shown"));
            drawer.open();
        });
        waitUntil("the drawer shows", () -> !shown.isEmpty());
        for (Node part : List.of(header, footer)) {
            // Each part must be visible, have a height, and have its top-left corner inside the
            // drawer's bounds once mapped through scene coordinates.
            assertTrue(fx(() -> part.isVisible() && part.getLayoutBounds().getHeight() > 0
                    && drawer.getLayoutBounds().contains(drawer.sceneToLocal(part.localToScene(0, 0)))));
        }
        List<String> texts = fx(() -> drawer.lookupAll("*").stream().filter(Labeled.class::isInstance)
                .map(n -> ((Labeled) n).getText()).collect(Collectors.toList()));
        assertTrue(texts.containsAll(List.of("Ann", "ann@mail", "Version 1")), texts.toString());

        // The header's arrow must have a width, so it is laid out, before a click on it is
        // expected to run the header's action.
        Node arrow = fx(() -> header.lookup(".arrow-region"));
        assertTrue(fx(() -> arrow.getLayoutBounds().getWidth() > 0));
        fx(() -> mouse(arrow, MouseEvent.MOUSE_CLICKED));
        assertTrue(acted.get());
    }

    @Test
    void floatingActionButtonShowsOnItsViewOnlyAndRunsItsAction() {
        AppManager appManager = startExample();
        AtomicBoolean pressed = new AtomicBoolean();
        FloatingActionButton fab = fx(() -> new FloatingActionButton(null, e -> pressed.set(true)));
        // The factory attaches the button to each new fab view through showOn.
        fx(() -> appManager.addViewFactory("fab", () -> {
            View view = new View();
            fab.showOn(view);
            return view;
        }));
        List<Layer> shown = new ArrayList<>();
        fx(() -> {
            // Only layers holding a node with the fab style class are recorded, so other layers
            // shown on the glass pane are ignored.
            appManager.getGlassPane().addEventHandler(LifecycleEvent.SHOWN, e -> {
                if (e.getTarget() instanceof Layer && ((Layer) e.getTarget()).lookup(".fab") != null) {
                    shown.add((Layer) e.getTarget());
                }
            });
            appManager.switchView("fab");
        });
        waitUntil("the button shows", () -> fab.isShowing() && !shown.isEmpty());
        Layer layer = shown.get(0);
        fx(() -> ((Button) layer.lookup(".fab")).fire());
        assertTrue(pressed.get());

        fx(() -> appManager.switchView(AppManager.HOME_VIEW));
        // Leaving the fab view must hide both the button and the layer it was shown in.
        waitUntil("the button hides", () -> !fab.isShowing() && !layer.isShowing());

        // attached to a node already shown, the button follows it when it moves
        Node bar = appManager.getAppBar();
        shown.clear();
        fx(() -> {
            FloatingActionButton.attachTo(bar);
            appManager.switchView("fab");
        });
        waitUntil("the button shows", () -> !shown.isEmpty());
        // The lookup reuses the layer recorded first, so the button is expected in that same layer
        // when it shows the second time.
        Node button = fx(() -> layer.lookup(".fab"));
        double x = fx(button::getTranslateX);
        fx(() -> bar.setTranslateX(5));
        // Moving the bar by 5 moves the button by exactly 5 with no wait, so the button's
        // translation follows the bar's at once.
        assertEquals(x + 5, fx(button::getTranslateX));
        fx(() -> bar.setTranslateX(0));
    }

    @Test
    void switchViewKeepsHistoryByPolicyAndIgnoresUnknownNames() {
        AppManager appManager = startExample();
        fx(() -> appManager.addViewFactory("third", View::new));
        // An unregistered name gives an empty result, and switching to the view already shown
        // returns that same view.
        assertTrue(fx(() -> appManager.switchView("nowhere").isEmpty()));
        assertSame(fx(appManager::getView), fx(() -> appManager.switchView("home").get()));

        // Trace: second is shown with SKIP, so home is not kept; third keeps second; going back
        // gives second, and after that the history has nothing left.
        fx(() -> appManager.switchView("second", ViewStackPolicy.SKIP));
        fx(() -> appManager.switchView("third"));
        fx(appManager::switchToPreviousView);
        assertEquals("second", fx(() -> viewName(appManager)));
        // home was skipped when second was shown
        assertTrue(fx(() -> appManager.switchToPreviousView().isEmpty()));
        assertEquals("second", fx(() -> viewName(appManager)));
    }

    @Test
    void splashViewHandsOnToTheNextViewAndIsNotShownAgain() {
        AppManager appManager = fx(() -> {
            AppManager manager = AppManager.initialize();
            // The splash is built with "home" and a 50 ms duration, and the test later waits for
            // home to appear.
            manager.addViewFactory(AppManager.SPLASH_VIEW, () -> new SplashView("home", null, Duration.millis(50)));
            manager.addViewFactory(AppManager.HOME_VIEW, View::new);
            manager.start(new Stage());
            // checked in the same FX step as the start, so the short pause cannot end first
            assertTrue(manager.getView() instanceof SplashView);
            // While the splash shows, the app bar is hidden, and it must be visible again once
            // home takes over.
            assertFalse(manager.getAppBar().isVisible());
            return manager;
        });
        waitUntil("home shows", () -> "home".equals(viewName(appManager)));
        assertTrue(fx(() -> appManager.getAppBar().isVisible()));
        // Once left, the splash view cannot be switched to again, and the switch gives an empty
        // result.
        assertTrue(fx(() -> appManager.switchView(AppManager.SPLASH_VIEW).isEmpty()));
    }
}
