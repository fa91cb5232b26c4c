/*
 * Checks the big fade-in and fade-out transitions and the shrink-expand animation on one node laid
 * out at (100, 50), 50 x 40, inside a 400 x 300 parent. Each case calls interpolate at a chosen
 * fraction inside fx and reads the translation and opacity it leaves. assertPlaced then sets the
 * translation back to zero so the next transition starts clean.
 */
package com.gluonhq.charm.glisten.animation;

import com.gluonhq.charm.glisten.FxTest;

import javafx.animation.Animation;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AnimationTest extends FxTest {

    private Region node;

    /** A 50 x 40 node at (100, 50) in a 400 x 300 parent. */
    @BeforeEach
    void layOut() {
        node = new Region();
        node.resizeRelocate(100, 50, 50, 40);
        Pane parent = new Pane(node);
        parent.resize(400, 300);
    }

    /** Checks where the node is drawn, then puts it back in place. */
    private void assertPlaced(double translateX, double translateY, double opacity) {
        assertEquals(translateX, node.getTranslateX(), 1e-9);
        assertEquals(translateY, node.getTranslateY(), 1e-9);
        assertEquals(opacity, node.getOpacity(), 1e-9);
        // Only the translation is reset, so the next check sees whatever opacity the last
        // interpolation left.
        node.setTranslateX(0);
        node.setTranslateY(0);
    }

    @Test
    void bigFadeInsComeFromJustBeyondTheirSideOfTheParent() {
        fx(() -> {
            // At fraction 0 the node sits just outside the parent's side: left gives -(100 + 50) =
            // -150, right gives 400 - 100 = 300, and up gives 300 - 50 = 250.
            new FadeInLeftBigTransition(node, false).interpolate(0);
            assertPlaced(-150, 0, 0);
            // Passing true makes the start opacity 1, where false gives 0.
            new FadeInRightBigTransition(node, true).interpolate(0);
            assertPlaced(300, 0, 1);
            new FadeInUpBigTransition(node, false).interpolate(0);
            assertPlaced(0, 250, 0);
            // Half way down, the offset is half of -(50 + 40) = -90, and the opacity has reached
            // 0.5.
            new FadeInDownBigTransition(node, false).interpolate(0.5);
            assertPlaced(0, -45, 0.5);
            new FadeInDownBigTransition(node, false).interpolate(1);
            assertPlaced(0, 0, 1);
        });
    }

    @Test
    void fadeOutsGoAwayAndLeaveTheNodeInPlaceWhenFinished() {
        FadeOutRightBigTransition out = fx(() -> new FadeOutRightBigTransition(node, false, Duration.millis(50)));
        fx(() -> {
            out.interpolate(1);
            assertPlaced(300, 0, 0);
            out.play();
        });
        waitUntil("the fade out ends", () -> out.getStatus() == Animation.Status.STOPPED);
        // Once the played fade out stops, the node is back at zero translation and full opacity.
        fx(() -> assertPlaced(0, 0, 1));

        fx(() -> {
            new FadeOutTransition(node).interpolate(0.25);
            assertPlaced(0, 0, 0.75);
        });
    }

    @Test
    void shrinkExpandResizesAboutTheCentre() {
        fx(() -> {
            ShrinkExpandAnimation expand = new ShrinkExpandAnimation(node, true);
            expand.play();
            // At 0.5 the node is half size, 25 x 20, and stays centred: x = 100 + (50 - 25) / 2 =
            // 112.5 and y = 50 + (40 - 20) / 2 = 60.
            expand.interpolate(0.5);
            expand.stop();
            assertEquals(112.5, node.getLayoutX(), 1e-9);
            assertEquals(60, node.getLayoutY(), 1e-9);
            assertEquals(25, node.getWidth(), 1e-9);
            assertEquals(20, node.getHeight(), 1e-9);
        });
    }
}
