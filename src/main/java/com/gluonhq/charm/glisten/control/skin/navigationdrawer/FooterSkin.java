/*
 * Renders a navigation drawer footer as a horizontal row: an image box holding the graphic (empty
 * when there is none), then a text box with the title. The row is rebuilt from scratch whenever
 * the title or graphic changes, and on layout it fills the whole skin area.
 */
package com.gluonhq.charm.glisten.control.skin.navigationdrawer;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class FooterSkin extends SkinBase<NavigationDrawer.Footer> {

    private HBox content = new HBox();

    public FooterSkin(NavigationDrawer.Footer control) {
        super(control);
        content.getStyleClass().add("footer-content");
        getChildren().setAll(content);
        refreshFooter();
        // Each change throws away both boxes and creates new ones, so the row always shows the
        // current property values.
        getSkinnable().titleProperty().addListener(o -> refreshFooter());
        getSkinnable().graphicProperty().addListener(o -> refreshFooter());
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        content.resizeRelocate(x, y, w, h);
    }
    private HBox createTextBox() {
        String title = getSkinnable().getTitle();
        // A null title is shown as an empty label, so the text box is still present.
        Label labelTitle = new Label(title != null ? title : "");
        HBox.setHgrow(labelTitle, Priority.ALWAYS);

        HBox textBox = new HBox(labelTitle);
        textBox.getStyleClass().setAll("text-box");
        textBox.setAlignment(Pos.CENTER_LEFT);
        return textBox;
    }
     private HBox createImageBox() {
        HBox imageBox = new HBox();
        imageBox.getStyleClass().setAll("image-box");
        imageBox.setAlignment(Pos.CENTER_LEFT);

        Node graphic;
        // The image box is added even without a graphic, so the row always holds two boxes with
        // the image first.
        if ((graphic = getSkinnable().getGraphic())!=null ){
            imageBox.getChildren().add(graphic);
        }
        return imageBox;
    }

    private void refreshFooter() {
        this.content.getChildren().clear();
        this.content.getChildren().add(createImageBox());
        this.content.getChildren().add(createTextBox());

    }

}
