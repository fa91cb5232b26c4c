package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.FxTest;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.control.skin.GlistenButtonSkin;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.impl.charm.glisten.application.GlassPaneHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TouchPoint;
import javafx.scene.shape.Circle;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControlsTest extends FxTest {

    private AppManager appManager;

    @BeforeEach
    void start() {
        appManager = startExample();
    }

    /** Puts the node in the middle of the home view and lays the scene out. */
    private <N extends Node> N show(N node) {
        fx(() -> {
            ((View) appManager.getView()).setCenter(node);
            node.getScene().getRoot().applyCss();
            node.getScene().getRoot().layout();
        });
        return node;
    }

    private static List<String> texts(Parent parent, String selector) {
        return parent.lookupAll(selector).stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
    }

    @Test
    void appBarShowsTitleNavIconActionItemsAndAnOverflowMenu() {
        AppBar appBar = appManager.getAppBar();
        Button action = new Button("act");
        AtomicReference<String> picked = new AtomicReference<>();
        fx(() -> {
            appBar.getActionItems().add(action);
            MenuItem item = new MenuItem("Settings");
            item.setOnAction(e -> picked.set("Settings"));
            appBar.getMenuItems().add(item);
        });
        assertEquals(List.of("Home"), fx(() -> texts(appBar, ".title-box > .label")));
        assertTrue(fx(() -> appBar.lookup(".nav-area").lookup(".button") == appBar.getNavIcon()));
        assertTrue(fx(() -> appBar.lookup(".action-items").lookupAll(".button").contains(action)));

        AtomicReference<Node> shown = new AtomicReference<>();
        fx(() -> {
            appManager.getGlassPane().addEventHandler(LifecycleEvent.SHOWN, e -> shown.set((Node) e.getTarget()));
            ((Button) appBar.lookup(".app-bar-overflow-button > .button")).fire();
        });
        waitUntil("the overflow menu shows", () -> shown.get() != null);
        assertTrue(fx(() -> texts((Parent) shown.get(), ".label").contains("Settings")));
        fx(() -> shown.get().lookupAll(".label").stream()
                .filter(n -> "Settings".equals(((Labeled) n).getText()))
                .forEach(n -> mouse(n, MouseEvent.MOUSE_CLICKED)));
        assertEquals("Settings", picked.get());
        waitUntil("the overflow menu hides", () -> GlassPaneHelper.getLayers().stream().noneMatch(layer -> layer.isShowing()));
    }

    @Test
    void bottomNavigationSelectsOneButtonAndSwitchesContent() {
        Label content = new Label("one");
        BottomNavigationButton one = new BottomNavigationButton("One", null, e -> content.setText("one"));
        BottomNavigationButton two = new BottomNavigationButton("Two", null, e -> content.setText("two"));
        BottomNavigation navigation = new BottomNavigation();
        fx(() -> navigation.getActionItems().addAll(one, two));
        show(navigation);
        assertTrue(fx(one::isSelected));

        fx(two::fire);
        assertEquals("two", content.getText());
        assertTrue(fx(two::isSelected));
        assertFalse(fx(one::isSelected));
    }

    @Test
    void autoCompleteOffersResultsForTypedTextAndPicksOne() {
        AutoCompleteTextField<String> field = new AutoCompleteTextField<>();
        fx(() -> {
            field.setCompleterWaitDuration(Duration.millis(10));
            field.setCompleter(text -> List.of("Anna", "Annie", "Bob").stream()
                    .filter(name -> name.startsWith(text)).collect(Collectors.toList()));
        });
        show(field);
        TextField inner = fx(() -> (TextField) field.lookupAll(".text-field").stream()
                .filter(n -> n != field).findFirst().orElseThrow());
        fx(() -> {
            inner.requestFocus();
            inner.setText("Ann");
        });
        waitUntil("the suggestions show", () -> GlassPaneHelper.getLayers().stream()
                .anyMatch(layer -> layer.isShowing() && layer.lookup(".popup-content") != null));
        Parent results = fx(() -> (Parent) GlassPaneHelper.getLayers().stream()
                .map(layer -> layer.lookup(".popup-content")).filter(n -> n != null).findFirst().orElseThrow());
        assertEquals(List.of("Anna", "Annie"), fx(() -> texts(results, ".label")));

        fx(() -> mouse(results.getChildrenUnmodifiable().get(1), MouseEvent.MOUSE_PRESSED));
        assertEquals("Annie", fx(field::getValue));
        assertEquals("Annie", fx(field::getText));
    }

    @Test
    void charmListViewShowsAHeaderRowBeforeEachGroup() {
        CharmListView<String, String> list = new CharmListView<>(FXCollections.observableArrayList("Bob", "Anna", "Bea", "Al"));
        fx(() -> list.setHeadersFunction(name -> name.substring(0, 1)));
        show(list);
        // grouped by header, items keeping their order within a group
        assertEquals(List.of("Anna", "Anna", "Al", "Bob", "Bob", "Bea"), fx(() -> List.copyOf(list.getHeadersList())));
        waitUntil("the rows are laid out", () -> texts(list, ".list-cell").containsAll(List.of("A", "B", "Anna", "Bob")));
    }

    @Test
    void pullingTheListDownPastTheThresholdRunsTheRefreshHandler() throws Exception {
        CharmListView<String, String> list = new CharmListView<>(FXCollections.observableArrayList("a", "b"));
        AtomicReference<Thread> refreshedOn = new AtomicReference<>();
        fx(() -> list.setOnPullToRefresh(e -> refreshedOn.set(Thread.currentThread())));
        show(list);
        Node flow = fx(() -> list.lookup(".virtual-flow"));
        fx(() -> {
            touch(flow, TouchEvent.TOUCH_PRESSED);
            flow.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 1, 1, 1, 1, false, false, false, false, true, false,
                    0, 100, 0, 100, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 1, null));
            touch(flow, TouchEvent.TOUCH_RELEASED);
        });
        waitUntil("the refresh ran and its indicator went", () -> refreshedOn.get() != null && !list.isRefreshIndicatorVisible());
        assertFalse(refreshedOn.get().getName().contains("FX Application"));

        // a short pull does not refresh
        refreshedOn.set(null);
        fx(() -> {
            touch(flow, TouchEvent.TOUCH_PRESSED);
            touch(flow, TouchEvent.TOUCH_RELEASED);
        });
        Thread.sleep(200);
        assertNull(refreshedOn.get());
    }

    private static void touch(Node node, javafx.event.EventType<TouchEvent> type) {
        TouchPoint point = new TouchPoint(1, type == TouchEvent.TOUCH_PRESSED ? TouchPoint.State.PRESSED : TouchPoint.State.RELEASED,
                1, 1, 1, 1, node, null);
        node.fireEvent(new TouchEvent(type, point, List.of(point), 1, false, false, false, false));
    }

    @Test
    void cardPaneShowsEachItemInACardCell() {
        CardPane<String> cards = new CardPane<>();
        fx(() -> cards.getItems().addAll("first", "second"));
        show(cards);
        waitUntil("the cards are laid out", () -> texts(cards, ".card-cell").containsAll(List.of("first", "second")));
    }

    @Test
    void avatarPaneShowsTheContentOfTheClickedAvatar() {
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a", "b"));
        fx(() -> {
            pane.setAvatarFactory(item -> {
                Avatar avatar = new Avatar();
                avatar.setId("avatar-" + item);
                return avatar;
            });
            pane.setContentFactory(item -> new Label("content " + item));
        });
        show(new javafx.scene.layout.VBox(pane));
        fx(() -> mouse(pane.lookup("#avatar-b"), MouseEvent.MOUSE_CLICKED));
        assertEquals("b", fx(pane::getValue));
        assertTrue(fx(pane::isExpanded));
        waitUntil("the content shows", () -> texts(pane, ".content").equals(List.of("content b")));
    }

    @Test
    void toggleButtonGroupKeepsOneSelectionInSingleModeOnly() {
        ToggleButton a = new ToggleButton("a");
        ToggleButton b = new ToggleButton("b");
        ToggleButtonGroup group = new ToggleButtonGroup(a, b);
        show(group);
        fx(() -> {
            a.setSelected(true);
            b.setSelected(true);
        });
        assertFalse(a.isSelected());
        assertTrue(b.isSelected());

        fx(() -> {
            group.setSelectionType(SelectionMode.MULTIPLE);
            a.setSelected(true);
        });
        assertTrue(a.isSelected() && b.isSelected());
    }

    @Test
    void textAreaEditsTheControlsText() {
        TextArea area = show(new TextArea("Some text"));
        javafx.scene.control.TextArea inner = fx(() -> (javafx.scene.control.TextArea) area.lookup(".text-area"));
        assertEquals("Some text", inner.getText());
        fx(() -> { inner.appendText(" more"); });
        assertEquals("Some text more", fx(area::getText));
    }

    @Test
    void buttonsRippleFromThePressPoint() {
        Button button = show(new Button("press"));
        assertInstanceOf(GlistenButtonSkin.class, fx(button::getSkin));
        Circle ripple = fx(() -> (Circle) button.lookup(".ripple"));
        fx(() -> mouse(button, MouseEvent.MOUSE_PRESSED));
        waitUntil("the ripple spreads", () -> ripple.getRadius() > 0 && ripple.getOpacity() > 0);
        waitUntil("the ripple fades", () -> ripple.getOpacity() == 0);
    }
}
