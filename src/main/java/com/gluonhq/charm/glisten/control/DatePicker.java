/*
 * Shows a date-choosing dialog that copies the picked LocalDate into the dialog result when ACCEPT
 * is pressed, while CANCEL closes it without setting one. The dialog's date property is the one
 * shared value: the header labels bind to it, and a panel keeps a month grid and a year list in
 * step with it through listeners that run in both directions. The month view pages between two
 * stacked grid panes by swipe or by chevron buttons, and it tracks its position as a month offset
 * from the starting month. The year view is a list of 1900 to 2099. Clicking the header year or
 * the header date cross-fades between the two views, and picking a year returns to the month grid.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.control.skin.HeaderDialogPanel;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Month;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.Chronology;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DateCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class DatePicker extends Dialog<LocalDate> {

    /**
     * Fraction of the glass pane's smaller side that each calendar uses as its square preferred
     * size; on a 400 by 800 glass pane every prefSize returns 320.
     */
    private static final Double WIDTH_OF_DIALOG = 0.8;
    /**
     * Read once when the class loads, so a later change of the default locale does not change the
     * header date, the weekday names or the first day of the week.
     */
    private static final Locale LOCALE = Locale.getDefault();

    /**
     * The current choice; the panel both listens to it and writes it, and ACCEPT copies it into
     * the dialog result.
     */
    private final ObjectProperty<LocalDate> dateProperty = new SimpleObjectProperty<>(this, "date");
    
    private static final String DEFAULT_STYLE_CLASS = "charm-date-picker";

    /**
     * Constructs a new DatePicker instance with the current date set in {@link #dateProperty}.
     */
    public DatePicker() {
        this(LocalDate.now());
    }
    
    /**
     * Constructs a new DatePicker instance with the given date set in {@link #dateProperty}.
     * @param date the date to set
     */
    public DatePicker(LocalDate date) {
        rootNode.getStyleClass().add(DEFAULT_STYLE_CLASS);
        // A null argument falls back to today, so the property is non-null before the panel is
        // built, because the panel's labels and calendars read it at once.
        setDate(date != null ? date : LocalDate.now());
        
        // The panel gets the property itself, so day or year picks show up in getDate, and a later
        // setDate moves both calendars.
        setContent(new DatePickerPanel(dateProperty()));
        
        final Button okBtn = new Button("ACCEPT");
        okBtn.setOnAction(e -> {
            // Only ACCEPT sets a result; CANCEL below hides the dialog without one.
            setResult(getDate());
            hide();
        });
        
        final Button cancelBtn = new Button("CANCEL");
        cancelBtn.setOnAction(e -> {
            hide();
        });
        
        // Added in this order, CANCEL comes before ACCEPT in the button list.
        getButtons().addAll(cancelBtn, okBtn);
    }
    
    public final ObjectProperty<LocalDate> dateProperty() {
        return dateProperty;
    }
    public final LocalDate getDate() {
        return dateProperty.get();
    }
    public final void setDate(LocalDate value) {
        dateProperty.set(value);
    }
    
    /**
     * Which of the two stacked calendars DatePickerPanel currently shows.
     */
    private enum CalendarView {
        YEARS, MONTHS
    }
    
    /* *************************************************************************
     *                                                                         *
     * Implementation                                                          *
     *                                                                         *
     **************************************************************************/
    
    private static class DatePickerPanel extends HeaderDialogPanel {
        /**
         * Styles the header label that stands for the hidden view: the year label while months
         * show, and the date label while years show.
         */
        private static final PseudoClass PSEUDO_CLASS_UNSELECTED = 
                PseudoClass.getPseudoClass("unselected");
        
        /**
         * Header text made of the weekday, the month abbreviation and the day; the year has its
         * own label.
         */
        private static final DateTimeFormatter dateFormatter =
                DateTimeFormatter.ofPattern("EEE, MMM d", LOCALE);
        
        private final VBox dateBox;
        private final Label yearLabel;
        private final Label dateLabel;
        
        private final ObjectProperty<LocalDate> dateProperty;
        /**
         * Both calendars sit in one StackPane and are cross-faded; only the one in front takes
         * mouse input.
         */
        private final MonthlyCalendar currentMonthCalendar;
        private final YearlyCalendar currentYearCalendar;
        
        /**
         * Starts in the month view, which matches the opacity and mouse settings applied at the
         * end of the constructor.
         */
        private CalendarView view = CalendarView.MONTHS;
        
        /**
         * Wires the two-way sync: the date property drives both calendars, a day pick sets the
         * date and the year, and a year pick sets a date with the same month and day.
         */
        public DatePickerPanel(ObjectProperty<LocalDate> dateProperty) {
            // Both calendars are built from the current value, so the property must be non-null
            // here.
            currentMonthCalendar = new MonthlyCalendar(dateProperty.get());
            currentYearCalendar = new YearlyCalendar(Year.from(dateProperty.get()));
            
            this.dateProperty = dateProperty;
            // Outside changes move both calendars. The calendars' listeners then write back an
            // equal date, which change listeners do not report, so the exchange stops.
            dateProperty.addListener((obs, ov, nv) -> {
                currentMonthCalendar.setDate(nv);
                currentYearCalendar.setSelectedYear(Year.from(nv));
            });

            yearLabel = new Label();
            // Recomputed whenever the date property changes, turning the year number into text.
            yearLabel.textProperty().bind(
                    Bindings.createStringBinding(
                            () -> "" + this.dateProperty.get().getYear(), 
                            this.dateProperty
                    )
            );
            yearLabel.getStyleClass().addAll("year");
            // Clicking the year opens the year list; clicking the date label brings back the month
            // grid.
            yearLabel.setOnMouseClicked(e -> setView(CalendarView.YEARS));

            dateLabel = new Label();
            dateLabel.textProperty().bind(
                    Bindings.createStringBinding(
                            () -> dateFormatter.format(this.dateProperty.get()),
                            this.dateProperty
                    )
            );
            dateLabel.getStyleClass().addAll("date");
            dateLabel.setOnMouseClicked(e -> setView(CalendarView.MONTHS));
            
            // Initial state for the month view: the year label is dimmed and the date label is
            // active.
            yearLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, true);
            dateLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, false);
            
            // Copies a day click in the grid into the shared date. Setting a bound property would
            // throw inside set, so this listener throws its own message first.
            currentMonthCalendar.selectedDateProperty().addListener((obs, ov, nv) -> {
                if (dateProperty.isBound()) {
                    throw new RuntimeException(DatePicker.class.getName() + ": A bound value cannot be set.");
                }

                dateProperty.set(currentMonthCalendar.selectedDateProperty().get());
                // Keeps the year list's selection on the year of the newly picked day.
                currentYearCalendar.selectedYearProperty().set(Year.from(dateProperty.get()));
            });
            // Picking a year keeps the shown month and day and replaces only the year.
            currentYearCalendar.selectedYearProperty().addListener((obs, ov, nv) -> {
                if (dateProperty.isBound()) {
                    throw new RuntimeException(DatePicker.class.getName() + ": A bound value cannot be set.");
                }
                
                try {
                    // Succeeds for every month and day except 29 February when the new year is not
                    // a leap year, which throws and is handled below.
                    LocalDate newDate = LocalDate.of(
                            currentYearCalendar.selectedYearProperty().get().getValue(),
                            currentMonthCalendar.selectedDateProperty().get().getMonthValue(),
                            currentMonthCalendar.selectedDateProperty().get().getDayOfMonth()
                    );
                    dateProperty.set(newDate);
                    
                } catch (DateTimeException dte) {
                    // Clamps the day to the last day of that month in the chosen year; for 29
                    // February 2020 and the year 2021, maxDays is 28 and the date becomes 28
                    // February 2021.
                    int maxDays = 31;
                    switch (currentMonthCalendar.selectedDateProperty().get().getMonthValue()) {
                        case 2: // February
                            maxDays = IsoChronology.INSTANCE.isLeapYear(currentYearCalendar.selectedYearProperty().get().getValue()) ? 29 : 28;
                        break;
                        case 4: // April
                        case 6: // June
                        case 9: // September
                        case 11: // November
                            maxDays = 30;
                        break;
                        default:
                        break;
                    }
                    // Only a day past maxDays is replaced; otherwise the date is left unchanged.
                    if (currentMonthCalendar.selectedDateProperty().get().getDayOfMonth() > maxDays) {
                        LocalDate newDate = LocalDate.of(
                                currentYearCalendar.selectedYearProperty().get().getValue(),
                                currentMonthCalendar.selectedDateProperty().get().getMonthValue(),
                                maxDays
                        );
                        dateProperty.set(newDate);
                    }
                }
                
                // Returns to the month grid after a year pick; ov is the previous year, so a first
                // assignment with no previous year would not switch views.
                if (ov != null) {
                    setView(CalendarView.MONTHS);
                }
            });
            
            dateBox = new VBox(yearLabel, dateLabel);
            dateBox.setAlignment(Pos.CENTER_LEFT);
            dateBox.setMaxWidth(Double.MAX_VALUE);
            
            setHeader(dateBox);
            // The month calendar is added last, so it starts on top of the year list.
            setCenter(new StackPane(currentYearCalendar, currentMonthCalendar));
            
            // The year list starts invisible and ignores clicks until setView fades it in.
            currentYearCalendar.setOpacity(0.0);
            currentYearCalendar.setMouseTransparent(true);
        }
        
        /**
         * Cross-fades over one second. The incoming view is first synced with the current date;
         * for the year list, its opacity leaving zero then triggers a scroll to that year. The
         * view field changes at once, so a call during a fade starts a new timeline from the start
         * values.
         */
        public void setView(CalendarView view) {
            // A request for the view already shown is ignored, so repeated label clicks do not
            // restart the fade.
            if (this.view.equals(view)) {
                return;
            }
            
            this.view = view;
            if (view.equals(CalendarView.YEARS)) {
                currentYearCalendar.setSelectedYear(Year.from(dateProperty.get()));
            } else {
                currentMonthCalendar.setDate(dateProperty.get());
            }
            
            // The label for the hidden view gets the unselected pseudo class, and the other label
            // loses it.
            yearLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, view.equals(CalendarView.MONTHS));
            dateLabel.pseudoClassStateChanged(PSEUDO_CLASS_UNSELECTED, view.equals(CalendarView.YEARS));
            
            final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);
            
            final Timeline timeline = new Timeline();
            // Frame 0 forces the outgoing view fully opaque and the incoming one transparent, and
            // frame 1000 ms reverses them.
            timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.millis(0),
                            new KeyValue(currentMonthCalendar.opacityProperty(), 
                                    view.equals(CalendarView.YEARS) ? 1 : 0, WEB_EASE),
                            new KeyValue(currentYearCalendar.opacityProperty(), 
                                    view.equals(CalendarView.YEARS) ? 0 : 1, WEB_EASE)),
                    new KeyFrame(Duration.millis(1_000),
                            new KeyValue(currentMonthCalendar.opacityProperty(), 
                                    view.equals(CalendarView.YEARS) ? 0 : 1, WEB_EASE),
                            new KeyValue(currentYearCalendar.opacityProperty(), 
                                    view.equals(CalendarView.YEARS) ? 1 : 0, WEB_EASE))
            );
            
            // After the fade, the hidden view moves behind the other and stops taking mouse input,
            // so clicks reach only the visible view.
            timeline.setOnFinished(e -> {
                if (view.equals(CalendarView.YEARS)) {
                    currentMonthCalendar.toBack();
                    currentMonthCalendar.setMouseTransparent(true);
                    currentYearCalendar.setMouseTransparent(false);
                } else {
                    currentYearCalendar.toBack();
                    currentYearCalendar.setMouseTransparent(true);
                    currentMonthCalendar.setMouseTransparent(false);
                }  
            });
            
            timeline.play();
        }
    }
    
    /**
     * Month grid with swipe and button paging. currentMonth shows the month at counter, and
     * newMonth waits one width to the side with the month being paged to. Both translate together
     * during a move, and both reset to counter when it ends.
     */
    private static class MonthlyCalendar extends Region {
        /**
         * Starting month, given to both panes; counter is measured from it.
         */
        private final YearMonth yearMonth;
        private final MonthlyCalendarPane currentMonth;
        private final MonthlyCalendarPane newMonth;
        private final HBox rowYearMonth;
        /**
         * Month offset from the starting month, shared by both panes; each completed page adds or
         * subtracts one, and setDate adds the whole-month difference.
         */
        private final AtomicInteger counter;
        private final Rectangle clip;
        
        /**
         * Side on which newMonth waits: RIGHT places it one width to the right of currentMonth for
         * paging forward, and LEFT one width to the left for paging back.
         */
        private Dir forward = Dir.RIGHT;
        private final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);
        /**
         * Horizontal drag, clamped to one pane width, by which both panes are translated.
         */
        private double deltaX;
        /**
         * True once a gesture has passed TOUCH_THRESHOLD and its direction is fixed; the direction
         * is not checked again in that gesture.
         */
        private boolean scrolling = false;
        /**
         * Set when a scroll gesture starts and cleared when its settle animation ends; scroll
         * events outside a gesture are ignored.
         */
        private boolean inScrollEvent = false;
        /**
         * True while a button-driven page animation runs; gestures are ignored meanwhile.
         */
        private boolean swiping = false;
        /**
         * Set when a gesture would pass the first or last allowed month; the panes then stay still
         * for that gesture.
         */
        private boolean outOfRange = false;
        private double startTouchPos;
        private double lastTouchPos;
        private long startTouchTime;
        private long lastTouchTime;
        /**
         * Pixels per millisecond between the last two scroll events; used when a gesture is too
         * slow for its overall average.
         */
        private double touchVelocity;
        private boolean touchThresholdBroken;

        /**
         * A page completes when the speed projected over 500 ms covers more than this fraction of
         * the width.
         */
        private static final double SWIPE_THRESHOLD = 0.3;
        /**
         * A page also completes when the drag itself covers more than this fraction of the width.
         */
        private static final double DELTA_THRESHOLD = 0.75;
        /**
         * Pixels a drag must travel before the panes start to move, so small jitters do not page.
         */
        private static final double TOUCH_THRESHOLD = 15;
        
        /**
         * Builds the two panes, the chevron row and the gesture handlers; localDate must be
         * non-null.
         */
        public MonthlyCalendar(LocalDate localDate) {
            yearMonth = YearMonth.from(localDate);
            getStyleClass().add("monthly-calendar");
            
            final Pane gap = new Pane();
            HBox.setHgrow(gap, Priority.ALWAYS);
            
            rowYearMonth = new HBox();
            rowYearMonth.getStyleClass().add("navigation");
            rowYearMonth.setAlignment(Pos.CENTER);
            
            // Both panes start on the same month; newMonth's offset moves one step from counter
            // only while paging.
            currentMonth = new MonthlyCalendarPane(yearMonth);
            newMonth = new MonthlyCalendarPane(yearMonth);
            
            // Writes currentMonth's selection property, which is the one the panel listens to.
            selectedDateProperty().set(localDate);
            counter = new AtomicInteger();
            
            // The left chevron pages back (LEFT) and the right chevron pages forward (RIGHT).
            Button buttonPrevMonth = MaterialDesignIcon.CHEVRON_LEFT.button(e -> swipeTransition(Dir.LEFT));
            Button buttonNextMonth = MaterialDesignIcon.CHEVRON_RIGHT.button(e -> swipeTransition(Dir.RIGHT));
            rowYearMonth.getChildren().addAll(buttonPrevMonth, gap, buttonNextMonth);
            
            // newMonth is added first, so currentMonth draws over it; the navigation row is added
            // last and stays on top of both.
            getChildren().addAll(newMonth, currentMonth, rowYearMonth);
            
            // Records where and when the gesture began and resets the per-gesture flags; consuming
            // the event keeps the gesture from reaching parent nodes.
            setOnScrollStarted(e -> {
                inScrollEvent = true;
                deltaX = e.getDeltaX();
                lastTouchPos = startTouchPos = e.getTotalDeltaX();
                lastTouchTime = startTouchTime = System.currentTimeMillis();

                touchThresholdBroken = false;
                scrolling = false;
                outOfRange = false;
                e.consume();
            });
            // Follows the finger. Nothing moves until the drag passes TOUCH_THRESHOLD; then the
            // direction is fixed once, the neighbouring month is loaded into newMonth, and both
            // panes track the clamped drag.
            setOnScroll(e -> {
                if (outOfRange || swiping || ! inScrollEvent) return;

                // Instant speed in pixels per millisecond; a move of 12 px over 20 ms gives 0.6.
                double drag = e.getTotalDeltaX() - lastTouchPos;
                long time = System.currentTimeMillis() - lastTouchTime;
                touchVelocity = drag / time;
                lastTouchPos = e.getTotalDeltaX();
                lastTouchTime = System.currentTimeMillis();

                double delta = e.getTotalDeltaX() - startTouchPos;

                if (! touchThresholdBroken && Math.abs(delta) > TOUCH_THRESHOLD) {
                    touchThresholdBroken = true;
                }

                if (touchThresholdBroken) {
                    // Clamps the drag to one pane width in either direction; a drag of -500 on a
                    // pane 300 wide gives -300.
                    deltaX = (e.getTotalDeltaX() < 0)
                            ? Math.max(e.getTotalDeltaX(), -currentMonth.getWidth())
                            : Math.min(e.getTotalDeltaX(), currentMonth.getWidth());

                    if (! scrolling) {
                        // A drag to the right (positive) reveals the previous month, so it means
                        // LEFT; a drag to the left means RIGHT.
                        final Dir dir = deltaX > 0 ? Dir.LEFT : Dir.RIGHT;

                        outOfRange = ! isNewMonthInRange(dir);

                        if (! outOfRange) {
                            // Both panes are cached as bitmaps while they move and uncached when
                            // the animation ends.
                            currentMonth.setCache(true);
                            newMonth.setCache(true);

                            // Loads the neighbouring month into newMonth: one after counter for a
                            // leftward drag, one before it for a rightward drag.
                            newMonth.setOffsetMonth(counter.get() + (deltaX < 0 ? 1 : -1));

                            // Moves newMonth to the other side only when the direction differs
                            // from the last page; otherwise layoutChildren has already placed it
                            // there.
                            if (forward != dir) {
                                forward = dir;

                                double w = getWidth() - (snappedLeftInset() + snappedRightInset());

                                newMonth.relocate(snappedLeftInset() + (forward == Dir.RIGHT ? w : -w), snappedTopInset());
                            }
                        }

                        scrolling = true;
                    }

                    // Both panes shift by the same amount, so newMonth slides in as currentMonth
                    // slides out.
                    if (! outOfRange) {
                        currentMonth.setTranslateX(deltaX);
                        newMonth.setTranslateX(deltaX);
                    }
                }
                e.consume();
            });
            // Decides whether the gesture completes the page or snaps back, then animates both
            // panes to that end.
            setOnScrollFinished(e -> {
                if (outOfRange || swiping) return;

                if (scrolling) {
                    final double drag = e.getTotalDeltaX() - startTouchPos;
                    long time = System.currentTimeMillis() - startTouchTime;
                    // Gestures shorter than 300 ms use their average speed, and longer ones use
                    // the speed of the last move.
                    final boolean quick = time < 300;
                    final double velocity = quick ? (drag / time) : touchVelocity;
                    // Projected travel over 500 ms; a 60 px drag in 100 ms gives 0.6 px/ms and 300
                    // px.
                    double distance = velocity * 500;

                    final double width = getWidth() - (snappedLeftInset() + snappedRightInset());

                    // On a 300 px wide area, a 300 px projection gives threshold 1.0, which is
                    // above SWIPE_THRESHOLD, so the page completes. A slow 150 px drag gives delta
                    // 0.5, below DELTA_THRESHOLD, and snaps back unless its last speed projects
                    // past 90 px.
                    final double threshold = Math.abs(distance / width);
                    final double delta = Math.abs(drag / width);

                    deltaX = (e.getTotalDeltaX() < 0)
                            ? Math.max(e.getTotalDeltaX(), -currentMonth.getWidth())
                            : Math.min(e.getTotalDeltaX(), currentMonth.getWidth());   

                    // startX is the drag distance signed by the direction, so animating from
                    // -startX begins where the drag left the panes.
                    final double startX = Math.abs(deltaX) * (forward == Dir.RIGHT ? 1 : -1);
                    final double endX;

                    if (threshold > SWIPE_THRESHOLD || delta > DELTA_THRESHOLD) {
                        endX = currentMonth.getWidth() * (forward == Dir.RIGHT ? 1 : -1);
                    } else {
                        endX = 0;
                    }

                    // Duration scales with the distance left, at 300 ms per full width; going from
                    // 100 to 300 on a 300 px pane takes 200 ms.
                    final Timeline timeline = new Timeline();
                    timeline.getKeyFrames().addAll(
                            new KeyFrame(Duration.millis(0),
                                    new KeyValue(currentMonth.translateXProperty(), -startX, WEB_EASE),
                                    new KeyValue(newMonth.translateXProperty(), -startX, WEB_EASE)
                            ),
                            new KeyFrame(Duration.millis(300.0 / currentMonth.getWidth() * Math.abs(endX - startX)),
                                    new KeyValue(currentMonth.translateXProperty(), -endX, WEB_EASE),
                                    new KeyValue(newMonth.translateXProperty(), -endX, WEB_EASE)
                            )
                    );
                    // Only a completed page moves counter; a snap back just returns both panes to
                    // zero translation.
                    timeline.setOnFinished(event -> {
                        if (endX != 0) {
                            counter.getAndAdd(forward == Dir.RIGHT ? 1 : -1);
                            updateMonths();
                        }
                        currentMonth.setCache(false);
                        newMonth.setCache(false);

                        // Ends the gesture, so stray scroll events are ignored until the next
                        // scroll start.
                        inScrollEvent = false;
                    });
                    timeline.play();
                }
                e.consume();
            });

            // clip to slide off months
            clip = new Rectangle();
            setClip(clip);
        }
        
        @Override
        protected void layoutChildren() {
            // Lays out the chevron row on top, currentMonth over the content area and newMonth
            // beside it, then sizes the clip.
            final double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            final double h = getHeight() - (snappedTopInset() + snappedBottomInset());
            // Height of the navigation row; it matches the title band in MonthlyCalendarPane, so
            // the chevrons sit beside the month title.
            final double labelHeight = 45;
            
            rowYearMonth.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, labelHeight);
            currentMonth.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, h);
            // newMonth lies one content width to the side given by forward, outside the clip until
            // it is translated.
            newMonth.resizeRelocate(snappedLeftInset() + (forward == Dir.RIGHT ? w : -w), snappedTopInset(), w, h);
            
            // The clip is inset by currentMonth's left padding on both sides; with width 300 and
            // padding 10, the visible band is 280 wide and starts 10 in.
            double padding = currentMonth.paddingProperty().get().getLeft();
            clip.setX(snappedLeftInset() + padding);
            clip.setY(snappedTopInset());
            clip.setWidth(w - 2 * padding);
            clip.setHeight(h);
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
         * Returns a square side: WIDTH_OF_DIALOG times the glass pane's smaller dimension, snapped
         * to pixels; a 1000 by 600 pane gives 480.
         */
        private double prefSize() {
            final GlassPane glassPane = AppManager.getInstance().getGlassPane();
            final double w = glassPane.getWidth();
            final double h = glassPane.getHeight(); 
            if (w > h) {
                return snapSize(h * WIDTH_OF_DIALOG);
            }
            return snapSize(w * WIDTH_OF_DIALOG);
        }

        // navigation is limited to the months from January 1900 to December 2099
        private boolean isNewMonthInRange(Dir dir) {
            // Checks only the month now shown, which is enough because each page moves by one
            // month; YEAR_MAX - 1 makes December 2099 the last month.
            return !((dir.equals(Dir.LEFT) && currentMonth.getYearMonth().equals(YearMonth.of(YearlyCalendar.YEAR_MIN, Month.JANUARY)))
                    || (dir.equals(Dir.RIGHT) && currentMonth.getYearMonth().equals(YearMonth.of(YearlyCalendar.YEAR_MAX - 1, Month.DECEMBER))));
        }

        /**
         * Pages one month by button. startX keeps any translation left by a gesture, so the slide
         * continues from where the panes are; from rest it covers a full width in 300 ms.
         */
        private void swipeTransition(Dir dir) {
            // Clicks are ignored while a page animation runs and at the range limits.
            if (swiping || ! isNewMonthInRange(dir))  return;

            swiping = true;

            currentMonth.setCache(true);
            newMonth.setCache(true);

            final double startX = Math.abs(currentMonth.getTranslateX()) * (dir == Dir.RIGHT ? 1 : -1);
            final double endX = currentMonth.getWidth() * (dir == Dir.RIGHT ? 1 : -1);

            // Loads the target month into newMonth before it slides in.
            newMonth.setOffsetMonth(counter.get() + (dir == Dir.RIGHT ? 1 : -1));

            if (forward != dir) {
                forward = dir;

                double w = getWidth() - (snappedLeftInset() + snappedRightInset());

                newMonth.relocate(snappedLeftInset() + (forward == Dir.RIGHT ? w : -w), snappedTopInset());
            }

            final Timeline timeline = new Timeline();
            timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.millis(0),
                            new KeyValue(currentMonth.translateXProperty(), -startX, WEB_EASE),
                            new KeyValue(newMonth.translateXProperty(), -startX, WEB_EASE)
                    ),
                    new KeyFrame(Duration.millis(300.0 / currentMonth.getWidth() * Math.abs(endX - startX)),
                            new KeyValue(currentMonth.translateXProperty(), -endX, WEB_EASE),
                            new KeyValue(newMonth.translateXProperty(), -endX, WEB_EASE)
                    )
            );
            // Commits the page, brings both panes back to rest and allows the next button page.
            timeline.setOnFinished(event -> {
                counter.getAndAdd(forward == Dir.RIGHT ? 1 : -1);
                updateMonths();

                swiping = false;
                currentMonth.setCache(false);
                newMonth.setCache(false);
            });
            timeline.play();
        }

        /**
         * Brings both panes to counter and zero translation. A pane rebuilds its grid whenever its
         * offset changes, so newMonth shows the same month as currentMonth until the next page.
         */
        private void updateMonths() {
            currentMonth.setOffsetMonth(counter.get());
            newMonth.setOffsetMonth(counter.get());
            currentMonth.setTranslateX(0.0);
            newMonth.setTranslateX(0.0);
        }
        
        /**
         * Jumps straight to the month of newDate without animation and selects that date.
         */
        public final void setDate(LocalDate newDate) {
            // Moves the offset by the whole-month difference between the shown month and the new
            // date, e.g. March 2020 to January 2021 adds 10; both are set to day 1 so the day of
            // month cannot change the count.
            counter.getAndAdd((int) Period
                    .between(currentMonth.getYearMonth().atDay(1), newDate.withDayOfMonth(1))
                    .toTotalMonths());
            // The grid is rebuilt before the selection is set, so the selection search finds cells
            // of the new month.
            updateMonths();
            selectedDateProperty().set(newDate);
        }
        
        /**
         * The calendar's selection is currentMonth's; newMonth's own selection is never read here.
         */
        public final ObjectProperty<LocalDate> selectedDateProperty() {
            return currentMonth.selectedDateProperty();
        }

        private enum Dir {
            LEFT, RIGHT
        }
    }
    
    /**
     * One month grid: a title band above a seven by seven grid whose first row holds weekday names
     * and whose other six rows hold 42 day cells. Leftover cells show trailing days of the
     * previous month and leading days of the next. Each change of the month offset rebuilds the
     * grid, and the selection shows as a picked style class plus a circle behind that cell.
     */
    private static class MonthlyCalendarPane extends Region {
        private static final int DAYS_PER_WEEK = 7;

        /**
         * Six rows of seven fit any month: at most 6 leading cells plus 31 days make 37 cells.
         */
        private static final int NUMBER_OF_ROWS = 6;

        /**
         * Narrow localized weekday form; the locale is applied where the formatter is used.
         */
        private static final DateTimeFormatter weekDayNameFormatter = DateTimeFormatter.ofPattern("eeeee");
        private static final DateTimeFormatter dayCellFormatter = DateTimeFormatter.ofPattern("d");

        /**
         * Month shown; every rebuild in createDayCells recomputes it from initialYearMonth plus
         * offsetMonth.
         */
        private YearMonth yearMonth;
        private final YearMonth initialYearMonth;

        private final GridPane gridPane;
        private final HBox hBoxYearMonth;
        private final Label labelYearMonth;

        private final List<DateCell> dayNameCells = new ArrayList<>();
        /**
         * Replaced with 42 new cells on every rebuild, indexed as row * 7 + col.
         */
        protected List<DateCell> dayCells = new ArrayList<>();

        /**
         * Date shown by each day cell, by cell index; reallocated together with the cells.
         */
        private LocalDate[] dayCellDates;
        /**
         * Height of the title band. The grid is placed below the band, so the circle centre adds
         * this height to the cell's position.
         */
        private final double labelHeight = 45;
        
        private final Circle circle;
        
        /**
         * On change, finds the cell whose item equals the new date and moves the picked class to
         * it; if the date is not on the grid, the styles stay as they are.
         */
        private final ObjectProperty<LocalDate> selectedDate = new SimpleObjectProperty<LocalDate>() {
            @Override protected void invalidated() {
                super.invalidated();

                for (int i = 0; i < DAYS_PER_WEEK * NUMBER_OF_ROWS; i++) {
                    DateCell dayCell = dayCells.get(i);
                    if (dayCell.getItem().equals(get())) {
                        updateSelection(dayCell);
                        break;
                    }
                }
            }
        };
        
        /**
         * Months from initialYearMonth to the month shown; any change rebuilds the grid through
         * the listener in the constructor.
         */
        private final IntegerProperty offsetMonth = new SimpleIntegerProperty();
        
        public MonthlyCalendarPane(YearMonth yearMonth) {
            getStyleClass().add("monthly-calendar-pane");
            
            initialYearMonth = yearMonth;

            gridPane = new GridPane();
            gridPane.setFocusTraversable(true);
            gridPane.getStyleClass().add("calendar-grid");
            // Negative gaps make neighbouring cells overlap by one pixel.
            gridPane.setVgap(-1);
            gridPane.setHgap(-1);
            
            // Weekday header cells are created once and reused, and each rebuild resets their
            // text.
            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                DateCell cell = new DateCell();
                cell.getStyleClass().add("day-name-cell");
                dayNameCells.add(cell);
            }
            
            circle = new Circle();
            circle.setVisible(false);
            circle.getStyleClass().add("circle");
            // Radius is half of the smaller of a row height and a column width; for a grid 280
            // wide and 350 high that is min(50, 40) / 2 = 20.
            circle.radiusProperty().bind(Bindings.createDoubleBinding(() ->
                    Math.min(gridPane.getHeight() / DAYS_PER_WEEK, gridPane.getWidth() / DAYS_PER_WEEK) / 2,
                    gridPane.widthProperty(), gridPane.heightProperty()));
            
            labelYearMonth = new Label();
            labelYearMonth.getStyleClass().add("year-month-label");
            
            hBoxYearMonth = new HBox(labelYearMonth);
            hBoxYearMonth.getStyleClass().add("year-month-hbox");
            hBoxYearMonth.setAlignment(Pos.CENTER);
            
            // The circle is added first, so it draws behind the grid cells.
            getChildren().addAll(circle, gridPane, hBoxYearMonth);
            
            // Every offset change rebuilds the whole grid, and the direct call builds the first
            // one.
            offsetMonthProperty().addListener(o -> initialize());
            initialize();
        }
        
        public final LocalDate getSelectedDate() {
            return selectedDate.get();
        }
        public final void setSelectedDate(LocalDate value) {
            selectedDate.set(value);
        }
        public final ObjectProperty<LocalDate> selectedDateProperty() {
            return selectedDate;
        }

        public final int getOffsetMonth() {
            return offsetMonth.get();
        }
        public final void setOffsetMonth(int value) {
            offsetMonth.set(value);
        }
        public final IntegerProperty offsetMonthProperty() {
            return offsetMonth;
        }

        /**
         * Resets the offset to zero and selects date. A rebuild follows only if the offset was not
         * already zero, and every rebuild takes the month from initialYearMonth plus the offset.
         */
        public void setDate(LocalDate date) {
            yearMonth = YearMonth.from(date);
            setOffsetMonth(0);
            setSelectedDate(date);
        }
        
        /**
         * Month shown; a starting month of March 2020 with offset 10 gives January 2021.
         */
        public YearMonth getYearMonth() {
            return initialYearMonth.plusMonths(offsetMonth.get());
        }
        
        /**
         * Rebuilds the grid for the month at the current offset: new day cells, fresh constraints,
         * weekday names, and then each cell's date, text and style classes.
         */
        private void initialize() {
            createDayCells();

            gridPane.getColumnConstraints().clear();
            gridPane.getRowConstraints().clear();
            gridPane.getChildren().clear();

            ColumnConstraints columnConstraints = new ColumnConstraints();
            // Seven equal columns and seven equal rows: one weekday row plus NUMBER_OF_ROWS day
            // rows.
            columnConstraints.setPercentWidth(100d / DAYS_PER_WEEK);
            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                gridPane.getColumnConstraints().add(columnConstraints);
            }

            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setPercentHeight(100d / (DAYS_PER_WEEK));
            for (int row = 0; row < DAYS_PER_WEEK; row++) {
                gridPane.getRowConstraints().add(rowConstraints);
            }

            // add weekday labels
            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                gridPane.add(dayNameCells.get(i), i, 0);
            }

            // add day labels
            for (int row = 0; row < NUMBER_OF_ROWS; row++) {
                for (int col = 0; col < DAYS_PER_WEEK; col++) {
                    gridPane.add(dayCells.get(row * DAYS_PER_WEEK + col), col, row + 1);
                }
            }

            // -- calculate when week begins
            int firstDayOfWeek = WeekFields.of(LOCALE).getFirstDayOfWeek().getValue();
            // Adding the locale's first weekday value (Monday 1 to Sunday 7) to 12 lands on that
            // weekday: Monday gives the 13th and Sunday the 19th.
            LocalDate date = LocalDate.of(2009, Month.JULY, 12 + firstDayOfWeek);       // 12 July 2009 is a Sunday

            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                // Names run from the locale's first weekday across seven consecutive days.
                String name = weekDayNameFormatter.withLocale(LOCALE).format(date.plus(i, ChronoUnit.DAYS));
                dayNameCells.get(i).setText(titleCaseWord(name));
                dayNameCells.get(i).setAlignment(Pos.CENTER);
            }

            int firstOfMonthIdx = determineFirstOfMonthDayOfWeek();       // this is the cell index in the first row

            YearMonth prevMonth = null;
            YearMonth nextMonth = null;
            int daysInCurMonth = -1;
            int daysInPrevMonth = -1;

            // Dates are always formatted in the ISO calendar system.
            Chronology chrono = null;
            if (chrono == null) {
                chrono = IsoChronology.INSTANCE;
            }

            for (int i = 0; i < DAYS_PER_WEEK * NUMBER_OF_ROWS; i++) {
                final DateCell dayCell = dayCells.get(i);

                // setAll starts each cell from the base style classes before the neighbour, today
                // or picked classes are added.
                dayCell.getStyleClass().setAll("cell", "date-cell", "day-cell");
                dayCell.setDisable(false);
                dayCell.setStyle(null);
                dayCell.setGraphic(null);
                dayCell.setTooltip(null);
                dayCell.setAlignment(Pos.CENTER);

                ChronoLocalDate cDate;
                try {
                    if (daysInCurMonth == -1) {
                        daysInCurMonth = yearMonth.lengthOfMonth();
                    }

                    YearMonth month = yearMonth;
                    // Day number within the shown month; cells before firstOfMonthIdx give zero or
                    // less and are remapped below.
                    int day = i - firstOfMonthIdx + 1;

                    // cells before the first of the month show days of the previous month,
                    // cells after its last day show days of the next month
                    if (i < firstOfMonthIdx) {
                        if (prevMonth == null) {
                            prevMonth = yearMonth.minusMonths(1);
                            daysInPrevMonth = prevMonth.lengthOfMonth();
                        }

                        month = prevMonth;
                        // With firstOfMonthIdx 2 and a 31-day previous month, cells 0 and 1 show
                        // the 30th and the 31st.
                        day = i + daysInPrevMonth - firstOfMonthIdx + 1;
                        dayCell.getStyleClass().add("previous-month");
                    } else if (i >= firstOfMonthIdx + daysInCurMonth) {
                        if (nextMonth == null) {
                            nextMonth = yearMonth.plusMonths(1);
                        }

                        month = nextMonth;
                        // With firstOfMonthIdx 2 and a 30-day month, cell 32 shows the 1st of the
                        // next month.
                        day = i - daysInCurMonth - firstOfMonthIdx + 1;
                        dayCell.getStyleClass().add("next-month");
                    }

                    // Any DateTimeException while building or formatting the date leaves the cell
                    // blank and disabled.
                    date = month.atDay(day);
                    dayCellDates[i] = date;
                    cDate = chrono.date(date);

                    dayCell.setDisable(false);
                    if (isToday(date)) {
                        dayCell.getStyleClass().add("today");
                    }

                    // Only a cell of the shown month is marked picked, even when the selected date
                    // also appears as a neighbour-month cell.
                    if (date.equals(getSelectedDate()) && !dayCell.getStyleClass().contains("previous-month") && !dayCell.getStyleClass().contains("next-month")) {
                        dayCell.getStyleClass().add("picked");
                    }

                    // The day number is formatted with the locale's decimal style, so the locale's
                    // own digits are used.
                    dayCell.setText(dayCellFormatter.withLocale(LOCALE)
                            .withChronology(chrono)
                            .withDecimalStyle(DecimalStyle.of(LOCALE))
                            .format(cDate));
                    // Stores the date as the cell's item; the click handler and the selection
                    // search read it back.
                    dayCell.updateItem(date, false);
                } catch (DateTimeException ex) {
                    dayCell.setText(" ");
                    dayCell.setDisable(true);
                }
            }
            // The title formatter is built without LOCALE, so it uses the formatter's default
            // locale.
            labelYearMonth.setText(yearMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")));
        }
        
        /**
         * Turns only the first code point to title case and keeps the rest, which also works for
         * characters outside the basic plane; an empty string is returned unchanged.
         */
        private String titleCaseWord(String str) {
            if (str.length() > 0) {
                int firstChar = str.codePointAt(0);
                if (!Character.isTitleCase(firstChar)) {
                    str = new String(new int[]{ Character.toTitleCase(firstChar) }, 0, 1) + str.substring(Character.offsetByCodePoints(str, 0, 1));
                }
            }
            return str;
        }

        /**
         * Index of the 1st in the first week row, counted from the locale's first weekday. A month
         * starting on Wednesday (3) gives 2 when weeks start on Monday (1); when they start on
         * Sunday (7), 3 - 7 = -4 wraps to 3.
         */
        private int determineFirstOfMonthDayOfWeek() {
            int firstDayOfWeek = WeekFields.of(LOCALE).getFirstDayOfWeek().getValue();

            int firstOfMonthIdx = yearMonth.atDay(1).getDayOfWeek().getValue() - firstDayOfWeek;

            if (firstOfMonthIdx < 0) {
                firstOfMonthIdx = DAYS_PER_WEEK + firstOfMonthIdx;      // wrap around into the first week row
            }
            return firstOfMonthIdx;
        }

        private boolean isToday(LocalDate localDate) {
            return localDate.equals(LocalDate.now());
        }

        /**
         * Makes 42 fresh cells that share one click handler, and derives the shown month from the
         * offset.
         */
        private void createDayCells() {
            final EventHandler<MouseEvent> dayCellActionHandler = event -> {
                // Only primary-button clicks select a day.
                if (event.getButton() != MouseButton.PRIMARY) return;

                final DateCell date = (DateCell) event.getSource();
                // Neighbour-month cells are shown but cannot be picked.
                if (date.getStyleClass().contains("previous-month") || date.getStyleClass().contains("next-month")) {
                    return;
                }
                selectedDate.set(date.getItem());
            };

            // The shown month is derived here, so every rebuild follows offsetMonth.
            yearMonth = initialYearMonth.plusMonths(getOffsetMonth());

            dayCells.clear();
            for (int row = 0; row < NUMBER_OF_ROWS; row++) {
                for (int col = 0; col < DAYS_PER_WEEK; col++) {
                    DateCell dayCell = new DateCell();

                    dayCell.addEventHandler(MouseEvent.MOUSE_CLICKED, dayCellActionHandler);

                    dayCells.add(dayCell);
                }
            }
            dayCellDates = new LocalDate[DAYS_PER_WEEK * NUMBER_OF_ROWS];
        }
        
        /**
         * Moves the picked class to selectedCell, but not onto neighbour-month cells, and requests
         * layout so layoutChildren repositions the circle.
         */
        private void updateSelection(DateCell selectedCell) {
            for (int i = 0; i < DAYS_PER_WEEK * NUMBER_OF_ROWS; i++) {
                final DateCell dayCell = dayCells.get(i);
                if (dayCell.equals(selectedCell)) {
                    if (! dayCell.getStyleClass().contains("picked") && ! dayCell.getStyleClass().contains("previous-month") && ! dayCell.getStyleClass().contains("next-month")) {
                        dayCell.getStyleClass().add("picked");
                    }
                } else {
                    if (dayCell.getStyleClass().contains("picked")) dayCell.getStyleClass().remove("picked");
                }
            }
            requestLayout();
        }
        
        private void updateCircle() {
            // Hidden when nothing is selected or when the selection belongs to another month.
            if (selectedDate.get() == null || ! YearMonth.from(selectedDate.get()).equals(yearMonth)) {
                circle.setVisible(false);
                return;
            }
            
            // Finds the picked cell by its style class; a cell with zero width has not been laid
            // out yet, so the circle stays hidden.
            final DateCell date = (DateCell) gridPane.lookup(".picked");
            if (date != null) {
                Bounds bounds = date.getBoundsInParent();
                if (bounds.getWidth() > 0) {
                    circle.setCenterX(bounds.getMinX() + bounds.getWidth() / 2);
                    // Cell bounds are relative to the grid, which sits labelHeight below the title
                    // band, hence the offset.
                    circle.setCenterY(labelHeight + bounds.getMinY() + bounds.getHeight() / 2);
                    circle.setVisible(true);
                } else {
                    circle.setVisible(false);
                }
            } else {
                circle.setVisible(false);
            }
        }

        @Override
        protected void layoutChildren() {
            final double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            final double h = getHeight() - (snappedTopInset() + snappedBottomInset());
            
            // position the selection circle
            updateCircle();
            
            // The title band takes labelHeight at the top, and the grid fills the remaining
            // height.
            hBoxYearMonth.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, labelHeight);
            gridPane.resizeRelocate(snappedLeftInset(), snappedTopInset() + labelHeight, w, h - labelHeight);
            
            // position the selection circle again once the grid has been laid out
            Platform.runLater(() -> updateCircle());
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
         * Same square size rule as in MonthlyCalendar.
         */
        private double prefSize() {
            final GlassPane glassPane = AppManager.getInstance().getGlassPane();
            final double w = glassPane.getWidth();
            final double h = glassPane.getHeight(); 
            if (w > h) {
                return snapSize(h * WIDTH_OF_DIALOG);
            }
            return snapSize(w * WIDTH_OF_DIALOG);
        }
    }
    
    /**
     * Year chooser: a ListView of year strings whose cells mark the selected year with a pseudo
     * class and set it on click. Its skin exposes the virtual flow, so when the view fades in it
     * can count the visible rows and scroll the selected year toward the middle.
     */
    private static class YearlyCalendar extends Region {

        /**
         * The list runs from YEAR_MIN up to YEAR_MAX - 1, which is 200 entries.
         */
        public static final int YEAR_MIN = 1900;
        public static final int YEAR_MAX = 2100;
        
        private static final PseudoClass YEAR_SELECTED = PseudoClass.getPseudoClass("year-selected");
        
        /**
         * Rows visible in the list, measured at each fade-in; the first fade-in replaces the
         * initial 3.
         */
        private int visibleYears = 3;
        /**
         * Set by the skin's createVirtualFlow, so it stays null until the ListView skin exists.
         */
        private YearVirtualFlow flow;
        private ScrollBar scrollBar;
        private ListView<String> listView;
        private StackPane thumb;
        /**
         * Thumb fade animation, built when the first scroll finishes and replayed after that.
         */
        private Timeline timeline;
        
        private final ObjectProperty<Year> selectedYear = new SimpleObjectProperty<>();
        
        public YearlyCalendar(Year year) {
            getStyleClass().add("yearly-calendar");
            selectedYearProperty().set(year);
            
            listView = new ListView<>();
            // The custom skin lets the code keep the flow and its vertical scroll bar; the bar is
            // mouse-transparent, so mouse events on it go to the list underneath.
            listView.setSkin(new ListViewSkin<String>(listView) {
                @Override
                protected VirtualFlow<ListCell<String>> createVirtualFlow() {
                    flow = new YearVirtualFlow();
                    scrollBar = flow.getScrollBar();
                    scrollBar.getStyleClass().add("calendar");
                    scrollBar.setMouseTransparent(true);
                    return flow;
                }
            });
            
            listView.setCellFactory(param -> new ListCell<String>() {
                private final Label label = new Label();
                private final HBox hBox = new HBox(label);
                // Year text of the current item, or null for an empty cell, so clicks on empty
                // cells do nothing.
                private String year;
                
                {
                    hBox.setAlignment(Pos.CENTER);
                    hBox.getStyleClass().add("year-cell");
                    hBox.setMaxWidth(Double.MAX_VALUE);
                    
                    // Marks this cell at once, then sets the year; the selection listener
                    // refreshes the cells, which moves the mark to the matching year.
                    hBox.setOnMouseClicked(e -> {
                        if (year != null) {
                            hBox.pseudoClassStateChanged(YEAR_SELECTED, true);
                            setSelectedYear(Year.parse(year));
                        }
                    });
                }
                
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    year = item;
                    if (item != null && ! empty) {
                        // Marks the cell when its year equals the selected year; a refresh after a
                        // selection change runs this again for the cells on screen.
                        hBox.pseudoClassStateChanged(YEAR_SELECTED, getSelectedYear().equals(Year.parse(item)));
                        label.setText(item);
                        setGraphic(hBox);
                    } else {
                        setGraphic(null);
                    }
                }
            });
            
            // Adds 1900 through 2099 as strings.
            for (int i = YEAR_MIN; i < YEAR_MAX; i++) {
                listView.getItems().add(Integer.toString(i));
            }
            
            // The thumb is looked up on the first scroll, once the skin has built it, and is then
            // shown fully opaque.
            listView.setOnScrollStarted(e -> {
                if (thumb == null) {
                    thumb = (StackPane) listView.lookup(".thumb");
                }
                if (thumb != null) {
                    thumb.setOpacity(1);
                }
            });
            // Keeps the thumb visible for 1.5 s, then fades it out over 0.5 s.
            listView.setOnScrollFinished(e -> {
                if (thumb != null && timeline == null) {
                    timeline = new Timeline();
                    timeline.getKeyFrames().addAll(
                            new KeyFrame(Duration.millis(0),
                                    new KeyValue(thumb.opacityProperty(), 1.0)
                            ),
                            new KeyFrame(Duration.millis(1_500),
                                    new KeyValue(thumb.opacityProperty(), 1.0)
                            ),
                            new KeyFrame(Duration.millis(2_000),
                                    new KeyValue(thumb.opacityProperty(), 0.0)
                            )
                    );
                }
                if (timeline != null) {
                    timeline.play();
                }
            });
            
            // Fires when setView starts fading the list in from zero.
            opacityProperty().addListener((obs, ov, nv) -> {
                if (ov.doubleValue() == 0 && nv.doubleValue() > 0) {
                    // moves scroll bar to selected year
                    ListCell<String> lastVisibleCellWithinViewPort = flow.getLastVisibleCellWithinViewport();
                    ListCell<String> firstVisibleCellWithinViewPort = flow.getFirstVisibleCellWithinViewport();
                    // Counts the rows in the viewport: first index 10 and last index 16 give 7;
                    // with no cells, both sides are -1 and the count is 1.
                    visibleYears = Math.max(0, 
                            (lastVisibleCellWithinViewPort != null ? lastVisibleCellWithinViewPort.getIndex() : -1)
                            - (firstVisibleCellWithinViewPort != null ? firstVisibleCellWithinViewPort.getIndex() : -1) 
                            + 1
                    );
                    // scrollTo puts the given year at the top, so starting half the visible rows
                    // earlier centres the selection: 2020 with 7 rows scrolls to 2017. The top is
                    // clamped to 1900.
                    listView.scrollTo(Integer.toString(Math.max(YEAR_MIN, getSelectedYear().minusYears(visibleYears / 2).getValue())));
                }
            });
            
            getChildren().addAll(listView);
            
            // Selects the starting year in the list's selection model.
            listView.getSelectionModel().select(getSelectedYear().toString());
            // Keeps the list's selection and the cell marks in step with selectedYear.
            selectedYearProperty().addListener((obs, ov, nv) -> {
                listView.getSelectionModel().select(nv.toString());
                listView.refresh();
            });
        }
        
        public final Year getSelectedYear() {
            return selectedYear.get();
        }
        public final void setSelectedYear(Year value) {
            selectedYear.set(value);
        }
        public final ObjectProperty<Year> selectedYearProperty() {
            return selectedYear;
        }
        
        @Override
        protected void layoutChildren() {
            final double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            final double h = getHeight() - (snappedTopInset() + snappedBottomInset());
            
            // The list fills the whole content area.
            listView.resizeRelocate(snappedLeftInset(), snappedTopInset(), w, h);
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
         * Same square size rule as the month calendar.
         */
        private double prefSize() {
            final GlassPane glassPane = AppManager.getInstance().getGlassPane();
            final double w = glassPane.getWidth();
            final double h = glassPane.getHeight(); 
            if (w > h) {
                return snapSize(h * WIDTH_OF_DIALOG);
            }
            return snapSize(w * WIDTH_OF_DIALOG);
        }
    }

    /**
     * Overrides the protected viewport methods inside this package so that YearlyCalendar can call
     * them, and exposes the vertical scroll bar through getScrollBar; each override only delegates
     * to the superclass.
     */
    static class YearVirtualFlow extends VirtualFlow<ListCell<String>> {
        @Override
        protected ListCell<String> getFirstVisibleCellWithinViewport() {
            return super.getFirstVisibleCellWithinViewport();
        }

        @Override
        protected ListCell<String> getLastVisibleCellWithinViewport() {
            return super.getLastVisibleCellWithinViewport();
        }

        @Override
        protected void recreateCells() {
            super.recreateCells();
        }

        public ScrollBar getScrollBar() {
            return super.getVbar();
        }
    }
}
