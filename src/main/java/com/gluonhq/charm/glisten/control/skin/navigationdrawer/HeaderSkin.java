/*
 * Renders a navigation drawer header as a vertical stack: an optional box with the graphic, above
 * a text row that holds the title, the subtitle and, when an action handler is set, a clickable
 * arrow. Any change to the title, subtitle, graphic or handler clears the stack and rebuilds it,
 * so the shown nodes and the captured handler match the control's current values. On layout the
 * stack is sized to the full skin area.
 */
package com.gluonhq.charm.glisten.control.skin.navigationdrawer;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class HeaderSkin extends SkinBase<NavigationDrawer.Header> {

    private final VBox content;

    public HeaderSkin(NavigationDrawer.Header control) {
        super(control);
        content = new VBox();
        content.getStyleClass().add("header-content");
        getChildren().add(content);

        refreshHeader();
        getSkinnable().titleProperty().addListener((o) -> refreshHeader());
        getSkinnable().subtitleProperty().addListener((o) -> refreshHeader());
        getSkinnable().graphicProperty().addListener((o) -> refreshHeader());
        // Listening to the handler as well means that setting or clearing it adds or removes the
        // arrow.
        getSkinnable().onActionProperty().addListener((o) -> refreshHeader());
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        content.resizeRelocate(x, y, w, h);
    }

    private HBox createImageBox() {
        HBox imageBox = new HBox();
        // This is only called when the graphic is non-null, as checked in refreshHeader.
        imageBox.getChildren().addAll(getSkinnable().getGraphic());
        return imageBox;
    }

    private HBox createTextBox() {
        HBox textBox = new HBox();
        textBox.setAlignment(Pos.CENTER_LEFT);
        textBox.getStyleClass().add("text-box");
        VBox textContainer = new VBox();
        String title = getSkinnable().getTitle();
        String subtitle = getSkinnable().getSubtitle();
        // The title and subtitle labels are each left out when null, so a header with neither gets
        // an empty text container.
        if (title != null) {
            Label titleLabel = new Label(title);
            titleLabel.getStyleClass().setAll("title");
            textContainer.getChildren().add(titleLabel);
        }
        if (subtitle != null) {
            Label subtitleLabel = new Label(subtitle);
            subtitleLabel.getStyleClass().setAll("subtitle");
            textContainer.getChildren().add(subtitleLabel);
        }
        // Pushes the arrow to the right
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);

        textBox.getChildren().addAll(textContainer, gap);
        // The handler is read once per rebuild and captured by the click lambda below, so a later
        // change reaches the arrow only through the rebuild that the listener triggers.
        final EventHandler<ActionEvent> onAction =  getSkinnable().getOnAction();

        if (onAction != null) {
            StackPane arrow = new StackPane();
            arrow.setId("arrow");
            arrow.getStyleClass().setAll("arrow");
            StackPane arrowRegion = new StackPane();
            arrowRegion.getStyleClass().add("arrow-region");

            arrowRegion.getChildren().setAll(new Group(arrow));

            // A click on the arrow region calls the handler directly with a new ActionEvent,
            // without dispatching an event through the scene graph.
            arrowRegion.setOnMouseClicked(event -> onAction.handle(new ActionEvent()));

            textBox.getChildren().add(arrowRegion);
        }

        return textBox;
    }

    private void refreshHeader() {
        content.getChildren().clear();
        // With no graphic the image box is skipped, so the text row becomes the first and only
        // child.
        if (getSkinnable().getGraphic() != null) {
            content.getChildren().setAll(createImageBox());
        }
        content.getChildren().add(createTextBox());

    }

}
