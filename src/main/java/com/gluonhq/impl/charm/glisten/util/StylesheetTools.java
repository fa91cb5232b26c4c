package com.gluonhq.impl.charm.glisten.util;

import java.net.URL;

public final class StylesheetTools {

    private StylesheetTools() {
    }

    /**
     * Resolves a stylesheet name to a URL string. A name without a leading slash is looked up
     * beside the library's classes in com/gluonhq/charm/glisten.
     *
     * @return the URL as a string, or null if there is no such resource
     */
    public static String asResource(String resource) {
        String path = resource.startsWith("/") ? resource : "/com/gluonhq/charm/glisten/" + resource;
        URL url = StylesheetTools.class.getResource(path);
        return url == null ? null : url.toExternalForm();
    }
}
