/*
 * Renders the control through an internal ListView whose items are the control's headers list,
 * where headers sit between the regular items. Each row copies text, graphic, styles and extra
 * pseudo-classes from a header or regular CharmListCell that it keeps for reuse. A floating header
 * label shows the nearest header above the first visible cell, and the next header to arrive
 * pushes it upward. Pull-to-refresh replaces the flow's event dispatcher after a touch press at
 * the top, turns scroll deltas into a pull distance, and on release runs the handler on a daemon
 * thread. Selection is copied both ways between the control and the internal selection model.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.attach.util.Platform;
import com.gluonhq.charm.glisten.control.CharmListCell;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.impl.charm.glisten.control.RefreshIndicator;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeadersList;
import com.gluonhq.impl.charm.glisten.util.GlistenSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.shape.Rectangle;

/**
 * The skin's children are the internal ListView and, when headers exist, the floating header
 * label, plus a refresh indicator during a pull.
 */
public class CharmListViewSkin<T, K extends Comparable> extends SkinBase<CharmListView<T, K>> {

    /**
     * Feature added for internal usage.
     *
     * To use this feature, cells need to be recreated when some property of them is updated.
     * To tell the ListView to recreate its cells, put an entry in its properties map, using the static
     * RECREATE property as the key. When this entry is added to the ListView properties map, the map
     * change listener will wake up, will tell the ListView to recreate its cells, and will remove the entry again.
     */
    public static final String RECREATE = "listRecreateKey";

    /**
     * Pull distance, in pixels of layoutY, at which a release starts a refresh. It is also the
     * divisor for pull progress, so progress reaches 1.0 at a distance of 35.
     */
    private static final double START_REFRESH_POSITION = 35;
    /**
     * Upper clamp for pullPosition, so the indicator never moves lower than 55 pixels.
     */
    private static final double END_PULL_POSITION = 55;
    /**
     * Largest screen-Y distance between press and release or click that still counts as a
     * selection rather than a scroll.
     */
    private static final double START_SELECTION_TOLERANCE = 10;
    /**
     * Pseudo-classes the internal ListCell manages itself; applyPseudoClasses skips these when
     * copying states from the delegate cell.
     */
    private static final List<String>  COMMON_CELL_PSEUDO_CLASSES = Arrays.asList("odd", "even", "selected", "focused", "empty", "filled");

    /**
     * Pull distance built up from scroll deltas while a pull is active; it is also used as the
     * indicator's layoutY.
     */
    private double pullPosition;
    /**
     * Set only by startPullToRefresh; the scroll listener does nothing unless this is true.
     */
    private boolean touchPressedOnTop;
    /**
     * Reentry guard: while true, selectItem returns at once, so writing the control's selected
     * item from selectIndex does not loop back into the internal selection model.
     */
    private boolean updatingItem;
    /**
     * Screen Y of the last mouse press, or -1 when no press is pending.
     */
    private double pressPoint = -1;
    
    private RefreshIndicator refreshIndicator;
    private PullToRefreshTouchPressed pullToRefreshTouchPressed;
    private PullToRefreshTouchReleased pullToRefreshTouchReleased;
    
    /**
     * Starts true so the first layout pass recreates the flow's cells; a RECREATE entry sets it
     * again.
     */
    boolean needCellsRecreated = true;

    // Event Dispatchers
    private EventDispatcher flowEventDispatcher;

    private HeadersList<T, K> headersList;
    /**
     * Bit i is set when item i of headersList is a header; updateHeadersList always refreshes it
     * together with headersList.
     */
    private BitSet headersIndex;

    private CharmVirtualFlow flow;
    private ScrollBar scrollbar;

    /**
     * Delegate whose text and graphic are copied into the floating label. It is created in the
     * constructor only when a headers function is set, and replaced when the header cell factory
     * changes.
     */
    private CharmListCell<T> floatingHeaderCell;

    private final CharmListView<T,K> charmListView;
    private final ListView<T> listView = new ListView<>();
    private final DoubleProperty scrollbarWidth = new SimpleDoubleProperty();
    /**
     * Skin side of the floating header's visibility; it is ANDed with the control's
     * floatingHeaderVisible property.
     */
    private final BooleanProperty floatingHeaderVisible = new SimpleBooleanProperty();
    /**
     * Index in headersList of the header shown in the floating label, or -1 for none; its listener
     * only updates the label for values above -1.
     */
    private final IntegerProperty floatingHeaderIndex = new SimpleIntegerProperty(-1);
    /**
     * These three hold the first visible cell: whether it is a header, its index, and its layoutY
     * when it is a header (0 otherwise).
     */
    private final BooleanProperty topCellHeader = new SimpleBooleanProperty();
    private final IntegerProperty topCellIndex = new SimpleIntegerProperty(-1);
    private final DoubleProperty topCellPosition = new SimpleDoubleProperty();
    private final Label floatingHeader;

    /*
     * Event Handlers
     */
    // Scroll

    private EventHandler<ScrollEvent> scrollListener = scrollEvent -> {
        // Only acts while a pull that began at the top is active and no refresh is running. A
        // positive delta grows the pull, and once pullPosition is above 0, negative deltas shrink
        // it.
        double delta = scrollEvent.getDeltaY();
        if (touchPressedOnTop) {
            if (delta > 0 || pullPosition > 0) {
                if (!getSkinnable().isRefreshIndicatorVisible()) {
                    if (refreshIndicator == null) {
                        refreshIndicator = new RefreshIndicator();
                        getChildren().add(refreshIndicator);
                    }
                    refreshIndicator.setVisible(true);
                    refreshIndicator.setMode(RefreshIndicator.Mode.PULLING);
                    // Resistance: below 35 each delta pixel moves the indicator 0.4 pixels, and
                    // beyond that 0.2. For example, starting from 0 with deltas of 50 each: 20,
                    // then 40, then 50 (0.2 because 40 is at least 35), then 60, clamped to 55.
                    double rateOfTranslation = pullPosition < START_REFRESH_POSITION ? .4 : .2;
                    pullPosition += delta * rateOfTranslation;

                    if (pullPosition > END_PULL_POSITION) {
                        pullPosition = END_PULL_POSITION;
                    }

                    // Progress is pullPosition / 35, so it goes past 1 once the threshold is
                    // passed, up to 55 / 35, about 1.57.
                    refreshIndicator.setPullProgress(pullPosition / START_REFRESH_POSITION);
                    refreshIndicator.setLayoutY(pullPosition);

                    // pullPosition keeps its negative value while the indicator is hidden; later
                    // positive deltas can bring it back above zero.
                    if (pullPosition < 0) {
                        // Fix for the case the flow scrolls faster than you can scroll up
                        if (refreshIndicator != null) {
                            refreshIndicator.setVisible(false);
                        }
                    }
                }
            }
        }
    };
    /**
     * Installed on the flow during a pull. It routes scroll events and touch presses and releases
     * to the pull handlers, and returning null ends dispatch, so the flow itself does not scroll
     * while being pulled.
     */
    private EventDispatcher pullToRefreshEventDispatcher = (event, tail) -> {

        if (event instanceof ScrollEvent) {
            scrollListener.handle((ScrollEvent) event);
        } else if (event instanceof TouchEvent) {
            TouchEvent touchEvent = (TouchEvent) event;
            if (touchEvent.getEventType().equals(TouchEvent.TOUCH_RELEASED)) {
                pullToRefreshTouchReleased.handle(touchEvent);
            } else if (touchEvent.getEventType().equals(TouchEvent.TOUCH_PRESSED)) {
                pullToRefreshTouchPressed.handle(touchEvent);
            }
        }

        return null; // consume everything
    };


    // List Change Listener
    private final ListChangeListener<T> listChangeListener = c -> {
        // Any change to the headers list clears the top-cell and floating-header tracking, then
        // rebinds to the control's current headers list.
        resetIndices();
        updateHeadersList();
    };


    private final MapChangeListener<Object, Object> propertiesMapListener = c -> {
        // Only additions matter; the removal on the last line of this listener fires it again and
        // stops here.
        if (!c.wasAdded()) {
            return;
        }
        if (RECREATE.equals(c.getKey())) {
            // The cells are recreated in the next layoutChildren through the flag, while refresh
            // makes the existing cells run updateItem again in the meantime.
            needCellsRecreated = true;
            listView.refresh();
            getSkinnable().requestLayout();
            getSkinnable().getProperties().remove(RECREATE);
        }
    };

    /*
     * Constructor
     */
    public CharmListViewSkin(CharmListView<T,K> charmListView) {
        super(charmListView);
        this.charmListView = charmListView;

        listView.setFocusTraversable(false);
        // Recreate the cells once the list view is added to a scene
        listView.sceneProperty().addListener((ChangeListener<Scene>) (observable, oldScene, newScene) -> {
            if (newScene != null && flow != null) {
                flow.recreateCells();
            }
        });

        // The internal list shows the headers list, not the control's raw items, so every index
        // used below counts header rows too.
        headersList = (HeadersList<T, K>) charmListView.getHeadersList();
        listView.setItems(headersList);
        headersIndex = headersList.getHeadersIndex();
        listView.setPlaceholder(charmListView.getPlaceholder());
        // Each internal ListCell creates at most one header delegate and one regular delegate,
        // only when first needed, and on each update copies the chosen delegate's look onto
        // itself.
        listView.setCellFactory(view -> {
            ListCell<T> cell = new ListCell<T>() {
                // Style classes the cell starts with; empty rows are reset to these.
                private final List DEFAULT = new ArrayList<>(this.getStyleClass());
                private boolean isHeader;
                CharmListCell currentCell, regularCell, headerCell;

                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);
                    // remove the pseudo-classes taken from currentCell
                    // on a previous call to updateItem
                    applyPseudoClasses(false); 
                    if (item == null || empty) {
                        setText(null);
                        setGraphic(null);
                        setStyle(null);
                        getStyleClass().setAll(DEFAULT);
                        setMinHeight(0);
                    } else {
                        // The headersIndex bit for this row's index chooses which delegate renders
                        // it.
                        isHeader = headersIndex.get(getIndex());
                        if (isHeader) {
                            currentCell = getHeaderCell();
                        } else {
                            currentCell = getRegularCell();
                        }
                        // The delegate receives the index before the item, so its updateItem
                        // already sees the right index.
                        currentCell.updateIndex(getIndex());
                        currentCell.updateItem(item, empty);
                        setGraphicTextGap(currentCell.getGraphicTextGap());
                        setText(currentCell.getText());
                        setGraphic(currentCell.getGraphic());
                        setStyle(currentCell.getStyle()); // needed to conserve effect
                        setStyleClasses(isHeader);
                        setMinHeight(Math.max(currentCell.getMinHeight(), 1)); // required for keyboard navigation
                    }
                    applyPseudoClasses(true); // apply the pseudo-classes again
                }

                // Once created, the delegate is kept for this ListCell even if the factory later
                // changes, which is why the factory listeners call recreateCells.
                private CharmListCell<T> getHeaderCell() {
                    if (headerCell == null) {
                        if (getSkinnable().getHeaderCellFactory() != null) {
                            headerCell = getSkinnable().getHeaderCellFactory().call(charmListView);
                        } else {
                            headerCell = createDefaultCellImpl(true);
                        }
                    }
                    return headerCell;
                }

                private CharmListCell<T> getRegularCell() {
                    if (regularCell == null) {
                        if (getSkinnable().getCellFactory() != null) {
                            regularCell = getSkinnable().getCellFactory().call(charmListView);
                        } else {
                            regularCell = createDefaultCellImpl(false);
                        }
                    }
                    return regularCell;
                }

                // The delegate's style classes plus header-cell or regular-cell. The list is
                // replaced only when it differs, which avoids an unneeded change on every update.
                private void setStyleClasses(boolean isHeader) {
                    List<String> newStyles = new ArrayList<>(currentCell.getStyleClass());
                    newStyles.add(isHeader ? "header-cell" : "regular-cell");
                    if (!sameStyles(this.getStyleClass(), newStyles)) {
                        this.getStyleClass().setAll(newStyles);
                    }
                }
                
                private void applyPseudoClasses(boolean active) {
                    // update the listview's cell pseudo-class states
                    // (we filter the pseudoclasses that have been set directly
                    // in the listview's situation, as those are expected to be
                    // correct, since they are based actual attributes of the listview
                    if (currentCell != null) {
                        ObservableSet<PseudoClass> pseudoClassStates = currentCell.getPseudoClassStates();
                        for (Iterator<PseudoClass> iterator = pseudoClassStates.iterator(); iterator.hasNext();) {
                            PseudoClass pc = iterator.next();
                            if (!COMMON_CELL_PSEUDO_CLASSES.contains(pc.getPseudoClassName())) {
                                pseudoClassStateChanged(pc, active);
                            }
                        }
                    }
                }
            };
            // With the experimental performance setting on, cells are rendered to a cached bitmap.
            if (GlistenSettings.isExperimentalPerformance()) {
                cell.setCache(true);
            }
            return cell;
        });

        // Copies an existing selection into the internal list before the listener below takes
        // over.
        if (charmListView.getSelectedItem() != null) {
            selectItem(charmListView.getSelectedItem());
        }
        
        charmListView.selectedItemProperty().addListener((o, ov, nv) -> selectItem(nv));
        // Subclassing ListViewSkin lets this skin supply its own flow. The ListViewSkin calls
        // createVirtualFlow while it is being built, and that is when the flow, scrollbar,
        // pull-to-refresh and property listeners are set up.
        listView.setSkin(new ListViewSkin<T>(listView) {
            @Override
            protected VirtualFlow<ListCell<T>> createVirtualFlow() {
                flow = new CharmVirtualFlow();

                scrollbar = flow.getScrollBar();

                // Only on desktop is the scrollbar width tracked. Elsewhere scrollbarWidth stays
                // 0, so the floating header and its clip use the full content width.
                if (Platform.isDesktop()) {
                    scrollbarWidth.bind(scrollbar.widthProperty());
                }

                // Every scroll position change works out the first visible cell again, and with it
                // the floating header state.
                scrollbar.valueProperty().addListener((InvalidationListener) o ->
                    floatingHeaderVisible.set(enableFloatingHeader()));

                setupPullToRefresh();
                installListeners();
                return flow;
            }
        });

        getChildren().add(listView);
        floatingHeader = new Label();
        floatingHeader.setPrefWidth(Double.MAX_VALUE);
        floatingHeader.getStyleClass().addAll("floating-header", "list-cell", "header-cell");
        // The floating header is only set up when a headers function exists at construction;
        // otherwise the label is created but never added as a child.
        if (charmListView.getHeadersFunction() != null) {
            if (getSkinnable().getHeaderCellFactory() != null) {
                floatingHeaderCell = getSkinnable().getHeaderCellFactory().call(charmListView);
            } else {
                floatingHeaderCell = createDefaultCellImpl(true);
            }

            floatingHeaderIndex.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
                if (newValue.intValue() > -1) {
                    updateFloatingHeader(newValue.intValue());
                }
            });

            floatingHeader.visibleProperty().bind(
                    Bindings.and(charmListView.floatingHeaderVisibleProperty(), floatingHeaderVisible));

            // The snapped pseudo-class is on while translateY is negative, that is, while the next
            // header is pushing the floating label up.
            PseudoClass pseudoClass = PseudoClass.getPseudoClass("snapped");
            floatingHeader.translateYProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
                floatingHeader.pseudoClassStateChanged(pseudoClass, newValue.doubleValue() < 0);
            });

            // The clip width is the list width minus the scrollbar and the horizontal padding; the
            // height is the label height plus 10.
            Rectangle headerClip = new Rectangle();
            headerClip.widthProperty().bind(Bindings.createDoubleBinding(
                () -> listView.getWidth() - scrollbarWidth.get() - listView.getPadding().getLeft() - listView.getPadding().getRight(),
                listView.widthProperty(), scrollbarWidth, listView.paddingProperty()));
            headerClip.heightProperty().bind(floatingHeader.heightProperty().add(10));
            floatingHeader.setClip(headerClip);

            // When the top cell is a header lying less than one label height below the top, the
            // label is shifted up by the gap. For example, with a label height of 30, a header at
            // layoutY 12 gives a translateY of -18, and a header at layoutY 40 gives 0.
            floatingHeader.translateYProperty().bind(
                Bindings.when(topCellHeader.and(topCellPosition.lessThan(floatingHeader.heightProperty())))
                    .then(topCellPosition.subtract(floatingHeader.heightProperty())).otherwise(0));
            getChildren().add(floatingHeader);
        }

        // Clips the whole control to its bounds, so a shifted header or the refresh indicator does
        // not draw outside it.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(charmListView.widthProperty());
        clip.heightProperty().bind(charmListView.heightProperty());
        charmListView.setClip(clip);

        // Handle selection
        listView.setOnMousePressed(ev -> pressPoint = ev.getScreenY());
        listView.addEventFilter(MouseEvent.ANY, ev -> {
            if (ev.getEventType().equals(MouseEvent.MOUSE_RELEASED) ||
                ev.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                // Check if scrolling
                if (pressPoint == -1 || Math.abs(ev.getScreenY() - pressPoint) < START_SELECTION_TOLERANCE) {
                    pressPoint = -1;
                    int index;
                    // The selected index may not be updated yet when this filter runs. If it is
                    // still -1, a one-time listener waits for the first valid index and then
                    // removes itself.
                    if ((index = listView.getSelectionModel().getSelectedIndex()) > -1) {
                        selectIndex(index);
                    } else {
                        // wait until a valid index is selected
                        listView.getSelectionModel().selectedIndexProperty().addListener(new InvalidationListener() {
                            @Override
                            public void invalidated(Observable observable) {
                                int index = listView.getSelectionModel().getSelectedIndex();
                                if (index > -1) {
                                    selectIndex(index);
                                    listView.getSelectionModel().selectedIndexProperty().removeListener(this);
                                }
                            }
                        });
                    }
                } else {
                    // Consuming stops the ListView from treating a drag as a selection. pressPoint
                    // is kept on release so the click that follows is consumed too, and it is
                    // reset on that click.
                    ev.consume();
                    if (ev.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                        pressPoint = -1;
                    }
                }
            }
        });
        
        // Listen for changes of the properties map of CharmListView. If the key
        // of the added map entry is "listRecreateKey", then we'll tell the flow
        // to recreate its cells.
        ObservableMap<Object, Object> properties = charmListView.getProperties();
        // Clears any existing entry, so only later additions of the key trigger cell recreation.
        properties.remove(RECREATE);
        properties.addListener(propertiesMapListener);
    }

    /**
     * Scrolls the flow so that the cell at the given index is visible to the user.
     */
    public void scrollTo(int index) {
        listView.scrollTo(index);
    }

    /**
     * Compares as equal-sized lists that contain each other's elements, ignoring order; a null
     * list never matches, so setAll runs.
     */
    private static boolean sameStyles(List<String> lst1, List<String> lst2) {
        return lst1 != null && lst2 != null &&
                lst1.size() == lst2.size() &&
                lst1.containsAll(lst2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void layoutChildren(final double contentX, final double contentY,
                                  final double contentWidth, final double contentHeight) {

        // Uses up the recreate request; flow is already set here because the internal ListViewSkin
        // built it in the constructor.
        if (needCellsRecreated) {
            flow.recreateCells();
            needCellsRecreated = false;
        }
        layoutInArea(listView, contentX, contentY, contentWidth, contentHeight, -1, HPos.CENTER, VPos.CENTER);

        // Places the floating header at the top of the content inside the list's padding, with a
        // width that leaves out the scrollbar.
        layoutInArea(floatingHeader, contentX + listView.getPadding().getLeft(), contentY + listView.getPadding().getTop(),
                contentWidth - scrollbarWidth.get() - listView.getPadding().getRight() - listView.getPadding().getLeft(), contentHeight,
            -1, HPos.CENTER, VPos.TOP);

        if (refreshIndicator != null) {
            // Centres the indicator horizontally; its vertical position comes from pullPosition.
            refreshIndicator.setLayoutX(snapPositionX(contentWidth / 2));
        }
    }

    /**************************************************************************
     *
     * Private methods
     *
     **************************************************************************/

    private void installListeners() {
        // Runs from createVirtualFlow, so flow is already set when the factory listeners below
        // call recreateCells.
        headersList.addListener(listChangeListener);

        charmListView.itemsProperty().addListener((observable, oldValue, newValue) -> {
            resetIndices();
            updateHeadersList();
        });
        charmListView.headersFunctionProperty().addListener((observable, oldValue, newValue) -> {
            resetIndices();
            updateHeadersList();
        });

        charmListView.comparatorProperty().addListener((observable, oldValue, newValue) -> {
            resetIndices();
            updateHeadersList();
        });
        charmListView.headersComparatorProperty().addListener((observable, oldValue, newValue) -> {
            resetIndices();
            updateHeadersList();
        });

        charmListView.cellFactoryProperty().addListener((observable, oldValue, newValue) -> {
            flow.recreateCells();
            charmListView.requestLayout();
        });
        // A new header factory recreates the flow's cells, builds a new floating delegate, and
        // copies it into the label again.
        charmListView.cellHeaderFactoryProperty().addListener((observable, oldValue, newValue) -> {
            flow.recreateCells();
            floatingHeaderCell = newValue.call(charmListView);
            charmListView.requestLayout();
            updateFloatingHeader(topCellIndex.get());
        });
        charmListView.placeholderProperty().addListener((observable, oldValue, newValue) ->
                listView.setPlaceholder(newValue));
    }

    /**
     * Event filters are added or removed only when the handler goes from null to set, or from set
     * to null. Replacing one handler with another leaves the filters as they are.
     */
    private void setupPullToRefresh() {
        flowEventDispatcher = flow.getEventDispatcher();
        pullToRefreshTouchPressed = new PullToRefreshTouchPressed();
        pullToRefreshTouchReleased = new PullToRefreshTouchReleased();
        touchPressedOnTop = false;
        CharmListView<T, K> charmListView = getSkinnable();
        charmListView.onPullToRefreshProperty().addListener((observable, oldProperty, newProperty) -> {
            if (oldProperty == null && newProperty != null) {
                flow.addEventFilter(ScrollEvent.SCROLL, scrollListener);
                flow.addEventFilter(TouchEvent.TOUCH_RELEASED, pullToRefreshTouchReleased);
                flow.addEventFilter(TouchEvent.TOUCH_PRESSED, pullToRefreshTouchPressed);
            } else if (oldProperty != null && newProperty == null) {
                flow.removeEventFilter(ScrollEvent.SCROLL, scrollListener);
                flow.removeEventFilter(TouchEvent.TOUCH_RELEASED, pullToRefreshTouchReleased);
                flow.removeEventFilter(TouchEvent.TOUCH_PRESSED, pullToRefreshTouchPressed);
            }
        });

        if (charmListView.getOnPullToRefresh() != null) {
            flow.addEventFilter(ScrollEvent.SCROLL, scrollListener);
            flow.addEventFilter(TouchEvent.TOUCH_RELEASED, pullToRefreshTouchReleased);
            flow.addEventFilter(TouchEvent.TOUCH_PRESSED, pullToRefreshTouchPressed);
        }

        // The visible property drives the indicator: true shows it in refreshing mode, and false
        // removes it and resets the pull distance.
        charmListView.refreshIndicatorVisibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                showRefreshIndicatorRefreshing();
            } else {
                getChildren().remove(refreshIndicator);
                refreshIndicator = null;
                pullPosition = 0;
            }
        });

        if (charmListView.isRefreshIndicatorVisible()) {
            showRefreshIndicatorRefreshing();
        }
    }

    /**
     * Places the indicator at the refresh threshold in refreshing mode, creating and adding it if
     * no pull created it earlier.
     */
    private void showRefreshIndicatorRefreshing() {
        if (refreshIndicator == null) {
            refreshIndicator = new RefreshIndicator();
            getChildren().add(refreshIndicator);
        }
        pullPosition = START_REFRESH_POSITION;
        refreshIndicator.setMode(RefreshIndicator.Mode.REFRESHING);
        refreshIndicator.setLayoutY(pullPosition);

        getSkinnable().requestLayout();
    }
    
    private boolean isPullToRefreshEnabled() {
        CharmListView<T, K> charmListView = getSkinnable();
        return charmListView.getOnPullToRefresh() != null;
    }

    /**
     * A topCellIndex of -1 never matches a real cell, so the next enableFloatingHeader call
     * recomputes everything.
     */
    private void resetIndices() {
        floatingHeaderVisible.set(false);
        floatingHeaderIndex.set(-1);
        topCellHeader.set(false);
        topCellIndex.set(-1);
        floatingHeaderIndex.set(-1);
    }

    /**
     * Moves the change listener from the old list to whatever list the control returns now, then
     * shows that list and recomputes the floating header.
     */
    private void updateHeadersList() {
        if (headersList != null) {
            headersList.removeListener(listChangeListener);
        }
        headersList = (HeadersList<T, K>) charmListView.getHeadersList();
        headersIndex = headersList.getHeadersIndex();
        listView.setItems(headersList);
        charmListView.requestLayout();
        floatingHeaderVisible.set(enableFloatingHeader());
        headersList.addListener(listChangeListener);
    }

    /**
     * Recomputes only when the first visible cell has changed. For example, with headers at 0 and
     * 5: top cell 3 gives header 0; top cell 5, a header, searches from 4 and still gives 0 while
     * header 5 pushes the label up; top cell 6 gives 5. It returns true only when the top index is
     * above 0, so the label stays hidden at the very top.
     */
    private boolean enableFloatingHeader() {
        ListCell<T> cell = flow.getFirstVisibleCellWithinViewport();
        if (cell != null) {
            if (topCellIndex.get() != cell.getIndex()) {
                topCellHeader.set(headersIndex.get(cell.getIndex()));
                if (topCellPosition.isBound()) {
                    topCellPosition.unbind();
                }
                topCellPosition.bind(Bindings.when(topCellHeader).then(cell.layoutYProperty()).otherwise(0));

                // For a header row, the search starts one row earlier so the floating label keeps
                // showing the previous header.
                int index = headersIndex.previousSetBit(cell.getIndex() - (topCellHeader.getValue() ? 1 : 0));
                if (index > -1) {
                    floatingHeaderIndex.set(index);
                }
                topCellIndex.set(cell.getIndex());
            }
            return topCellIndex.get() > 0;
        }
        return false;
    }

    /**
     * With -1 the delegate keeps its previous item, but its current look is still copied into the
     * label.
     */
    private void updateFloatingHeader(int index) {
        if (index > -1) {
            floatingHeaderCell.updateItem(headersList.get(index), false);
        }
        floatingHeader.setGraphic(floatingHeaderCell.getGraphic());
        floatingHeader.setText(floatingHeaderCell.getText());
        floatingHeader.setGraphicTextGap(floatingHeaderCell.getGraphicTextGap());
    }

    /**
     * Node items are shown as the graphic. Header text comes from the control's toString(item) and
     * regular text from item.toString(); a null item that is not empty shows empty text.
     */
    private CharmListCell<T> createDefaultCellImpl(boolean isHeader) {
        return new CharmListCell<T>() {
            @Override
            public void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (item instanceof Node) {
                    setText(null);
                    setGraphic((Node) item);
                } else {
                    setText(item == null ? "" :
                            !isHeader ? item.toString() : ((CharmListView) getSkinnable()).toString(item));
                    setGraphic(null);
                }
            }
        };
    }

    /**
     * Resets the pull and replaces the flow's dispatcher, so scroll and touch events go to the
     * pull handlers instead of scrolling the list.
     */
    private void startPullToRefresh() {
        pullPosition = 0.0;
        touchPressedOnTop = true;
        flow.setEventDispatcher(pullToRefreshEventDispatcher);
    }

    private void stopPullToRefresh() {
        // always remove the refresh indicator if the touch is released
        getChildren().remove(refreshIndicator);
        refreshIndicator = null;

        touchPressedOnTop = false;

        // only refresh if pulled past the start refresh position and only when PullToRefresh is enabled:
        if (pullPosition >= START_REFRESH_POSITION && isPullToRefreshEnabled()) {
            // The handler runs on a background daemon thread; afterwards, hiding the indicator is
            // posted back to the FX thread.
            Task task = new Task() {
                @Override
                protected Object call() throws Exception {
                    charmListView.getOnPullToRefresh().handle(new ActionEvent(listView, listView));
                    javafx.application.Platform.runLater(() -> charmListView.setRefreshIndicatorVisible(false));
                    return null;
                }
            };

            final Thread thread = new Thread(task);
            thread.setDaemon(true);

            // Set before the thread starts, so the indicator is shown in refreshing mode and the
            // touch handlers ignore input until the handler finishes.
            charmListView.setRefreshIndicatorVisible(true);

            thread.start();
        }
        // The original dispatcher is restored whether or not a refresh started.
        flow.setEventDispatcher(flowEventDispatcher);
    }

    /**
     * Searches the internal items from the start with equals. When the first match is a header
     * row, the row after it is selected instead.
     */
    private void selectItem(T item) {
        if (updatingItem) {
            return;
        }
        updatingItem = true;
        if (item != null) {
            for (int index = 0; index < listView.getItems().size(); index++) {
                if (item.equals(listView.getItems().get(index))) {
                    boolean isHeader = headersIndex.get(index);
                    if (isHeader) {
                        listView.getSelectionModel().select(++index);
                    } else {
                        listView.getSelectionModel().select(index);
                    }
                    break;
                }
            }
        } else {
            listView.getSelectionModel().clearSelection();
        }
        updatingItem = false;
    }
    
    /**
     * Header rows never become the control's selected item; the guard stops selectItem from
     * writing back to the internal selection.
     */
    private void selectIndex(int index) {
        boolean isHeader = headersIndex.get(index);
        if (! isHeader) {        
            updatingItem = true;
            charmListView.setSelectedItem(listView.getSelectionModel().getSelectedItem());
            updatingItem = false;
        }
    }

    /***************************************************************************
     *
     * Inner classes
     *
     **************************************************************************/

    private class PullToRefreshTouchReleased implements EventHandler<TouchEvent> {
        @Override
        public void handle(TouchEvent event) {
            // Ends a pull only while pull-to-refresh is enabled and no refresh is running.
            if (isPullToRefreshEnabled() && !charmListView.isRefreshIndicatorVisible()) {
                stopPullToRefresh();
            }
        }
    }

    private class PullToRefreshTouchPressed implements EventHandler<TouchEvent> {
        @Override
        public void handle(TouchEvent event) {
            if (isPullToRefreshEnabled() && !charmListView.isRefreshIndicatorVisible()) {
                // A pull starts only when the flow is scrolled to its very top.
                if (flow.getPosition() == 0) {
                    startPullToRefresh();
                }
            }
        }
    }

    /**
     * Makes the protected VirtualFlow members the skin needs, including the vertical scrollbar,
     * callable from the enclosing skin.
     */
    public class CharmVirtualFlow extends VirtualFlow<ListCell<T>> {

        @Override
        protected ListCell<T> getFirstVisibleCellWithinViewport() {
            return super.getFirstVisibleCellWithinViewport();
        }

        @Override
        protected void recreateCells() {
            super.recreateCells();
        }

        public ScrollBar getScrollBar() {
            return super.getVbar();
        }
    }

    /**
     * Returns the virtual flow of the internal list view.
     * 
     * @return the internal virtual flow
     */
    protected final CharmVirtualFlow getVirtualFlow() {
        // Null until the internal ListViewSkin has built the flow.
        return flow;
    }
}
