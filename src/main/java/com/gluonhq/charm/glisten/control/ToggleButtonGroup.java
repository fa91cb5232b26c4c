package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.ToggleButtonGroupSkin;

import java.util.HashMap;

import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.ToggleButton;

/**
 * Control to group multiple togglebuttons together. The associated skin class is 
 * {@link ToggleButtonGroupSkin}. The layout of the toggle buttons depends on how
 * they are added to the control.
 * 
 * @see ToggleButtonGroupSkin
 */
@DefaultProperty("toggles")
public class ToggleButtonGroup extends Control {

    private ObservableList<ToggleButton> toggles;
    private HashMap<ToggleButton, SelectionListener> toggleButtonToSelectionListener;
    
    /**
     * Creates a new {@code ToggleButtonGroup}.
     */
    public ToggleButtonGroup() {
        toggleButtonToSelectionListener = new HashMap<>();
        toggles = FXCollections.observableArrayList();
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        getToggles().addListener((ListChangeListener<? super ToggleButton>) this::togglesChanged);
    }   

    /**
     * Creates a new {@code ToggleButtonGroup}.
     * @param toggles defines the buttons to be added.
     */
    public ToggleButtonGroup(ToggleButton...toggles) {
        this();
        getToggles().addAll(toggles);
    }
    
    /**
     * Returns the property holding the {@code SelectionMode} of the toggles. Default value is {@code SINGLE}.
     * 
     * @return the selection mode property of the toggles.
     */
    public final ObjectProperty<SelectionMode> selectionTypeProperty() { return selectionType; }
    
    /**
     * Sets the {@code SelectionMode}.
     * 
     * @param value {@link SelectionMode} the selection mode of the toggles.
     */
    public final void setSelectionType(SelectionMode value) { selectionType.set(value); }
    
    /**
     * Returns the {@code SelectionMode} of the toggles.
     * @return {@link SelectionMode} the selection mode of the toggles.
     */
    public final SelectionMode getSelectionType() { return selectionType.get(); }
    private final ObjectProperty<SelectionMode> selectionType = new SimpleObjectProperty<>(SelectionMode.SINGLE);

    private static final String DEFAULT_STYLE_CLASS = "toggle-button-group";

    /**
     * Returns a mutable list of {@link ToggleButton} objects to be added.
     * 
     * @return {@code ObservableList<javafx.scene.control.ToggleButton>} of the toggle buttons added
     */
    public final ObservableList<ToggleButton> getToggles() {
        return toggles;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ToggleButtonGroupSkin(this);
    }

    /**
     * Keeps one selection listener per button so it can be found and detached again on removal; a
     * button added twice maps to its latest listener only. Removals are handled first, so a button
     * that a replacement keeps gets a fresh listener that stays.
     */
    private void togglesChanged(ListChangeListener.Change< ? extends ToggleButton> c) {
        while (c.next()) {
            if (c.wasRemoved()) {
                for (ToggleButton toggleButton : c.getRemoved()) {
                    // The listener is read from the map before the entry is removed so
                    // removeListener gets the same instance that was added.
                    SelectionListener selectionListener = toggleButtonToSelectionListener.get(toggleButton);
                    toggleButton.selectedProperty().removeListener(selectionListener);
                    toggleButtonToSelectionListener.remove(toggleButton);
                }
            }
            if (c.wasAdded()) {
                for (ToggleButton toggleButton : c.getAddedSubList()) {
                    SelectionListener selectionListener = new SelectionListener(toggleButton);
                    toggleButtonToSelectionListener.put(toggleButton, selectionListener);
                    toggleButton.selectedProperty().addListener(selectionListener);
                }
            }
        }
    }

    private class SelectionListener implements InvalidationListener {

        private ToggleButton toggleButton;

        public SelectionListener(ToggleButton toggleButton) {
            this.toggleButton = toggleButton;
        }

        @Override
        public void invalidated(Observable observable) {
            // In SINGLE mode, selecting one button clears all others; deselecting never touches
            // the others, so zero selected buttons is allowed. MULTIPLE mode leaves buttons
            // independent.
            if (getSelectionType() == SelectionMode.SINGLE && toggleButton.isSelected()) {
                for (ToggleButton tb : getToggles()) {
                    if (tb != toggleButton) {
                        // Clearing another button fires its own listener, but since that button is
                        // now unselected the listener returns without looping.
                        tb.setSelected(false);
                    }
                }
            }
        }
    }
}
