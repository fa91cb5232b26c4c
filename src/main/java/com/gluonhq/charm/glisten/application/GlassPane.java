/*
 * Stacks the view area, a black fade region and the layers as children, each sized to fill the
 * pane. A listener on the layer list keeps the children in step with it and watches each added
 * layer's showing and background fade. updateFade uses these to place the fade just under the
 * topmost showing layer that asks for one, at that layer's fade as its opacity. A mouse filter
 * hides the topmost showing auto-hide layer when a press lands outside it. A static accessor gives
 * helper code the layer list and hide-all flag.
 */
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.glisten.application.GlassPaneHelper;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * The root of the application scene: it holds the app bar and view area, and above them the
 * layers, with a fade under the topmost showing layer that asks for one.
 */
public class GlassPane extends Pane {

    static {
        // Every accessor call goes through AppManager.getInstance(), so it needs
        // AppManager.initialize to have run, and it reaches that manager's glass pane.
        GlassPaneHelper.setGlassPaneAccessor(new GlassPaneHelper.GlassPaneAccessor() {
            @Override
            public ObservableList<Layer> getLayers() {
                return AppManager.getInstance().getGlassPane().layers;
            }

            @Override
            public boolean isHideAllLayers() {
                return AppManager.getInstance().getGlassPane().hideAllLayers;
            }

            @Override
            public void setHideAllLayers(boolean hideAllLayers) {
                AppManager.getInstance().getGlassPane().hideAllLayers = hideAllLayers;
            }
        });
    }

    private final ObservableList<Layer> layers = FXCollections.observableArrayList();
    private final Region fade = new Region();
    private final Node root;
    private boolean hideAllLayers;

    GlassPane(Node root) {
        this.root = root;
        getStyleClass().add("glass-pane");
        fade.getStyleClass().add("fade");
        fade.setStyle("-fx-background-color: black;");
        fade.setVisible(false);
        getChildren().addAll(root, fade);

        layers.addListener((ListChangeListener<Layer>) c -> {
            while (c.next()) {
                // Removed layers leave the children before added ones join, and additions are
                // appended, so a layer added later draws above earlier ones.
                for (Layer layer : c.getRemoved()) {
                    getChildren().remove(layer);
                }
                for (Layer layer : c.getAddedSubList()) {
                    getChildren().add(layer);
                    layer.showingProperty().addListener(o -> {
                        updateFade();
                        // the layer plays its pending transition on its next layout
                        layer.requestLayout();
                    });
                    layer.backgroundFadeProperty().addListener(o -> updateFade());
                }
            }
            // Runs after every list change, so removing the layer the fade sat under moves the
            // fade or hides it.
            updateFade();
        });

        // a press outside the topmost showing layer hides it when it is auto hiding
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            Layer top = topLayer(false);
            // A press on the layer or any node inside it is ignored; isInside walks up the
            // target's parent chain.
            if (top == null || !top.isAutoHide() || isInside((Node) e.getTarget(), top)) {
                return;
            }
            top.hide();
            // Only a press on the fade is consumed; a press on the view beneath hides the layer
            // and still reaches the view.
            if (e.getTarget() == fade) {
                e.consume();
            }
        });
    }

    /**
     * @return the topmost showing layer, with a background fade if fadeOnly
     */
    Layer topLayer(boolean fadeOnly) {
        // Walks from the end of the list, so the last added showing layer wins. For example, with
        // A showing at fade 0.5 and B after it showing at fade 0, topLayer(false) gives B and
        // topLayer(true) gives A.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer.isShowing() && (!fadeOnly || layer.getBackgroundFade() > 0)) {
                return layer;
            }
        }
        return null;
    }

    private static boolean isInside(Node node, Node parent) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == parent) {
                return true;
            }
        }
        return false;
    }

    private void updateFade() {
        Layer layer = topLayer(true);
        fade.setVisible(layer != null);
        if (layer != null) {
            fade.setOpacity(layer.getBackgroundFade());
            // Taking the fade out first makes indexOf give the slot just below the layer in the
            // shortened list, so inserting there puts the fade directly beneath it.
            getChildren().remove(fade);
            getChildren().add(getChildren().indexOf(layer), fade);
        }
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // Every child, including the root, the fade and each layer, fills the whole pane from its
        // origin.
        for (Node child : getChildren()) {
            child.resizeRelocate(0, 0, w, h);
        }
    }
}
