package com.gluonhq.charm.glisten.control;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * An implementation of the Snackbar, or toast, component for user feedback.
 *
 * A snackbar can be used to show short notification about the result of a user action.
 * Optionally this message can contain an action button.
 * While a snackbar is showing, further snackbars are queued.
 *
 * As an example:
 * <pre>
 * {@code
 *       Snackbar snackbar = new Snackbar("Item deleted");
 *       snackbar.show();
 *
 *       Snackbar snackbar = new Snackbar("Item deleted", "undo", e -> undo());
 *       snackbar.show();
 *}
 * </pre>
 */
public class Snackbar extends Message {

    /**
     * One layer is shared by all snackbars, so only one snackbar can be on screen at a time.
     */
    private static final SnackbarLayer snackBarLayer;
    static {
        snackBarLayer = new SnackbarLayer();
    }

    /**
     * A FIFO queue shared by all instances and read by SnackbarLayer once a hide finishes. It is
     * package-private for that reason.
     */
    final static List<Snackbar> pendingMessages = new LinkedList<>();

    public Snackbar(String message) {
        // An empty action text hides the action button.
        this(message, "", null);
    }

    public Snackbar(String message, String actionText, EventHandler<ActionEvent> eventHandler) {
        setMessage(message);
        setActionText(actionText);
        setOnAction(eventHandler);
        // Every snackbar starts with the long duration; change it after construction if needed.
        setDuration(LENGTH_LONG);
    }

   /**
     * ActionText property
     */
    private final StringProperty actionText = new SimpleStringProperty(this, "actionText");
    public final StringProperty actionTextProperty() { return actionText; }
    public final String getActionText() { return actionText.get(); }
    public final void setActionText(String value) { actionText.set(value); }

   /**
     * OnAction property
     */
    private final ObjectProperty<EventHandler<ActionEvent>> onAction = new SimpleObjectProperty<>(this, "onAction");
    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() { return onAction; }
    public final EventHandler<ActionEvent> getOnAction() { return onAction.get(); }
    public final void setOnAction(EventHandler<ActionEvent> value) { onAction.set(value); }

    @Override
    public void show() {
        // Queue while another snackbar is visible. The layer takes the head of the queue once the
        // hide transition ends.
        if (snackBarLayer.isShowing()) {
            pendingMessages.add(this);
        } else
        snackBarLayer.show(this);
    }

    @Override
    public void cancel() {
        // A queued snackbar is simply dropped from the queue. Only the one on screen is passed to
        // the layer to be hidden.
        if (pendingMessages.contains(this)) {
            pendingMessages.remove(this);
        } else 
        snackBarLayer.cancel(this);
    }
}
