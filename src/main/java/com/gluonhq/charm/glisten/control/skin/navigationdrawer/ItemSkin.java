/*
 * Renders a navigation drawer item as a horizontal row of an image box and a title box. The row is
 * rebuilt from scratch on any title or graphic change and stretched to the full skin area on
 * layout. Without a graphic, the image box is an empty, unstyled HBox, so the row still holds two
 * boxes.
 */
package com.gluonhq.charm.glisten.control.skin.navigationdrawer;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ItemSkin extends SkinBase<NavigationDrawer.Item> {

    private HBox content = new HBox();

    public ItemSkin(NavigationDrawer.Item control) {
        super(control);
        content.getStyleClass().add("item-content");
        getChildren().setAll(content);
        refreshItem();
        getSkinnable().titleProperty().addListener(o -> refreshItem());
        getSkinnable().graphicProperty().addListener(o->refreshItem());
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        content.resizeRelocate(x, y, w, h);
    }
    
    private HBox createTextBox() {
        String title = getSkinnable().getTitle();
        // A null title is shown as an empty label.
        Label labelTitle = new Label(title != null ? title : "");
        HBox.setHgrow(labelTitle, Priority.ALWAYS);
        
        HBox textBox = new HBox(labelTitle);
        textBox.getStyleClass().setAll("text-box");
        textBox.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(textBox);
        return textBox;

    }
    
    private HBox createImageBox() {
        HBox imageBox = new HBox();
        Node graphic;
        // Only a non-null graphic gets the styled, left-centred image box; otherwise the bare HBox
        // created above is returned.
        if ((graphic = getSkinnable().getGraphic())!=null ){
            imageBox = new HBox();
            imageBox.getStyleClass().setAll("image-box");
            imageBox.setAlignment(Pos.CENTER_LEFT);
            imageBox.getChildren().add(graphic);
            getChildren().add(imageBox);
        }

        return imageBox;
    }

    private void refreshItem() {
        this.content.getChildren().clear();
        // The order of these calls puts the image before the text in the row.
        this.content.getChildren().add(createImageBox());
        this.content.getChildren().add(createTextBox());

    }
}
