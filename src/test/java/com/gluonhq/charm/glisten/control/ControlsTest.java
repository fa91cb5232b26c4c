/*
 * Exercises Glisten controls inside the running example application. Each test places a control in
 * the centre of the home view with show, then checks what its skin builds through CSS lookups and
 * how it reacts to synthetic mouse, touch and scroll events. Popups are found as glass pane
 * layers, either through a SHOWN handler on the glass pane or through GlassPaneHelper.getLayers.
 * Results that appear later are polled with waitUntil. Fixed sleeps are used where a test must
 * show that something does not happen, or that a late change has settled. Reads and writes on the
 * scene go through fx, whose return value carries results out.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.FxTest;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.control.skin.AvatarPaneSkin;
import com.gluonhq.charm.glisten.control.skin.BottomNavigationSkin;
import com.gluonhq.charm.glisten.control.skin.GlistenButtonSkin;
import com.gluonhq.charm.glisten.control.skin.ProgressIndicatorSkin;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.GlistenStyleClasses;
import com.gluonhq.impl.charm.glisten.application.GlassPaneHelper;
import com.gluonhq.impl.charm.glisten.control.RefreshIndicator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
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
import javafx.scene.control.ScrollToEvent;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TouchPoint;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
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
        // startExample runs before each test, and show later casts the manager's current view to
        // View.
        appManager = startExample();
    }

    /** Puts the node in the middle of the home view and lays the scene out. */
    private <N extends Node> N show(N node) {
        // Applying CSS to and laying out the whole scene root makes the control's skin build its
        // children and take sizes, so the lookups and size checks that follow can find them
        // without waiting.
        fx(() -> {
            ((View) appManager.getView()).setCenter(node);
            node.getScene().getRoot().applyCss();
            node.getScene().getRoot().layout();
        });
        // Returns the same node, so a caller can create, show and keep it in one expression.
        return node;
    }

    private static List<String> texts(Parent parent, String selector) {
        // Every node the selector matches is cast to Labeled, so a selector that reaches other
        // node types throws ClassCastException.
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
        // The label under the title box must read Home, the title the example gives its home view.
        assertEquals(List.of("Home"), fx(() -> texts(appBar, ".title-box > .label")));
        assertTrue(fx(() -> appBar.lookup(".nav-area").lookup(".button") == appBar.getNavIcon()));
        assertTrue(fx(() -> appBar.lookup(".action-items").lookupAll(".button").contains(action)));

        AtomicReference<Node> shown = new AtomicReference<>();
        fx(() -> {
            // Records the target of whichever layer shows next, here the overflow menu opened by
            // the button fired below.
            appManager.getGlassPane().addEventHandler(LifecycleEvent.SHOWN, e -> shown.set((Node) e.getTarget()));
            ((Button) appBar.lookup(".app-bar-overflow-button > .button")).fire();
        });
        waitUntil("the overflow menu shows", () -> shown.get() != null);
        assertTrue(fx(() -> texts((Parent) shown.get(), ".label").contains("Settings")));
        // Clicking the label carrying Settings must run that menu item's action.
        fx(() -> shown.get().lookupAll(".label").stream()
                .filter(n -> "Settings".equals(((Labeled) n).getText()))
                .forEach(n -> mouse(n, MouseEvent.MOUSE_CLICKED)));
        assertEquals("Settings", picked.get());
        // The menu hides itself after the pick, leaving no layer showing.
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
        // After show, the first button is selected without any click.
        assertTrue(fx(one::isSelected));

        Paint unselected = fx(() -> two.getTextFill());
        assertFalse(unselected.equals(fx(() -> one.getTextFill())));

        fx(two::fire);
        assertEquals("two", content.getText());
        assertTrue(fx(two::isSelected));
        assertFalse(fx(one::isSelected));
        // the selected button stands out from the others
        fx(() -> navigation.applyCss());
        // Once one is deselected, its text fill equals the fill two had while unselected.
        assertEquals(unselected, fx(() -> one.getTextFill()));
        assertFalse(unselected.equals(fx(() -> two.getTextFill())));

        // shifting: the selected button is the wide one, at once
        fx(() -> navigation.setType(BottomNavigation.Type.SHIFTING));
        // In the shifting type the selected button becomes wider than the others; the width is
        // polled because it need not change in the same step.
        waitUntil("the selected button widens", () -> two.getWidth() > one.getWidth());
        fx(one::fire);
        waitUntil("the new selection widens", () -> one.getWidth() > two.getWidth());

        // replacing the items shows the new ones only, and a replaced skin no longer acts on a selection
        BottomNavigationButton three = new BottomNavigationButton("Three", null, e -> content.setText("three"));
        fx(() -> navigation.getActionItems().setAll(one, three));
        // setAll also replaces the children: two is gone, and only one and three remain, in that
        // order.
        assertEquals(List.of(one, three), fx(() -> List.copyOf(navigation.getChildrenUnmodifiable())));
        fx(() -> {
            // A new skin is set before three fires, and one must then end up unselected.
            navigation.setSkin(new BottomNavigationSkin(navigation));
            three.fire();
        });
        assertFalse(fx(one::isSelected));
    }

    @Test
    void autoCompleteOffersResultsForTypedTextAndPicksOne() throws Exception {
        AutoCompleteTextField<String> field = new AutoCompleteTextField<>();
        List<String> searched = new CopyOnWriteArrayList<>();
        fx(() -> {
            // The 10 ms wait keeps the delay before a search short for the test.
            field.setCompleterWaitDuration(Duration.millis(10));
            // The completer logs each text it is called with, then returns the names that start
            // with it: "Ann" gives Anna and Annie but not Bob.
            field.setCompleter(text -> searched.add(text) ? List.of("Anna", "Annie", "Bob").stream()
                    .filter(name -> name.startsWith(text)).collect(Collectors.toList()) : null);
        });
        show(field);
        // lookupAll includes the field itself when it matches .text-field, so the inner editor is
        // taken as the first match that is not the field.
        TextField inner = fx(() -> (TextField) field.lookupAll(".text-field").stream()
                .filter(n -> n != field).findFirst().orElseThrow());
        fx(() -> {
            inner.requestFocus();
            inner.setText("Ann");
        });
        // The suggestions show in a glass pane layer that holds a node with the popup-content
        // style class.
        waitUntil("the suggestions show", () -> GlassPaneHelper.getLayers().stream()
                .anyMatch(layer -> layer.isShowing() && layer.lookup(".popup-content") != null));
        Parent results = fx(() -> (Parent) GlassPaneHelper.getLayers().stream()
                .map(layer -> layer.lookup(".popup-content")).filter(n -> n != null).findFirst().orElseThrow());
        assertEquals(List.of("Anna", "Annie"), fx(() -> texts(results, ".label")));

        // Pressing the second suggestion row picks Annie, which becomes both the value and the
        // text.
        fx(() -> mouse(results.getChildrenUnmodifiable().get(1), MouseEvent.MOUSE_PRESSED));
        assertEquals("Annie", fx(field::getValue));
        assertEquals("Annie", fx(field::getText));
        // the text set by the pick starts no new search
        Thread.sleep(300);
        // The sleep gives any search started by the picked text time to run, so its absence from
        // searched proves the pick started none.
        assertEquals(List.of("Ann"), searched);
    }

    @Test
    void charmListViewShowsAHeaderRowBeforeEachGroup() {
        CharmListView<String, String> list = new CharmListView<>(FXCollections.observableArrayList("Bob", "Anna", "Bea", "Al"));
        fx(() -> list.setHeadersFunction(name -> name.substring(0, 1)));
        show(list);
        // grouped by header, items keeping their order within a group
        assertEquals(List.of("Anna", "Anna", "Al", "Bob", "Bob", "Bea"), fx(() -> List.copyOf(list.getHeadersList())));
        // In the headers list each group is preceded by an extra entry repeating its first item,
        // standing for its header row: A holds Anna and Al, and B holds Bob and Bea, in their
        // original order. The rows show header cells with the letters A and B.
        waitUntil("the rows are laid out", () -> texts(list, ".list-cell").containsAll(List.of("A", "B", "Anna", "Bob")));

        // with the floating header, scrolling to an entry shows the row above it, and the first row for the first
        List<Object> scrolledTo = new ArrayList<>();
        fx(() -> {
            // The inner list view is the first .list-view match other than the CharmListView
            // itself, and its scroll-to-top events reveal which index was scrolled to.
            list.lookupAll(".list-view").stream().filter(n -> n != list).findFirst().orElseThrow()
                    .addEventHandler(ScrollToEvent.scrollToTopIndex(), e -> scrolledTo.add(e.getScrollTarget()));
            list.scrollTo("Bea");
            list.scrollTo("Anna");
        });
        // In the headers list Bea sits at 5 and Anna at 1, and with the floating header each
        // scroll aims one row up, at 4 and at 0.
        assertEquals(List.of(4, 0), scrolledTo);
    }

    /** The texts of the list's rows shown, in order. */
    private static List<String> rows(CharmListView<?, ?> list) {
        // Cells are reused and are not found in index order, so only visible, non-empty ListCells
        // are kept and then sorted by index to read the rows top to bottom.
        return list.lookupAll(".list-cell").stream()
                .filter(n -> n instanceof ListCell && n.isVisible() && !((ListCell<?>) n).isEmpty())
                .map(n -> (ListCell<?>) n)
                .sorted(Comparator.comparingInt(ListCell::getIndex))
                .map(ListCell::getText).collect(Collectors.toList());
    }

    @Test
    void charmListViewUpdatesRowsAndHeadersWhenItemsAreAddedAndRemoved() {
        CharmListView<String, Character> list = new CharmListView<>();
        fx(() -> {
            list.getItems().addAll("Banana", "Apple", "Cherry", "Avocado", "Blueberry");
            list.setHeadersFunction(s -> s.charAt(0));
            // With the comparator set, items are sorted within each header group, giving Apple
            // before Avocado and Banana before Blueberry.
            list.setComparator(String::compareTo);
        });
        show(list);
        waitUntil("the rows are laid out", () -> rows(list).equals(
                List.of("A", "Apple", "Avocado", "B", "Banana", "Blueberry", "C", "Cherry")));
        fx(() -> {
            list.getItems().add("Cranberry");
            list.getItems().remove("Banana");
            list.getItems().remove("Blueberry");
        });
        // Once both B items are gone the B header row goes too, and Cranberry joins C after
        // Cherry.
        waitUntil("the rows follow", () -> rows(list).equals(List.of("A", "Apple", "Avocado", "C", "Cherry", "Cranberry")));
    }

    @Test
    void pullingTheListDownPastTheThresholdRunsTheRefreshHandler() throws Exception {
        CharmListView<String, String> list = new CharmListView<>(FXCollections.observableArrayList("a", "b"));
        AtomicReference<Thread> refreshedOn = new AtomicReference<>();
        // The handler records its thread, so the test can check that it did not run on the FX
        // application thread.
        fx(() -> list.setOnPullToRefresh(e -> refreshedOn.set(Thread.currentThread())));
        show(list);
        Node flow = fx(() -> list.lookup(".virtual-flow"));
        fx(() -> {
            touch(flow, TouchEvent.TOUCH_PRESSED);
            // A direct touch scroll of 100 pixels, with deltaY and totalDeltaY both 100 and one
            // touch point, sent between the press and the release.
            flow.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 1, 1, 1, 1, false, false, false, false, true, false,
                    0, 100, 0, 100, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 1, null));
            touch(flow, TouchEvent.TOUCH_RELEASED);
        });
        // The indicator must also have gone, so the wait covers both the handler and the
        // indicator's removal.
        waitUntil("the refresh ran and its indicator went", () -> refreshedOn.get() != null && !list.isRefreshIndicatorVisible());
        assertFalse(refreshedOn.get().getName().contains("FX Application"));

        // a short pull does not refresh
        refreshedOn.set(null);
        // A press and release with no scroll in between is a pull below the threshold.
        fx(() -> {
            touch(flow, TouchEvent.TOUCH_PRESSED);
            touch(flow, TouchEvent.TOUCH_RELEASED);
        });
        // The sleep gives any refresh time to start before the check that none ran.
        Thread.sleep(200);
        assertNull(refreshedOn.get());
    }

    private static void touch(Node node, javafx.event.EventType<TouchEvent> type) {
        // Builds one touch point with id 1 at (1, 1), targeted at the node, whose state matches
        // the event type: PRESSED for a press and RELEASED otherwise.
        TouchPoint point = new TouchPoint(1, type == TouchEvent.TOUCH_PRESSED ? TouchPoint.State.PRESSED : TouchPoint.State.RELEASED,
                1, 1, 1, 1, node, null);
        // The event carries that point as its only touch, with a count of 1 and no modifier keys.
        node.fireEvent(new TouchEvent(type, point, List.of(point), 1, false, false, false, false));
    }

    @Test
    void cardPaneShowsEachItemInACardCell() {
        CardPane<String> cards = new CardPane<>();
        fx(() -> cards.getItems().addAll("first", "second"));
        show(cards);
        // The card cells are polled for, since they need not exist right after show.
        waitUntil("the cards are laid out", () -> texts(cards, ".card-cell").containsAll(List.of("first", "second")));
        fx(() -> cards.getItems().clear());
        waitUntil("the cards go", () -> !texts(cards, ".card-cell").contains("first"));
    }

    @Test
    void avatarPaneShowsTheContentOfTheClickedAvatar() throws Exception {
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a", "b"));
        fx(() -> {
            // Each avatar gets the id avatar- followed by its item, which the clicks below look
            // up.
            pane.setAvatarFactory(item -> {
                Avatar avatar = new Avatar();
                avatar.setId("avatar-" + item);
                return avatar;
            });
            pane.setContentFactory(item -> new Label("content " + item));
        });
        AtomicInteger exits = new AtomicInteger();
        // Counts runs of the exit action, which must stay at zero through expanding and
        // collapsing.
        fx(() -> pane.setExitAction(exits::incrementAndGet));
        show(new VBox(pane));
        // the avatars arrive first
        Thread.sleep(400);
        // The pause above lets the avatars be created before one is clicked.
        fx(() -> mouse(pane.lookup("#avatar-b"), MouseEvent.MOUSE_CLICKED));
        // A click selects b and expands the pane at once, while the content label follows later.
        assertEquals("b", fx(pane::getValue));
        assertTrue(fx(pane::isExpanded));
        waitUntil("the content shows", () -> texts(pane, ".content").equals(List.of("content b")));

        // clicking b again collapses the pane; clicking a then shows a's content alone
        fx(() -> mouse(pane.lookup("#avatar-b"), MouseEvent.MOUSE_CLICKED));
        waitUntil("the content goes", () -> texts(pane, ".content").isEmpty());
        // Right after a is clicked, in the same step, no content is shown yet; a's content arrives
        // afterwards.
        assertEquals(List.of(), fx(() -> {
            mouse(pane.lookup("#avatar-a"), MouseEvent.MOUSE_CLICKED);
            return texts(pane, ".content");
        }));
        waitUntil("a's content shows", () -> texts(pane, ".content").contains("content a"));
        // The pause lets any late content settle, so the check proves that a's content stays
        // alone.
        Thread.sleep(400);
        assertEquals(List.of("content a"), fx(() -> texts(pane, ".content")));
        // so does the last of two avatars clicked in quick succession
        fx(() -> {
            mouse(pane.lookup("#avatar-b"), MouseEvent.MOUSE_CLICKED);
            mouse(pane.lookup("#avatar-a"), MouseEvent.MOUSE_CLICKED);
        });
        Thread.sleep(400);
        assertEquals(List.of("content a"), fx(() -> texts(pane, ".content")));

        // the exit action runs on the way up only
        assertEquals(0, exits.get());
        // The exit action runs only when the skin is asked to animate up, and then exactly once.
        fx(() -> ((AvatarPaneSkin<?>) pane.getSkin()).requestAnimateUp());
        waitUntil("the exit action runs", () -> exits.get() == 1);
    }

    @Test
    void toggleButtonGroupKeepsOneSelectionInSingleModeOnly() {
        ToggleButton a = new ToggleButton("a");
        ToggleButton b = new ToggleButton("b");
        ToggleButtonGroup group = new ToggleButtonGroup(a, b);
        show(group);
        // In the default single mode, selecting b deselects a.
        fx(() -> {
            a.setSelected(true);
            b.setSelected(true);
        });
        assertFalse(a.isSelected());
        assertTrue(b.isSelected());

        fx(() -> {
            // Multiple mode lets both buttons stay selected.
            group.setSelectionType(SelectionMode.MULTIPLE);
            a.setSelected(true);
        });
        assertTrue(a.isSelected() && b.isSelected());

        // a button kept by a replacement of the toggles is removed cleanly later and then leaves the group alone
        ToggleButton c = new ToggleButton("c");
        fx(() -> {
            group.setSelectionType(SelectionMode.SINGLE);
            // a is kept by the setAll replacement and then removed, after which toggling a must
            // not touch b's selection.
            group.getToggles().setAll(a, b, c);
            group.getToggles().remove(a);
            a.setSelected(false);
            a.setSelected(true);
        });
        assertTrue(b.isSelected());
        // c, still in the group, deselects b in single mode.
        fx(() -> c.setSelected(true));
        assertFalse(b.isSelected());
    }

    @Test
    void textAreaEditsTheControlsText() {
        TextArea area = show(new TextArea("Some text"));
        // The Glisten TextArea holds a standard JavaFX TextArea with the text-area style class,
        // and edits made there must show in the outer control's text.
        javafx.scene.control.TextArea inner = fx(() -> (javafx.scene.control.TextArea) area.lookup(".text-area"));
        assertEquals("Some text", inner.getText());
        fx(() -> { inner.appendText(" more"); });
        assertEquals("Some text more", fx(area::getText));
    }

    @Test
    void buttonsRippleFromThePressPoint() {
        Button button = show(new Button("press"));
        // Once shown, a plain Button gets the GlistenButtonSkin.
        assertInstanceOf(GlistenButtonSkin.class, fx(button::getSkin));
        // The skin's ripple is a Circle with the ripple style class.
        Circle ripple = fx(() -> (Circle) button.lookup(".ripple"));
        fx(() -> mouse(button, MouseEvent.MOUSE_PRESSED));
        // A press first grows the ripple and makes it visible, then it fades back to opacity 0.
        waitUntil("the ripple spreads", () -> ripple.getRadius() > 0 && ripple.getOpacity() > 0);
        waitUntil("the ripple fades", () -> ripple.getOpacity() == 0);
    }

    @Test
    void dropdownButtonShowsEveryItemWholeInItsPopupAndSelectsTheClickedOne() {
        DropdownButton dropdown = new DropdownButton();
        AtomicReference<String> picked = new AtomicReference<>();
        fx(() -> {
            for (String size : List.of("Small", "Medium", "Large")) {
                MenuItem item = new MenuItem(size);
                item.setOnAction(e -> picked.set(size));
                dropdown.getItems().add(item);
            }
        });
        show(new VBox(dropdown));
        // With no click, the first item is selected, and the arrow is laid out with a width.
        assertEquals("Small", fx(() -> dropdown.getSelectedItem().getText()));
        assertTrue(fx(() -> dropdown.lookup(".arrow").getLayoutBounds().getWidth() > 0));

        AtomicReference<Parent> shown = new AtomicReference<>();
        fx(() -> {
            appManager.getGlassPane().addEventHandler(LifecycleEvent.SHOWN, e -> shown.set((Parent) e.getTarget()));
            // A press on the container opens the popup, and the glass pane's SHOWN handler
            // captures the layer it appears in.
            mouse(dropdown.lookup(".container"), MouseEvent.MOUSE_PRESSED);
        });
        waitUntil("the menu shows", () -> shown.get() != null);
        Parent menu = fx(() -> (Parent) shown.get().lookup(".menu"));
        List<Label> items = fx(() -> menu.lookupAll(".label").stream().map(n -> (Label) n).collect(Collectors.toList()));
        assertEquals(List.of("Small", "Medium", "Large"), fx(() -> items.stream().map(Label::getText).collect(Collectors.toList())));
        // A width at least the preferred width means a label is not cut short, and its bounds
        // mapped into the menu must lie inside the menu.
        for (Label item : items) {
            // on one line, and inside the popup
            assertTrue(fx(() -> item.getWidth() >= item.prefWidth(-1)), item.getText());
            assertTrue(fx(() -> menu.getLayoutBounds().contains(menu.sceneToLocal(item.localToScene(item.getLayoutBounds())))), item.getText());
        }

        fx(() -> mouse(items.get(2), MouseEvent.MOUSE_CLICKED));
        assertEquals("Large", picked.get());
        assertEquals("Large", fx(() -> dropdown.getSelectedItem().getText()));
        // The dropdown itself then shows only the picked item's label.
        assertEquals(List.of("Large"), fx(() -> texts(dropdown, ".label")));
        waitUntil("the menu hides", () -> !((Layer) shown.get()).isShowing());

        // items set again, the same ones, show once each
        fx(() -> {
            // Setting the same items again and reopening must not duplicate them; the check reads
            // the menu node found on the first opening.
            dropdown.getItems().setAll(List.copyOf(dropdown.getItems()));
            mouse(dropdown.lookup(".container"), MouseEvent.MOUSE_PRESSED);
        });
        waitUntil("the menu shows", () -> ((Layer) shown.get()).isShowing());
        assertEquals(List.of("Small", "Medium", "Large"), fx(() -> texts(menu, ".label")));
    }

    @Test
    void onlyADeletableChipShowsACrossThatRunsItsDeleteAction() {
        Chip plain = new Chip("Bob");
        Chip deletable = new Chip("Alice", true);
        AtomicReference<Object> deleted = new AtomicReference<>();
        fx(() -> deletable.setOnDeleteAction(e -> deleted.set(e.getSource())));
        show(new VBox(plain, deletable));
        // Only a chip made deletable has a node with the cross style class, and that node has a
        // non-zero size.
        assertNull(fx(() -> plain.lookup(".cross")));
        Node cross = fx(() -> deletable.lookup(".cross"));
        assertTrue(fx(() -> cross.getLayoutBounds().getWidth() > 0 && cross.getLayoutBounds().getHeight() > 0));

        fx(() -> mouse(cross, MouseEvent.MOUSE_PRESSED));
        // A press on the cross runs the delete action, with the chip as the event source.
        assertEquals(deletable, deleted.get());

        // a chip with a graphic and its cross gone is as wide as avatar and label, and as tall as the avatar
        Chip pictured = new Chip("Carol", true);
        fx(() -> pictured.setGraphic(blue()));
        show(new VBox(pictured));
        // Turning deletable off and showing the chip's VBox again lays the chip out without its
        // cross.
        show(fx(() -> {
            pictured.setDeletable(false);
            return (VBox) pictured.getParent();
        }));
        Node avatar = fx(() -> pictured.lookup(".avatar"));
        Node label = fx(() -> pictured.lookup(".label"));
        // The width is compared, within one pixel, to left inset + avatar preferred width + label
        // preferred width + right inset, which leaves no room for a cross.
        assertEquals(fx(() -> pictured.snappedLeftInset() + avatar.prefWidth(-1) + label.prefWidth(-1) + pictured.snappedRightInset()),
                fx(pictured::getWidth), 1);
        assertTrue(fx(() -> pictured.getHeight() >= avatar.prefHeight(-1)));
    }

    private static Image blue() {
        // Builds a 40 x 40 image filled pixel by pixel with opaque blue, so any pixel sampled
        // inside it is pure blue.
        WritableImage image = new WritableImage(40, 40);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                image.getPixelWriter().setColor(x, y, Color.BLUE);
            }
        }
        return image;
    }

    @Test
    void avatarsShowTheirImageInsideTheRing() {
        Avatar avatar = new Avatar(24, blue());
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a"));
        fx(() -> {
            pane.setAvatarFactory(item -> new Avatar(24, blue()));
            pane.setContentFactory(Label::new);
        });
        show(new VBox(avatar, pane));
        // Both the standalone avatar and the first avatar the pane builds are checked.
        for (Avatar shown : fx(() -> List.of(avatar, (Avatar) pane.lookupAll(".avatar").iterator().next()))) {
            // (24, 24) is the middle of a 48 x 48 avatar of size 24, so blue there means the image
            // is drawn inside the ring.
            Color middle = fx(() -> shown.snapshot(null, null).getPixelReader().getColor(24, 24));
            assertEquals(Color.BLUE, middle);
        }

        // a tall image still loading when the skin is made covers the circle once loaded
        Image tall = new Image(getClass().getResource("tall.png").toExternalForm(), true);
        Avatar loading = fx(() -> {
            Avatar a = new Avatar(24, tall);
            ((View) appManager.getView()).setCenter(a);
            // applyCss alone creates the skin now, before the image has loaded.
            a.applyCss();
            return a;
        });
        waitUntil("the image loads", () -> tall.getProgress() == 1 && tall.getHeight() == 30);
        Node view = fx(() -> loading.lookup(".image-view"));
        // Once the image has loaded with a height of 30, the image view must be scaled to at least
        // 48 x 48 so that it covers the circle.
        waitUntil("the image covers the circle", () -> view.getLayoutBounds().getWidth() >= 48 && view.getLayoutBounds().getHeight() >= 48);
    }

    @Test
    void expansionPanelButtonSwapsCollapsedAndExpandedContent() throws Exception {
        Label collapsed = new Label("collapsed");
        Label expanded = new Label("expanded");
        ExpansionPanel panel = new ExpansionPanel(collapsed, expanded);
        show(new ExpansionPanelContainer(panel));
        // While collapsed, only the collapsed node is in a scene.
        assertTrue(fx(() -> collapsed.getScene() != null && expanded.getScene() == null));

        Button expand = fx(() -> (Button) panel.lookup(".expand-button"));
        fx(expand::fire);
        // Expanding swaps the content at once.
        assertTrue(fx(() -> panel.isExpanded() && expanded.getScene() != null && collapsed.getScene() == null));
        // collapsing swaps the content back once the animation has run
        waitUntil("the animation ends", () -> !expand.isDisabled());
        // The button is fired again only once it is enabled, since it stays disabled while the
        // animation runs.
        fx(expand::fire);
        waitUntil("the panel collapses", () -> !panel.isExpanded() && collapsed.getScene() != null && expanded.getScene() == null);

        // expanded again while the collapse still runs, it stays expanded
        fx(() -> panel.setExpanded(true));
        waitUntil("the animation ends", () -> !expand.isDisabled());
        // After a full expand, a collapse followed at once by a re-expand must leave the expanded
        // content shown 500 ms later.
        fx(() -> {
            panel.setExpanded(false);
            panel.setExpanded(true);
        });
        Thread.sleep(500);
        assertTrue(fx(() -> expanded.getScene() != null && collapsed.getScene() == null));

        // an expanded panel shows its latest content only, and only its last button is the default one
        ExpansionPanel.ExpandedPanel details = new ExpansionPanel.ExpandedPanel();
        Button cancel = new Button("Cancel");
        Button ok = new Button("OK");
        fx(() -> {
            details.setContent(new Label("first"));
            details.setContent(new Label("latest"));
            details.getButtons().add(cancel);
            details.getButtons().add(ok);
        });
        // Setting content again replaces the first label, so only the latest one carries the
        // content style class.
        assertEquals(List.of("latest"), texts(details, ".content"));
        assertFalse(cancel.getStyleClass().contains("default-button"));
        // Only the last button added gets the default-button style class.
        assertTrue(ok.getStyleClass().contains("default-button"));
        fx(() -> details.setContent(null));
        assertEquals(List.of(), texts(details, ".content"));
    }

    @Test
    void progressBarAndIndicatorShowTheProgressAndAnimateWhileIndeterminate() throws Exception {
        ProgressBar bar = new ProgressBar();
        ProgressIndicator indicator = new ProgressIndicator();
        fx(() -> {
            bar.setPrefWidth(200);
            bar.setProgress(0.5);
            indicator.setProgress(0.3);
        });
        show(new VBox(bar, indicator));
        List<Node> bars = fx(() -> List.copyOf(bar.getChildrenUnmodifiable()));
        // Child 1 of the bar is taken as its filled part, and 0.5 of the preferred 200 gives 100.
        waitUntil("half the bar is filled", () -> bars.get(1).getLayoutBounds().getWidth() == 100);

        // a change while the indicator's opening animation runs is what the arc ends with
        Thread.sleep(300);
        // The pause before this lands the change to 0.8 while the indicator's opening animation
        // runs, and the longer pause after lets it finish.
        fx(() -> indicator.setProgress(0.8));
        Thread.sleep(2200);
        Arc arc = fx(() -> (Arc) indicator.lookup(".spinner"));
        // The arc length is negative, so 80% reads as -0.8 * 360 = -288 degrees.
        waitUntil("the arc ends at 80%", () -> Math.abs(arc.getLength() + 0.8 * 360) < 1e-6);

        fx(() -> {
            // -1 makes both indeterminate, and their positions are recorded just before so the
            // wait can see each of them move.
            bar.setProgress(-1);
            indicator.setProgress(-1);
        });
        double barX = fx(() -> bars.get(1).getLayoutX() + bars.get(1).getLayoutBounds().getWidth());
        double length = fx(arc::getLength);
        waitUntil("both move", () -> bars.get(1).getLayoutX() + bars.get(1).getLayoutBounds().getWidth() != barX
                && arc.getLength() != length);

        // a replaced skin stops its animation and no longer follows the indicator
        fx(() -> indicator.setSkin(new ProgressIndicatorSkin(indicator)));
        // The arc found earlier belongs to the replaced skin, and its length must not change over
        // 200 ms.
        double stopped = fx(arc::getLength);
        Thread.sleep(200);
        assertEquals(stopped, fx(arc::getLength));
        fx(() -> indicator.setProgress(0.5));

        // the refresh indicator hands its colour to its progress indicator
        RefreshIndicator refresh = new RefreshIndicator();
        // The -fx-color set on the refresh indicator must end up as its spinner's stroke; this is
        // polled since it need not apply at once.
        fx(() -> refresh.setStyle("-fx-color: #0a1b2c;"));
        show(refresh);
        waitUntil("the spinner takes the colour", () -> Color.web("#0a1b2c").equals(((Arc) refresh.lookup(".spinner")).getStroke()));
    }

    @Test
    void applyStyleClassAddsEachNamedClassOnce() {
        Label label = new Label();
        // one is named twice but added once, after the label class the Label starts with.
        GlistenStyleClasses.applyStyleClass(label, "one", "two", "one");
        assertEquals(List.of("label", "one", "two"), label.getStyleClass());
    }
}
