package com.gluonhq.impl.charm.glisten.util;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.mvc.View;

public final class ViewTools {

    private ViewTools() {
    }

    /**
     * @return the name under which the AppManager created the view, or null if it did not
     */
    public static String findViewName(View view) {
        AppManager appManager = AppManager.getInstance();
        return view == null || appManager == null ? null : appManager.findViewName(view);
    }
}
