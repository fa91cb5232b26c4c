/*
 * Holds the completer and its settings for a text field whose skin runs the completer and lists
 * the results. The control and skin talk in two ways. search() fires ON_SEARCH for the skin to act
 * on. The skin hands back a picked result by putting it in the properties map under SET_VALUE,
 * which a map listener here removes and copies into value. The converter turns results into text,
 * and the default result node factory uses it to label each result.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.AutoCompleteTextFieldSkin;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * A text field that shows, below it, the results its completer finds for the typed text; picking
 * one sets the text and the value.
 */
public class AutoCompleteTextField<T> extends TextInput {

    /**
     * SEARCH_AUTOMATICALLY searches once typing pauses; SEARCH_ON_REQUEST only when search() is
     * called.
     */
    public enum CompleterMode {
        SEARCH_AUTOMATICALLY, SEARCH_ON_REQUEST
    }

    public AutoCompleteTextField() {
        // Uses the text-field style class, so stylesheet rules for that class apply to this
        // control as well.
        getStyleClass().add("text-field");
        // the skin stores the picked result under SET_VALUE
        getProperties().addListener((MapChangeListener<Object, Object>) c -> {
            // Only the SET_VALUE key being added counts. The key is removed at once, so storing
            // the same result again is seen as a new addition. Its own removal does not retrigger,
            // since wasAdded is false then.
            if (c.wasAdded() && AutoCompleteTextFieldSkin.SET_VALUE.equals(c.getKey())) {
                getProperties().remove(AutoCompleteTextFieldSkin.SET_VALUE);
                @SuppressWarnings("unchecked")
                T picked = (T) c.getValueAdded();
                // setValue runs after the key is removed, so value listeners already see the map
                // without it.
                setValue(picked);
            }
        });
    }

    /**
     * Fires ON_SEARCH, asking the skin to run the completer on the current text.
     */
    public void search() {
        // The event carries no text, so its handler must read the field's current text itself.
        fireEvent(new AutoCompleteEvent(AutoCompleteEvent.ON_SEARCH));
    }

    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");
    public final ObjectProperty<T> valueProperty() { return value; }
    public final T getValue() { return value.get(); }
    public final void setValue(T v) { value.set(v); }

    /**
     * Maps the typed text to the list of results to show; null by default.
     */
    private final ObjectProperty<Function<String, List<T>>> completer = new SimpleObjectProperty<>(this, "completer");
    public final ObjectProperty<Function<String, List<T>>> completerProperty() { return completer; }
    public final Function<String, List<T>> getCompleter() { return completer.get(); }
    public final void setCompleter(Function<String, List<T>> v) { completer.set(v); }

    /**
     * Defaults to 250 ms.
     */
    private final ObjectProperty<Duration> completerWaitDuration = new SimpleObjectProperty<>(this, "completerWaitDuration", Duration.millis(250));
    public final ObjectProperty<Duration> completerWaitDurationProperty() { return completerWaitDuration; }
    public final Duration getCompleterWaitDuration() { return completerWaitDuration.get(); }
    public final void setCompleterWaitDuration(Duration v) { completerWaitDuration.set(v); }

    private final ObjectProperty<CompleterMode> completerMode = new SimpleObjectProperty<>(this, "completerMode", CompleterMode.SEARCH_AUTOMATICALLY);
    public final ObjectProperty<CompleterMode> completerModeProperty() { return completerMode; }
    public final CompleterMode getCompleterMode() { return completerMode.get(); }
    public final void setCompleterMode(CompleterMode v) { completerMode.set(v); }

    /**
     * Null by default; the default factory then uses String.valueOf, so an Integer 42 is labelled
     * "42".
     */
    private final ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<>(this, "converter");
    public final ObjectProperty<StringConverter<T>> converterProperty() { return converter; }
    public final StringConverter<T> getConverter() { return converter.get(); }
    public final void setConverter(StringConverter<T> v) { converter.set(v); }

    /**
     * By default each result is a label with the converted text of the result.
     */
    private final ObjectProperty<Function<T, Node>> resultNodeFactory = new SimpleObjectProperty<>(this, "resultNodeFactory", result -> {
        // The converter is read each time a node is built, so a converter set later applies to
        // results built after that.
        Label label = new Label(getConverter() == null ? String.valueOf(result) : getConverter().toString(result));
        // Stores the skin's marker constant as the label's user data, marking the node as made by
        // this default factory.
        label.setUserData(AutoCompleteTextFieldSkin.DEFAULT_RESULT_NODE_FACTORY);
        return label;
    });
    public final ObjectProperty<Function<T, Node>> resultNodeFactoryProperty() { return resultNodeFactory; }
    public final Function<T, Node> getResultNodeFactory() { return resultNodeFactory.get(); }
    public final void setResultNodeFactory(Function<T, Node> v) { resultNodeFactory.set(v); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AutoCompleteTextFieldSkin<T>(this);
    }

    public static class AutoCompleteEvent extends Event {

        /**
         * Its supertype is Event.ANY, so handlers registered for Event.ANY also receive it.
         */
        public static final EventType<AutoCompleteEvent> ON_SEARCH = new EventType<>(Event.ANY, "ON_SEARCH");

        public AutoCompleteEvent(EventType<AutoCompleteEvent> eventType) {
            super(eventType);
        }
    }
}
