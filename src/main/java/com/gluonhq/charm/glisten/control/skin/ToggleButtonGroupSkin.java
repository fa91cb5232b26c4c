/*
 * Shows the group's toggle buttons in one HBox with the style class "container", in the group's
 * order.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ToggleButtonGroup;

import javafx.collections.ListChangeListener;
import javafx.scene.control.SkinBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

/**
 * Skin of the ToggleButtonGroup: its toggles side by side, in the group's order.
 */
public class ToggleButtonGroupSkin extends SkinBase<ToggleButtonGroup> {

    private final HBox box = new HBox();

    public ToggleButtonGroupSkin(ToggleButtonGroup control) {
        super(control);
        box.getStyleClass().add("container");
        box.getChildren().setAll(control.getToggles());
        // Any change, however small, replaces the whole child list with the current toggles, so
        // the box's order keeps matching the group's.
        control.getToggles().addListener((ListChangeListener<ToggleButton>) c -> box.getChildren().setAll(control.getToggles()));
        getChildren().add(box);
    }
}
