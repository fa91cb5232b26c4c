/*
 * Shows a Menu, drawn by a MenuRenderer, as a popup at an owner node; show opens both, and the
 * popup hides once the menu stops showing.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.impl.charm.glisten.control.skin.MenuRenderer;

import javafx.beans.InvalidationListener;
import javafx.beans.NamedArg;
import javafx.scene.Node;
import javafx.scene.control.Menu;

public class MenuPopupView extends PopupView {

    private final Menu menu;

    public MenuPopupView(@NamedArg("ownerNode") Node ownerNode, @NamedArg("menu") Menu menu) {
        super(ownerNode, new MenuRenderer(menu));
        this.menu = menu;
        // If the menu closes by itself, the popup hides with it.
        menu.showingProperty().addListener((InvalidationListener) o -> {
            if (! menu.isShowing()) {
                hide();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        menu.show();
    }
}
