/*
 * Border pane that adds a style class to itself and puts its center node in place. It also places
 * an optional header on top with a header style class.
 */
package com.gluonhq.charm.glisten.control.skin;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public class HeaderDialogPanel extends BorderPane {

    public HeaderDialogPanel() {
        this(null, null);
    }
    
    public HeaderDialogPanel(Node headerContent, Node centerContent) {
        super();
        getStyleClass().add("header-dialog-panel");
        setHeader(headerContent);
        setCenter(centerContent);
    }
    
    public final void setHeader(Node headerContent) {
        // A null header leaves the current top as it is, so passing null does not clear it.
        if (headerContent != null) {
            headerContent.getStyleClass().add("header");
            setTop(headerContent);
        }       
    }    
}
