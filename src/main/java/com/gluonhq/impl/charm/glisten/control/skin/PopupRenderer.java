/*
 * Wraps popup content in a BorderPane held by a ScrollPane, and reports that ScrollPane's
 * preferred size as its natural size, but never larger than the application's glass pane in either
 * direction. Content set through the content property is put at the BorderPane's center each time
 * the property changes. Callers take the ScrollPane from getRootNode to style it and show it.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.application.AppManager;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

public class PopupRenderer {

    private final ScrollPane rootNode;
    private final BorderPane container;

    public PopupRenderer() {
        this.container = new BorderPane();
        container.getStyleClass().setAll("container");
        this.rootNode = new ScrollPane(container) {
            @Override protected double computePrefWidth(double height) {
                double width = super.computePrefWidth(height);
                // Taking the smaller of the two caps the width; content wanting 500 in a glass
                // pane 360 wide gets 360, while content wanting 200 keeps 200.
                double glassPaneWidth = AppManager.getInstance().getGlassPane().getWidth();
                return glassPaneWidth > width ? width : glassPaneWidth;
            }
            @Override protected double computePrefHeight(double width) {
                double height = super.computePrefHeight(width);
                double glassPaneHeight = AppManager.getInstance().getGlassPane().getHeight();
                return glassPaneHeight > height ? height : glassPaneHeight;
            }
        };
        // Fit-to-width stretches the container to the viewport width, and with both bar policies
        // set to NEVER no scroll bar appears even when the content exceeds the capped size.
        rootNode.setFitToWidth(true);
        rootNode.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rootNode.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rootNode.getStyleClass().setAll("root-node");
    }

    private final ObjectProperty<Node> content = new SimpleObjectProperty<Node>() {
        // Runs when the content value changes, including a change to null, which empties the
        // center.
        @Override protected void invalidated() {
            container.setCenter(get());
        }
    };

    public final void setContent(Node content){this.content.set(content);}
    public final Node getContent(){return content.get();}
    public final ObjectProperty<Node> contentProperty(){return content;}

    /**
     * Sets the preferred width of the inner container, not of the ScrollPane, so the root still
     * caps the result at the glass pane width.
     */
    public void setPrefWidth(double width) {
        container.setPrefWidth(width);
    }

    public ScrollPane getRootNode() {
        return rootNode;
    }
}
