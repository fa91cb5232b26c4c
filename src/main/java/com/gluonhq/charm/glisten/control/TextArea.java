package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.TextAreaSkin;

import javafx.scene.control.Skin;

/**
 * A multi-line text input control.
 *
 * As an example:
 * <pre>
 *{@code
 *      TextArea multipleLines = new TextArea("Some text");
 *}
 * </pre>
 */
public class TextArea extends TextInput {

    public TextArea() {
        // Starts with empty text rather than null.
        this("");
    }

    public TextArea(String text) {
        super();
        setText(text);
        // Set after the superclass constructor, so the inherited style classes are replaced.
        getStyleClass().setAll("charm-text-area");
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TextAreaSkin(this);
    }
}
