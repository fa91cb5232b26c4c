/*
 * Stacks the panels of an ExpansionPanelContainer vertically, with separators between neighbouring
 * collapsed panels and a gap beside expanded ones. The skin rebuilds the whole child list whenever
 * the item list changes. The inner Region keeps one expand listener per panel; that listener
 * patches separators in place and starts a short transition. The transition drives a shared
 * fraction and an animated-panel reference, which layoutChildren reads to grow or shrink the gap
 * of just that panel.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.control.ExpansionPanelContainer;

import java.util.HashMap;
import java.util.List;

import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class ExpansionPanelContainerSkin extends SkinBase<ExpansionPanelContainer> {
        
    /**
     * Vertical space in pixels added beside an expanded panel; layoutChildren puts it before the
     * panel only when the previous panel is collapsed, and after it whenever it is not the last.
     */
    private static final double CARD_GAP = 20d;
    /**
     * Length of the gap animation started by each expand or collapse.
     */
    private static final Duration ANIMATION_DURATION = Duration.millis(350);
            
    /**
     * Sole child of the skin; it holds the panels and separators and lays them out.
     */
    private Container container;

    public ExpansionPanelContainerSkin(ExpansionPanelContainer control) {
        super(control);
        
        container = new Container();
        getChildren().add(container);
        
        // Any change to the item list rebuilds the children from scratch, with a separator only
        // between two collapsed panels, as the expand listener keeps them.
        control.getItems().addListener((ListChangeListener)(c)->refreshContainer());
        // The list listener only reacts to later changes, so the items present at construction are
        // placed here.
        refreshContainer();
        
        container.getStyleClass().add("container");
               
    }
    /**
     * Interleaves separators with collapsed panels, so n collapsed panels give 2n-1 children; an
     * empty list leaves the container empty.
     */
    private void refreshContainer() {
        // The same panel nodes are added again, so clearing first keeps each one from appearing
        // twice.
        container.getChildren().clear();
        ObservableList<ExpansionPanel> items = getSkinnable().getItems();
        for (int i = 0; i < items.size(); i++) {
            // For example, items collapsed, collapsed, expanded, collapsed give P0, separator, P1,
            // P2, P3: no separator touches the expanded P2.
            if (i > 0 && !items.get(i - 1).isExpanded() && !items.get(i).isExpanded()) {
                container.getChildren().add(createSeparator());
            }
            container.getChildren().add(items.get(i));
        }
    }
    private Separator createSeparator() {
        Separator separator = new Separator(Orientation.HORIZONTAL);
        // layoutChildren sizes every child to its prefHeight, so this fixes each separator's row
        // at one pixel.
        separator.setPrefHeight(1d);
        return separator;
    }
    
    /**
     * Region that positions panels and separators, and animates the gap of the panel whose
     * expanded state last changed.
     */
    private class Container extends Region {

        /**
         * True when the latest transition is an expansion; interpolate then runs the fraction from
         * 0 to 1 rather than from 1 to 0.
         */
        private boolean expandAnimation;
        /**
         * Share of CARD_GAP given to animatedPanel during a transition; reset to 1 when the
         * transition ends.
         */
        private double animationFrac;
        /**
         * Panel whose gap is being animated; null when no transition is running, so layout falls
         * back to each panel's expanded state.
         */
        private ExpansionPanel animatedPanel;
        private Transition transition;
        
        /**
         * Keeps the listener added to each panel so that the exact instance can be detached when
         * the panel leaves the list.
         */
        private HashMap<ExpansionPanel, ExpandListener> expansionPanelListeners= new HashMap<>();

        public Container() {
            
            animationFrac = 1d;
            
            // Adds and removes expand listeners as panels enter and leave the list.
            getSkinnable().getItems().addListener((ListChangeListener)(c)->{
                while (c.next()) {
                    if (c.wasAdded()) {
                        for (ExpansionPanel expansionPanel: (List<ExpansionPanel>)c.getAddedSubList()) {
                            ExpandListener expandListener = new ExpandListener(expansionPanel);
                            expansionPanel.expandedProperty().addListener(expandListener);
                            expansionPanelListeners.put(expansionPanel, expandListener);
                        }
                    }
                    if (c.wasRemoved()) {
                        for (ExpansionPanel expansionPanel: (List<ExpansionPanel>)c.getRemoved()) {
                            // Map.remove both drops the entry and returns the listener to detach.
                            expansionPanel.expandedProperty().removeListener(expansionPanelListeners.remove(expansionPanel));
                        }
                    }
                }
            });
            
            // Panels already in the list at construction get their listeners here, since the
            // change listener only sees later changes.
            for (ExpansionPanel expansionPanel: getSkinnable().getItems()) {
                ExpandListener expandListener = new ExpandListener(expansionPanel);
                expansionPanel.expandedProperty().addListener(expandListener);
                expansionPanelListeners.put(expansionPanel, expandListener);
            }
        }

        /**
         * Widened to public so the enclosing skin can clear and fill the children in
         * refreshContainer.
         */
        @Override
        public ObservableList<Node> getChildren() {
            return super.getChildren();
        }

        /**
         * Places each child at the full inner width and its preferred height, one below the other.
         * Example with no insets: collapsed P0 (48), expanded P1 (200), collapsed P2 (48). P0 sits
         * at 0 and y becomes 48. P1 follows a collapsed panel, so y becomes 68 and P1 sits there.
         * P1 is expanded and not last, so y becomes 88, then 288. P2 sits at 288, leaving 20 below
         * P1.
         */
        @Override
        protected void layoutChildren() {
            double x = snappedLeftInset();
            double y = snappedTopInset();
            double width = getWidth() - snappedLeftInset() - snappedRightInset();
            for (Node node : getChildren()) {
                
                // Preferred height for the full width; it sets both the child's size and how far y
                // advances.
                double prefHeight = node.prefHeight(width);

                node.setLayoutX(x);  
                if(node instanceof ExpansionPanel){
                    ExpansionPanel expansionPanel = (ExpansionPanel)node;
                    ObservableList<ExpansionPanel> items = getSkinnable().getItems();
                    // Index in the item list, not the children, because separators are interleaved
                    // among the children.
                    int itemIndex = items.indexOf(expansionPanel);
                    if (items.indexOf(expansionPanel)!=0) {
                        // not the first panel. If the previous panel is collapsed,
                        // an expanded panel is displaced by the Card gap.
                        if (!items.get(itemIndex-1).isExpanded()) {
                            // While animating, the gap follows the fraction whatever the panel's
                            // state; at 0.5 it is 10 px, so a collapse shrinks it from 20 towards
                            // 0.
                            if (animatedPanel==expansionPanel) {
                                y += animationFrac * CARD_GAP;
                            } else if (expansionPanel.isExpanded()) {
                                y += CARD_GAP;
                            }
                        }
                    }
                    expansionPanel.setLayoutY(y);
                    // The last panel never adds a gap below itself.
                    if (items.indexOf(expansionPanel)!=items.size()-1) {
                        // not the last panel. If it's expanded, it causes
                        // the layout of the next panel to be displaced by
                        // the Card gap
                        if (animatedPanel==expansionPanel) {
                            y += animationFrac * CARD_GAP;
                        } else {
                            if (expansionPanel.isExpanded()) {
                                y += CARD_GAP;
                            }
                        }
                    }
                } else {
                    // Separators take no gap and only advance y by their own height.
                    node.setLayoutY(y);
                }
                node.resize(width, prefHeight);
                
                y += prefHeight;
            }
        }
        
        /**
         * Per-panel listener that repairs the separators around its panel when it expands or
         * collapses, then animates that panel's gap.
         */
        private class ExpandListener implements ChangeListener<Boolean> {
            
            private ExpansionPanel expansionPanel;

            public ExpandListener(ExpansionPanel expansionPanel) {
                this.expansionPanel = expansionPanel;
            }

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Set first so that every layout pass during the transition scales this panel's
                // gap.
                animatedPanel = expansionPanel;
                // Index among the children, which include separators, so neighbours are looked up
                // in the child list.
                int index = getChildren().indexOf(expansionPanel);
                if (newValue) {
                    if (index > 0) {
                        if (getChildren().get(index-1) instanceof Separator) {
                            // Removing the node before the panel shifts the panel one place left,
                            // hence the decrement.
                            getChildren().remove(index-1);
                            index--;
                        }
                    }
                    if (index != getChildren().size()-1) {
                        if (getChildren().get(index+1) instanceof Separator) {
                            getChildren().remove(index+1);
                        }
                    }
                    // Expanding runs the fraction up, so the gap grows from 0 to CARD_GAP.
                    expandAnimation = true;
                } else {
                    if (index > 0) {
                        Node node = getChildren().get(index-1);
                        if (node instanceof ExpansionPanel) {
                            if (!((ExpansionPanel)node).isExpanded()) {
                                // Inserting at the panel's own index puts the separator before it
                                // and pushes the panel to index+1.
                                getChildren().add(index, createSeparator());
                                index++;
                            }
                        }
                    }
                    if (index != getChildren().size()-1) {
                        Node node = getChildren().get(index+1);
                        if (node instanceof ExpansionPanel) {
                            if (!((ExpansionPanel)node).isExpanded()) {
                                getChildren().add(index+1, createSeparator());
                            }
                        }
                    }
                    // Collapsing runs the fraction down, so the gap shrinks from CARD_GAP to 0.
                    expandAnimation = false;
                }
                // A transition still running is stopped, so its end cannot reset this one.
                if (transition != null) {
                    transition.stop();
                }
                // Each frame stores the fraction and requests layout, so the gap is recomputed
                // while the transition plays.
                transition = new Transition() {
                    {
                        setCycleDuration(ANIMATION_DURATION);
                    }
                    @Override
                    protected void interpolate(double frac) {
                        animationFrac = expandAnimation ? frac : 1 - frac;
                        requestLayout();
                    }
                };
                // Once the transition ends, layout again uses each panel's expanded state alone.
                transition.setOnFinished((e)->{
                    animationFrac = 1d;
                    animatedPanel = null;
                });
                transition.playFromStart();
            }
        }
        
    }
    
    
    
}
