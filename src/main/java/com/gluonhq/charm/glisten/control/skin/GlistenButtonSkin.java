/*
 * Gives a Button the standard button skin, then applies the circular ripple effect to that skin.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.impl.charm.glisten.control.skin.util.CircularRippleEffect;

import javafx.scene.control.Button;
import javafx.scene.control.skin.ButtonSkin;

/**
 * Button skin that implements circular ripple.
 */
public class GlistenButtonSkin extends ButtonSkin {
    
    public GlistenButtonSkin(Button button) {
        super(button);
        CircularRippleEffect.apply(this);
    }
}
