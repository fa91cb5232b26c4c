/*
 * Defines a control that holds an ordered, observable list of expansion panels, tagged with the
 * "expansion-panel-container" style class, and creates an ExpansionPanelContainerSkin as its
 * default skin.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.ExpansionPanelContainerSkin;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * Because items is the default property, panels nested in FXML go straight into the list.
 */
@DefaultProperty(value = "items")
public class ExpansionPanelContainer extends Control {

    public ExpansionPanelContainer() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    /**
     * Panels are appended in argument order; calling it with no arguments leaves the list empty.
     */
    public ExpansionPanelContainer(ExpansionPanel... expansionPanels) {
        this();
        getItems().addAll(expansionPanels);
    }

    private final ObservableList<ExpansionPanel> items = FXCollections.observableArrayList();


    public final ObservableList<ExpansionPanel> getItems() {
        return items;
    }

    private static final String DEFAULT_STYLE_CLASS = "expansion-panel-container";

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ExpansionPanelContainerSkin(this);
    }
}
