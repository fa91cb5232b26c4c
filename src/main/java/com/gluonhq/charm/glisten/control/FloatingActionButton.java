/*
 * Wraps a JavaFX Button in a private Layer subclass and places it on each layout pass with a
 * pluggable function that maps the wrapper to the button's top-left point. The five built-in
 * functions measure against the glass pane and app bar, unless a static reference node has been
 * set with attachTo(Node); then every instance is placed relative to that node instead. show and
 * hide create the layer on first use and play its expand or shrink transition. A second button can
 * join the primary's layer through attachTo(primary, side) and is laid out beside it. When the
 * position function changes after the first placement, both buttons slide to their new spots over
 * 250 ms instead of jumping.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.animation.ShrinkExpandAnimation;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;
import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

/**
 * The FloatingActionButton component simulates a common component available in
 * Android to easily perform access to some operations in the front end, usually
 * associated to a common action among different views. By default it is
 * displayed in the bottom right corner of the screen.
 *
 * To display a FloatingActionButton only while a given {@link View} is shown,
 * use {@link #showOn(com.gluonhq.charm.glisten.mvc.View)}, as follows:
 * <pre>
 * FloatingActionButton extractFab = new FloatingActionButton("&#92;ue5ca",
 *     e -&gt; System.out.println("Extract Eggs")
 * );
 *
 * View home = new View() {
 *     &#64;Override protected void updateAppBar(AppBar appBar) { ... }
 * };
 * extractFab.showOn(home);
 * </pre>
 *
 * To be able to attach a secondary floating action button, one must always use the FloatingActionButton API.
 * For example, to display a primary button on the bottom center of the screen, and a secondary one on its left:
 * <pre>
 * fab1 = new FloatingActionButton("&#92;ue5cd", action1);
 * fab1.setFloatingActionButtonHandler(FloatingActionButton.BOTTOM_CENTER);
 * fab1.showOn(view);
 * fab2 = new FloatingActionButton("&#92;ue042", action2);
 * fab2.attachTo(fab1, Side.LEFT);
 * </pre>
 * At most 2 FloatingActionButtons can share a layer.
 */
public class FloatingActionButton {

    // convenience constants for positioning the FloatingActionButton
    private static final double ACTION_BUTTON_PADDING = 24.0;
    /**
     * Gap between primary and secondary buttons in positionForSecondaryButton; it drops to zero on
     * sides where the size difference already separates them.
     */
    private static final double SECONDARY_BUTTON_SPACE = 12.0;
    public static final String STYLE_CLASS_MINI = "mini";


    /**
     * Returns the button's top-left corner: 24 px from the left and 24 px below the app bar, or
     * the node-relative point once a static node is set.
     */
    public static final Function<FloatingActionButton, Point2D> TOP_LEFT = fab -> {
        final AppBar appBar = AppManager.getInstance().getAppBar();
        final Node btn = fab.floatingActionButton;

        if (FloatingActionButton.node != null) {
            return boundsWithNode(btn, Pos.TOP_LEFT);
        }
        return new Point2D(ACTION_BUTTON_PADDING, ACTION_BUTTON_PADDING + appBar.getHeight());
    };

    /**
     * x keeps a 24 px right margin: a 400 px glass pane and a 56 px button give 400 - 56 - 24 =
     * 320.
     */
    public static final Function<FloatingActionButton, Point2D> TOP_RIGHT = fab -> {
        final GlassPane glassPane = AppManager.getInstance().getGlassPane();
        final AppBar appBar = AppManager.getInstance().getAppBar();
        final double w = glassPane.getWidth();
        final Node btn = fab.floatingActionButton;
        final double actionButtonWidth = btn.prefWidth(-1);

        if (FloatingActionButton.node != null) {
            return boundsWithNode(btn, Pos.TOP_RIGHT);
        }
        return new Point2D(w - actionButtonWidth - ACTION_BUTTON_PADDING, ACTION_BUTTON_PADDING + appBar.getHeight());
    };

    /**
     * Places the {@link FloatingActionButton} on the bottom left corner of the
     * screen.
     */
    public static final Function<FloatingActionButton, Point2D> BOTTOM_LEFT = fab -> {
        // y keeps a 24 px bottom margin: a 640 px glass pane and a 56 px button give 640 - 56 - 24
        // = 560.
        final GlassPane glassPane = AppManager.getInstance().getGlassPane();

        final double h = glassPane.getHeight();
        final Node btn = fab.floatingActionButton;
        final double actionButtonWidth = btn.prefWidth(-1);
        // The preferred width is passed in so buttons whose height depends on width get a matching
        // height.
        final double actionButtonHeight = btn.prefHeight(actionButtonWidth);

        if (FloatingActionButton.node != null) {
            return boundsWithNode(btn, Pos.BOTTOM_LEFT);
        }
        return new Point2D(ACTION_BUTTON_PADDING, h - actionButtonHeight - ACTION_BUTTON_PADDING);
    };

    /**
     * Centres horizontally: a 400 px pane and a 56 px button give x = 200 - 28 = 172.
     */
    public static final Function<FloatingActionButton, Point2D> BOTTOM_CENTER = fab -> {
        final GlassPane glassPane = AppManager.getInstance().getGlassPane();

        final double w = glassPane.getWidth();
        final double h = glassPane.getHeight();
        final Node btn = fab.floatingActionButton;
        final double actionButtonWidth = btn.prefWidth(-1);
        final double actionButtonHeight = btn.prefHeight(actionButtonWidth);

        if (FloatingActionButton.node != null) {
            return boundsWithNode(btn, Pos.BOTTOM_CENTER);
        }
        return new Point2D(w / 2 - actionButtonWidth / 2, h - actionButtonHeight - ACTION_BUTTON_PADDING);
    };

    /**
     * Places the {@link FloatingActionButton} on the bottom right corner of the
     * screen.
     */
    public static final Function<FloatingActionButton, Point2D> BOTTOM_RIGHT = fab -> {
        // Default handler for new instances; same margins as above on both axes.
        final GlassPane glassPane = AppManager.getInstance().getGlassPane();

        final double w = glassPane.getWidth();
        final double h = glassPane.getHeight();
        final Node btn = fab.floatingActionButton;
        final double actionButtonWidth = btn.prefWidth(-1);
        final double actionButtonHeight = btn.prefHeight(actionButtonWidth);

        if (FloatingActionButton.node != null) {
            return boundsWithNode(btn, Pos.BOTTOM_RIGHT);
        }
        return new Point2D(w - actionButtonWidth - ACTION_BUTTON_PADDING, h - actionButtonHeight - ACTION_BUTTON_PADDING);
    };

    /**
     * Shared by all instances: once non-null, every built-in handler delegates to boundsWithNode.
     */
    private static Node node;
    /**
     * Scene-space translation of the node, read by the transform listener in boundsWithNode.
     */
    private static Point2D defaultTxy;
    /**
     * Sets the shared reference node for every FloatingActionButton. The node's scene translation
     * is recorded now and each time it joins a scene; boundsWithNode reads that value.
     */
    public static final void attachTo(Node node) {
        FloatingActionButton.node = node;
        // Also fires when the node leaves a scene, so defaultTxy is refreshed then too.
        final ChangeListener<Scene> sceneListener = (obs, ov, nv) -> {
            defaultTxy = new Point2D(node.getLocalToSceneTransform().getTx(), node.getLocalToSceneTransform().getTy());
        };
        node.sceneProperty().addListener(sceneListener);
        // A ChangeListener only reacts to later changes, so it is invoked directly to fill
        // defaultTxy before any transform listener reads it.
        sceneListener.changed(node.sceneProperty(), null, node.getScene());
    }

    /**
     * The only rendered node; its text and onAction are bound to this wrapper's properties.
     */
    private final Button floatingActionButton;
    /**
     * Null until show, setFloatingActionButtonHandler, getLayer or attachTo supplies one; a
     * secondary button holds the primary's layer here.
     */
    private FABLayer floatingActionLayer;
    /**
     * Set on the primary by the secondary's attachTo; layoutChildren treats null as Side.TOP.
     */
    private Side secondarySide;

    private Function<FloatingActionButton, Point2D> actionButtonHandler = BOTTOM_RIGHT;

    /**
     * While true, the next layout pass after the first placement animates to the new positions; it
     * is cleared once the animation starts.
     */
    private boolean isNewActionButtonHandler = true;

    /**
     * Creates an instance of the component with the text and onAction handler
     * properties directly set
     *
     * @param text The FloatingActionButton label
     * @param onAction The FloatingActionButton action
     */
    public FloatingActionButton(String text, EventHandler<ActionEvent> onAction) {
        // Field initializers have already run, so the default ADD icon text is set; null or empty
        // text keeps it.
        this();
        if (text != null && !text.isEmpty()) {
            setText(text);
        }
        if (onAction != null) {
            setOnAction(onAction);
        }
    }

    /**
     * Instantiates a new FloatingActionButton with the default text of the
     * {@link MaterialDesignIcon#ADD} icon.
     */
    public FloatingActionButton() {
        floatingActionButton = new Button();
        floatingActionButton.getStyleClass().addAll("round", "action", "icon-text", "fab");

        // The property fields declared below are initialized before this body runs, so these calls
        // see non-null properties; because the inner button's onAction is bound, it must be
        // changed through setOnAction here, not on the button.
        floatingActionButton.onActionProperty().bind(onActionProperty());
        floatingActionButton.setText(getText());
        floatingActionButton.textProperty().bind(textProperty());
    }

    // text
    private final StringProperty textProperty = new SimpleStringProperty(this, "text", MaterialDesignIcon.ADD.text);

    public final StringProperty textProperty() {
        return textProperty;
    }

    public final String getText() {
        return textProperty.get();
    }

    public final void setText(final String text) {
        textProperty.set(text);
    }

    // onAction
    private final ObjectProperty<EventHandler<ActionEvent>> onActionProperty = new SimpleObjectProperty<>(this, "onAction");

    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        return onActionProperty;
    }

    public final EventHandler<ActionEvent> getOnAction() {
        return onActionProperty.get();
    }

    public final void setOnAction(EventHandler<ActionEvent> onAction) {
        onActionProperty.set(onAction);
    }

    /**
     * Shows the FloatingActionButton.
     */
    public void show() {
        // The layer is created lazily, so showing works without a prior handler call.
        if (floatingActionLayer == null) {
            createLayer();
        }
        // showing flips before the layer's show transition starts.
        showing.set(true);
        floatingActionLayer.show();
    }

    /**
     * Hides the FloatingActionButton.
     */
    public void hide() {
        // Safe to call before any show: the flag is cleared and a missing layer is skipped.
        showing.set(false);
        if (floatingActionLayer != null) {
            floatingActionLayer.hide();
        }
    }

    // showing
    private final ReadOnlyBooleanWrapper showing = new ReadOnlyBooleanWrapper(this, "showing");

    /**
     * Read-only view; only show and hide change it.
     */
    public final ReadOnlyBooleanProperty showingProperty() {
        return showing.getReadOnlyProperty();
    }

    /**
     * Returns true when the FloatingActionButton is visible.
     * @return true when the FloatingActionButton is visible
     */
    public final boolean isShowing() {
        return showing.get();
    }

    // id
    private final StringProperty id = new SimpleStringProperty();

    public final StringProperty idProperty() {
        return id;
    }

    public final void setId(String id) {
        this.id.setValue(id);
    }

    public final String getId() {
        return id.get();
    }

    /**
     * Sets a {@link Function} that will determine the position of the
     * FloatingActionButton on the screen.
     *
     * If the {@link Function} is null, the buttons are not positioned.
     *
     * @param handler The handler {@link Function} used to determine the position of the
     * FloatingActionButton.
     */
    public final void setFloatingActionButtonHandler(Function<FloatingActionButton, Point2D> handler) {
        // The animation flag is raised only when both the old and new handler are non-null; going
        // from null to a handler does not raise it itself.
        if (actionButtonHandler != null && handler != null) {
            isNewActionButtonHandler = true;
        }
        actionButtonHandler = handler;
        // Ensures requestLayout below has a layer, so this can be called before show.
        if (floatingActionLayer == null) {
            createLayer();
        }
        // The layout pass calls the new handler; setting null disables positioning altogether.
        floatingActionLayer.requestLayout();
    }
    /**
     * Attaches the current FloatingActionButton to a primary one, which will be used as a reference to
     * compute the layout bounds of the current FloatingActionButton.
     *
     * Works only for 2 Floating action buttons.
     * @param primaryFAB The primary FloatingActionButton of this one.
     * @param pos The position of this FloatingActionButton with respect to the primary.
     */
    public final void attachTo(FloatingActionButton primaryFAB, Side pos) {
        // Shares the primary's layer, creating it if needed, so both buttons are laid out and
        // shown together; any layer this button had is dropped.
        floatingActionLayer = primaryFAB.getLayer();
        // The side is stored on the primary because the layer's layoutChildren reads the fields of
        // the instance that created it.
        primaryFAB.secondarySide = pos;
        // Index 0 holds the primary, so a second attach to the same layer throws.
        if (floatingActionLayer.getChildren().size() > 1) {
            throw new IllegalStateException("Cannot attach more than 2 FloatingActionButton to a layer");
        }
        // The secondary always sits at index 1, which layoutChildren and resizeRelocate rely on.
        floatingActionLayer.getChildren().add(floatingActionButton);
    }

    /**
     * Sets and plays the visibility of the FloatingActionButton when the
     * {@link View} is shown or hidden.
     *
     * @param view The {@link View} on which this FAB is displayed
     */
    public final void showOn(View view) {
        // Each call adds another pair of handlers; the button shows on SHOWN and hides on HIDING
        // of that view.
        view.addEventHandler(LifecycleEvent.SHOWN, event -> {
            show();
        });
        view.addEventHandler(LifecycleEvent.HIDING, event -> {
            hide();
        });
    }

    /**
     * Style changes that alter the button's preferred size also change the positions computed in
     * layout.
     */
    public final ObservableList<String> getStyleClass() {
        return floatingActionButton.getStyleClass();
    }

    private void createLayer() {
        floatingActionLayer = new FABLayer();
        floatingActionLayer.getChildren().add(floatingActionButton);
    }

    /**
     * Lazily creates the layer so attachTo can share it before the primary is shown.
     */
    private FABLayer getLayer() {
        if (floatingActionLayer == null) {
            createLayer();
        }
        return floatingActionLayer;
    }

    /**
     * The returned position is relative to the node's layout coordinates. Each call replaces the
     * button's transform listener, which keeps the button translated by how far the node moved
     * from the scene position recorded in defaultTxy.
     */
    private static Point2D boundsWithNode(Node floatingActionButton, final Pos position) {
        // Positions use the node's layout coordinates, and the button's vertical centre sits on
        // the node's top or bottom edge: with layoutY 100, height 200 and a 56 px button, a bottom
        // position gives y = 100 + 200 - 28 = 272.
        Node node = FloatingActionButton.node;
        final double nodeHeight = node.getLayoutBounds().getHeight(),
                nodeWidth = node.getLayoutBounds().getWidth(), nodeX = node.getLayoutX(),
                nodeY = node.getLayoutY();
        final double actionButtonWidth = floatingActionButton.prefWidth(-1);
        final double actionButtonHeight = floatingActionButton.prefHeight(actionButtonWidth);

        // Offsets the button by how far the node's scene transform has moved. Example: nodeX 10,
        // recorded tx 10, current tx 50 gives translateX = 50 - 10 - 10 = 30.
        final ChangeListener<Transform> transformListener = (obs, ot, nt) -> {
            floatingActionButton.setTranslateX(nt.getTx() - nodeX - defaultTxy.getX());
            floatingActionButton.setTranslateY(nt.getTy() - nodeY - defaultTxy.getY());
        };
        // The listener is kept in the button's properties map; put returns the previous one, which
        // is removed so repeated layout passes do not stack listeners on the node.
        @SuppressWarnings("unchecked")
        final ChangeListener<Transform> old = (ChangeListener<Transform>) floatingActionButton.getProperties().put("transformListener", transformListener);
        if (old != null) {
            node.localToSceneTransformProperty().removeListener(old);
        }
        node.localToSceneTransformProperty().addListener(transformListener);

        if (position == Pos.TOP_LEFT) {
            return new Point2D(nodeX + ACTION_BUTTON_PADDING, nodeY - actionButtonHeight / 2);
        } else if (position == Pos.TOP_RIGHT) {
            return new Point2D(nodeWidth + nodeX - actionButtonWidth - ACTION_BUTTON_PADDING, nodeY - actionButtonHeight / 2);
        } else if (position == Pos.BOTTOM_LEFT) {
            return new Point2D(nodeX + ACTION_BUTTON_PADDING, nodeY + nodeHeight - actionButtonHeight / 2);
        } else if (position == Pos.BOTTOM_CENTER) {
            return new Point2D(nodeX + nodeWidth / 2 - actionButtonWidth / 2, nodeY + nodeHeight - actionButtonHeight / 2);
        }
        // Falls through for BOTTOM_RIGHT, mirroring TOP_RIGHT's x.
        return new Point2D(nodeWidth + nodeX - actionButtonWidth - ACTION_BUTTON_PADDING, nodeY + nodeHeight - actionButtonHeight / 2);

    }

    /**
     * One constant per built-in handler, selecting its branch in boundsWithNode.
     */
    private enum Pos {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    /**
     * An inner class, so actionButtonHandler, secondarySide, firstShow's owner and
     * floatingActionButton are those of the FAB that created the layer, i.e. the primary.
     */
    private class FABLayer extends Layer {

        private Transition showTransition;
        /**
         * The same map instance is handed to MovingAnimation and refilled before each run.
         */
        private Map<Button, FABPosition> positionMap = new HashMap<>();
        private Animation actionAnimation = new MovingAnimation(positionMap);
        /**
         * True until the first layout pass places the buttons directly; reset when a hide
         * transition finishes.
         */
        private boolean firstShow = true;

        FABLayer() {
            setAutoHide(false);
            // Builds one expand animation per child and runs them in parallel, so both buttons
            // appear together.
            setShowTransitionFactory(layer -> {
                final ParallelTransition parallelTransition = new ParallelTransition();
                for (Node button : layer.getChildren()) {
                    final Transition showTransition = new ShrinkExpandAnimation(button, true);
                    parallelTransition.getChildren().add(showTransition);
                }
                // Stored so layoutChildren can avoid relocating buttons while this plays.
                this.showTransition = parallelTransition;
                return parallelTransition;
            });
            setHideTransitionFactory(layer -> {
                final ParallelTransition parallelTransition = new ParallelTransition();
                for (Node button : layer.getChildren()) {
                    // Layout size and position are captured before hiding and restored when the
                    // child's transition ends, undoing any change the transition made to them.
                    final double startWidth = button.getLayoutBounds().getWidth();
                    final double startHeight = button.getLayoutBounds().getHeight();
                    final double startX = button.getLayoutX();
                    final double startY = button.getLayoutY();
                    final Transition hideTransition = new ShrinkExpandAnimation(button, false);
                    hideTransition.setOnFinished(event -> {
                        button.resizeRelocate(startX, startY, startWidth, startHeight);
                    });
                    parallelTransition.getChildren().add(hideTransition);
                }
                // The next layout pass after showing again places the buttons directly instead of
                // animating.
                parallelTransition.setOnFinished(event -> firstShow = true);
                return parallelTransition;
            });
        }

        @Override
        public void layoutChildren() {
            // With a null handler, children keep whatever positions they have and only the base
            // layout runs.
            if (actionButtonHandler != null) {
                final Point2D primaryPos = actionButtonHandler.apply(FloatingActionButton.this);
                final double primaryWidth = floatingActionButton.prefWidth(-1);
                final double primaryHeight = floatingActionButton.prefHeight(primaryWidth);
                Size primarySize = new Size(primaryWidth, primaryHeight);
                Point2D secondaryPos = primaryPos;
                Size secondarySize = primarySize;
                // The secondary is placed beside the primary only while the primary (index 0) is
                // visible; otherwise it takes the primary's position and size.
                if (getChildren().size() > 1 && getChildren().get(0).isVisible()) {
                    Node secondaryFAB = getChildren().get(1);
                    final double secondaryWidth = secondaryFAB.prefWidth(-1);
                    final double secondaryHeight = secondaryFAB.prefHeight(secondaryWidth);
                    secondarySize = new Size(secondaryWidth, secondaryHeight);
                    secondaryPos = positionForSecondaryButton(primaryPos, primarySize, secondarySize,
                            secondarySide == null ? Side.TOP : secondarySide);
                }
                // Three cases: first placement snaps, a new handler animates, and otherwise
                // positions snap only when no transition or animation is running.
                if (firstShow) {
                    resizeRelocate(primaryPos, primarySize, secondaryPos, secondarySize);
                    firstShow = false;
                } else if (isNewActionButtonHandler && actionAnimation.getStatus() != Animation.Status.RUNNING) {
                    // Start points are captured from current layout positions just before playing,
                    // so the slide begins where the buttons are now.
                    positionMap.clear();
                    positionMap.put(floatingActionButton, new FABPosition(floatingActionButton, primaryPos));
                    if (getChildren().size() > 1) {
                        Button secondaryButton = (Button) getChildren().get(1);
                        positionMap.put(secondaryButton, new FABPosition(secondaryButton, secondaryPos));
                    }
                    isNewActionButtonHandler = false;
                    // Runs once for 250 ms; later layout passes skip relocation while it runs.
                    actionAnimation.playFromStart();
                } else if (showTransition.getStatus() != Animation.Status.RUNNING
                        && actionAnimation.getStatus() != Animation.Status.RUNNING) {
                    // Skipped while either animation runs, so layout does not override their
                    // frames.
                    resizeRelocate(primaryPos, primarySize, secondaryPos, secondarySize);
                }
            }
            // Runs the base Layer layout after positions are set.
            super.layoutChildren();
        }

        private void resizeRelocate(Point2D primaryPos, Size primarySize, Point2D secondaryPos, Size secondarySize) {
            floatingActionButton.resizeRelocate(primaryPos.getX(), primaryPos.getY(), primarySize.getWidth(), primarySize.getHeight());
            if (getChildren().size() > 1) {
                Node secondaryFAB = getChildren().get(1);
                secondaryFAB.resizeRelocate(secondaryPos.getX(), secondaryPos.getY(), secondarySize.getWidth(), secondarySize.getHeight());
            }
        }

        /**
         * Centres the secondary on the primary's other axis and offsets it along the side.
         * Example: primary 56x56 at (300, 500), secondary 40x40, LEFT: widthDifference 16 so
         * spacing is 0, x = 300 - 56 = 244, y = 500 + 8 = 508, leaving a 16 px gap.
         */
        private Point2D positionForSecondaryButton(Point2D primaryPosition, Size primarySize, Size secondarySize, Side pos) {

            final double widthDifference = primarySize.getWidth() - secondarySize.getWidth();
            final double heightDifference = primarySize.getHeight() - secondarySize.getHeight();
            final double maxWidth = Math.max(primarySize.getWidth(), secondarySize.getWidth());
            final double maxHeight = Math.max(primarySize.getHeight(), secondarySize.getHeight());
            double xSpacing = SECONDARY_BUTTON_SPACE;
            double ySpacing = SECONDARY_BUTTON_SPACE;

            switch (pos) {
                case RIGHT:
                    if (widthDifference < 0) xSpacing = 0;
                    return new Point2D(primaryPosition.getX() + maxWidth + xSpacing, primaryPosition.getY() + heightDifference / 2.0);
                case BOTTOM:
                    if (heightDifference < 0) ySpacing = 0;
                    return new Point2D(primaryPosition.getX() + widthDifference / 2.0, primaryPosition.getY() + maxHeight + ySpacing);
                case LEFT:
                    if (widthDifference > 0) xSpacing = 0;
                    return new Point2D(primaryPosition.getX() - maxWidth - xSpacing, primaryPosition.getY() + heightDifference / 2.0);
                // Covers TOP: with the example above, y = 500 - 56 = 444 and x = 308.
                default:
                    if (heightDifference > 0) ySpacing = 0;
                    return new Point2D(primaryPosition.getX() + widthDifference / 2.0, primaryPosition.getY() - maxHeight - ySpacing);
            }
        }

        /**
         * Linearly moves each mapped button from its start to its target over one 250 ms cycle.
         */
        class MovingAnimation extends Transition {

            private Map<Button, FABPosition> positionMap;

            MovingAnimation(Map<Button, FABPosition> positionMap) {
                this.positionMap = positionMap;
                setCycleDuration(Duration.millis(250));
                setCycleCount(1);
            }

            @Override
            protected void interpolate(double frac) {
                // Whatever entries the shared map holds at play time are the buttons that move.
                for (Map.Entry<Button, FABPosition> entry : positionMap.entrySet()) {
                    Button button = entry.getKey();
                    FABPosition value = entry.getValue();
                    button.setLayoutX(value.startX + frac * value.deltaX);
                    button.setLayoutY(value.startY + frac * value.deltaY);
                }
            }
        }
        /**
         * Start point plus distance: layoutX 100 and target 160 give deltaX 60, so at frac 0.5 the
         * button is at 130.
         */
        private class FABPosition {

            final double startX;
            final double startY;
            final double deltaX;
            final double deltaY;

            FABPosition(Node node, Point2D position) {
                Point2D startPosition = new Point2D(node.getLayoutX(), node.getLayoutY());
                startX = startPosition.getX();
                startY = startPosition.getY();
                deltaX = position.getX() - startX;
                deltaY = position.getY() - startY;
            }
        }

        /**
         * Pair of preferred width and height passed between layout helpers.
         */
        private class Size {

            private double width;
            private double height;

            Size(double width, double height) {
                this.width = width;
                this.height = height;
            }

            double getWidth() {
                return width;
            }

            double getHeight() {
                return height;
            }
        }

    }
}
