/*
 * Tests the glass-pane layers of the example app: popups, menu popups, side popups, snackbars and
 * toasts. The record helper attaches lifecycle handlers to a layer and returns the list they fill.
 * The showAndWait helper calls record itself, shows the layer on the FX thread and polls until
 * SHOWN arrives. Each test then drives presses, back, hide or cancel and checks which layers are
 * still showing, the recorded event order and the toast queue.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.FxTest;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.layout.layer.MenuSidePopupView;
import com.gluonhq.charm.glisten.layout.layer.PopupView;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.impl.charm.glisten.application.GlassPaneHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayerTest extends FxTest {

    private AppManager appManager;

    @BeforeEach
    void start() {
        appManager = startExample();
    }

    /**
     * Every call adds a new set of handlers with its own list; the handlers fill the list on the
     * FX thread while waitUntil reads it from the test thread.
     */
    private static List<String> record(Layer layer) {
        List<String> events = new ArrayList<>();
        fx(() -> {
            for (var type : List.of(LifecycleEvent.SHOWING, LifecycleEvent.SHOWN, LifecycleEvent.HIDING, LifecycleEvent.HIDDEN)) {
                layer.addEventHandler(type, e -> events.add(type.getName()));
            }
        });
        return events;
    }

    private static void showAndWait(Layer layer) {
        List<String> events = record(layer);
        fx(layer::show);
        // Waits for SHOWN rather than SHOWING, so the layer has finished showing before the test
        // goes on.
        waitUntil("the layer has shown", () -> events.contains("SHOWN"));
    }

    @Test
    void popupShowsOnTheGlassPaneAndAutoHidesOnAPressOutsideIt() {
        Label content = new Label("popup");
        PopupView popup = fx(() -> new PopupView(appManager.getAppBar(), content));
        // A separate record keeps the full event sequence, apart from the handlers that
        // showAndWait adds.
        List<String> events = record(popup);
        showAndWait(popup);
        // The layer must be registered on the glass pane and placed in a scene.
        assertTrue(fx(() -> GlassPaneHelper.getLayers().contains(popup) && popup.getScene() != null));

        // A press inside the popup's content must not hide it.
        fx(() -> mouse(content, MouseEvent.MOUSE_PRESSED));
        assertTrue(fx(popup::isShowing));
        fx(() -> mouse(appManager.getView(), MouseEvent.MOUSE_PRESSED));
        waitUntil("the popup hides", () -> !popup.isShowing());
        // Each lifecycle event appears exactly once, in show then hide order, for the single show
        // and auto hide.
        assertEquals(List.of("SHOWING", "SHOWN", "HIDING", "HIDDEN"), events);

        // with auto hide off, a press outside leaves it showing
        fx(() -> popup.setAutoHide(false));
        showAndWait(popup);
        fx(() -> mouse(appManager.getView(), MouseEvent.MOUSE_PRESSED));
        assertTrue(fx(popup::isShowing));
    }

    @Test
    void clickingAMenuItemInAMenuPopupOrMenuSidePopupRunsItsActionAndHidesThePopup() {
        List<String> picked = new ArrayList<>();
        Menu menu = fx(() -> {
            Menu m = new Menu();
            for (String name : List.of("Copy", "Paste")) {
                MenuItem item = new MenuItem(name);
                // Each item records its own name, so the list shows which actions ran.
                item.setOnAction(e -> picked.add(name));
                m.getItems().add(item);
            }
            return m;
        });
        MenuPopupView popup = fx(() -> new MenuPopupView(appManager.getAppBar(), menu));
        MenuSidePopupView side = fx(() -> new MenuSidePopupView(menu));
        // Both popups share one menu and are shown and used in turn.
        for (Layer layer : List.of(popup, side)) {
            showAndWait(layer);
            fx(() -> layer.lookupAll(".label").stream()
                    .filter(n -> "Paste".equals(((Labeled) n).getText()))
                    .forEach(n -> mouse(n, MouseEvent.MOUSE_CLICKED)));
            waitUntil("the popup hides", () -> !layer.isShowing());
        }
        // One "Paste" per popup and no "Copy", so each click ran only the clicked item's action.
        assertEquals(List.of("Paste", "Paste"), picked);
    }

    @Test
    void backAndHideCloseOnlyTheTopLayerUnlessAllLayersAreToBeHidden() {
        SidePopupView side = fx(() -> new SidePopupView(new Label("side")));
        PopupView popup = fx(() -> new PopupView(appManager.getAppBar(), new Label("popup")));
        showAndWait(side);
        // back closes the side popup, not the view
        fx(appManager::back);
        waitUntil("the side popup hides", () -> !side.isShowing());
        // Back was taken up by the side popup, so the view stays home.
        assertEquals("home", fx(() -> appManager.findViewName(appManager.getView())));

        showAndWait(side);
        showAndWait(popup);
        // Hiding the top popup leaves the side popup below it showing.
        fx(popup::hide);
        waitUntil("the popup hides", () -> !popup.isShowing());
        assertTrue(fx(side::isShowing));

        showAndWait(popup);
        fx(() -> GlassPaneHelper.setHideAllLayers(true));
        try {
            fx(popup::hide);
            waitUntil("the layer below hides too", () -> !popup.isShowing() && !side.isShowing());
        } finally {
            // The flag is set through a static helper, so it is reset in finally to keep it from
            // reaching later tests.
            fx(() -> GlassPaneHelper.setHideAllLayers(false));
        }
    }

    @Test
    void snackbarsQueueUntilTheOneShownGoesAndToastsHideAfterTheirDuration() throws Exception {
        Snackbar first = new Snackbar("first");
        Snackbar second = new Snackbar("second");
        List<String> events = new ArrayList<>();
        SnackbarLayer layer = fx(() -> {
            first.show();
            // The second snackbar is shown while the first is up, so it has to wait in the queue.
            second.show();
            SnackbarLayer l = (SnackbarLayer) GlassPaneHelper.getLayers().stream()
                    .filter(SnackbarLayer.class::isInstance).findFirst().get();
            l.addEventHandler(LifecycleEvent.SHOWN, e -> events.add("SHOWN"));
            return l;
        });
        // A single label is reused, so the second snackbar appears as a change of its text.
        Label label = fx(() -> (Label) layer.lookup(".snackbar > .label"));
        assertEquals("first", fx(label::getText));
        waitUntil("the first snackbar has shown", () -> !events.isEmpty());
        fx(first::cancel);
        // Cancelling the first must bring up the second on the same layer.
        waitUntil("the second snackbar shows", () -> "second".equals(label.getText()) && layer.isShowing());
        fx(second::cancel);

        Toast toast = new Toast("toast", Duration.millis(100));
        // shown and checked in one FX step, so the short pause cannot end first
        Layer toastView = fx(() -> {
            toast.show();
            Layer view = GlassPaneHelper.getLayers().stream().filter(ToastView.class::isInstance).findFirst().get();
            assertTrue(view.isShowing());
            return view;
        });
        // The 100 ms toast must hide by itself.
        waitUntil("the toast hides", () -> !toastView.isShowing());

        // cancelling the shown toast shows the next queued one once it has faded out
        Toast shown = new Toast("shown", Duration.seconds(5));
        Toast next = new Toast("next", Duration.seconds(5));
        Toast last = new Toast("last", Duration.seconds(5));
        fx(() -> {
            shown.show();
            next.show();
            last.show();
        });
        // The pause lets "shown" come up before it is cancelled, and the later second lets its
        // fade out finish so the next toast can show.
        Thread.sleep(600);
        fx(shown::cancel);
        Thread.sleep(1000);
        try {
            assertEquals("next", fx(() -> ((Label) toastView.lookup(".label")).getText()));
            // Only "last" is still pending after "next" took the view.
            assertTrue(fx(() -> toastView.isShowing() && Toast.pendingToasts.equals(List.of(last))));
        } finally {
            // Cancels the remaining toasts so that no queued toast carries over into later tests.
            fx(() -> {
                last.cancel();
                next.cancel();
            });
        }
    }
}
