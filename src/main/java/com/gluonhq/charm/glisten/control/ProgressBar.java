/*
 * Keeps the JavaFX progress indicator's progress model but replaces all of its style classes with
 * "progress-bar" and uses ProgressBarSkin as its default skin.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.ProgressBarSkin;

import javafx.scene.control.Skin;

/**
 * A linear progress bar.
 */
public class ProgressBar extends javafx.scene.control.ProgressIndicator {

    private static final String DEFAULT_STYLE_CLASS = "progress-bar";

    public ProgressBar() {
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ProgressBarSkin(this);
    }
}
