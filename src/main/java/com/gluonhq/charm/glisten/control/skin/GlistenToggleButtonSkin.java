/*
 * Gives a ToggleButton the standard toggle button skin, then applies the circular ripple effect to
 * that skin.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.impl.charm.glisten.control.skin.util.CircularRippleEffect;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.skin.ToggleButtonSkin;

/**
 * ToggleButton skin that implements circular ripple.
 */
public class GlistenToggleButtonSkin extends ToggleButtonSkin {

    public GlistenToggleButtonSkin(ToggleButton button) {
        super(button);
        CircularRippleEffect.apply(this);
    }
}
