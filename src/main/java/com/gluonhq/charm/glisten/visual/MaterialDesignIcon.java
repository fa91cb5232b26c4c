package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * Icons shown as text. No icon font is shipped, so each icon's text is a plain Unicode
 * character that the default fonts draw.
 */
public enum MaterialDesignIcon {

    ADD("+"),
    ARROW_BACK("\u2190"),
    CHEVRON_LEFT("\u2039"),
    CHEVRON_RIGHT("\u203A"),
    CLEAR("\u2715"),
    KEYBOARD_ARROW_DOWN("\u25BE"),
    KEYBOARD_ARROW_UP("\u25B4"),
    MENU("\u2630"),
    MORE_VERT("\u22EE");

    /**
     * The text that draws this icon, for nodes that show the icon through their own text.
     */
    public final String text;

    MaterialDesignIcon(String text) {
        this.text = text;
    }

    /**
     * @return a new node that shows this icon
     */
    public Node graphic() {
        Label label = new Label(text);
        label.getStyleClass().add("icon-text");
        return label;
    }

    /**
     * @return a new flat button that shows this icon
     */
    public Button button() {
        Button button = new Button(text);
        button.getStyleClass().addAll("flat", "icon-text");
        return button;
    }

    /**
     * @param onAction the handler called when the button fires
     * @return a new flat button that shows this icon and calls the handler when fired
     */
    public Button button(EventHandler<ActionEvent> onAction) {
        Button button = button();
        button.setOnAction(onAction);
        return button;
    }
}
