/*
 * A dialog that lets the user pick a LocalTime from a header showing hours, minutes and A.M./P.M.
 * and from an analog clock face. All parts share one time property. The header labels are bound to
 * it, the clock hand is re-aimed whenever it changes, and presses or drags on the face and on the
 * meridian labels write into it. The clock keeps an hour face and a minute face, and each is
 * paired with a copy drawn on top and clipped to the hand, so the element under the hand shows in
 * the clipped style. Switching faces swaps the pairs with fades. OK copies the time into the
 * dialog result; CANCEL closes without setting it.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.control.skin.HeaderDialogPanel;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.util.Duration;

/**
 * TimePicker is a {@code Dialog} that enables developers to show a time picker dialog to the user.
 * TimePicker enables a user to select a time via simple user interaction.
 * TimePicker can be formatted in AM/PM mode
 *
 * @see Dialog
 */
public class TimePicker extends Dialog<LocalTime> {

    /**
     * These pseudo-classes are toggled in pairs so stylesheets can style the active header part
     * and the chosen meridian; every toggle sets one and clears the other.
     */
    private static final PseudoClass PSEUDO_CLASS_SELECTED = PseudoClass.getPseudoClass("selected");
    private static final PseudoClass PSEUDO_CLASS_UNSELECTED = PseudoClass.getPseudoClass("unselected");

    /**
     * Subtracted from every clock angle so that angle 0 points to the top of the face instead of
     * to the right.
     */
    private static final Double DEGREES_90_IN_RADIANS = 3.1416 / 2.0;
    /**
     * Fraction of the glass pane's shorter side used as a clock face's preferred width and height.
     */
    private static final Double WIDTH_OF_DIALOG = 0.8;
    /**
     * Fraction of a clock face's shorter side used as the diameter of the ring on which the
     * elements are placed.
     */
    private static final Double WIDTH_OF_CLOCK_INSIDE_DIALOG = 0.6;

    /**
     * The one time value shared by reference with the panel and the clock; both constructors
     * replace its LocalTime.now() value at once.
     */
    private final ObjectProperty<LocalTime> timeProperty = new SimpleObjectProperty<>(this, "time", LocalTime.now());

    /**
     *  Construct a new TimePicker with the default time (current system time).
     */
    public TimePicker() {
        this(LocalTime.now());
    }

    /**
     *  Construct a new TimePicker with the given time.
     * @param time the initial time shown on this TimePicker
     */
    public TimePicker(LocalTime time) {
        rootNode.getStyleClass().add("time-picker");

        // Set before the panel is built so that the header bindings and the first hand position
        // read the given time.
        setTime(time);
        TimePickerPanel panel = new TimePickerPanel(timeProperty());
        setContent(panel);

        Button okBtn = new Button("OK");
        // The result is set only here, from the time at the moment OK is pressed; CANCEL only
        // hides, so it leaves the result unset.
        okBtn.setOnAction(e -> {
            setResult(getTime());
            hide();
        });
        Button cancelBtn = new Button("CANCEL");
        cancelBtn.setOnAction(e -> hide());
        getButtons().addAll(cancelBtn, okBtn);
    }

    public final ObjectProperty<LocalTime> timeProperty() {
        return timeProperty;
    }
    public final LocalTime getTime() {
        return timeProperty.get();
    }
    public final void setTime(final LocalTime time) {
        timeProperty.set(time);
    }

    private static class TimePickerPanel extends HeaderDialogPanel {

        /**
         * The dialog's own property, not a copy, so every write from the panel or the clock shows
         * up in getTime.
         */
        private ObjectProperty<LocalTime> timeProperty;

        /**
         * Read by Clock.setHour to decide whether a picked hour gets 12 added.
         */
        private boolean isAM = true;
        private final HBox timeBox;
        private final Label hoursLabel, colonLabel, minutesLabel;
        private final Label amLabel, pmLabel;

        private Clock clockFace;

        public TimePickerPanel(ObjectProperty<LocalTime> timeProperty) {
            this.timeProperty = timeProperty;

            // Built first because setShowHours, called later in this constructor, forwards to it.
            clockFace = new Clock(this);

            hoursLabel = new Label();
            hoursLabel.getStyleClass().addAll("hours");
            // Pressing the hours label switches the clock to the hours face, and pressing the
            // minutes label switches it to the minutes face.
            hoursLabel.setOnMousePressed(e -> setShowHours(true));
            hoursLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                LocalTime time = timeProperty.get();
                // Hours are shown as 1 to 12, so the header matches the 12-hour face: hour 0
                // (12 A.M.) and hour 12 (12 P.M.) both read 12.
                return time.getHour() % 12 == 0 ? "12" : time.getHour() % 12 + "";
            }, timeProperty));

            colonLabel = new Label(":");
            colonLabel.getStyleClass().addAll("colon");

            minutesLabel = new Label();
            minutesLabel.getStyleClass().addAll("minutes");
            minutesLabel.setOnMousePressed(e -> setShowHours(false));
            minutesLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                LocalTime time = timeProperty.get();
                // Zero-padded to two digits, so minute 7 shows as "07".
                return time.getMinute() < 10 ?
                        "0" + time.getMinute() :
                        time.getMinute() + "";
            }, timeProperty));

            amLabel = new Label("A.M.");
            amLabel.getStyleClass().addAll("am");
            amLabel.setOnMousePressed(e -> setAM(true));

            pmLabel = new Label("P.M.");
            pmLabel.getStyleClass().addAll("pm");
            pmLabel.setOnMousePressed(e -> setAM(false));

            VBox meridianBox = new VBox(amLabel, pmLabel);
            meridianBox.setAlignment(Pos.CENTER);
            meridianBox.getStyleClass().add("meridians");

            timeBox = new HBox(5, hoursLabel, colonLabel, minutesLabel, meridianBox);
            timeBox.setMaxWidth(Double.MAX_VALUE);
            timeBox.setAlignment(Pos.CENTER_RIGHT);

            setHeader(timeBox);
            setCenter(clockFace);

            // The clock already starts on the hours face, so this call only sets the header
            // pseudo-classes.
            setShowHours(true);
            // A null time counts as A.M.; otherwise hours 0 to 11 select A.M.
            setAM(timeProperty.get() == null || timeProperty.get().getHour() < 12);

            // Keeps the meridian labels in step with times set from outside. The flag passed in is
            // derived from the new hour itself, so setAM finds nothing to convert and does not
            // write the property again.
            timeProperty.addListener((Observable o) -> {
                LocalTime time = timeProperty.get();
                if (time == null) return;

                setAM(time.getHour() < 12);
            });
        }

        /**
         * Switches the clock face and marks whichever header label is now active.
         */
        private void setShowHours(boolean showHours) {
            clockFace.setShowHoursClock(showHours);
            hoursLabel.pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, showHours);
            hoursLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, !showHours);
            minutesLabel.pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, !showHours);
            minutesLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, showHours);
        }

        /**
         * Besides the styling, this moves the time into the chosen half by adding or subtracting
         * 12 hours: 09:30 with P.M. becomes 21:30, and 21:30 with A.M. becomes 09:30.
         * LocalTime.of(hour, minute) drops any seconds and nanoseconds.
         */
        private void setAM(boolean isAM) {
            this.isAM = isAM;
            amLabel.pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, isAM);
            amLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, !isAM);
            pmLabel.pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, !isAM);
            pmLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, isAM);

            LocalTime time = timeProperty.get();
            if (time == null) return;
            if (isAM && time.getHour() >= 12) {
                timeProperty.set(LocalTime.of(time.getHour() - 12, time.getMinute()));
            } else if (!isAM && time.getHour() < 12) {
                timeProperty.set(LocalTime.of(time.getHour() + 12, time.getMinute()));
            }
        }

        @Override
        protected double computePrefWidth(double height) {
            // The preferred width follows the clock alone, plus the panel insets.
            return clockFace.prefWidth(height) + snappedLeftInset() + snappedRightInset();
        }
    }

    /**
     * A region that places its elements on a ring and draws a circular background behind them.
     * Each layout stores the radius, the centre offsets and the average element size, which Clock
     * reads to aim the hand.
     */
    private static class ClockFace extends Region {

        /**
         * The background region, clipped to a circle that layoutChildren sizes.
         */
        private Region clockFace;

        private Circle clockClip;

        private final Group elementsGroup;
        /**
         * Kept so that setElements can remove exactly the previous set from the group.
         */
        private List<Node> elements;

        private double radius;
        private double offsetX;
        private double offsetY;
        private double avgElementWidth;
        private double avgElementHeight;

        public ClockFace() {
            getStyleClass().addAll("clock-face");

            clockClip = new Circle(0, Color.RED);

            clockFace = new Region();
            clockFace.getStyleClass().add("face");

            getChildren().add(clockFace);
            clockFace.setClip(clockClip);
            elementsGroup = new Group();
            getChildren().addAll(elementsGroup);
        }

        /**
         * Replaces the displayed elements. A null or empty list is stored but adds nothing, and
         * layoutChildren expects a non-empty list whose first element is a Label.
         */
        public void setElements(List<Node> elements) {
            if (this.elements != null && !this.elements.isEmpty()) {
                elementsGroup.getChildren().removeAll(this.elements);
            }
            this.elements = elements;
            if (this.elements != null && !this.elements.isEmpty()) {
                elementsGroup.getChildren().addAll(this.elements);
            }
        }

        public List<Node> getElements() {
            return elements;
        }

        @Override
        public void layoutChildren() {

            double w = getWidth();
            double h = getHeight();
            double diameter = Math.min(w, h) * WIDTH_OF_CLOCK_INSIDE_DIALOG;
            radius = diameter / 2;
            // Each element gets an equal slice of a full turn: 12 hours give 30 degrees each, and
            // 60 minutes give 6 degrees each.
            double angleSlice = 2 * Math.PI / elements.size();
            double angle = 0;

            Label firstElement = (Label) elements.get(0);
            // offsetX is the ring centre shifted left by half the first label's width, so the
            // first element, at the top, sits horizontally centred; element positions are top-left
            // corners.
            double shiftX = firstElement.prefWidth(-1) / 2;
            offsetX = snapSize(w / 2 - shiftX);
            offsetY = snapSize(h / 2);
            // Only the hour list starts with "12"; the minute list starts with "00".
            boolean isHoursClock = firstElement.getText().equals("12");

            double minY = Double.MAX_VALUE, minX = Double.MAX_VALUE;
            avgElementHeight = 0;
            avgElementWidth = 0;
            double maxY = 0, maxX = 0;
            for (int i = 0; i < elements.size(); i++) {
                Node n = elements.get(i);
                double nodeWidth = n.prefWidth(-1);
                double nodeHeight = n.prefHeight(nodeWidth);
                // On the hours ring, element 3 has angle 3 * 30 = 90 degrees. After the 90-degree
                // shift, cos is 1 and sin is 0, which gives x = offsetX + radius and y = offsetY,
                // the right edge.
                double nodeX = getAngleXPos(angle, radius, offsetX);
                double nodeY = getAngleYPos(angle, radius, offsetY);

                minX = Math.min(minX, nodeX);
                minY = Math.min(minY, nodeY);
                maxX = Math.max(maxX, nodeX + nodeWidth);
                maxY = Math.max(maxY, nodeY + nodeHeight);
                avgElementWidth += nodeWidth;
                avgElementHeight += nodeHeight;

                n.resize(snapSize(nodeWidth), snapSize(nodeHeight));
                // Two-digit hour labels are nudged left by a quarter of their width, while every
                // minute element moves left by 20.
                if (isHoursClock) {
                    if (((Label) n).getText().length() > 1) {
                        nodeX -= nodeWidth / 4;
                    }
                } else {
                    nodeX -= 20;
                }
                n.relocate(snapPosition(nodeX), snapPosition(nodeY));

                angle += angleSlice;
            }
            // The averages let Clock move the hand's ends from element corners to roughly the
            // element middles.
            avgElementWidth = avgElementWidth / elements.size();
            avgElementHeight = avgElementHeight / elements.size();

            elementsGroup.resizeRelocate(minX, minY, elementsGroup.prefWidth(-1), elementsGroup.prefHeight(-1));

            double clockFacePadding = 40;
            // The background square is the larger side of the elements' bounding box plus 40. It
            // is placed 20 above and to the left of that box, and further left by half of shiftX.
            // The clip circle fills the square, centred in the background's own coordinates.
            double clockFaceDiameter = Math.max((maxX - minX), (maxY - minY)) + clockFacePadding;
            double clockFaceRadius = clockFaceDiameter / 2;
            clockFace.resizeRelocate(snapPosition(minX - 20 - shiftX / 2), snapPosition(minY - 20), clockFaceDiameter, clockFaceDiameter);
            clockClip.setRadius(clockFaceRadius);
            clockClip.setCenterX(clockFaceDiameter / 2);
            clockClip.setCenterY(clockFaceDiameter / 2);
        }

        @Override
        protected double computePrefWidth(double height) {
            return prefSize();
        }

        @Override
        protected double computePrefHeight(double width) {
            return prefSize();
        }
        /**
         * Both preferred width and height come from here, so faces stay square. For a 400 by 700
         * glass pane the size is 0.8 * 400 = 320. This requires AppManager to already have a glass
         * pane.
         */
        private double prefSize() {
            GlassPane glassPane = AppManager.getInstance().getGlassPane();
            double w = glassPane.getWidth();
            double h = glassPane.getHeight();
            if (w > h) {
                return snapSize(h * WIDTH_OF_DIALOG);
            } else {
                return snapSize(w * WIDTH_OF_DIALOG);
            }
        }

        /**
         * These overloads use the radius and offsets stored by the last layout; before the first
         * layout they are all zero.
         */
        public double getAngleXPos(double angle) {
            return getAngleXPos(angle, radius, offsetX);
        }
        public double getAngleYPos(double angle) {
            return getAngleYPos(angle, radius, offsetY);
        }
        /**
         * Returns the top-left position of an element at that angle, measured clockwise from the
         * top because y grows downward.
         */
        public double getAngleXPos(double angle, double radius, double offset) {
            return snapPosition(radius * Math.cos(angle - DEGREES_90_IN_RADIANS) + offset);
        }
        public double getAngleYPos(double angle, double radius, double offset) {
            return snapPosition(radius * Math.sin(angle - DEGREES_90_IN_RADIANS) + offset);
        }
        public double getRadius() {
            return radius;
        }
        public double getOffsetX() {
            return offsetX;
        }
        public double getOffsetY() {
            return offsetY;
        }
        public double getAvgElementWidth() {
            return avgElementWidth;
        }
        public double getAvgElementHeight() {
            return avgElementHeight;
        }
    }

    /**
     * Holds both face pairs and the hand. At any time only the current face and its clipped twin
     * are children. The twin is stacked above and clipped to the hand group, so only the elements
     * under the hand show in the clipped style.
     */
    private static class Clock extends Region {

        /**
         * The clipped faces carry the "clipped" style class and get their own element lists.
         */
        private final ClockFace hoursClockFace, clippedHoursClockFace;
        private final ClockFace minutesClockFace, clippedMinutesClockFace;

        private ClockFace currentClockFace, currentClippedClockFace;

        private Group hand;
        private Circle innerCircle;
        private Line line;
        private Circle outerCircle;
        /**
         * Minute index of the small dot currently made visible on the clipped minute face, or -1
         * when none is shown.
         */
        private int previousMinute;

        private boolean showHoursClock = true;
        /**
         * Guards the first hand placement, which needs face offsets from a completed layout.
         */
        private boolean isFirstRun = true;

        private final TimePickerPanel pickerPanel;
        private final ObjectProperty<LocalTime> timeProperty;

        public Clock(TimePickerPanel pickerPanel) {
            getStyleClass().add("clock");
            this.pickerPanel = pickerPanel;
            this.timeProperty = pickerPanel.timeProperty;

            hoursClockFace = new ClockFace();
            hoursClockFace.setElements(createHourElements());
            clippedHoursClockFace = new ClockFace();
            clippedHoursClockFace.getStyleClass().add("clipped");
            clippedHoursClockFace.setElements(createHourElements());

            minutesClockFace = new ClockFace();
            minutesClockFace.setElements(createMinuteElements(false));

            clippedMinutesClockFace = new ClockFace();
            clippedMinutesClockFace.getStyleClass().add("clipped");
            clippedMinutesClockFace.setElements(createMinuteElements(true));

            previousMinute = -1;

            currentClockFace = hoursClockFace;
            currentClippedClockFace = clippedHoursClockFace;

            // Added in this order so that the clipped face paints on top.
            getChildren().addAll(currentClockFace, currentClippedClockFace);

            buildClip();
            // The hand group serves only as a clip and is never a child.
            clippedHoursClockFace.setClip(hand);

            // Any change to the time, whether from the face or from outside, re-aims the hand.
            timeProperty.addListener((Observable o) -> updateHandPosition());

            // Only the plain faces get handlers, and those stay attached across switches; a press
            // and a drag both pick a value.
            hoursClockFace.setOnMouseDragged(e -> onMousePressOrDraggedForHours(e));
            hoursClockFace.setOnMousePressed(e -> onMousePressOrDraggedForHours(e));
            minutesClockFace.setOnMouseDragged(e -> onMousePressOrDraggedForMinutes(e));
            minutesClockFace.setOnMousePressed(e -> onMousePressOrDraggedForMinutes(e));
        }

        /**
         * Relies on the minute list holding exactly 60 nodes whose index equals the minute. It
         * hides the dot shown for the last pick and reveals the one for this pick on the clipped
         * face, so a minute that is not a multiple of five is visible under the hand; labels are
         * visible already.
         */
        private void onMousePressOrDraggedForMinutes(MouseEvent event) {
            int minute = getSelectedTime(event, minutesClockFace);

            if (previousMinute != -1) {
                clippedMinutesClockFace.getElements().get(previousMinute).setVisible(false);
            }

            previousMinute = minute;

            clippedMinutesClockFace.getElements().get(minute).setVisible(true);

            setMinute(minute);
        }

        private void onMousePressOrDraggedForHours(MouseEvent event) {
            int hour = getSelectedTime(event, hoursClockFace);
            setHour(hour);
        }

        // Picks the element nearest to the mouse; on a tie, multiples of five win.
        private int getSelectedTime(MouseEvent event, ClockFace clockFace) {
            // Distances are measured in scene coordinates to each node's local origin, its
            // top-left corner, not its centre.
            double mouseX = event.getSceneX();
            double mouseY = event.getSceneY();

            double minDistance = Double.MAX_VALUE;
            Node pickedNode = null;
            for (Node n : clockFace.getElements()) {
                Point2D nodePos = n.localToScene(0, 0);
                double nodeDistance = Math.sqrt(Math.pow(mouseX - nodePos.getX(), 2) + Math.pow(mouseY - nodePos.getY(), 2));
                if (nodeDistance < minDistance
                        || (nodeDistance == minDistance && (int) n.getUserData() % 5 == 0)) {
                    minDistance = nodeDistance;
                    pickedNode = n;
                }
            }
            // The user data holds the Integer set when the elements were created: 1 to 12 for
            // hours and 0 to 59 for minutes.
            return (int) pickedNode.getUserData();
        }

        /**
         * Replaces all four hand fields with fresh nodes whose coordinates are unset, so
         * setHandPosition must run afterwards; the end circle has radius 20 and the centre dot
         * radius 3.
         */
        private void buildClip() {
            innerCircle = new Circle(3, Color.RED);
            line = new Line();
            line.setStrokeWidth(2);
            outerCircle = new Circle(20, Color.RED);
            hand = new Group(innerCircle, line, outerCircle);
        }

        /**
         * Returns early when the requested face is already shown, so repeated header presses do
         * nothing.
         */
        public void setShowHoursClock(boolean showHoursClock) {
            if (this.showHoursClock == showHoursClock) {
                return;
            }
            // Switching from hours to minutes hides and forgets the last revealed dot, so only the
            // next pick shows one.
            if (!showHoursClock && this.showHoursClock) {
                if (previousMinute != -1) {
                    clippedMinutesClockFace.getElements().get(previousMinute).setVisible(false);
                }
                previousMinute = -1;
            }

            this.showHoursClock = showHoursClock;

            final ClockFace newClockFace = showHoursClock ? hoursClockFace : minutesClockFace;

            // Two 150 ms phases run in sequence. First the hand and the old elements fade out
            // together, then the swap runs in the finished handler of the element fade-out, and
            // then the new elements and the hand fade in.
            Duration duration = Duration.millis(150);
            Transition handFadeOut = fadeOut(hand, duration);
            Transition fadeOut = fadeOut(currentClockFace.elementsGroup, duration);

            fadeOut.setOnFinished(e -> {
                // The swap takes both old faces out of the scene, clears the old twin's clip,
                // builds a fresh hand and clips the new twin to it. layoutChildren then runs at
                // once so the offsets are valid before updateHandPosition.
                getChildren().removeAll(currentClockFace, currentClippedClockFace);
                currentClippedClockFace.setClip(null);

                currentClockFace = newClockFace;
                // Starts the new elements transparent so they do not flash before the fade-in
                // begins.
                currentClockFace.elementsGroup.setOpacity(0);
                currentClippedClockFace = showHoursClock ? clippedHoursClockFace : clippedMinutesClockFace;
                buildClip();
                currentClippedClockFace.setClip(hand);

                getChildren().addAll(currentClockFace, currentClippedClockFace);
                layoutChildren();

                updateHandPosition();
            });

            Transition handFadeIn = fadeIn(hand, duration);
            FadeTransition fadeIn = new FadeTransition(duration);
            fadeIn.setNode(newClockFace.elementsGroup);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.setCycleCount(1);

            SequentialTransition transition = new SequentialTransition(
                    new ParallelTransition(handFadeOut, fadeOut),
                    new ParallelTransition(handFadeIn, fadeIn));
            transition.play();
        }

        private Transition fadeOut(Node n, Duration duration) {
            FadeTransition fadeOut = new FadeTransition(duration);
            fadeOut.setNode(n);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);
            return fadeOut;
        }

        private Transition fadeIn(Node n, Duration duration) {
            FadeTransition fadeIn = new FadeTransition(duration);
            fadeIn.setNode(n);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            return fadeIn;
        }

        /**
         * Index 0 holds 12 so that 12 lands at the top and hour n sits at index n.
         */
        private List<Node> createHourElements() {
            List<Node> hours = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                int hour = i == 0 ? 12 : i;
                Label label = new Label(hour + "");
                label.setUserData(hour);
                hours.add(label);
            }
            return hours;
        }

        /**
         * Builds 60 nodes whose index equals the minute: a label for every fifth minute and hidden
         * 5-pixel dots in between, which only onMousePressOrDraggedForMinutes reveals.
         */
        private List<Node> createMinuteElements(boolean clipped) {
            List<Node> nodes = new ArrayList<>();
            for (int minute = 0; minute < 60; minute++) {
                if (minute % 5 == 0) {
                    Label label = new Label();
                    nodes.add(label);
                    label.setUserData(minute);

                    if (minute == 0) {
                        label.setText("00");
                    } else if (minute % 5 == 0) {
                        label.setText(minute + "");
                    }
                } else {
                    Circle circle = new Circle(5, Color.web("#C67631"));
                    nodes.add(circle);
                    circle.setUserData(minute);
                    circle.setVisible(false);
                }
            }
            return nodes;
        }

        /**
         * Maps 13 to 23 onto 1 to 11; 0 and 12 stay as they are, and both aim the hand straight up
         * because angles 0 and 2π coincide.
         */
        private int getHour() {
            int hour = timeProperty.get().getHour();
            return hour > 12 ? hour - 12 : hour;
        }

        /**
         * The hours face uses 12 steps per turn and the minutes face 60.
         */
        private void updateHandPosition() {
            final LocalTime time = timeProperty.get();
            if (showHoursClock) {
                setHandPosition(getHour(), 12);
            } else {
                final int minute = time.getMinute();
                setHandPosition(minute, 60);
            }
        }

        /**
         * The face only shows 1 to 12, so the meridian chosen on the panel decides whether 12 is
         * added; modulo 12 turns 12 into 0 first, so 12 A.M. is hour 0 and 12 P.M. is hour 12.
         */
        private void setHour(int hour) {
            // Picking 3 with P.M. selected gives 3 % 12 = 3, then 15, which sets 15:mm.
            hour = hour % 12;
            if (!pickerPanel.isAM) {
                hour = hour + 12;
            }
            LocalTime oldTime = timeProperty.get();
            // A picked hour keeps the current minute, and the seconds reset to zero.
            timeProperty.set(LocalTime.of(hour, oldTime.getMinute(), 0));
        }

        private void setMinute(int minute) {
            LocalTime oldTime = timeProperty.get();
            // A picked minute keeps the current hour, so the meridian does not change.
            timeProperty.set(LocalTime.of(oldTime.getHour(), minute, 0));
        }

        /**
         * Turns the value into a fraction of a full turn: minute 15 of 60 gives π/2 and points
         * right. The hand starts at the ring centre and ends at the element position, both shifted
         * by half the average element size so it points at element middles rather than corners.
         */
        private void setHandPosition(int value, int max) {
            double angle = value * Math.PI * 2 / max;

            double offsetX = currentClockFace.getOffsetX();
            double offsetY = currentClockFace.getOffsetY();
            double halfAvgElementWidth = currentClockFace.getAvgElementWidth() / 2;
            double halfAvgElementHeight = currentClockFace.getAvgElementHeight() / 2;

            double endX = currentClockFace.getAngleXPos(angle);
            double endY = currentClockFace.getAngleYPos(angle);

            innerCircle.setCenterX(offsetX + halfAvgElementWidth);
            innerCircle.setCenterY(offsetY + halfAvgElementHeight);
            line.setStartX(offsetX + halfAvgElementWidth);
            line.setStartY(offsetY + halfAvgElementHeight);
            line.setEndX(endX + halfAvgElementWidth);
            line.setEndY(endY + halfAvgElementHeight);
            outerCircle.setCenterX(endX + halfAvgElementWidth);
            outerCircle.setCenterY(endY + halfAvgElementHeight);
        }

        @Override
        protected void layoutChildren() {
            // The content area inside the insets, which both stacked faces fill.
            double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            double h = getHeight() - (snappedTopInset() + snappedBottomInset());

            currentClockFace.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, h);
            currentClippedClockFace.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, h);
            // Called directly so the current face computes its offsets now, before the hand is
            // placed from them.
            currentClockFace.layoutChildren();
            if (isFirstRun) {
                isFirstRun = false;
                updateHandPosition();
            }
        }
    }
}
