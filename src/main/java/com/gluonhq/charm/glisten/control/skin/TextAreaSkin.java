package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.TextArea;

import javafx.scene.control.SkinBase;

/**
 * Skin of the TextArea: a text area whose text is kept the same as the control's.
 */
public class TextAreaSkin extends SkinBase<TextArea> {

    private final javafx.scene.control.TextArea innerTextControl = new javafx.scene.control.TextArea();

    public TextAreaSkin(TextArea control) {
        super(control);
        innerTextControl.setWrapText(true);
        innerTextControl.textProperty().bindBidirectional(control.textProperty());
        getChildren().add(innerTextControl);
    }
}
