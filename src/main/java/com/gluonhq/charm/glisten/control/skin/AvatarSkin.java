/*
 * Draws an Avatar as its image cropped to a circle, with a styled ring drawn over it. The
 * control's radius drives the clip circle, and the clip's radius in turn drives the ring, the
 * diameter binding and the control's preferred size. The image view reports twice the radius as
 * its preferred and maximum size. Image changes pass through imageInvalidationListener, which
 * waits for a background load to complete before setupCorrectScaling fits the image's shorter side
 * to the diameter. dispose removes the listener and the bindings.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.DoubleBinding;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

/**
 * Skin for the Avatar class
 */
public class AvatarSkin extends SkinBase<Avatar> {
    
    /**
     * Installed as the control's clip; its centre at (r, r) makes it fill a 2r box that starts at
     * the origin.
     */
    private final Circle clip = new Circle();
    private final Circle decoration = new Circle();
    /**
     * These overrides make layout see exactly the diameter, whatever the image's own size is.
     */
    private final ImageView imageView = new ImageView() {

        @Override
        public double prefWidth(double height) {
            return getSkinnable().getRadius() * 2;
        }

        @Override
        public double prefHeight(double width) {
            return getSkinnable().getRadius() * 2;
        }

        @Override
        public double maxWidth(double height) {
            return getSkinnable().getRadius() * 2;
        }

        @Override
        public double maxHeight(double width) {
            return getSkinnable().getRadius() * 2;
        }
    };
    /**
     * Twice the radius; it is shared by the control's preferred size and the image's fit width or
     * height.
     */
    private final DoubleBinding diameterBinding;
    /**
     * If an image is still loading in the background, a one-off progress listener removes itself
     * at 1.0 and then scales the image. Any other image, null included, is scaled at once.
     */
    final InvalidationListener imageInvalidationListener = (source) -> {
        final Image image = getSkinnable().getImage();
        if (image != null && image.isBackgroundLoading() && image.getProgress() < 1.0) {
            image.progressProperty().addListener(new InvalidationListener() {
                @Override  
                public void invalidated(Observable observable) {
                     if (image.getProgress() == 1.0) {
                         image.progressProperty().removeListener(this);
                         setupCorrectScaling();
                     }
                }
            });
        } else {
            setupCorrectScaling();
        }
    };

     /***************************************************************************
     *                                                                         *
     * Constructors                                                            *
     *                                                                         *
     **************************************************************************/

    public AvatarSkin(Avatar control) {
        super(control);
        control.setClip(clip);
        control.imageProperty().addListener(imageInvalidationListener);
        
        decoration.getStyleClass().add("decoration");
        getChildren().addAll(imageView, decoration);
        
        clip.radiusProperty().bind(control.radiusProperty());
        clip.centerXProperty().bind(clip.radiusProperty());
        clip.centerYProperty().bind(clip.radiusProperty());
        
        // The radius is reduced by half the stroke because the stroke is centred on the outline.
        // With radius 20 and stroke 4 the circle is 18, so the outer edge stays at 20, inside the
        // clip.
        decoration.radiusProperty().bind(clip.radiusProperty().subtract(decoration.strokeWidthProperty().divide(2)));
        decoration.centerXProperty().bind(clip.radiusProperty());
        decoration.centerYProperty().bind(clip.radiusProperty());
        
        diameterBinding = clip.radiusProperty().multiply(2);

        imageView.setPreserveRatio(true);
        
        // While the skin is installed, the control's preferred size follows the radius and cannot
        // be set directly.
        control.prefWidthProperty().bind(diameterBinding);
        control.prefHeightProperty().bind(diameterBinding);
        
        // An image still loading is scaled once it has loaded, as for a later image.
        imageInvalidationListener.invalidated(control.imageProperty());
    }
    
    
     /***************************************************************************
     *                                                                         *
     * Public methods                                                          *
     *                                                                         *
     **************************************************************************/

    public void dispose() {
        getSkinnable().imageProperty().removeListener(imageInvalidationListener);
        clip.radiusProperty().unbind();
        clip.centerXProperty().unbind();
        clip.centerYProperty().unbind();
        decoration.radiusProperty().unbind();
        decoration.centerXProperty().unbind();
        decoration.centerYProperty().unbind();
        getSkinnable().prefWidthProperty().unbind();
        getSkinnable().prefHeightProperty().unbind();
    }
    
     /***************************************************************************
     *                                                                         *
     * Layout                                                                  *
     *                                                                         *
     **************************************************************************/

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // Each child gets the whole area from the origin, so the image and the ring share the
        // clip's coordinates.
        for (Node node: getChildren()) {
            node.resizeRelocate(0, 0, w, h);
        }
    }
    
    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Maximum equals preferred, so the avatar never grows beyond its circle.
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }
    
    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }
    
     /***************************************************************************
     *                                                                         *
     * Private methods                                                         *
     *                                                                         *
     **************************************************************************/
    
    private void setupCorrectScaling() {
        // Both fit properties are unbound because only one of them is bound for each image.
        imageView.fitWidthProperty().unbind();
        imageView.fitHeightProperty().unbind();
        final Image image = getSkinnable().getImage();
        if (image != null) {
            imageView.setImage(null);
            double imageWidth = image.getWidth();
            double imageHeight = image.getHeight();
            // The shorter side is fitted and the ratio preserved, so the longer side overflows and
            // is cropped by the clip. For a 200×100 image at radius 20, the height becomes 40 and
            // the width 80.
            if (imageWidth < imageHeight) {
                imageView.fitWidthProperty().bind(diameterBinding);
            } else {
                imageView.fitHeightProperty().bind(diameterBinding);
            }
        }
        // A null image reaches this line too; it clears the view and leaves both fit properties
        // unbound.
        imageView.setImage(image);
        getSkinnable().requestLayout();
    }
    
}
