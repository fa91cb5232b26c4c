/*
 * Defines a control that holds two content nodes, one for the collapsed state and one for the
 * expanded state, plus an expanded flag that starts false; its default skin is an
 * ExpansionPanelSkin built around the control. Two nested Region types provide ready-made content.
 * CollapsedPanel lays its title nodes out in a row, and ExpandedPanel stacks a content node above
 * a separator and a right-aligned button bar. Each nested panel keeps its children in step with
 * its observable list or content property through listeners registered in its constructor, so
 * callers should edit those lists and properties, not the children.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.ExpansionPanelSkin;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Control;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;

public class ExpansionPanel extends Control {

    /**
     * Adds the "expansion-panel" style class so that CSS can target the control.
     */
    public ExpansionPanel() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    /**
     * Either node may be null and is stored as given; the panel still starts collapsed because the
     * expanded flag keeps its false default.
     */
    public ExpansionPanel(Node collapsedNode, Node expandedNode) {
        this();
        setCollapsedContent(collapsedNode);
        setExpandedContent(expandedNode);
    }

    private final ObjectProperty<Node> collapsedContentProperty = new SimpleObjectProperty<>();


    public final ObjectProperty<Node> collapsedContentProperty() {
        return this.collapsedContentProperty;
    }


    public final void setCollapsedContent(final Node content) {
        this.collapsedContentProperty.set(content);
    }


    public final Node getCollapsedContent() {
        return this.collapsedContentProperty.get();
    }

    private final ObjectProperty<Node> expandedContentProperty = new SimpleObjectProperty<>();


    public final ObjectProperty<Node> expandedContentProperty() {
        return this.expandedContentProperty;
    }


    public final void setExpandedContent(final Node content) {
        this.expandedContentProperty.set(content);
    }


    public final Node getExpandedContent() {
        return this.expandedContentProperty.get();
    }

    /**
     * Starts false, so a new panel is collapsed until setExpanded(true) is called.
     */
    private final BooleanProperty expandedProperty = new SimpleBooleanProperty(false);


    public final BooleanProperty expandedProperty() {
        return this.expandedProperty;
    }


    public final void setExpanded(final boolean expanded) {
        this.expandedProperty.set(expanded);
    }


    public final boolean isExpanded() {
        return this.expandedProperty.get();
    }

    private static final String DEFAULT_STYLE_CLASS = "expansion-panel";

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ExpansionPanelSkin(this);
    }

    /**
     * Title nodes written as FXML children go into titleNodes through the default property, and
     * the listener then copies them into the children.
     */
    @DefaultProperty(value = "titleNodes")
    public static class CollapsedPanel extends Region {

        public CollapsedPanel() {
            // Every change to titleNodes rebuilds the children from scratch, so child order always
            // matches list order. Only the second title node (index 1) gets the "center-text"
            // style class, once.
            titleNodes.addListener((ListChangeListener<Node>) c -> {
                // Clearing first means that a node removed from titleNodes also leaves the scene
                // graph.
                getChildren().clear();
                for (int i = 0; i < titleNodes.size(); i++) {
                    final Node titleNode = titleNodes.get(i);
                    // Removing the class before the index check keeps it from repeating, and it
                    // takes the class off a node that has moved away from index 1.
                    titleNode.getStyleClass().remove("center-text");
                    getChildren().add(titleNode);
                    if (i == 1) {
                        titleNode.getStyleClass().add("center-text");
                    }
                }
            });
            getStyleClass().add(DEFAULT_STYLE_CLASS);
        }

        private ObservableList<Node> titleNodes = FXCollections.observableArrayList();


        public ObservableList<Node> getTitleNodes() {
            return titleNodes;
        }

        private static final String DEFAULT_STYLE_CLASS = "collapsed-panel";

        /**
         * Places the children left to right across the inner width at full inner height. The first
         * child gets 33% of the width and the others share 67% equally. With an inner width of 300
         * and three children, the widths are 99, 100.5 and 100.5, so the row ends exactly at 300.
         */
        @Override
        protected void layoutChildren() {
            double x = snappedLeftInset();
            double y = snappedTopInset();
            double width = getWidth() - snappedRightInset() - snappedLeftInset();
            double height = getHeight() - snappedBottomInset() - snappedTopInset();
            for (int i = 0; i < getChildren().size(); i++) {
                final Node node = getChildren().get(i);
                node.setLayoutX(x);
                node.setLayoutY(y);
                double nodeWidth;
                if (i == 0) {
                    // A lone child takes only a third of the width, and the division in the else
                    // branch is never reached for it, so it cannot divide by zero.
                    nodeWidth = .33 * width;
                } else {
                    nodeWidth = (.67 / (getChildren().size() - 1)) * width;
                }
                node.resize(nodeWidth, height);
                x += nodeWidth;
            }
        }

        /**
         * Returns the tallest child's preferred height at the given width, plus the top and bottom
         * insets; with no children it is just the insets.
         */
        @Override
        protected double computePrefHeight(double width) {
            double height = 0;
            for (Node node : getChildren()) {
                height = Math.max(node.prefHeight(width), height);
            }
            return height + snappedTopInset() + snappedBottomInset();


        }

    }

    /**
     * The children, from top to bottom, are the content node (when one is set), the separator and
     * the button bar.
     */
    public static class ExpandedPanel extends Region {

        private static final String DEFAULT_STYLE_CLASS = "expanded-panel";

        public ExpandedPanel() {
            buttonBar = new FlowPane();
            buttonBar.getStyleClass().add("button-bar");
            getChildren().add(new Separator(Orientation.HORIZONTAL));
            getChildren().add(buttonBar);
            buttonBar.setAlignment(Pos.CENTER_RIGHT);
            // Content is inserted at index 0 so it stacks above the separator and button bar,
            // which the constructor adds first; the previous content is taken out.
            contentProperty.addListener((obs, oldContent, content) -> {
                // On the first set, oldContent is null, so there is nothing to remove and the call
                // changes nothing.
                getChildren().remove(oldContent);
                if (content != null) {
                    content.getStyleClass().add("content");
                    getChildren().add(0, content);
                }
            });
            // The bar is rebuilt from buttons on every change, and each button gets the "flat" and
            // "light" style classes once; only the last one keeps "default-button".
            buttons.addListener((ListChangeListener<ButtonBase>) c -> {
                buttonBar.getChildren().clear();
                for (ButtonBase button : buttons) {
                    // Clearing all three classes before adding them back prevents duplicates
                    // across rebuilds and strips "default-button" from any button that is no
                    // longer last.
                    button.getStyleClass().removeAll("flat", "light", "default-button");
                    button.getStyleClass().addAll("flat", "light");
                    buttonBar.getChildren().add(button);
                }
                // With no buttons the bar stays empty and no button is marked as the default.
                if (buttonBar.getChildren().isEmpty()) {
                    return;
                }
                //set default for last one
                Node lastButton = buttonBar.getChildren().get(buttonBar.getChildren().size() - 1);
                if (!lastButton.getStyleClass().contains("default-button")) {
                    lastButton.getStyleClass().add("default-button");
                }
            });
            getStyleClass().add(DEFAULT_STYLE_CLASS);
        }

        /**
         * Created in the constructor and filled only by the buttons listener; CENTER_RIGHT
         * alignment puts the buttons at the right edge.
         */
        private FlowPane buttonBar;

        public final ObjectProperty<Node> contentProperty() {
            return this.contentProperty;
        }

        public final Node getContent() {
            return this.contentProperty.get();
        }

        public final void setContent(final Node content) {
            this.contentProperty.set(content);
        }

        private ObjectProperty<Node> contentProperty = new SimpleObjectProperty<>();


        public final ObservableList<ButtonBase> getButtons() {
            return buttons;
        }

        private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();

        /**
         * Stacks the children top to bottom, each at the full inner width and its preferred height
         * for that width. For example, with a top inset of 8, content 120 high and a separator 2
         * high, the content sits at y 8, the separator at 128 and the bar at 130.
         */
        @Override
        protected void layoutChildren() {
            double width = getWidth() - snappedRightInset() - snappedLeftInset();
            double y = snappedTopInset();
            double x = snappedLeftInset();
            for (Node child : getChildren()) {
                double prefHeight = child.prefHeight(width);
                child.resizeRelocate(x, y, width, prefHeight);
                y += prefHeight;
            }
        }
    }
}
