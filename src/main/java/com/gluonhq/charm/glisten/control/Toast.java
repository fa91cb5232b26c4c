package com.gluonhq.charm.glisten.control;

import java.util.LinkedList;
import java.util.List;

import javafx.util.Duration;

/**
 * A Toast is a small message which is shown on top of an application,
 * for a small duration. The control consists of a message and a duration.
 * 
 * <p><strong>Example:</strong></p>
 * <pre>
 * public void start(Stage primaryStage) {
 *     Toast toast = new Toast("The message", Toast.LENGTH_LONG);
 *     
 *     Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
 *     Scene scene = new Scene(new Group());
 *     
 *     primaryStage.setScene(scene);
 *     primaryStage.setWidth(400);
 *     primaryStage.setHeight(300);
 *     primaryStage.show();
 * 
 *     toast.show();
 * }
 * </pre>
 * 
 * <p>
 * A Toast has a Duration length which can be set via
 * {@link Message#durationProperty()} to establish a period for how
 * long the notification should be displayed. The default value for the
 * duration is {@link  Message#LENGTH_SHORT}.
 * 
 * @see Message
 */
public class Toast extends Message {
    
    /**
     * A single view is shared by every Toast, so only one toast is on screen at a time; the rest
     * wait in pendingToasts.
     */
    private static final ToastView toastView = new ToastView();
    
    /**
     * First-in, first-out queue of toasts waiting for the shared view; the view takes from index 0
     * when the current toast finishes or is cancelled.
     */
    static final List<Toast> pendingToasts = new LinkedList<>();
    
    /**
     * Constructs a new Toast with an empty message and default length duration
     */
    public Toast() {
        this("", LENGTH_SHORT);
    }
    
    /**
     * Constructs a new Toast with the provide message and default length duration.
     * 
     * @param message the message of the Toast
     */
    public Toast(String message) {
        this(message, LENGTH_SHORT);
    }
    
    /**
     * Constructs a new Toast with the provide message and duration.
     * 
     * @param message the message of the Toast
     * @param duration the duration for which the Toast should be shown
     */
    public Toast(String message, Duration duration) {
        setMessage(message);
        setDuration(duration);
    }

    @Override
    public void show() {
        // While another toast is showing, this one is queued rather than replacing it, so calling
        // show twice on a showing toast queues it again.
        if (toastView.isShowing()) {
            pendingToasts.add(this);
        } else {
            toastView.show(this);
        }
    }

    @Override
    public void cancel() {
        // A queued toast is simply dropped from the queue; only the toast currently held by the
        // view is hidden by the view.
        if (pendingToasts.contains(this)) {
            pendingToasts.remove(this);
        } else {
            toastView.cancel(this);
        }
    }      
    
}
