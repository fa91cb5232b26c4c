/*
 * Shows one Toast at a time as a mouse-transparent layer, with its message label centred
 * horizontally at 80% of the glass pane's height. Toast.show passes a toast to show(Toast) only
 * while this view is hidden, and otherwise appends it to the shared Toast.pendingToasts list.
 * show(Toast) starts a pause lasting the toast's duration; when the pause ends, the fade-in is
 * stopped and the view hides. When the fade-out ends, opacity is reset and the first pending toast
 * is shown, so queued toasts appear in the order they were added.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.animation.FadeInTransition;
import com.gluonhq.charm.glisten.animation.FadeOutTransition;
import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.scene.control.Label;
import javafx.util.Duration;

/**
 * A view showing a message for a {@link Toast} control, which appears for a short duration.
 * 
 */
class ToastView extends Layer {
   
    private final Label message;
    private final GlassPane glassPane;
    /**
     * Built once by the show-transition factory and reused for every later toast.
     */
    private FadeInTransition showTransition;
    /**
     * The toast last passed to show(Toast); cancel acts only on a toast equal to this one.
     */
    private Toast currentToast;
    /**
     * Replaced on every show(Toast); cancel uses its RUNNING status to tell whether the current
     * toast's time has not yet run out.
     */
    private Transition autoHideTransition;


    ToastView() {
        message = new Label();
        
        glassPane = AppManager.getInstance().getGlassPane();
        
        setAutoHide(false);
        // Mouse transparent, so the toast does not catch clicks meant for the content beneath it.
        setMouseTransparent(true);

        setShowTransitionFactory(layer -> {
            if (showTransition == null) {
                showTransition = new FadeInTransition(this);
                showTransition.setDelay(Duration.ZERO);
            }    
            return showTransition;
        });
     
        setHideTransitionFactory(layer -> {
            FadeOutTransition hideTransition = new FadeOutTransition(this);
            // Forcing opacity to 0 keeps the finished layer invisible, and then the next queued
            // toast, if there is one, is shown; after a normal timeout the queue advances only
            // here.
            hideTransition.setOnFinished(e -> {
                setOpacity(0);
                showNextOrDispose();
            });
            return hideTransition;
        });

        getChildren().add(message);
        getStyleClass().add("toast");
        
        setAutoHide(false);
    }

    @Override 
    public void layoutChildren() {
        boolean isShowing = isShowing();
        // The label is hidden while the layer is not showing, and layout stops there.
        message.setVisible(isShowing);
        if (!isShowing)
            return;

        final double glassPaneWidth = glassPane.getWidth();
        final double glassPaneHeight = glassPane.getHeight();
        final double toastPrefWidth = message.prefWidth(-1);
        final double toastPrefHeight = message.prefHeight(toastPrefWidth);
        // For example, a 400-wide, 300-high glass pane with a 120-wide label gives x = 200 - 60 =
        // 140 and y = 240.
        double x = snapPosition(glassPaneWidth / 2 - toastPrefWidth / 2);
        double y = snapPosition(glassPaneHeight * 0.8);

        double width = snapSize(toastPrefWidth);
        double height = snapSize(toastPrefHeight);

        message.resizeRelocate(x, y, width, height);
        super.layoutChildren();
    }

    void show(Toast toast) {
        currentToast = toast;

        String msg = toast.getMessage();
        Duration duration = toast.getDuration();
        message.setText(msg);
        // A fresh pause for each toast, so its duration comes from that toast.
        autoHideTransition = new PauseTransition(duration);
        autoHideTransition.setOnFinished(e -> {
            showTransition.stop();
            hide();
        });

        show();
        autoHideTransition.playFromStart();       
    }
    
    void cancel(Toast toast) {
        if (toast.equals(currentToast)) {
            // The pause runs only while the toast is still within its duration; once it has
            // finished, the hide it triggered is already under way.
            if (autoHideTransition != null && autoHideTransition.getStatus() == Animation.Status.RUNNING) {
                showTransition.stop();
                autoHideTransition.stop();
                hide();
            }
            // The fade-out advances the queue when it ends; only a view that is no longer showing
            // advances it here.
            if (!isShowing()) {
                showNextOrDispose();
            }
        }
    }
    
    private void showNextOrDispose() {
        if (!Toast.pendingToasts.isEmpty()) {
            // Taking the head of the list shows pending toasts first-in, first-out; on an empty
            // list the view simply stays hidden.
            show(Toast.pendingToasts.remove(0));
        }
    }
}
