package com.gluonhq.charm.glisten.visual;

import com.gluonhq.impl.charm.glisten.util.StylesheetTools;

import javafx.scene.Node;

/**
 * Holds style class names and helpers only; it cannot be instantiated.
 */
public final class GlistenStyleClasses {

    /**
     * LIGHT and DARK carry no javadoc here; they are plain class names that can be applied with
     * applyStyleClass like the others.
     */
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

/******************************************************************************
 *                                                                            *
 * Buttons                                                                    *
 *                                                                            *
 ******************************************************************************/

    /**
     * Apply to a {@link com.gluonhq.charm.glisten.control.Button} or
     * {@link com.gluonhq.charm.glisten.control.MenuButton} with an icon and a
     * text. The text will be shown under the icon.
     */
    public static final String ICON_TEXT = "icon-text";

    /**
     * Apply to a {@link com.gluonhq.charm.glisten.control.Button} to show it
     * with no border and just the text / icon.
     */
    public static final String BUTTON_FLAT = "flat";

    /**
     * Apply to a {@link com.gluonhq.charm.glisten.control.Button} to show it as
     * a round button, with the same diameter as its height.
     */
    public static final String BUTTON_ROUND = "round";

/******************************************************************************
 *                                                                            *
 * TextField                                                                  *
 *                                                                            *
 ******************************************************************************/

    /**
     * Apply to a {@link com.gluonhq.charm.glisten.control.CharmTextField} to
     * show its hint, above the text, in full width. If the input text is too
     * large to be shown in a single line, the text will wrap.
     */
    public static final String TEXT_INPUT_FULL_WIDTH = "full-width";

 /******************************************************************************
 *                                                                            *
 * ToggleButton                                                             *
 *                                                                            *
 ******************************************************************************/

    /**
     * Apply to a {@link javafx.scene.control.ToggleButton} to show it as a
     * switch button.
     */
    public static final String TOGGLE_BUTTON_SWITCH = "switch";

 /******************************************************************************
 *                                                                            *
 * TabPane                                                                    *
 *                                                                            *
 ******************************************************************************/

    /**
     * Apply to a {@link com.gluonhq.charm.glisten.control.TabPane} to show the
     * tabs at the bottom.
     */
    public static final String TAB_PANE_INVERTED = "inverted";

    /**
     * The private constructor keeps this class a pure holder of constants and static methods.
     */
    private GlistenStyleClasses() {
    }
    
    /***
     * Applies the given styleClasses to the node
     * @param node the node to be styled
     * @param styleClasses the style classes
     */
    public static void applyStyleClass(Node node, String... styleClasses) {
        // A null or empty varargs array is a no-op, so node is not touched and may even be null in
        // that case.
        if (styleClasses == null || styleClasses.length == 0) {
            return;
        }
        // Each class is added only if it is not already present, so repeated calls do not stack
        // duplicate entries. The given order is kept for new entries.
        for (String styleClass : styleClasses) {
            if (!node.getStyleClass().contains(styleClass)) {
                node.getStyleClass().add(styleClass);
            }
        }
    }
    
    /**
     * Delegates to StylesheetTools.asResource, resolving a stylesheet name in the same way as the
     * rest of the library.
     */
    public static String impl_loadResource(String resource) {
        return StylesheetTools.asResource(resource);
    }
}
