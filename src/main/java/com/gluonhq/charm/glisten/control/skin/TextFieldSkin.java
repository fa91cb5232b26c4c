package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.TextInput;

import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;

/**
 * Skin of a one line text control: a text field whose text is kept the same as the control's.
 */
public class TextFieldSkin extends SkinBase<TextInput> {

    protected final TextInput control;
    protected final TextField innerTextControl = new TextField();

    public TextFieldSkin(TextInput control) {
        super(control);
        this.control = control;
        innerTextControl.textProperty().bindBidirectional(control.textProperty());
        getChildren().add(innerTextControl);
    }
}
