/*
 * Tests the dialog controls against the example app that is started before each test: the date and
 * time pickers, a full-screen dialog and an exception dialog. Most tests go through showAndWait,
 * which blocks in the dialog's own showAndWait. Meanwhile a step queued on the FX thread waits for
 * the dialog's layer to report SHOWN and then drives the dialog with synthetic mouse events or
 * button fires. That step records what it sees into a list and ends by firing a button, which lets
 * the blocking call return. The recorded list and the returned Optional are then compared with the
 * expected values.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.FxTest;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.glisten.application.GlassPaneHelper;
import com.gluonhq.impl.charm.glisten.util.ViewTools;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DialogTest extends FxTest {

    /**
     * Set anew before each test; the full-screen and exception tests read its current view and app
     * bar.
     */
    private AppManager appManager;

    @BeforeEach
    void start() {
        appManager = startExample();
    }

    /** Shows the dialog and waits for it; once its layer has shown, the step runs. */
    private static <T> Optional<T> showAndWait(Dialog<T> dialog, Runnable whenShown) {
        // The outer fx call runs on the FX thread, and dialog.showAndWait nests an event loop
        // there, so the runnable queued just before it runs only after the dialog has started
        // showing.
        return fx(() -> {
            Platform.runLater(() -> {
                var layers = GlassPaneHelper.getLayers();
                // The dialog's layer is taken to be the last one on the glass pane; an empty list
                // would throw here.
                Layer layer = layers.get(layers.size() - 1);
                // The step is tied to SHOWN rather than run at once, so it acts on content that
                // has finished showing.
                layer.addEventHandler(LifecycleEvent.SHOWN, e -> whenShown.run());
            });
            // Blocks until the dialog hides, so every step must close the dialog or the test never
            // returns.
            return dialog.showAndWait();
        });
    }

    /** Clicks the day's cell in the month pane on top, the last one in the calendar. */
    private static void clickDay(DatePicker picker, LocalDate date) {
        DateCell day = null;
        // Several month panes can hold the same date, so the loop keeps overwriting day and ends
        // with the last match, the pane on top.
        for (Node node : picker.getContent().lookupAll(".date-cell")) {
            DateCell cell = (DateCell) node;
            if (date.equals(cell.getItem())) {
                day = cell;
            }
        }
        mouse(day, MouseEvent.MOUSE_CLICKED);
    }

    /** Clicks the year's cell in the year view. */
    private static void clickYear(DatePicker picker, String year) {
        for (Node node : picker.getContent().lookupAll(".year-cell")) {
            // Years are matched by label text, so the year is passed as a string such as "1902";
            // every matching cell is clicked.
            if (year.equals(((Label) node.lookup(".label")).getText())) {
                mouse(node, MouseEvent.MOUSE_CLICKED);
            }
        }
    }

    @Test
    void datePickerReturnsTheDayPickedInItsCalendar() {
        DatePicker picker = fx(() -> new DatePicker(LocalDate.of(2020, 5, 17)));
        Optional<LocalDate> result = showAndWait(picker, () -> {
            // Index 1 of the buttons accepts, as the cancel and accept test also shows, so the
            // result is the clicked 20th and not the initial 17th.
            clickDay(picker, LocalDate.of(2020, 5, 20));
            ((Button) picker.getButtons().get(1)).fire();
        });
        assertEquals(Optional.of(LocalDate.of(2020, 5, 20)), result);
        assertFalse(fx(picker::isShowing));
    }

    /** The text fill of the labelled node, once the stylesheet has been applied again. */
    private static Paint fill(Node node) {
        // Styles from pseudo classes set by a click only reach textFill after the CSS pass, so the
        // root is restyled before reading.
        node.getScene().getRoot().applyCss();
        return ((Labeled) node).getTextFill();
    }

    @Test
    void datePickerShowsThePickedDayInACircleAndTheChosenYear() {
        DatePicker picker = fx(() -> new DatePicker(LocalDate.of(2024, 3, 10)));
        List<String> seen = new ArrayList<>();
        showAndWait(picker, () -> {
            clickDay(picker, LocalDate.of(2024, 3, 21));
            Node picked = picker.getContent().lookup(".picked");
            // The circle is a sibling of the picked label's parent, so the lookup goes up two
            // levels to find it.
            Circle circle = (Circle) picked.getParent().getParent().lookup(".circle");
            // a coloured circle with a number of another colour on it
            seen.add(!Color.BLACK.equals(circle.getFill()) + " " + !circle.getFill().equals(fill(picked)));
            // the list starts at its first years until it is shown
            clickYear(picker, "1902");
            // the list is laid out again with the chosen year marked, and only that one stands out
            picker.getContent().getScene().getRoot().layout();
            // Layout and CSS are both rerun so that the year cells' backgrounds reflect the new
            // selection before they are read.
            picker.getContent().getScene().getRoot().applyCss();
            for (Node node : picker.getContent().lookupAll(".year-cell")) {
                // Only a marked year has a background, so if exactly one year is marked, the list
                // gains exactly "1902" after "true true".
                if (((Region) node).getBackground() != null) {
                    seen.add(((Label) node.lookup(".label")).getText());
                }
            }
            // Index 0 cancels; the result is ignored because only the recorded list is checked.
            picker.getButtons().get(0).fire();
        });
        assertEquals(List.of("true true", "1902"), seen);
    }

    @Test
    void datePickerShowsTheMonthOfAYearPickedAfterMovingToAnotherMonth() {
        DatePicker picker = fx(() -> new DatePicker(LocalDate.of(2024, 3, 10)));
        List<String> seen = new ArrayList<>();
        showAndWait(picker, () -> {
            ((Button) picker.getContent().lookup(".navigation").lookupAll(".button").toArray()[1]).fire();
            // once the slide to April has run, 1902 is picked in the year view
            PauseTransition slide = new PauseTransition(Duration.millis(600));
            // The handler runs on the FX thread after 600 ms, while showAndWait is still blocked,
            // and it closes the dialog itself.
            slide.setOnFinished(e -> {
                clickYear(picker, "1902");
                // Reducing to the last label takes the month pane on top, as clickDay does for
                // cells.
                Node month = picker.getContent().lookupAll(".year-month-label").stream().reduce((a, b) -> b).get();
                // Picking 1902 keeps the picked day, March 10, even though the calendar had moved
                // to April, so the label is expected to show March 1902.
                seen.add(picker.getDate() + " " + ((Label) month).getText());
                picker.getButtons().get(0).fire();
            });
            slide.play();
        });
        // The expected label is formatted with the pattern "MMMM yyyy" in the default locale,
        // giving "March 1902" in English.
        assertEquals(List.of("1902-03-10 " + LocalDate.of(1902, 3, 1).format(DateTimeFormatter.ofPattern("MMMM yyyy"))), seen);
    }

    @Test
    void timePickerShowsTheChosenHalfOfTheDayAndTheHandOverTheFace() {
        TimePicker picker = fx(() -> new TimePicker(LocalTime.of(16, 45)));
        List<Boolean> seen = new ArrayList<>();
        showAndWait(picker, () -> {
            Node am = picker.getContent().lookup(".am");
            Node pm = picker.getContent().lookup(".pm");
            // With 16:45, PM is the chosen half; its fill is kept so it can be compared after AM
            // is pressed.
            Paint before = fill(pm);
            seen.add(!before.equals(fill(am)));
            mouse(am, MouseEvent.MOUSE_PRESSED);
            // After the press, AM takes PM's former fill and PM changes, so the two halves swap
            // looks.
            seen.add(before.equals(fill(am)) && !before.equals(fill(pm)));
            // the clipped face that shows under the hand differs from the face, and so do its labels
            Region face = (Region) picker.getContent().lookup(".clock-face > .face");
            Region clipped = (Region) picker.getContent().lookup(".clock-face.clipped > .face");
            // The first background fill and the label fill of the clipped face must both differ
            // from those of the plain face.
            seen.add(face.getBackground() != null && clipped.getBackground() != null
                    && !face.getBackground().getFills().get(0).getFill().equals(clipped.getBackground().getFills().get(0).getFill())
                    && !fill(face.getParent().lookup(".label")).equals(fill(clipped.getParent().lookup(".label"))));
            picker.getButtons().get(0).fire();
        });
        assertEquals(List.of(true, true, true), seen);
    }

    @Test
    void pickersReturnNothingWhenCancelledAndTheTimeWhenAccepted() {
        DatePicker datePicker = fx(() -> new DatePicker(LocalDate.of(2020, 5, 17)));
        // Cancelling with button 0 yields an empty Optional.
        assertTrue(showAndWait(datePicker, () -> datePicker.getButtons().get(0).fire()).isEmpty());

        TimePicker timePicker = fx(() -> new TimePicker(LocalTime.of(9, 30)));
        // Accepting without changing anything returns the initial 9:30.
        assertEquals(Optional.of(LocalTime.of(9, 30)),
                showAndWait(timePicker, () -> timePicker.getButtons().get(1).fire()));
    }

    /** Presses the hour 12 on the picker's clock face, where the label stands. */
    private static void pressTwelve(TimePicker picker) {
        for (Node twelve : picker.getContent().lookupAll(".label")) {
            // The hour labels carry their hour as an Integer in their user data, which is how 12
            // is found among all labels.
            if (Integer.valueOf(12).equals(twelve.getUserData())) {
                // The press is given the label's top-left corner in scene coordinates, so the face
                // receives a point at the twelve.
                Point2D at = twelve.localToScene(0, 0);
                mouse(twelve, MouseEvent.MOUSE_PRESSED, at.getX(), at.getY());
            }
        }
    }

    @Test
    void timePickerKeepsTheHalfOfTheDayAndTwelveIsNoonOrMidnight() {
        TimePicker afternoon = fx(() -> new TimePicker(LocalTime.of(16, 45)));
        // Accepting 16:45 unchanged keeps the afternoon, so no hour is moved into the morning.
        assertEquals(Optional.of(LocalTime.of(16, 45)),
                showAndWait(afternoon, () -> afternoon.getButtons().get(1).fire()));

        TimePicker noon = fx(() -> new TimePicker(LocalTime.of(12, 10)));
        List<String> seen = new ArrayList<>();
        // Records the time together with the hour label's text, so the text can stay 12 while the
        // time moves between 12:10 and 00:10.
        Runnable see = () -> seen.add(noon.getTime() + " " + ((Label) noon.getContent().lookup(".hours")).getText());
        Optional<LocalTime> result = showAndWait(noon, () -> {
            see.run();
            mouse(noon.getContent().lookup(".pm"), MouseEvent.MOUSE_PRESSED);
            see.run();
            mouse(noon.getContent().lookup(".am"), MouseEvent.MOUSE_PRESSED);
            see.run();
            pressTwelve(noon);
            see.run();
            mouse(noon.getContent().lookup(".pm"), MouseEvent.MOUSE_PRESSED);
            pressTwelve(noon);
            see.run();
            noon.getButtons().get(1).fire();
        });
        // Trace: 12:10 starts in PM; pressing PM again changes nothing; AM turns it into 00:10
        // with the label still showing 12; pressing 12 in AM keeps 00:10; PM and then 12 give
        // 12:10 again.
        assertEquals(List.of("12:10 12", "12:10 12", "00:10 12", "00:10 12", "12:10 12"), seen);
        assertEquals(Optional.of(LocalTime.of(12, 10)), result);
    }

    @Test
    void fullScreenDialogShowsAsAViewAndReturnsItsResult() {
        Dialog<String> dialog = fx(() -> {
            // The true argument makes a full-screen dialog, which the test expects to be shown as
            // a view rather than as a layer.
            Dialog<String> d = new Dialog<>(true);
            d.setTitle(new Label("Name"));
            d.setContent(new Label("content"));
            Button ok = new Button("OK");
            ok.setOnAction(e -> {
                // The result is set before hide, and showAndWait returns it as "done".
                d.setResult("done");
                d.hide();
            });
            d.getButtons().add(ok);
            return d;
        });
        Optional<String> result = fx(() -> {
            Platform.runLater(() -> {
                assertTrue(appManager.getView() instanceof FullScreenDialogView);
                // The dialog's OK button is expected among the app bar's action items while the
                // dialog shows.
                assertTrue(appManager.getAppBar().getActionItems().contains(dialog.getButtons().get(0)));
                dialog.getButtons().get(0).fire();
            });
            return dialog.showAndWait();
        });
        assertEquals(Optional.of("done"), result);
        // Closing the dialog returns the app to the home view.
        assertEquals("home", fx(() -> ViewTools.findViewName(appManager.getView())));
    }

    @Test
    void exceptionDialogShowsTheExceptionAndClosesWithNoResult() {
        ExceptionDialog dialog = fx(() -> {
            ExceptionDialog d = new ExceptionDialog();
            d.setException(new IllegalStateException("broken"));
            return d;
        });
        Optional<?> result = fx(() -> {
            Platform.runLater(() -> {
                // One of the content's labels must show the exception's message.
                assertTrue(((Node) dialog.getContent()).lookupAll(".label").stream()
                        .anyMatch(n -> "broken".equals(((Label) n).getText())));
                // Pressing the app bar's nav icon is expected to close the dialog, and the empty
                // result is asserted afterwards.
                mouse(appManager.getAppBar().getNavIcon(), MouseEvent.MOUSE_PRESSED);
            });
            return dialog.showAndWait();
        });
        assertTrue(result.isEmpty());
        assertEquals("home", fx(() -> ViewTools.findViewName(appManager.getView())));
    }
}
