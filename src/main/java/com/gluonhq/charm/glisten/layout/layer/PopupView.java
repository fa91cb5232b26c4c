/*
 * Positions a renderer-supplied ScrollPane as a popup next to an owner node inside a Layer, fading
 * it in and out over 250 ms. The constructor takes the root from the PopupRenderer, and the
 * content accessors delegate to that renderer, so the content is held by the renderer rather than
 * by this class. Changes to content, side, padding or vertical offset request a layout.
 * layoutChildren then measures the root, asks PopupPlacementUtils for a position and shrinks the
 * root to fit the owner's scene. Padding can also be set from CSS through -fx-popup-padding.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.animation.FadeInTransition;
import com.gluonhq.charm.glisten.animation.FadeOutTransition;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.glisten.control.skin.PopupRenderer;
import com.gluonhq.impl.charm.glisten.control.skin.util.PopupPlacementUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.Transition;
import javafx.beans.NamedArg;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.InsetsConverter;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class PopupView extends Layer {
    
    private final Node ownerNode;
    
    private final PopupRenderer renderer;

    private final ScrollPane rootNode;

    /**
     * Width measured on the first layout while showing; -1 means not yet measured. While
     * useContentSize returns true, later layouts reuse it, so the popup keeps its first size.
     */
    private double originalRootWidth = -1;

    private double originalRootHeight = -1;

    /**
     * Only LEFT and RIGHT exist; the value is handed to PopupPlacementUtils when positioning.
     */
    public static enum PopupSide {LEFT, RIGHT}

    private final DoubleProperty verticalOffset = new SimpleDoubleProperty(0);  
    
    private final StyleableObjectProperty<Insets> popupPadding =
            new SimpleStyleableObjectProperty<>(POPUP_PADDING, PopupView.this, "popupPadding", Insets.EMPTY);

    private final ObjectProperty<PopupSide> side = new SimpleObjectProperty<>(PopupView.this, "side", PopupSide.LEFT);
    
    private static final String DEFAULT_STYLE_CLASS = "popup-view";

    /**
     * Lets a stylesheet set -fx-popup-padding, writing into popupPadding; CSS may only change it
     * while that property is not bound.
     */
    private static final CssMetaData<PopupView, Insets> POPUP_PADDING =
            new CssMetaData<PopupView, Insets>("-fx-popup-padding",
                    InsetsConverter.getInstance(), Insets.EMPTY) {

                @Override
                public boolean isSettable(PopupView node) {
                    return !node.popupPadding.isBound();
                }

                @Override
                public StyleableProperty<Insets> getStyleableProperty(PopupView node) {
                    return node.popupPaddingProperty();
                }
            };

    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;

    static {
        // Region's own CSS properties come first, then popup padding; the list is made read-only
        // so all instances share it.
        final List<CssMetaData<? extends Styleable, ?>> styleables =
                new ArrayList<>(Region.getClassCssMetaData());
        styleables.add(POPUP_PADDING);
        STYLEABLES = Collections.unmodifiableList(styleables);
    }
    
    /***************
     *             *
     * Constructors*
     *             *
     ***************/
    
    protected PopupView(Node ownerNode, PopupRenderer renderer) {
        // Checked up front because layoutChildren reads the owner's scene and scene transform on
        // every showing pass.
        if (ownerNode == null) {
            throw new NullPointerException("Owner node can not be null");
        }
        this.ownerNode = ownerNode;
        this.renderer = renderer;
        this.rootNode = renderer.getRootNode();
        // Starts transparent so the root stays invisible until the fade-in raises its opacity.
        rootNode.setOpacity(0);
        getChildren().add(rootNode);
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        setShowTransitionFactory(l -> {
            Transition fadeInTransition = new FadeInTransition(rootNode, Duration.millis(250));
            fadeInTransition.setDelay(Duration.ZERO);
            return fadeInTransition;
        });
        setHideTransitionFactory(l -> {
            Transition fadeOutTransition = new FadeOutTransition(rootNode, Duration.millis(250));
            fadeOutTransition.setDelay(Duration.ZERO);
            // Forces opacity back to zero at the end so the next show starts from transparent.
            fadeOutTransition.setOnFinished(e -> rootNode.setOpacity(0));
            return fadeOutTransition;
        });
        initializeListeners();
    }
    
    /**
     * Each of these changes can alter the popup's size or position, so each schedules a new layout
     * pass.
     */
    private void initializeListeners() {
        contentProperty().addListener((obs) -> requestLayout());
        sideProperty().addListener((obs) -> requestLayout());
        popupPaddingProperty().addListener((obs) -> requestLayout());
        verticalOffsetProperty().addListener((obs) -> requestLayout());
    }    
    
    /**
     * Constructs a PopupView for the given owner node.
     */ 
    public PopupView(@NamedArg("ownerNode") Node ownerNode) {
        this(ownerNode, new PopupRenderer());
    }     

    /**
     * Constructs a PopupView for the given owner node with the given node as the content.
     */    
    public PopupView(Node ownerNode, Node content) {
        this(ownerNode);
        setContent(content);
    }
    
    /***************
     *             *
     * Properties  *
     *             *
     ***************/  

    /**
     * A property to specify the content to display in this PopupView.
     */
    public final ObjectProperty<Node> contentProperty() { 
        return renderer.contentProperty();
    }
    public final void setContent(Node content) {
        renderer.setContent(content);
    }
    public final Node getContent() {
        return renderer.getContent();
    }
    

    /**
     * The vertical distance between the Owner and the PopupView.
     * It can be used to place the PopupView a bit higher or lower.
     * Default value = 0;
     */
    public final void setVerticalOffset(double offset) {
        verticalOffset.set(offset);
    }
    public double getVerticalOffset() { return verticalOffset.get(); }
    public DoubleProperty verticalOffsetProperty() {
        return verticalOffset;
    }

    /**
     * The padding of the Popup relative to the ownerNode. This padding gets
     * subtracted from the bounds of the screen and effectively offsets it.
     * Default value is "Insets.EMPTY".
     */
    public final StyleableObjectProperty<Insets> popupPaddingProperty() {
        return popupPadding;
    }

    public final Insets getPopupPadding() {
        return popupPadding.get();
    }

    public final void setPopupPadding(Insets value) {
        this.popupPadding.set(value);
    }
    
    /**
     * Defines whether the PopupView should be rendered on the left or right,
     * with respect to the owner. Default value is PopupSide.LEFT 
     */
    public final ObjectProperty<PopupSide> sideProperty() {
        return side;
    }
    public final PopupSide getSide() {
        return side.get();
    }
    public final void setSide(PopupSide value) {
        side.set(value);
    }    
    
    
    /***************
     *             *
     * Methods     *
     *             *
     ***************/    
    
    @Override
    public void layoutChildren() {
        boolean isShowing = isShowing();
        // Size and position are only computed for a showing popup.
        if (!isShowing) return;

        // Subclasses returning false clear the cached size here, so the root is measured afresh on
        // every pass.
        if (!useContentSize()) {
            originalRootHeight = -1;
            originalRootWidth = -1;
        }
    
        Scene scene = ownerNode.getScene();
        double sceneWidth = scene.getWidth();
        double sceneHeight = scene.getHeight();

        // Width comes from the cache or the root's preferred width, but a positive prefWidth on
        // this layer overrides both. Example: root prefers 200 and layer prefWidth is 300, so
        // width is 300, and an uncached height is measured for 300.
        double width = originalRootWidth ==-1 ? rootNode.prefWidth(-1) : originalRootWidth;
        width = getPrefWidth() > 0? getPrefWidth() : width;
        double height = originalRootHeight ==-1 ? rootNode.prefHeight(width) : originalRootHeight;
        height = getPrefHeight() > 0? getPrefHeight() : height;
        rootNode.resize(width, height);
        // Cached before the clamping below, so later passes start from the unclamped size.
        if (originalRootWidth==-1) originalRootWidth = width;
        if (originalRootHeight==-1) originalRootHeight = height;
        
        // Placement reads the size just applied to rootNode, so the resize above must come first.
        Point2D pos = PopupPlacementUtils
            .calculatePopupPosition(ownerNode, rootNode, getPopupPadding(), getSide(), getVerticalOffset());
        
        double positionX = pos.getX();
        double positionY = pos.getY();
        double bottomPadding = getPopupPadding().getBottom();
        
        // Owner's bounds in scene coordinates, used to tell whether the popup opens below or above
        // the owner.
        Bounds b = ownerNode.getLocalToSceneTransform()
                .transform(ownerNode.getLayoutBounds());

        double rightPadding = getPopupPadding().getRight();
        // Shrinks the width so the right edge stays inside the scene minus right padding, then
        // re-measures height. Example: scene 400 wide, x 300, width 150, padding 10 gives 460 >
        // 400, so width becomes 90.
        if (positionX + width + rightPadding > sceneWidth) {
            width = sceneWidth - positionX - rightPadding;
            height = rootNode.prefHeight(width);
        }
        // Popup starts at or below the owner's top, so its height is capped by the space down to
        // the scene bottom. Example: scene 800 high, owner top 500, bottom padding 10, offset 0
        // caps height at 290.
        if (pos.getY() >= b.getMinY()) {
            height = Math.min(height, sceneHeight - b.getMinY() - bottomPadding - getVerticalOffset());
        } else {
            // keep the popup from going above the top of the scene
            if (pos.getY() < getPopupPadding().getTop()) {
                positionY = getPopupPadding().getTop();
            }
            // Popup opens upward; its height is capped at the owner's bottom edge, or the scene
            // bottom minus padding if that is higher, less the top padding and the vertical
            // offset.
            height = Math.min(height, Math.min(b.getMaxY(), sceneHeight - bottomPadding) -
                  getPopupPadding().getTop() - getVerticalOffset());
        }

        // Min and max sizes on this layer apply last; a max of zero or less means no upper limit,
        // and when min exceeds max the min wins.
        width = Math.max(getMinWidth(), getMaxWidth() > 0 ? Math.min(width, getMaxWidth()) : width);
        height = Math.max(getMinHeight(), getMaxHeight() > 0 ? Math.min(height, getMaxHeight()) : height);

        rootNode.resizeRelocate(positionX, positionY, width, height);
        
        super.layoutChildren();
    }

    /**
     * True keeps the size from the first layout; a subclass can return false to re-measure the
     * root on every pass.
     */
    protected boolean useContentSize() {
        return true;
    }

    public static List<CssMetaData<? extends Styleable, ?>>
                            getClassCssMetaData() {
        return STYLEABLES;
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }    
}
