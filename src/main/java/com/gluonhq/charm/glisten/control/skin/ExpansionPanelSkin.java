/*
 * Shows one ExpansionPanel as either its collapsed or its expanded content, with a toggle button
 * in the top-right corner, and animates the height between the two. The button only flips the
 * control's expanded property. A listener on that property swaps the content, sets the arrow and
 * runs a transition whose fraction, animateFrac, both computePrefHeight and layoutChildren read.
 * Expanding puts the expanded content in at once and reveals it with a growing clip. Collapsing
 * keeps it while the clip shrinks, and swaps in the collapsed content when the transition
 * finishes.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class ExpansionPanelSkin extends SkinBase<ExpansionPanel> {

    /**
     * Length of each expand or collapse animation.
     */
    private static final Duration animateUpDownDuration = Duration.millis(350);

    private final StackPane expandButtonContainer;
    private final Button expandButton;
    /**
     * True only while an expand animation runs; computePrefHeight interpolates while this or
     * animateUp is set.
     */
    private boolean animateDown;
    private boolean animateUp;
    /**
     * Share of the height difference between collapsed and expanded content shown so far; 1 when
     * idle.
     */
    private double animateFrac;
    private Transition transition;
    
    public ExpansionPanelSkin(ExpansionPanel control) {       
        super(control);
                
        // The arrow is icon text, so later state changes swap only the button's text.
        expandButton = MaterialDesignIcon.KEYBOARD_ARROW_DOWN.button();
        expandButtonContainer = new StackPane();
        expandButtonContainer.getChildren().add(expandButton);
        getChildren().add(expandButtonContainer);
        
        // Starting at 1 makes the first layout clip the content at its full height.
        animateFrac = 1d;
        
        expandButton.getStyleClass().add("expand-button");
        expandButtonContainer.getStyleClass().add("expand-button-container");
        
        expandButton.setOnAction((e)->                   
            control.setExpanded(!control.isExpanded())  
        );
        control.expandedProperty().addListener((listener)->{
            updateExpandedState();
        });
        
        // The initial content is chosen without animation; layoutChildren expects the shown
        // content at child 0.
        if (control.isExpanded()) {
            expandButton.setText(MaterialDesignIcon.KEYBOARD_ARROW_UP.text);
            getChildren().add(0, control.getExpandedContent());
        } else {
            Node collapsedContent = control.getCollapsedContent();
            if (collapsedContent!=null) {
                getChildren().add(0, collapsedContent);
            }
            //A collapsed content can be null, meaning no preferred height. However, then
            // the expand button will be invisible.
        }
    }
    
    private void updateExpandedState() {
        ExpansionPanel control = getSkinnable();
        Node collapsedContent = control.getCollapsedContent();
        Node expandedContent = control.getExpandedContent();
        // Only animate when both the collapsed and the expanded content are present.
        if ((collapsedContent==null) || (expandedContent==null)) {
            // With either content missing, the children, the arrow and the button state are all
            // left unchanged.
            return;
        }
        if (control.isExpanded()) {
            // The expanded content goes in before the animation so that the clip can reveal it as
            // it grows; a collapse cut short has left it in place.
            getChildren().removeAll(control.getCollapsedContent(), control.getExpandedContent());
            // Index 0 is where layoutChildren expects the content it sizes and clips.
            getChildren().add(0,control.getExpandedContent());
            animateDown = true;
            animateUp = false;
        } else {
            // The expanded content stays as child 0 for now; it is replaced only when the
            // transition finishes.
            animateUp = true;
            animateDown = false;
        }
        expandButton.setText(control.isExpanded() ?
                MaterialDesignIcon.KEYBOARD_ARROW_UP.text :
                MaterialDesignIcon.KEYBOARD_ARROW_DOWN.text);
        // A transition still running is stopped, so its swap cannot undo this change.
        if (transition != null) {
            transition.stop();
        }
        transition = new Transition() {
            {
                setCycleDuration(animateUpDownDuration);
            }
            @Override
            protected void interpolate(double frac) {
                animateFrac = animateDown ? frac : 1-frac;
                getSkinnable().requestLayout();
            }
        };
        // A collapse swaps the children only here, after the clip has shrunk down to the collapsed
        // height.
        transition.setOnFinished((e)->{
            if (animateUp) {
                getChildren().remove(control.getExpandedContent());
                getChildren().add(0,control.getCollapsedContent());
            }
            animateDown = false;
            animateUp = false;
            animateFrac = 1d;
            expandButton.setDisable(false);
        });
        // The first interpolate overwrites this value; for a collapse, that first frame gives 1 -
        // 0 = 1.
        animateFrac = 0;
        // Disabled so the button cannot start another toggle until onFinished enables it again.
        expandButton.setDisable(true);
        transition.playFromStart();
    }
    
    /**
     * Sizes the shown content and clips it, and pins the button at the top right of the content
     * area. At a fraction of 1 the clip equals the full content height. With a content height of
     * 248, a collapsed height of 48 and a fraction of 0.5, the clip is 48 + 200 * 0.5 = 148.
     */
    @Override
    protected void layoutChildren(double contentX, double contentY,
            double contentWidth, double contentHeight) {
        
        ExpansionPanel control = getSkinnable();
        Node collapsedContent = control.getCollapsedContent();
        Node expandedContent = control.getExpandedContent();
        if ( (control.isExpanded() && (expandedContent == null))
                || (!control.isExpanded() && (collapsedContent==null)) ) {
             // The expand button is invisible if there is no additional content
            expandButtonContainer.setVisible(false);
            // In this case nothing is resized or clipped.
            return;
        }
        expandButtonContainer.setVisible(true);
        
        // The content area is already inside the insets.
        double width = contentWidth;
        double height = contentHeight;
        double collapsedPrefHeight = collapsedContent==null ? 0 : collapsedContent.prefHeight(width);
        double heightDisplacement = height - collapsedPrefHeight;
        double clipHeight = collapsedPrefHeight + heightDisplacement*animateFrac;
        // A new clip is built on each pass, so it always matches the current width and fraction.
        Rectangle clip = new Rectangle(width, clipHeight);
        
        double expandButtonContainerPrefWidth   = expandButtonContainer.prefWidth(-1);
        double expandButtonContainerPrefHeight  = expandButtonContainer.prefHeight(expandButtonContainerPrefWidth);
        expandButtonContainer.resize(expandButtonContainerPrefWidth , expandButtonContainerPrefHeight);
        // Right-aligned: the container's right edge meets the right edge of the content area.
        expandButtonContainer.setLayoutX(snappedLeftInset() + width - expandButtonContainerPrefWidth );
        expandButtonContainer.setLayoutY(snappedTopInset());

        Node content = getChildren().get(0);        
        content.resize(width, clipHeight);
        content.setClip(clip);
        
    }
    
    /**
     * During an animation it returns the collapsed height plus a share of the difference; for 48
     * and 248 at a fraction of 0.25 that is 98. Both contents are non-null then, because
     * updateExpandedState sets the flags only after checking them. Insets are not added.
     */
    @Override
    protected double computePrefHeight(double width,
            double topInset, double rightInset, double bottomInset, double leftInset) {
        
        ExpansionPanel control = getSkinnable();
        if (animateDown || animateUp) {
            double collapsedPrefHeight = control.getCollapsedContent().prefHeight(width);
            double heightDisplacement = control.getExpandedContent().prefHeight(width) - collapsedPrefHeight;
            return collapsedPrefHeight + heightDisplacement*animateFrac;
        }
        if (control.isExpanded()) {
            Node expandedNode = control.getExpandedContent();
            if (expandedNode==null) {
                return 0d;
            }
            return control.getExpandedContent().prefHeight(width);
        }
        Node collapsedNode = control.getCollapsedContent();
        if (collapsedNode==null) {
            return 0d;
        }
        return control.getCollapsedContent().prefHeight(width);
    }
}
