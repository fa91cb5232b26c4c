package com.gluonhq.charm.glisten.control;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired at views and layers as they are shown and hidden.
 */
public class LifecycleEvent extends Event {

    public static final EventType<LifecycleEvent> ANY = new EventType<>(Event.ANY, "LIFECYCLE");

    /** Fired when the node is about to be shown, before its transition. */
    public static final EventType<LifecycleEvent> SHOWING = new EventType<>(ANY, "SHOWING");

    /** Fired when the node is shown, after its transition. */
    public static final EventType<LifecycleEvent> SHOWN = new EventType<>(ANY, "SHOWN");

    /** Fired when the node is about to be hidden, before its transition. */
    public static final EventType<LifecycleEvent> HIDING = new EventType<>(ANY, "HIDING");

    /** Fired when the node is hidden, after its transition. */
    public static final EventType<LifecycleEvent> HIDDEN = new EventType<>(ANY, "HIDDEN");

    public LifecycleEvent(Object source, EventType<LifecycleEvent> eventType) {
        super(source, null, eventType);
    }
}
