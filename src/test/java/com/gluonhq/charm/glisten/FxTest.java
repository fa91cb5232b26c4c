package com.gluonhq.charm.glisten;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.example.ExampleApp;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the JavaFX toolkit once (headless under Monocle) and runs test steps on its thread.
 */
public abstract class FxTest {

    private static final Queue<Throwable> UNCAUGHT = new ConcurrentLinkedQueue<>();

    @BeforeAll
    static void startToolkit() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(() -> {
                // an exception in an event handler or a pulse fails the test that caused it
                Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> UNCAUGHT.add(error));
                started.countDown();
            });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @AfterEach
    void noUncaughtExceptions() {
        fx(() -> { });
        Throwable error = UNCAUGHT.poll();
        UNCAUGHT.clear();
        if (error != null) {
            throw new AssertionError("uncaught on the FX thread", error);
        }
    }

    /** Runs the step on the FX thread and returns its value. */
    protected static <T> T fx(Supplier<T> step) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    protected static void fx(Runnable step) {
        fx(() -> {
            step.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the example application in a new stage and returns its AppManager. */
    protected static AppManager startExample() {
        return fx(() -> {
            new ExampleApp().start(new Stage());
            return AppManager.getInstance();
        });
    }

    protected static void mouse(Node node, EventType<MouseEvent> type) {
        mouse(node, type, 1, 1);
    }

    /** Fires a primary-button mouse event at the node, at the given scene coordinates. */
    protected static void mouse(Node node, EventType<MouseEvent> type, double sceneX, double sceneY) {
        Event.fireEvent(node, new MouseEvent(type, sceneX, sceneY, sceneX, sceneY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }
}
