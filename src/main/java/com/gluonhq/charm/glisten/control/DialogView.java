/*
 * Shows a dialog's root pane as a layer centered on the application's glass pane, behind a
 * half-opacity background fade. Its auto-hide setting follows the dialog's own, and a back-button
 * press hides the dialog. During layout the root pane is visible only while the layer is showing,
 * and it is sized to its preferred size but never beyond 96% of the glass pane.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.event.Event;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

class DialogView extends Layer {

    private final BorderPane rootNode;
    private final GlassPane glassPane;
    private final Dialog dialog;

    public DialogView(BorderPane rootNode, Dialog dialog) {
        this.dialog = dialog;
        this.rootNode = rootNode;
        // Start hidden so the pane does not appear before the first layout pass confirms the layer
        // is showing.
        this.rootNode.setVisible(false);
        getChildren().add(rootNode);

        setBackgroundFade(0.5);
        glassPane = AppManager.getInstance().getGlassPane();

        autoHideProperty().bind(this.dialog.autoHideProperty());
        addEventHandler(AppManager.MobileEvent.BACK_BUTTON_PRESSED, event -> onBackButtonPressed(event));
    }

    protected void onBackButtonPressed(Event event) {
        dialog.hide();
        // Consuming the event keeps other back-button handlers from also acting on this press.
        event.consume();
    }

    @Override
    public void layoutChildren() {
        boolean isShowing = isShowing();
        rootNode.setVisible(isShowing);
        if (!isShowing) {
            return;
        }

        double glassPaneWidth = snapSizeX(glassPane.getWidth());
        double glassPaneHeight = snapSizeY(glassPane.getHeight());
        // The root pane's center must be a VBox, because its padding is added to the preferred
        // width.
        VBox container = (VBox) rootNode.getCenter();
        double dialogPrefWidth = container.getPadding().getLeft() + rootNode.prefWidth(-1) + container.getPadding().getRight();
        // For example, a 500-wide glass pane and a 600 preferred width give min(480, 600) = 480.
        double dialogWidth = snapSizeX(Math.min(glassPaneWidth * 0.96, dialogPrefWidth));
        // Height is asked for at the chosen width, so wrapping content reports the height it needs
        // when narrowed.
        double dialogPrefHeight = rootNode.prefHeight(dialogWidth);
        double dialogHeight = snapSizeY(Math.min(glassPaneHeight * 0.96, dialogPrefHeight));
        // Centering: for a 500 by 800 glass pane and a 480 by 300 dialog, the origin is (10, 250).
        rootNode.resizeRelocate(
                glassPaneWidth / 2 - dialogWidth / 2,
                glassPaneHeight / 2 - dialogHeight / 2,
                dialogWidth,
                dialogHeight);
        super.layoutChildren();
    }
}
