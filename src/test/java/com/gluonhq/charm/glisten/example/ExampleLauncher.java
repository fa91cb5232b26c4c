package com.gluonhq.charm.glisten.example;

import javafx.application.Application;

/**
 * Starts {@link ExampleApp} from the class path: the main class must not extend Application there.
 */
public class ExampleLauncher {

    public static void main(String[] args) {
        Application.launch(ExampleApp.class, args);
    }
}
