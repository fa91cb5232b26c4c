/*
 * Holds the app bar's state as properties and lists for its skin to draw: a nav icon node, a title
 * node, action item nodes, overflow menu items, spacing, and a progress bar with its value and
 * auto-hide flag. The control draws nothing itself; createDefaultSkin gives the job to AppBarSkin.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.AppBarSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;

/**
 * The bar at the top of the application: a nav icon, a title, action items and an overflow menu,
 * with an optional progress bar.
 */
public class AppBar extends Control {

    public AppBar() {
        // The app-bar style class lets stylesheets target this control.
        getStyleClass().add("app-bar");
    }

    /**
     * AppManager sets the nav icon and title to null and clears both item lists before each view
     * switch, so each view fills them again while it handles SHOWING.
     */
    private final ObjectProperty<Node> navIcon = new SimpleObjectProperty<>(this, "navIcon");
    public final ObjectProperty<Node> navIconProperty() { return navIcon; }
    public final Node getNavIcon() { return navIcon.get(); }
    public final void setNavIcon(Node value) { navIcon.set(value); }

    private final ObjectProperty<Node> title = new SimpleObjectProperty<>(this, "title");
    public final ObjectProperty<Node> titleProperty() { return title; }
    public final Node getTitle() { return title.get(); }
    public final void setTitle(Node value) { title.set(value); }

    private final ObservableList<Node> actionItems = FXCollections.observableArrayList();
    public final ObservableList<Node> getActionItems() { return actionItems; }

    private final ObservableList<MenuItem> menuItems = FXCollections.observableArrayList();
    public final ObservableList<MenuItem> getMenuItems() { return menuItems; }

    /**
     * Starts at 8 and has no plain setter, so it is changed through spacingProperty().
     */
    private final DoubleProperty spacing = new SimpleDoubleProperty(this, "spacing", 8);
    public final DoubleProperty spacingProperty() { return spacing; }
    public final double getSpacing() { return spacing.get(); }

    /**
     * Starts false; AppManager also sets it false on each view switch.
     */
    private final BooleanProperty progressBarVisible = new SimpleBooleanProperty(this, "progressBarVisible");
    public final BooleanProperty progressBarVisibleProperty() { return progressBarVisible; }
    public final boolean isProgressBarVisible() { return progressBarVisible.get(); }
    public final void setProgressBarVisible(boolean value) { progressBarVisible.set(value); }

    /**
     * When true, the progress bar goes away once the progress reaches 1.
     */
    private final BooleanProperty autoHideProgressBar = new SimpleBooleanProperty(this, "autoHideProgressBar", true);
    /**
     * Starts true and, like progress, is changed only through its property.
     */
    public final BooleanProperty autoHideProgressBarProperty() { return autoHideProgressBar; }
    public final boolean isAutoHideProgressBar() { return autoHideProgressBar.get(); }

    /**
     * Starts at 0 and is stored as given, with no range check in this class.
     */
    private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress");
    public final DoubleProperty progressProperty() { return progress; }
    public final double getProgress() { return progress.get(); }

    @Override
    protected Skin<?> createDefaultSkin() {
        // JavaFX calls this when the control needs a skin and none is set.
        return new AppBarSkin(this);
    }
}
