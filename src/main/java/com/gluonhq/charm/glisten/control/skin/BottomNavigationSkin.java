package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.BottomNavigation;
import com.gluonhq.charm.glisten.control.BottomNavigationButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;

/**
 * Default implementation of SkinBase for {@link BottomNavigation}, laying out
 * its {@link BottomNavigationButton}s in a row.
 */
public class BottomNavigationSkin extends SkinBase<BottomNavigation> {
    private static final double SHIFTING_DELTA   = 50;
    private static final double MAX_NODE_WIDTH   = 168;
    private static final PseudoClass PSEUDO_CLASS_SHIFTING =
            PseudoClass.getPseudoClass("shifting");
    // The selection listeners are saved per button, so that they can be removed when the
    // corresponding button isn't part of the action items anymore, or when the skin is disposed.
    private final Map<BottomNavigationButton, ChangeListener<Boolean>> buttonListenerMap = new HashMap<>();

    /**
     * Constructs a new BottomNavigationSkin
     *
     * @param control the corresponding {@link BottomNavigation}
     */
    public BottomNavigationSkin(BottomNavigation control) {
        super(control);
        // The skin's children mirror the control's action items; the list listener below keeps
        // them in step after this initial copy.
        getChildren().setAll(getSkinnable().getActionItems());
        // Runs before the selection listeners are attached, so selecting the first button here
        // triggers no deselection pass.
        addSelectionIfAbsent(control);
        initializeListener(control);
        updatePseudoClass(control);
    }

    @Override
    protected void layoutChildren(double contentX, double contentY, double width, double height) {
        List<BottomNavigationButton> actionItems = getSkinnable().getActionItems();
        List<BottomNavigationButton> managedActionItems = new ArrayList<>();
        boolean isShifting = getSkinnable().getType() == BottomNavigation.Type.SHIFTING;
        double selectionDelta =  isShifting ? SHIFTING_DELTA : 0.0;
        // Height comes from the control's preferred height rather than the given height, so
        // buttons keep their preferred height even when more space is offered.
        double effectiveHeight = getSkinnable().prefHeight(width) - contentY - snappedBottomInset();
        double effectiveWidth = width - snappedLeftInset() - snappedRightInset();
        double prefNodeWidth;
        double currentX;
        // Only managed buttons need to be considered in layout computations
        for (BottomNavigationButton actionItem : actionItems) {
            if (actionItem.isManaged()) {
                managedActionItems.add(actionItem);
            }
        }


        // When the buttons can't all get MAX_NODE_WIDTH, the width is shared evenly after
        // reserving the shifting delta for the selected button. For example, 300 wide with 3
        // buttons in shifting mode gives (300 - 50) / 3 = 83.33 each, and 133.33 for the selected
        // one. The divisor falls back to 1 when no button is managed, to avoid dividing by zero.
        if (effectiveWidth < MAX_NODE_WIDTH * managedActionItems.size()) {
            prefNodeWidth = (effectiveWidth - selectionDelta) / (managedActionItems.isEmpty() ? 1 : managedActionItems.size());
            currentX  = contentX;
        } else {
            // Each button gets 168 wide and the row is centred, e.g. 600 wide with 3 buttons
            // starts at contentX + (600 - 504) / 2 = contentX + 48. The shifting delta is still
            // added to the selected button here, so the row is not exactly centred in shifting
            // mode.
            prefNodeWidth = MAX_NODE_WIDTH;
            //center action bar if too wide
            currentX = contentX +  (effectiveWidth - MAX_NODE_WIDTH*managedActionItems.size()) / 2;
        }

        for (BottomNavigationButton button : managedActionItems) {
            double actualNodeWidth = prefNodeWidth;
            if (isShifting && button.isSelected()) {
                actualNodeWidth += selectionDelta;
            }
            button.resizeRelocate(currentX, contentY, actualNodeWidth, effectiveHeight);
            // Buttons are placed left to right in action-item order, each one starting where the
            // previous one ended.
            currentX += actualNodeWidth;
        }
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        double prefHeight = 0;
        for (Node node: getChildren()) {
            // Only managed buttons need to be considered in size computations
            if (node.isManaged()) {
                prefHeight = Math.max(node.prefHeight(width), prefHeight);
            }
        }
        return topInset + prefHeight + bottomInset;
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        double prefWidth = 0;
        final double spacing = 10;
        for (Node node: getChildren()) {
            // Only managed buttons need to be considered in size computations
            if (node.isManaged()) {
                // Every managed child adds 10 of spacing, including the last one, e.g. two 40-wide
                // buttons give 100.
                prefWidth += node.prefWidth(height) + spacing;
            }
        }
        return leftInset + prefWidth + rightInset;
    }

    /*
     * If no button is selected, the first one gets selected.
     */
    private void addSelectionIfAbsent(BottomNavigation control) {
        boolean selected = false;
        for (BottomNavigationButton button : control.getActionItems()) {
            if (button.isSelected()) {
                selected = true;
                break;
            }
        }
        // With an empty list nothing is selected; otherwise the first button becomes the default
        // selection.
        if (!selected && control.getActionItems().size() > 0) {
            control.getActionItems().get(0).setSelected(true);
        }
    }
   
    private void initializeListener(BottomNavigation control) {

        // Add a listener for any button which is already in the list of buttons
        for (BottomNavigationButton button : control.getActionItems()) {
            addSelectionListener(button);
        }


        // Registered through the skin, so dispose removes them when the skin is replaced.
        registerListChangeListener(control.getActionItems(), change -> {
            @SuppressWarnings("unchecked")
            ListChangeListener.Change<? extends BottomNavigationButton> c = (ListChangeListener.Change<? extends BottomNavigationButton>) change;
            while (c.next()) {
                // Removed items are handled before added ones, so a change that does both (a
                // replace) keeps the buttons it adds again.
                if (c.wasRemoved()) {
                    getChildren().removeAll(c.getRemoved());
                    for (BottomNavigationButton button : c.getRemoved()) {
                        removeSelectionListener(button);
                    }
                }
                if (c.wasAdded()) {
                    getChildren().addAll(c.getAddedSubList());
                    for (BottomNavigationButton button : c.getAddedSubList()) {
                        addSelectionListener(button);
                    }
                }
            }
        });

        registerChangeListener(control.typeProperty(), observable -> {
            updatePseudoClass(control);
            // the selected button's extra width in shifting mode comes and goes with a new layout
            control.requestLayout();
            // Focus is requested again after the type changes.
            control.requestFocus();
        });
    }

    private void addSelectionListener(BottomNavigationButton bottomNavigationButton) {
        SelectionChangeListener changeListener = new SelectionChangeListener(bottomNavigationButton);
        bottomNavigationButton.selectedProperty().addListener(changeListener);
        // Entries are keyed by button.
        buttonListenerMap.put(bottomNavigationButton, changeListener);
    }

    @Override
    public void dispose() {
        buttonListenerMap.forEach((button, listener) -> button.selectedProperty().removeListener(listener));
        buttonListenerMap.clear();
        super.dispose();
    }

    private void removeSelectionListener(BottomNavigationButton bottomNavigationButton) {
        ChangeListener<Boolean> changeListener = buttonListenerMap.get(bottomNavigationButton);
        if (changeListener != null) {
            bottomNavigationButton.selectedProperty().removeListener(changeListener);
        }
        // The entry is removed even when no listener was found, so the map never keeps stale keys
        // for removed buttons.
        buttonListenerMap.remove(bottomNavigationButton);
    }

    private void updatePseudoClass(BottomNavigation control) {
        control.pseudoClassStateChanged(PSEUDO_CLASS_SHIFTING, control.getType() == BottomNavigation.Type.SHIFTING);
    }

    /**
     * Listener to listen to selection of BottomNavigationButtons
     */
    private class SelectionChangeListener implements ChangeListener<Boolean> {
        private BottomNavigationButton button;

        SelectionChangeListener(BottomNavigationButton button) {
            this.button = button;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // In shifting mode the selected button is the wide one, so the row is laid out again
            getSkinnable().requestLayout();
            // When this button gets selected, deselect all other buttons
            if (newValue) {
                for ( BottomNavigationButton node : getSkinnable().getActionItems()) {
                    if (!node.equals(button)) {
                        node.setSelected(false);
                    }
                }
            }
        }
    }
}
