/*
 * Lays out an AvatarPane as a row of avatar nodes across the top, with an arrow under the selected
 * one and the selected item's content below. Changes to the control's value, expanded state and
 * exit action reach updateSelection, updateExpansion and the cached exitAction through listeners.
 * Each change starts a short Transition whose interpolate writes frac or headerAnimateFrac and
 * requests layout, so the skin's and the inner HeaderPane's layoutChildren read those fields on
 * every frame. requestAnimateDown and requestAnimateUp set flags that the next layout pass
 * consumes to slide the header in or out. The content is built when the slide down ends, and the
 * exit action runs when the slide up ends.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.AvatarPane;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;
import javafx.util.Duration;

public class AvatarPaneSkin<T> extends SkinBase<AvatarPane<T>> {

    /**
     * Length of the header slide in and out started from layoutChildren.
     */
    private static final Duration animateUpDownDuration = Duration.millis(350);

    /**
     * Taken from the control when updateSelection starts; HeaderPane looks it up to find the
     * avatar the arrow points at.
     */
    private T selectedHeader;
    private final HeaderPane header;
    /**
     * Node built by contentFactory for the current value. It is null before the first selection
     * transition ends, and again from the old node's removal until the new one is built.
     */
    private Node selectedContent;
    private double oldContentHeight;
    private final Rectangle contentClip;
    /**
     * Progress from 0 to 1 of the latest selection or expansion transition; HeaderPane uses it to
     * move the arrow from arrowStartX toward the selected avatar.
     */
    private double frac = 0;
    /**
     * Starts true so the first layout pass slides the header down into view.
     */
    private boolean animateDown = true;
    private boolean animateUp = false;
    /**
     * Factor applied to the header's preferred height, from 0 (hidden) to 1 (full). It starts at
     * 0, so the header takes no space until the first slide down.
     */
    private double headerAnimateFrac = 0.0;
    /**
     * Set to true for the length of an expansion transition and reset when it finishes.
     */
    private boolean animateEntirely = false;
    /**
     * Cached so the finish handler of the slide up reads the current action; the listener below
     * keeps it in step.
     */
    private Runnable exitAction;
    
    public AvatarPaneSkin(AvatarPane<T> control) {
        super(control);
        header = new HeaderPane();
        getChildren().add(header);
        contentClip = new Rectangle();
        exitAction = control.getExitAction();

        // Registered through the skin, so dispose removes them when the skin is replaced.
        registerInvalidationListener(control.valueProperty(), e ->  {
            updateSelection();
        });
        registerInvalidationListener(control.expandedProperty(), e -> updateExpansion());
        registerInvalidationListener(control.exitActionProperty(), e -> {
            exitAction = control.getExitAction();
        });
    }

    /**
     * Takes this skin's nodes out of the pane, so a skin that replaces it is left alone.
     */
    @Override
    public void dispose() {
        getChildren().removeAll(header, selectedContent);
        super.dispose();
    }

    @Override
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {

        // Both flags are cleared before the transition starts, so later layout passes triggered by
        // the animation itself do not start another one.
        if (animateDown || animateUp) {
            // Kept in locals because the fields are reset just below, while the transition and its
            // finish handler still need to know the direction.
            boolean wasAnimateDown = animateDown;
            boolean wasAnimateUp = animateUp;
            animateDown = false;
            animateUp = false;
            Transition transition = new Transition() {
                {
                    setCycleDuration(animateUpDownDuration);
                }
                @Override
                protected void interpolate(double frac) {
                    // Sliding down runs the factor from 0 to 1, and sliding up runs it from 1 to
                    // 0. For example, at frac 0.25 on the way up the header is at 75% of its
                    // height.
                    headerAnimateFrac = wasAnimateDown ? frac : 1-frac;
                    getSkinnable().requestLayout();
                }
            };
            transition.setOnFinished(e -> {
                // Content is built only after the header has finished sliding down, and the exit
                // action runs only after the way up.
                if (wasAnimateDown) {
                    updateSelection();
                }
                if (wasAnimateUp && exitAction != null) {
                    exitAction.run();
                }
            });
            // On the way up the avatars first slide out to the right, and the header shrinks only
            // once they are gone, since play is passed as their completion callback.
            if (wasAnimateUp) {
                header.animateAvatars(false, transition::play);
            } else {
                transition.play();
            }
        }
        // At a preferred height of 80 and a factor of 0.5, the header gets 40. The content then
        // starts 40 below contentY and fills the remaining height.
        final double headerHeight = header.prefHeight(contentWidth - (snappedLeftInset() + snappedRightInset())) * headerAnimateFrac;
        header.resizeRelocate(contentX, contentY, contentWidth, headerHeight);
        if (selectedContent != null) {
            selectedContent.resizeRelocate(contentX, contentY + headerHeight, contentWidth, contentHeight - headerHeight); 
        }
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Unbounded, so the pane can stretch across whatever width its parent offers.
        return Double.MAX_VALUE;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        boolean isExpanded = getSkinnable().isExpanded();
        final double headerPrefHeight = header.prefHeight(width);
        // selectedContent is read only when the pane is expanded; until the first selection has
        // built it, the pane is as tall as its header.
        final double contentPrefHeight = ! isExpanded || selectedContent == null ? 0: selectedContent.prefHeight(width);
        return topInset + headerPrefHeight + contentPrefHeight + bottomInset;
    }
    
    /**
     * Only records the request; layoutChildren starts the slide up on the next pass.
     */
    public final void requestAnimateUp() {
        animateUp = true;
        getSkinnable().requestLayout();
    }
    
    public final void requestAnimateDown() {
        animateDown = true;
        getSkinnable().requestLayout();
    }

    private void updateSelection() {
        selectedHeader = getSkinnable().getValue();
        // Records the arrow's current centre so the arrow can glide from here to the new avatar as
        // frac rises from 0 to 1.
        header.arrowStartX = header.arrowRegion.getLayoutX() + header.arrowRegion.getWidth()/2;
        
        final Callback<T,Node> contentFactory = getSkinnable().getContentFactory();
        // Checked before the old content is removed, so a missing factory leaves the current
        // content in place.
        if (contentFactory == null) {
            throw new IllegalStateException("contentFactory is null");
        }
        if (selectedContent != null) {
            // Only Region content is measured; any other node counts as height 0.
            oldContentHeight = selectedContent instanceof Region ? selectedContent.prefHeight(getSkinnable().getWidth()) : 0;
            getChildren().remove(selectedContent);
            selectedContent.setClip(null);
            // The old content is gone for good; the new one is built when the transition ends.
            selectedContent = null;
        }
        // The 250 ms transition relayouts both the header and the pane on each frame, so the arrow
        // moves and the pane height follows.
        final Transition transition = new Transition() {
            {
                setCycleDuration(Duration.millis(250));
            }
            @Override
            protected void interpolate(double frac) {
                AvatarPaneSkin.this.frac = frac;
                header.requestLayout();
                getSkinnable().requestLayout();
            }
            
        };
        
        transition.setOnFinished(e -> {
            AvatarPane<T> control = getSkinnable();
            // After dispose the skin no longer has a control, so a transition that ends later does
            // nothing.
            if (control == null) {
                return;
            }
            if (control.isExpanded()) {
                // The new content is added once the arrow transition ends, and only if the pane is
                // still expanded. If it has collapsed, the old content stays removed and no new
                // node is built. Content that an earlier selection's transition added goes.
                getChildren().remove(selectedContent);
                // The factory must return a node, because the next line adds a style class to it.
                selectedContent = contentFactory.call(selectedHeader);
                selectedContent.getStyleClass().add("content");
                getChildren().add(selectedContent);
            }
        });
        transition.play();
    }

    private void updateExpansion() {
        // On a pane that cannot collapse, expanded changes are ignored entirely.
        if (! getSkinnable().isCollapsible()) {
            return;
        }
        // The pane is already expanded with its content showing, so there is nothing to animate.
        if (getSkinnable().isExpanded() && getChildren().contains(selectedContent)) {
            return;
        }
        // On the first expansion there is no content yet; the selection adds it when it is built.
        if (getSkinnable().isExpanded() && selectedContent != null) {
            getChildren().add(selectedContent);
        }
        // Reuses frac, so the arrow animation and relayout run during expansion as they do for a
        // selection change.
        final Transition transition = new Transition() {
            {
                setCycleDuration(Duration.millis(250));
            }
            @Override
            protected void interpolate(double frac) {
                AvatarPaneSkin.this.frac = frac;
                header.requestLayout();
                getSkinnable().requestLayout();
            }
        };
        transition.setOnFinished(e -> {
            animateEntirely = false;
            // On collapse the content stays in place until the transition ends and is removed only
            // then.
            if (! getSkinnable().isExpanded()) {
                getChildren().remove(selectedContent);
            }
        });
        animateEntirely = true;
        transition.play();
    }
    
    /**
     * Builds a single ease-out translation with its duration and start delay in milliseconds;
     * callers set the distance with setByX.
     */
    private TranslateTransition createTranslateAnimation(Node node, double animationDuration, double startDelay) {
        TranslateTransition transition = new TranslateTransition(Duration.millis(animationDuration), node);
        transition.setInterpolator(Interpolator.EASE_OUT);
        transition.setCycleCount(1);
        transition.setDelay(Duration.millis(startDelay));
        
        return transition;
    }
    
    /**
     * Region that holds one node per item plus the arrow, and places them from the skin's frac,
     * selectedHeader and expanded state.
     */
    private class HeaderPane extends Region {

        /**
         * Key under which each avatar node stores its click handler in its properties, so a
         * rebuild can find and remove it.
         */
        private static final String CLICK_HANDLER = "clickHandler";
        private static final double PREF_AVATAR_SPACING = 10;
        private static final double ARROW_V_GAP = 5;
        
        /**
         * Maps each item to its avatar node, so the arrow can be placed under the node of the
         * selected item.
         */
        private final Map<T, Node> itemNodeMap;
        private final Region arrowRegion;
        /**
         * The arrow's centre x before a selection change, used as the start point of the arrow's
         * glide.
         */
        private double arrowStartX;
        /**
         * When true, the next layout pass puts the arrow straight at its target without
         * interpolating. It is set at start and on every width change, and cleared after each
         * layout pass.
         */
        private boolean snapArrow = true;
        
        private boolean firstDisplay = true;

        public HeaderPane() {
            getStyleClass().add("header");
            arrowRegion = new Region();
            arrowRegion.getStyleClass().add("arrow");
            // Being unmanaged keeps the arrow out of getManagedChildren, so the avatar layout,
            // height and animation loops see only avatars.
            arrowRegion.setManaged(false);
            itemNodeMap = new HashMap<>();
            updateHeader();

            registerListChangeListener(getSkinnable().itemsProperty(), e -> {
                updateHeader();
            });
            widthProperty().addListener(e -> {
                snapArrow = true;
            });
        }

        private void updateHeader() {
            final AvatarPane<T> control = getSkinnable();
            final Callback<T,Avatar> avatarFactory = control.getAvatarFactory();
            if (avatarFactory == null) {
                throw new IllegalStateException("AvatarFactory is null");
            }
            // Handlers are detached before the nodes are cleared, so a node that the factory
            // returns again does not receive a second handler.
            for (Node child: getChildren()) {
                @SuppressWarnings("unchecked")
                final EventHandler<MouseEvent> clickHandler = (EventHandler<MouseEvent>) child.getProperties().get(CLICK_HANDLER);
                if (clickHandler != null) {
                    child.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                    child.getProperties().remove(CLICK_HANDLER);
                }
            }
            getChildren().clear();
            for (final T element: control.getItems()) {
                final Node node = avatarFactory.call(element);
                if (node == null) {
                    // An item whose factory result is null gets no avatar and cannot be clicked.
                    continue;
                }

                // The value is set before the collapsible check, so a non-collapsible pane still
                // selects on click. If the pane is expanded with A selected, clicking A collapses
                // it and clicking B keeps it expanded on B; a click on a collapsed pane expands
                // it.
                final EventHandler<MouseEvent> clickHandler = e -> {
                    final Object oldSelectedElement = control.getValue();
                    final boolean isExpanded = control.isExpanded();
                    control.setValue(element);
                    if (! control.isCollapsible()) {
                        return;
                    }
                    if (isExpanded) {
                        if (oldSelectedElement == element) {
                            control.setExpanded(false);
                        } else {
                            control.setExpanded(true);
                        }
                    } else {
                        control.setExpanded(true);
                    }
                };
                node.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                node.getProperties().put(CLICK_HANDLER, clickHandler);
                getChildren().add(node);
                itemNodeMap.put(element, node);
            }
            // Added last, after all the avatars.
            getChildren().add(arrowRegion);
        }

        @Override
        protected void layoutChildren() {
            final double w = getWidth();
            final double h = getHeight();

            // When collapsed, no space is kept for the arrow, so the avatars get the full height.
            final double arrowHeight = getSkinnable().isExpanded() ? arrowRegion.prefHeight(-1) : 0;

            double avatarPrefWidth = 0;
            double avatarSpacing = 0;
            double x = 0;
            final List<Node> avatars = getManagedChildren();
            final int avatarCount = avatars.size();
            for (int i = 0; i < avatarCount; i++) {
                avatarPrefWidth += avatars.get(i).prefWidth(-1);
            }
            // Spacing is counted once per avatar. For three 40-wide avatars at w 300, the total is
            // 120 + 30 = 150 and x starts at 75. At w 100, the spacing becomes (100 - 120) / 2 =
            // -10 and the avatars overlap, starting from 0.
            final double avatarPrefWidthWithDefaultSpacing = avatarPrefWidth + avatarCount * PREF_AVATAR_SPACING;
            avatarSpacing = PREF_AVATAR_SPACING;
            x = Math.max(0, (w - avatarPrefWidthWithDefaultSpacing) / 2);
            if (avatarPrefWidthWithDefaultSpacing >= w) {
                avatarSpacing = (w - avatarPrefWidth) / (avatarCount - 1);
                x = 0;
            }
            double y = 0;
            
            for (int i = 0; i < avatarCount; i++) {
                final Node avatarNode = avatars.get(i);
                double avatarWidth = avatarNode.prefWidth(-1);
                // Each avatar gets a slot as wide as its preferred width and as tall as the height
                // left above the arrow and its gap, and is centred in that slot.
                layoutInArea(avatarNode, snapPosition(x), snapPosition(y), snapSize(avatarWidth), snapSize(h - (arrowHeight + ARROW_V_GAP)), -1, HPos.CENTER, VPos.CENTER);
                x += avatarWidth + avatarSpacing;
            }
            if (getSkinnable().isExpanded()) {
                double arrowWidth = arrowRegion.prefWidth(-1);
                final double avatarMiddlePoint = findHeaderNodeMiddlePoint(selectedHeader);
                // With an arrow 20 wide and a target midpoint of 100, the arrow's x is 80 while
                // frac is 0 and 90 otherwise.
                final double xShift = frac == 0 ? arrowWidth : arrowWidth / 2;
                // When interpolating from a start of 50 to a target of 150 at frac 0.5, the centre
                // is 100, and the arrow's x is 100 minus xShift.
                double arrowMiddlePoint = snapArrow ? 
                        (avatarMiddlePoint - xShift) : 
                        ((avatarMiddlePoint - arrowStartX) * frac + arrowStartX - xShift);
                arrowRegion.resizeRelocate(arrowMiddlePoint, h - arrowHeight, arrowWidth, arrowHeight);
            } else {
                arrowRegion.resize(0,0);
            }
            // A snap applies to one layout pass only; after that the arrow follows frac.
            snapArrow = false;
            if (firstDisplay) {
                firstDisplay = false;
                // Runs on the first layout so that the width used for the arrival offset is known.
                animateAvatars(true, null);
            }
        }

        @Override
        protected double computePrefHeight(double width) {
            double avatarPrefHeight = 0;
            final List<Node> avatars = getManagedChildren();
            final int avatarCount = avatars.size();
            for (int i = 0; i < avatarCount; i++) {
                avatarPrefHeight = Math.max(avatarPrefHeight, avatars.get(i).prefHeight(-1));
            }
            // The arrow's height counts even when collapsed. For example, a tallest avatar of 48
            // and an arrow of 10 give 48 + 10 + 5 + 10 = 73.
            return avatarPrefHeight + arrowRegion.prefHeight(-1) + ARROW_V_GAP + PREF_AVATAR_SPACING;
        }

        /**
         * Returns 0 for an item with no node, such as a null value, which puts the arrow at the
         * left edge.
         */
        private double findHeaderNodeMiddlePoint(T element) {
            Node node = itemNodeMap.get(element);
            if (node == null) {
                return 0;
            }
            return node.getLayoutX() + node.getLayoutBounds().getWidth() / 2;
        }

        /**
         * Arriving avatars are moved w to the right and slide back by -w, first one first. Leaving
         * avatars slide right by w, last one first. With three avatars the delays are 40, 80 and
         * 120 ms, over 700 ms when arriving or 350 ms when leaving.
         */
        private void animateAvatars(boolean arriving, Runnable onComplete) {
            final double w = getWidth();
            final double delayStep = 40;
            double delay = delayStep;
            final double animationDuration = arriving ? 700 : 350;
            
            ParallelTransition masterTransition = new ParallelTransition();
            
            List<Node> children = getManagedChildren();
            int max = getManagedChildren().size();
            
            for (int i = 0; i < max; i++) {
                final Node node = arriving ? children.get(i) : children.get(max-i-1);
                TranslateTransition transition = createTranslateAnimation(node, animationDuration, delay);
                delay += delayStep;
                if (arriving) {
                    node.setTranslateX(w);
                    transition.setByX(-w);
                } else {
                    transition.setByX(w);
                }
                
                masterTransition.getChildren().add(transition);
            }
            if (! arriving) {
                // The arrow leaves with no delay, moving left by its right edge's x so it ends
                // just past the left border.
                TranslateTransition transition = createTranslateAnimation(arrowRegion, animationDuration, 0);
                transition.setByX(-(arrowRegion.getLayoutX() + arrowRegion.getWidth()));

                masterTransition.getChildren().add(transition);
            }
            if (onComplete != null) {
                // The callback runs once all the avatar and arrow translations have finished.
                masterTransition.setOnFinished(e -> onComplete.run());
            }
            masterTransition.play();
        }
    }
    
}
