// Stand-in for the maker's device display service (not available here): no service on desktop, the screen size elsewhere.
package com.gluonhq.attach.display;

import com.gluonhq.attach.util.Platform;

import java.util.Optional;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

public class DisplayService {

    private DisplayService() {
    }

    /**
     * @return the display service of a mobile device, or empty on desktop, where there is none
     */
    public static Optional<DisplayService> create() {
        return Platform.isDesktop() ? Optional.empty() : Optional.of(new DisplayService());
    }

    /**
     * @return true if the screen's shorter side is at least 600 pixels
     */
    public boolean isTablet() {
        Rectangle2D bounds = Screen.getPrimary().getBounds();
        return Math.min(bounds.getWidth(), bounds.getHeight()) >= 600;
    }
}
