package com.gluonhq.impl.charm.glisten.application;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.collections.ObservableList;

/**
 * This class allows the internal implementation of the glasspane to be private
 * API, but exposing the required methods to valid callers
 */
public class GlassPaneHelper {

    /**
     * Set only through setGlassPaneAccessor; the getters below throw NullPointerException if no
     * accessor has been registered.
     */
    static private GlassPaneAccessor glassPaneAccessor;

    static {
        // init GlassPane class
        try {
            // Forces GlassPane's static initialisation so that it can register its accessor before
            // any method here is used.
            Class.forName(GlassPane.class.getName(), true, GlassPane.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // cannot happen
        }
    }

    public static ObservableList<Layer> getLayers() {
        return glassPaneAccessor.getLayers();
    }

    public static boolean isHideAllLayers() {
        return glassPaneAccessor.isHideAllLayers();
    }

    public static void setHideAllLayers(boolean hideAllLayers) {
        glassPaneAccessor.setHideAllLayers(hideAllLayers);
    }

    /**
     * Provides access to the GlassPane
     *
     * @param accessor the accessor
     */
    public static void setGlassPaneAccessor(GlassPaneAccessor accessor) {
        // A second registration only prints a warning and a stack trace, and the new accessor
        // still replaces the old one.
        if (glassPaneAccessor != null) {
            System.out.println("Warning: GlassPane accessor already set: " + accessor);
            Thread.dumpStack();
        }
        glassPaneAccessor = accessor;
    }

    /**
     * The accessor for the GlassPane
     */
    public interface GlassPaneAccessor {

        ObservableList<Layer> getLayers();

        boolean isHideAllLayers();

        void setHideAllLayers(boolean hideAllLayers);
    }
}
