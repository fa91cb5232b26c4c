/*
 * A View used as a full-screen dialog: when the app bar is updated it gets the "dialog-fullscreen"
 * style class, a clear icon as the nav button, the stored title and the dialog's buttons as action
 * items. The style class is removed again once the view is HIDDEN.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

class FullScreenDialogView extends View {
         
    private Node title;
    private final Region closeButton;
    private String name;
    private final ObservableList<ButtonBase> buttons;
    
    public FullScreenDialogView(String name) {
        this.name = name;
        closeButton = MaterialDesignIcon.CLEAR.button();
        buttons = FXCollections.observableArrayList();
        
        getStyleClass().add("dialog-fullscreen");
        closeButton.getStyleClass().add("close-button");
        // The class added in updateAppBar stays on the app bar until this view is fully hidden.
        addEventHandler(LifecycleEvent.HIDDEN, e -> {
            AppManager.getInstance().getAppBar().getStyleClass().remove("dialog-fullscreen");
        });
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        appBar.getStyleClass().add("dialog-fullscreen");
        appBar.setNavIcon(closeButton);
        appBar.setTitle(title);
        // Replaces all existing action items with this dialog's buttons.
        appBar.getActionItems().setAll(buttons);
    }
    
    String getName() {
        return name;
    }
    
    public final ObservableList<ButtonBase> getButtons() {
        return buttons;
    }
    
    /**
     * Takes effect only at the next updateAppBar call.
     */
    public final void setTitle(Node title) {
        this.title = title;
    }
    
    public final void setContent(Node content) {
        setCenter(content);
    }
    
    /**
     * Reacts to a mouse press on the close icon, not to a button action.
     */
    public final void setOnCloseButtonPressed(EventHandler<MouseEvent> eventHandler) {
        closeButton.setOnMousePressed(eventHandler);
    }
}
