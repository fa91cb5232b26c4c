package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.impl.charm.glisten.control.skin.MenuRenderer;

import javafx.beans.NamedArg;
import javafx.geometry.Side;
import javafx.scene.control.Menu;

/**
 * A side popup view that takes a Menu as the content and is placed at the
 * specified side. The popup hides when an item of the menu is activated.
 * A typical use:
 * <pre>
 * {@code
 * Menu menu = new Menu("menu");
 * for (int i = 0; i < 10; i++) {
 *     MenuItem item = new MenuItem("Menu Item " + i);
 *     menu.getItems().add(item);
 * }
 * button.setOnAction(e -> new MenuSidePopupView(menu, Side.RIGHT).show());
 * }
 * </pre>
 *
 */
public class MenuSidePopupView extends SidePopupView {

    private Menu menu;

    /**
     * Constructs a MenuSidePopupView placed at the bottom side
     * @param menu The menu that needs to be rendered
     */
    public MenuSidePopupView(@NamedArg("menu") Menu menu) {
        this(menu, Side.BOTTOM);
    }

    /**
     * Constructs a MenuSidePopupView placed at the specified side
     * @param menu The menu that needs to be rendered
     * @param side The side at which to place the rendered popup
     */
    public MenuSidePopupView(@NamedArg("menu") Menu menu, @NamedArg("side") Side side) {
        // Background fading is always enabled for menu side popups.
        super(new MenuRenderer(menu).getRootNode(), side, true);
        this.menu = menu;
        // Replaces any action handler already set on the menu; activating any item hides this
        // popup.
        menu.setOnAction(e -> hide());
    }

    @Override
    public void hide() {
        menu.hide();
        super.hide();
    }
}
