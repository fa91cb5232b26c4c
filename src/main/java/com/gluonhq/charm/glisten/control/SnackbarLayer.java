/*
 * Shows one snackbar at a time in a bottom SidePopupView whose content is an HBox with a label, a
 * stretching spacer and an action button. Each show call refills those nodes from the snackbar and
 * starts a pause timer of the snackbar's duration that hides the popup. It also installs a hide
 * transition whose end takes the next pending snackbar from Snackbar's queue. Cancelling acts only
 * on the current snackbar, and only while its timer is still running.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.animation.FadeOutDownBigTransition;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

class SnackbarLayer extends SidePopupView {

    private final HBox rootHBox;
    private final Label label;
    private final Button actionButton;
    private Transition autoHideTransition;
    private Message currentSnackbar;

    SnackbarLayer() {
        super(new HBox(), Side.BOTTOM, false);
        setAutoHide(false);

        label = new Label();
        actionButton = new Button();
        actionButton.getStyleClass().add("flat");
        Region spacer = new Region();
        // The spacer takes all free width, which pushes the action button to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Gets back the HBox passed to super, relying on it being the popup's first child.
        this.rootHBox = (HBox) getChildren().get(0);
        rootHBox.getStyleClass().setAll("snackbar");
        rootHBox.setAlignment(Pos.CENTER);
        rootHBox.getChildren().addAll(label, spacer, actionButton);
    }

    public void show(Snackbar snackbar) {
        // Stored so that cancel can tell whether the snackbar asked for is the one on screen.
        currentSnackbar = snackbar;
        String buttonText = snackbar.getActionText();

        label.setText(snackbar.getMessage());
        actionButton.setText(buttonText);
        actionButton.setOnAction(event -> {
            if (snackbar.getOnAction() != null) {
                snackbar.getOnAction().handle(event);
            }
            // Clicking the action runs the handler, if any, and then hides this snackbar early.
            cancel(snackbar);
        });
        // A null or empty action text hides the button, and making it unmanaged stops it from
        // taking space.
        actionButton.setVisible(buttonText != null ? !buttonText.isEmpty() : false);
        actionButton.setManaged(actionButton.isVisible());

        // once hidden, the next pending snackbar is shown
        setHideTransitionFactory(segue -> {
            Transition hideTransition = new FadeOutDownBigTransition(rootHBox, false);
            hideTransition.setDelay(Duration.ZERO);
            // Showing the next pending snackbar only after the fade ends keeps two snackbars from
            // overlapping.
            hideTransition.setOnFinished(e -> showNext());
            return hideTransition;
        });

        autoHideTransition = new PauseTransition(snackbar.getDuration());
        autoHideTransition.setOnFinished(e -> hide());
        show();

        // Starts the timer after the popup is shown, so the full duration counts from display.
        autoHideTransition.playFromStart();
    }

    public void cancel(Snackbar snackbar) {
        if (snackbar.equals(currentSnackbar)) {
            // Once the timer has finished, hide has already been called, so cancel does nothing
            // more.
            if (autoHideTransition != null && autoHideTransition.getStatus() == Animation.Status.RUNNING) {
                autoHideTransition.stop();
                hide();
            }
        }
    }

    private void showNext() {
        if (!Snackbar.pendingMessages.isEmpty()) {
            // Removes from the front of the queue, so pending snackbars are shown in the order
            // they were queued.
            show(Snackbar.pendingMessages.remove(0));
        }
    }
}
