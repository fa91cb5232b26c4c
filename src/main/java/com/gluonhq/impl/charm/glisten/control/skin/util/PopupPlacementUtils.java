package com.gluonhq.impl.charm.glisten.control.skin.util;

import com.gluonhq.charm.glisten.layout.layer.PopupView;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.Region;

public final class PopupPlacementUtils {

    private PopupPlacementUtils() {
    }

    /**
     * Places a popup of the popup node's current size at its owner, in scene coordinates. LEFT
     * lines up the left edges, RIGHT the right edges, never left of the left padding. The popup
     * top is the owner top plus the offset; where there is no room below but more room above,
     * the popup bottom is the owner bottom less the offset instead.
     */
    public static Point2D calculatePopupPosition(Node ownerNode, Region popupNode, Insets popupPadding,
            PopupView.PopupSide side, double verticalOffset) {
        Bounds b = ownerNode.getLocalToSceneTransform().transform(ownerNode.getLayoutBounds());
        double width = popupNode.getWidth();
        double height = popupNode.getHeight();
        double sceneHeight = ownerNode.getScene().getHeight();

        double x = side == PopupView.PopupSide.RIGHT ? b.getMaxX() - width : b.getMinX();
        x = Math.max(x, popupPadding.getLeft());

        double y = b.getMinY() + verticalOffset;
        double roomBelow = sceneHeight - popupPadding.getBottom() - y;
        double roomAbove = b.getMaxY() - verticalOffset - popupPadding.getTop();
        if (height > roomBelow && roomAbove > roomBelow) {
            y = b.getMaxY() - verticalOffset - height;
        }
        return new Point2D(x, y);
    }
}
