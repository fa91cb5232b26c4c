/*
 * Lays out an AppBar in one row made of a nav-icon area, a title box, the action items and an
 * overflow menu button, with an optional progress bar placed just beneath the row. Each area is
 * rebuilt from the control by its own refresh method, which runs once from the constructor and
 * again whenever the matching control property or list changes. The progress bar is created on
 * demand while progressBarVisible is true. It is removed, and the progress-showing pseudo class
 * cleared, when visibility is turned off or, with auto-hide on, when progress reaches 1. Each
 * refreshProgressBar detaches progressListener and attaches it again, leaving it registered once.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.layout.layer.PopupView;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.Optional;

import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Skin for an AppBar control.
 * @see com.gluonhq.charm.glisten.control.AppBar 
 */
public class AppBarSkin extends SkinBase<AppBar> {
    
    /**
     * Set on the AppBar while a progress bar child exists, so CSS can style the bar's presence.
     */
    private static final PseudoClass PSEUDO_CLASS_PROGRESS_SHOWING = PseudoClass.getPseudoClass("progress-showing");
    
    /**
     * Minimum content height, without insets.
     */
    private static final int MIN_HEIGHT = 40;
    
    private final VBox navArea;
    private final VBox titleBox;
    private final HBox actionItems;
    private final AppBarOverFlowMenu overflowMenu;
    private ProgressBar progressBar;
    
    /**
     * Runs on each progress change while the bar is meant to be visible. With auto-hide on, any
     * value of 1 or more removes the bar and turns progressBarVisible off; otherwise the bar is
     * created if it is missing and given the new value.
     */
    private ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> {
        AppBar appBar = getSkinnable();
        if (appBar.isProgressBarVisible()) {
            // For example, progress 1.0 with auto-hide removes the bar, which also detaches this
            // listener; setting progressBarVisible to false then runs refreshProgressBar through
            // the property listener.
            if (appBar.isAutoHideProgressBar() && newValue.doubleValue() >= 1d) {
                removeProgressBar();
                appBar.setProgressBarVisible(false);
            } else {
                if (progressBar == null) {
                    progressBar = new ProgressBar();
                    appBar.pseudoClassStateChanged(PSEUDO_CLASS_PROGRESS_SHOWING, true);
                    getChildren().add(progressBar);
                }
                progressBar.setProgress(newValue.doubleValue());
            }
        }
    };
    
    /**
     * Creates a new AppBarSkin for the given app bar control.
     * @param control the AppBar control for which to create the skin
     */
    public AppBarSkin(final AppBar control) {
        super(control);
        
        navArea = new VBox();
        navArea.getStyleClass().setAll("nav-area");
        
        titleBox = new VBox();
        titleBox.getStyleClass().setAll("title-box");

        actionItems = new HBox();
        actionItems.getStyleClass().setAll("action-items");
        // Gaps between action items follow the control's spacing property.
        actionItems.spacingProperty().bind(getSkinnable().spacingProperty());
        
        overflowMenu = new AppBarOverFlowMenu();

        // A progress bar, when one is created, is appended after these four children.
        getChildren().addAll(navArea, titleBox, actionItems, overflowMenu);

        // Builds the initial state once, before the change listeners are attached.
        refreshAppBar();
        
        control.titleProperty().addListener(observable -> refreshTitle());
        control.navIconProperty().addListener(observable -> refreshNavIcon());
        control.getActionItems().addListener((Observable observable) -> refreshActionItems());
        control.getMenuItems().addListener((Observable observable) -> refreshOverFlowMenu());
        control.progressBarVisibleProperty().addListener(observable -> refreshProgressBar());
        // Both visibility and auto-hide changes rebuild the bar from scratch.
        control.autoHideProgressBarProperty().addListener(observable -> refreshProgressBar());
    }
    
    private void refreshAppBar() {
        refreshNavIcon();
        refreshTitle();
        refreshActionItems();
        refreshOverFlowMenu();
        refreshProgressBar();
    }

    private void refreshNavIcon() {
        // Clearing first leaves the area empty when the nav icon is null; otherwise setAll
        // replaces the old icon.
        navArea.getChildren().clear();
        Node navIcon = getSkinnable().getNavIcon();
        if (navIcon != null) {
            navArea.getChildren().setAll(navIcon);
        }
    }
    
    private void refreshTitle() {
        titleBox.getChildren().clear();
        Node title = getSkinnable().getTitle();
        if (title != null) {
            titleBox.getChildren().setAll(title);
        } else {
            // An empty Label stands in for a null title, so the box always holds exactly one
            // child.
            titleBox.getChildren().setAll(new Label(""));
        }
    }
    
    private void refreshActionItems() {
        actionItems.getChildren().setAll(getSkinnable().getActionItems());
    }

    private void refreshOverFlowMenu() {
        ObservableList<MenuItem> overflowMenuItems = getSkinnable().getMenuItems();
        overflowMenu.getItems().setAll(overflowMenuItems);

        // With no menu items the button is hidden and unmanaged; layoutChildren checks isVisible
        // to decide whether to reserve its width and spacing.
        if (!overflowMenuItems.isEmpty()) {
            overflowMenu.setVisible(true);
            overflowMenu.setManaged(true);
        } else {
            overflowMenu.setVisible(false);
            overflowMenu.setManaged(false);
        }
    }
    
    private void refreshProgressBar() {
        // Starts every refresh from no bar and no attached listener.
        removeProgressBar();
        AppBar appBar = getSkinnable();
        if (appBar.isProgressBarVisible()) {
            double progress = appBar.getProgress();
            // The test is exact equality with 1 here, while the listener tests for values of 1 or
            // more.
            if (appBar.isAutoHideProgressBar() && progress == 1d) {
                removeProgressBar();
            } else {
                if (progressBar == null) {
                    progressBar = new ProgressBar();
                    appBar.pseudoClassStateChanged(PSEUDO_CLASS_PROGRESS_SHOWING, true);
                    getChildren().add(progressBar);
                }
                progressBar.setProgress(progress);
            }
        }
        // Attached even when the bar is not visible; progressListener checks visibility itself.
        appBar.progressProperty().addListener(progressListener);
    }

    private void removeProgressBar() {
        // The bar is found by scanning the children rather than by reading the field.
        Optional<Node> progressBar = getProgressBar();
        progressBar.ifPresent( pb -> {
            getChildren().remove(pb);
            this.progressBar = null;
        });
        
        // The listener is detached and the pseudo class cleared even when no bar exists.
        getSkinnable().progressProperty().removeListener(progressListener);
        getSkinnable().pseudoClassStateChanged(PSEUDO_CLASS_PROGRESS_SHOWING, false);
    }

    private Optional<Node> getProgressBar() {
        for (Node node : getChildren()) {
            if (node instanceof ProgressBar) {
                return Optional.of(node);
            }
        }    
        return Optional.empty();        
    }
    
    /** {@inheritDoc} */
    @Override protected void layoutChildren(final double x, final double y,
            final double w, final double h) {
        double currentX = x;
        double spacing = getSkinnable().getSpacing(); 
        // The row height is the control's preferred height less the top offset and bottom inset;
        // for example, a pref height of 56 with y = 4 and a bottom inset of 4 gives 48.
        double effectiveHeight = getSkinnable().prefHeight(w) - y - snappedBottomInset();
        double effectiveWidth = w + snappedLeftInset();

        navArea.resizeRelocate(currentX, y, navArea.prefWidth(effectiveHeight), effectiveHeight);
        currentX += snapPosition(navArea.prefWidth(effectiveHeight)) + spacing;
        
        final double titleBoxWidth = titleBox.prefWidth(effectiveHeight);
        
        // The width left for the title after the nav area, the action items' preferred width and,
        // if visible, the overflow button with its spacing. For example, w = 360, nav 48 plus
        // spacing 8 (currentX = 56), actions 96 and overflow 48 gives 360 - (56 + 96 + 8 + 48) =
        // 152, so a title preferring 200 gets 152.
        double expectedTitleBoxWidth = w - (currentX + actionItems.prefWidth(h) + 
                (overflowMenu.isVisible() ? spacing + overflowMenu.prefWidth(h) : 0));
        
        final double adjustedTitleBoxWidth = titleBoxWidth > expectedTitleBoxWidth ? 
                                                        expectedTitleBoxWidth : titleBoxWidth;
        
        titleBox.resizeRelocate(currentX, y, adjustedTitleBoxWidth, effectiveHeight);
       
        currentX += snapPosition(adjustedTitleBoxWidth) + spacing;

        final double overflowMenuWidth = snapPosition(overflowMenu.prefWidth(h));
        
        // Action items take the rest of the row up to the overflow button. Continuing the example
        // with a zero left inset, currentX = 56 + 152 + 8 = 216 gives 360 - (216 + 8 + 48) = 88,
        // which the next step raises to the items' minimum width if that is larger.
        final double actionItemWidth = overflowMenu.isVisible() ? 
                effectiveWidth - (currentX + spacing + overflowMenuWidth) :
                effectiveWidth - currentX;
        final double actionItemMinWidth = actionItems.minWidth(effectiveHeight);
        final double adjustedActionItemWidth = actionItemWidth > actionItemMinWidth ? 
                                                             actionItemWidth : actionItemMinWidth;
        actionItems.resizeRelocate(currentX, y, adjustedActionItemWidth, effectiveHeight);
        currentX += adjustedActionItemWidth + spacing;
        // The overflow button follows the action items plus one spacing.
        overflowMenu.resizeRelocate(currentX, y, overflowMenuWidth, effectiveHeight);
        
        // The bar spans the full width, including both insets, starting at x = 0 directly below
        // the row.
        if (getSkinnable().isProgressBarVisible() && progressBar != null) {
            double progressBarWidth = w + snappedLeftInset() + snappedRightInset();
            double progressBarHeight = progressBar.prefHeight(progressBarWidth);
            progressBar.resizeRelocate(0, y + effectiveHeight, progressBarWidth, progressBarHeight);
        }
    }
    
    @Override protected double computeMinHeight(final double width, final double topInset, final double rightInset, final double bottomInset, final double leftInset) {
        return topInset + MIN_HEIGHT + bottomInset;
    }
    
    @Override protected double computePrefWidth(final double height, final double topInset, final double rightInset, final double bottomInset, final double leftInset) {
        return leftInset
                    + navArea.prefWidth(height)
                    + titleBox.prefWidth(height)
                    + actionItems.prefWidth(height)
                    + overflowMenu.prefWidth(height)
                    + rightInset;
    }
    
    @Override protected double computePrefHeight(final double width, final double topInset, final double rightInset, final double bottomInset, final double leftInset) {
        double tempPrefHeight = 0.0;
        // The tallest child's preferred height, including the progress bar when one is present,
        // with each child asked at width -1.
        for (Node node : getChildren()) {
            tempPrefHeight = Math.max(node.prefHeight(-1), tempPrefHeight);
        }
        
        final double minHeight = computeMinHeight(width, topInset, rightInset, bottomInset, leftInset);
        // Check against minimum height and use that if needed.
        final double prefHeight = topInset + tempPrefHeight + bottomInset;
        // For example, insets of 4 and 4 with a tallest child of 30 give 38, which is below the
        // minimum 4 + 40 + 4 = 48, so 48 is returned.
        return prefHeight > minHeight ? prefHeight : minHeight;
    }
    
    @Override protected double computeMaxHeight(final double width, final double topInset, final double rightInset, final double bottomInset, final double leftInset) {
        // The maximum equals the preferred height, so the bar does not stretch vertically.
        return computePrefHeight( width, topInset, rightInset, bottomInset, leftInset);
    }        
    
    /**
     * A StackPane holding a more-vert button that toggles a popup menu, which shows the items of
     * menu and sits to the right of the button.
     */
    private class AppBarOverFlowMenu extends StackPane {

        private final Button menuButton;
        private MenuPopupView popup;

        private final Menu menu;

        public AppBarOverFlowMenu() {

            menuButton = MaterialDesignIcon.MORE_VERT.button();

            getStyleClass().setAll("app-bar-overflow-button");
            setAccessibleRole(AccessibleRole.BUTTON);
            setFocusTraversable(true);

            // The button's action toggles the popup and is consumed there.
            menuButton.setOnAction(event -> {
                fire();
                event.consume();
            });

            visibleProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue && getChildren().isEmpty()) {
                    setFocusTraversable(true);
                } 
            });

            menu = new Menu();
            popup = new MenuPopupView(menuButton, menu);
            popup.setSide(PopupView.PopupSide.RIGHT);

            getChildren().add(menuButton);
        }

        /**
         * The live item list of the popup's menu; refreshOverFlowMenu replaces its contents.
         */
        private ObservableList<MenuItem> getItems() {
            return menu.getItems();
        }

        private void fire() {
            if (popup.isShowing()) {
                popup.hide();
            } else {
                popup.show();
            }
        }
    }
}
