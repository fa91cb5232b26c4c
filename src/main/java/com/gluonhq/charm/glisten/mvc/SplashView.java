package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;

import javafx.animation.PauseTransition;
import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * The {@code SplashView} is a special view used at startup.
 * By default, it is a view that does not show the app bar.
 * The duration and destination view can be passed into the constructor.
 * The {@code Duration} object indicates how long
 * the splash view will be visible. After that period of time, the
 * view will disappear and the name of the view set in the property
 * {@code nextView}, will be shown. 
 */
public class SplashView extends View {
    
    /**
     * The target view name is fixed at construction and exposed only as a read-only property, so
     * it cannot be changed later.
     */
    private final ReadOnlyStringProperty nextView;
    private final ReadOnlyObjectProperty<Duration> duration;
    
    public SplashView() {
        this("home", null, null);
    }
    
    public SplashView(@NamedArg("nextView") String nextView) {
        this(nextView, null, null);
    }
    
    public SplashView(@NamedArg("content") Node content) {
        this("home", content, null);
    }
    
    public SplashView(@NamedArg("nextView") String nextView, @NamedArg("content") Node content) {
        this(nextView, content, null);
    }
    
    /**
     * A null nextView falls back to "home" when switching; a null duration means no automatic
     * switch, so hideSplashView must be called by the app.
     */
    public SplashView(@NamedArg("nextView") String nextView, @NamedArg("content") Node content, @NamedArg("duration") Duration duration) {
        super(content);
        getStyleClass().add("splash-view");
        this.nextView = new SimpleStringProperty(nextView);
        this.duration = new SimpleObjectProperty<>(duration);

        // Once the splash view has been hidden, its "splash" factory is removed so the view is not
        // recreated later.
        addEventHandler(LifecycleEvent.HIDDEN, e -> {
            AppManager.getInstance().removeViewFactory("splash");
        });
        
        // The duration is checked once here, so the timer is only installed when a duration was
        // given at construction.
        if (getDuration() != null) {
            addEventHandler(LifecycleEvent.SHOWN, e -> defaultTransitionEventHandler());
        }
    }

    /**
     * The next view that will be shown after the splash screen
     * @return the nextView
     */
    public final String getNextView() {
        return nextView.get();
    }
    public final ReadOnlyStringProperty nextViewProperty() {
        return nextView;
    }
    
    /**
     * The duration the splash screen will stay visible
     * @return the duration
     */
    public final Duration getDuration() {
        return duration.get();
    }
    public final ReadOnlyObjectProperty<Duration> durationProperty() {
        return duration;
    }

    /**
     * Switches to the view set with the property {@code nextView}.
     */
    public void hideSplashView() {
        // If nextView is null, the switch goes to "home", matching the default used by the shorter
        // constructors.
        AppManager.getInstance().switchView(getNextView() != null ? getNextView() : "home");
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        // The splash view always hides the app bar, whatever the app bar was showing before.
        appBar.setVisible(false);
    }

    /**
     * The default transition handler for this splash view.
     * After the duration has passed, the transition ends
     * and the view set in the property {@code nextView}
     * will be shown.
     */
    private void defaultTransitionEventHandler() {
        // A new pause is started each time the view is shown, so showing the splash again restarts
        // the countdown.
        final PauseTransition pause = new PauseTransition(getDuration());
        pause.setOnFinished(e -> hideSplashView());
        pause.play();
    }
}
