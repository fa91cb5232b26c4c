package com.gluonhq.charm.glisten.control;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * Subclasses decide how the message is displayed and removed, and what a null duration means.
 */
public abstract class Message {

    /**
     * A {@link Duration} of 2000 milliseconds to be used for the time the
     * message should be shown before it disappears
     */    
    public static final Duration LENGTH_SHORT = new Duration(2000);

    /**
     * A {@link Duration} of 3500 milliseconds to be used for the time the
     * message should be shown before it disappears
     */
    public static final Duration LENGTH_LONG = new Duration(3500);

    // message
    private final StringProperty message = new SimpleStringProperty();
    /**
     * Sets the message to be displayed
     *
     * @param text A String with the message to be displayed
     */
    public final void setMessage(String text) {
        // The message text starts as null, and subclasses receive it as set here, with no check
        // for null or empty text.
        message.set(text);
    }

    /**
     * Returns the message displayed in the Message.
     *
     * @return the message to be displayed
     */
    public final String getMessage() {
        return message.get();
    }

    /**
     * The <code>message</code> property.
     *
     * @return A StringProperty wrapping the message
     */
    public final StringProperty messageProperty() {
        return message;
    }

    // duration
    private final ObjectProperty<Duration> duration = new SimpleObjectProperty<>();
    /**
     * Sets the length of time for the message to be shown. We can choose
     * between any specified {@link Duration} or just pick one of the two
     * default values, namely LENGTH_SHORT and LENGTH_LONG
     *
     * @param duration The length of time
     */
    public final void setDuration(Duration duration) {
        // The value is stored as given, with no check that it is positive or non-null.
        this.duration.set(duration);
    }

    /**
     * Returns the time the {@link Message} should appear on the screen
     *
     * @return the time the {@link Message} should appear on the screen
     */
    public final Duration getDuration() {
        return duration.get();
    }

    /**
     * The <code>duration</code> property.
     *
     * @return An ObjectProperty wrapping the duration of the Message in the
     * screen
     */
    public final ObjectProperty<Duration> durationProperty() {
        return duration;
    }    
    
    /**
     * This id is a separate property of the Message and is not applied to any node by the code
     * here.
     */
    private final StringProperty id = new SimpleStringProperty();

    public final StringProperty idProperty() {
        return id;
    }
    public final void setId(String id) {
        this.id.setValue(id);
    }
    public final String getId() {
        return id.get();
    }

    /**
     * Shows the Message.
     */
    public abstract void show();
    
    /**
     * Cancels the Message.
     */
    public abstract void cancel();
}
