package com.gluonhq.charm.glisten.layout;

import com.gluonhq.charm.glisten.animation.NoTransition;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.impl.charm.glisten.application.GlassPaneHelper;

import java.util.Optional;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;

/**
 * A layer is a dismissible layout that can be shown on top of an application
 * {@link javafx.scene.Scene scene}.
 * <p>
 * Calling {@link #show()} adds the layer to the glass pane layers and plays
 * its show transition; calling {@link #hide()} plays its hide transition and
 * then marks the layer as no longer showing.
 * </p>
 */
public class Layer extends Pane {

    /**
     * Set by show() and hide(). The next layoutChildren call clears it, then creates and plays the
     * matching transition.
     */
    private boolean requiresShowAnimation;
    private boolean requiresHideAnimation;
    private Transition showTransition;
    private Transition hideTransition;
    /**
     * The topmost layer at the moment this one was first added to the glass pane. It is hidden in
     * turn when hide-all mode is on.
     */
    private Layer parentLayer;

    /**
     * Initializes this layer with default settings.
     *
     */
    public Layer() {
        // Only painted children receive mouse events, so empty areas of the layer let clicks reach
        // the nodes beneath.
        setPickOnBounds(false);
    }

    /* ********************************************************************** *
     *                                                                        *
     * Properties and methods                                                 *
     *                                                                        *
     * ********************************************************************** */
    /**
     * True if this layer is showing.
     *
     * @return true if shown
     * @see #show()
     * @see #hide()
     */
    public final ReadOnlyBooleanProperty showingProperty() {
        return showingProperty;
    }

    public final boolean isShowing() {
        return showingProperty.get();
    }

    private final BooleanProperty showingProperty = new SimpleBooleanProperty(this, "showing", false) {
        @Override
        protected void invalidated() {
            // Visibility follows showing. It becomes true as soon as show() runs, and false only
            // after the hide transition stops.
            setVisible(get());
        }
    };

    /**
     * The auto hide property, true by default.
     * @return the auto hide property
     */
    public final BooleanProperty autoHideProperty() {
        return autoHide;
    }

    public final boolean isAutoHide() {
        return autoHide.get();
    }

    public final void setAutoHide(boolean value) {
        autoHide.set(value);
    }
    private final BooleanProperty autoHide = new SimpleBooleanProperty(this, 
            "autoHide", true);
    
    
    /**
     * A transition factory property that is used to create the layer show animation.
     *
     * @return the transition factory
     */
    public final ObjectProperty<Function<Layer, Transition>> showTransitionFactoryProperty() {
        return showTransitionFactory;
    }

    private final ObjectProperty<Function<Layer, Transition>> showTransitionFactory = new SimpleObjectProperty<>(this, "showTransitionFactory");

    public final Function<Layer, Transition> getShowTransitionFactory() {
        return this.showTransitionFactory.get();
    }

    public final void setShowTransitionFactory(Function<Layer, Transition> animationFactory) {
        this.showTransitionFactory.set(animationFactory);
    }
    
    /**
     * A transition factory property that is used to create the layer hide animation.
     *
     * @return the transition factory
     */
    public final ObjectProperty<Function<Layer, Transition>> hideTransitionFactoryProperty() {
        return hideTransitionFactory;
    }

    private final ObjectProperty<Function<Layer, Transition>> hideTransitionFactory = new SimpleObjectProperty<>(this, "hideTransitionFactory");

    public final Function<Layer, Transition> getHideTransitionFactory() {
        return this.hideTransitionFactory.get();
    }

    public final void setHideTransitionFactory(Function<Layer, Transition> animationFactory) {
        this.hideTransitionFactory.set(animationFactory);
    }

    /**
     * The fade of the background.
     *
     * @return the fade
     */
    public final DoubleProperty backgroundFadeProperty() {
        return backgroundFade;
    }

    public final void setBackgroundFade(double level) {
        backgroundFade.set(level);
    }

    public final double getBackgroundFade() {
        return backgroundFade.get();
    }
    private final DoubleProperty backgroundFade = new SimpleDoubleProperty(0);

    /**
     * EventHandler called when this layer is about to be shown but before the 
     * transition is initialized.
     *
     * @return The onShowing event handler Property
     */
    public final ObjectProperty<EventHandler<LifecycleEvent>> onShowingProperty() {
        return onShowing;
    }

    public final void setOnShowing(EventHandler<LifecycleEvent> value) {
        onShowing.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnShowing() {
        return onShowing.get();
    }
    private final ObjectProperty<EventHandler<LifecycleEvent>> onShowing
            = new ObjectPropertyBase<EventHandler<LifecycleEvent>>() {

                @Override
                protected void invalidated() {
                    // Installs the handler for LifecycleEvent.SHOWING fired at this layer. The
                    // other three handler properties follow the same pattern.
                    setEventHandler(LifecycleEvent.SHOWING, get());
                }

                @Override
                public Object getBean() {
                    return Layer.this;
                }

                @Override
                public String getName() {
                    return "onShowing";
                }
            };

    /**
     * EventHandler called when this layer is shown, when the transition is finished.
     *
     * @return The onShown event handler Property
     */
    public final ObjectProperty<EventHandler<LifecycleEvent>> onShownProperty() {
        return onShown;
    }

    public final void setOnShown(EventHandler<LifecycleEvent> value) {
        onShown.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnShown() {
        return onShown.get();
    }
    private final ObjectProperty<EventHandler<LifecycleEvent>> onShown
            = new ObjectPropertyBase<EventHandler<LifecycleEvent>>() {

                @Override
                protected void invalidated() {
                    setEventHandler(LifecycleEvent.SHOWN, get());
                }

                @Override
                public Object getBean() {
                    return Layer.this;
                }

                @Override
                public String getName() {
                    return "onShown";
                }
            };

    /**
     * EventHandler called when this layer is about to be hidden but before the 
     * transition is initialized.
     *
     * @return The onHiding event handler Property
     */
    public final ObjectProperty<EventHandler<LifecycleEvent>> onHidingProperty() {
        return onHiding;
    }

    public final void setOnHiding(EventHandler<LifecycleEvent> value) {
        onHiding.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnHiding() {
        return onHiding.get();
    }
    private final ObjectProperty<EventHandler<LifecycleEvent>> onHiding
            = new ObjectPropertyBase<EventHandler<LifecycleEvent>>() {

                @Override
                protected void invalidated() {
                    setEventHandler(LifecycleEvent.HIDING, get());
                }

                @Override
                public Object getBean() {
                    return Layer.this;
                }

                @Override
                public String getName() {
                    return "onHiding";
                }
            };

    /**
     * EventHandler called when this layer is hidden, when the transition is finished.
     *
     * @return The onHidden event handler Property
     */
    public final ObjectProperty<EventHandler<LifecycleEvent>> onHiddenProperty() {
        return onHidden;
    }

    public final void setOnHidden(EventHandler<LifecycleEvent> value) {
        onHidden.set(value);
    }

    public final EventHandler<LifecycleEvent> getOnHidden() {
        return onHidden.get();
    }
    private final ObjectProperty<EventHandler<LifecycleEvent>> onHidden
            = new ObjectPropertyBase<EventHandler<LifecycleEvent>>() {

                @Override
                protected void invalidated() {
                    setEventHandler(LifecycleEvent.HIDDEN, get());
                }

                @Override
                public Object getBean() {
                    return Layer.this;
                }

                @Override
                public String getName() {
                    return "onHidden";
                }
            };

    /**
     * Show the layer. 
     * The layer will fire a LifecycleEvent.SHOWING when this method is called
     * and add itself to the glass pane layers, if not already there.
     * The show transition is played on the next layout pass.
     * When it has finished, the LifecycleEvent.SHOWN event is fired.
     */
    public void show() {
        // Repeated calls do nothing. So does a call during any running transition, so a show
        // cannot cut into a hide that is still playing.
        if (isShowing() || isAnimating()) {
            return;
        }
        // Fired before the layer is added or made visible, so handlers still see the previous
        // state.
        Event.fireEvent(this, new LifecycleEvent(this, LifecycleEvent.SHOWING));
        requiresShowAnimation = true;

        ObservableList<Layer> layers = GlassPaneHelper.getLayers();
        // A layer already in the list keeps its position and its recorded parent. A layer added to
        // an empty list has no parent.
        if (!layers.contains(this)) {
            if (layers.size() > 0) {
                parentLayer = layers.get(layers.size() - 1);
            }
            layers.add(this);
        }
        // show() never calls requestLayout itself. The pending flag is picked up by whatever
        // layout pass comes next.
        showingProperty.setValue(true);
    }

    /**
     * Hide the layer. The layer will fire a LifecycleEvent.HIDING when this
     * method is called. The hide transition is played on the next layout pass.
     * When it has finished, the layer is no longer showing and the
     * LifecycleEvent.HIDDEN event is fired.
     */
    public void hide() {
        // Ignored when hidden or mid-transition. isShowing stays true for the whole hide
        // transition.
        if (!isShowing() || isAnimating()) {
            return;
        }
        requiresHideAnimation = true;
        Event.fireEvent(this, new LifecycleEvent(this, LifecycleEvent.HIDING));
        // Unlike show(), this changes no visible state, so layout is requested explicitly to start
        // the hide transition.
        requestLayout();
    }

    /**
     * Plays the pending show or hide transition, if any.
     */
    @Override
    public void layoutChildren() {
        if (requiresShowAnimation) {
            requiresShowAnimation = false;
            // With no factory set, a NoTransition is used instead.
            showTransition = getShowTransition();            
            // The listener removes itself on STOPPED, so SHOWN fires once per show even if the
            // factory returns the same transition again.
            showTransition.statusProperty().addListener(new ChangeListener<Animation.Status>() {

                @Override
                public void changed(ObservableValue<? extends Animation.Status> observable, Animation.Status oldValue, Animation.Status newValue) {
                    if (newValue == Animation.Status.STOPPED) {
                        Event.fireEvent(Layer.this, new LifecycleEvent(Layer.this, LifecycleEvent.SHOWN));
                        showTransition.statusProperty().removeListener(this);
                    }
                }
            });
            showTransition.play();
        }
        if (requiresHideAnimation) {
            requiresHideAnimation = false;

            hideTransition = getHideTransition();
            hideTransition.statusProperty().addListener(new ChangeListener<Animation.Status>() {

                @Override
                public void changed(ObservableValue<? extends Animation.Status> observable, Animation.Status oldValue, Animation.Status newValue) {
                    if (newValue == Animation.Status.STOPPED) {
                        // Showing goes false before HIDDEN fires, so HIDDEN handlers already see
                        // the layer as not showing and invisible.
                        showingProperty.setValue(false);
                        Event.fireEvent(Layer.this, new LifecycleEvent(Layer.this, LifecycleEvent.HIDDEN));
                        hideTransition.statusProperty().removeListener(this);
                        // also hide the layer below when all layers are to be hidden
                        if (GlassPaneHelper.isHideAllLayers() && parentLayer != null && parentLayer.isShowing()) {
                            // This cascades: each parent's hide hides its own parent, until a
                            // layer with no parent or one not showing is reached.
                            parentLayer.hide();
                        }
                    }
                }
            });
            hideTransition.play();
        }
    }
    private Transition getShowTransition() {
        return Optional.ofNullable(getShowTransitionFactory())
                .map(f -> f.apply(this))
                .orElse(new NoTransition());
    }

    private Transition getHideTransition() {
        return Optional.ofNullable(getHideTransitionFactory())
                .map(f -> f.apply(this))
                .orElse(new NoTransition());
    }
    
    /**
     * Only RUNNING counts, so a paused transition does not block show() or hide().
     */
    private boolean isAnimating() {
        return ((showTransition != null && showTransition.getStatus() == Animation.Status.RUNNING)
                        || (hideTransition != null && hideTransition.getStatus() == Animation.Status.RUNNING)); 
    }

}
