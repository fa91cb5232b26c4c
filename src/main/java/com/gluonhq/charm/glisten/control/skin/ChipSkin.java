/*
 * Shows a chip as one row: an optional avatar, a label bound to the chip's text, and an optional
 * delete cross held in a container. The constructor builds the children from the current graphic
 * and deletable state, and listeners add or remove the avatar and the cross when those properties
 * change. layoutChildren places the visible parts from left to right. The min and max sizes both
 * return the preferred size, so the chip is always exactly as large as its content. Pressing the
 * cross calls the chip's delete handler with an ActionEvent whose source is the chip.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.Chip;

import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;

/**
 * Default implementation of Skin for the Chip control.
 */
public class ChipSkin extends SkinBase<Chip> {

    /**
     * Only this container is added to or removed from the children, so the press handler on the
     * cross stays attached.
     */
    private final StackPane crossContainer;
    private final Label cross = new Label();

    private final Label label = new Label();
    /**
     * Created once and reused: a graphic change only swaps its image and whether it is a child.
     */
    private Avatar avatar;

    /**
     * Constructor of Chip skin.
     * 
     * @param control the corresponding chip control
     */
    public ChipSkin(Chip control) {
        super(control);

        crossContainer = new StackPane();
        avatar = new Avatar();
        // The binding keeps the label in step with the chip's text without a listener.
        label.textProperty().bind(control.textProperty());
        crossContainer.getChildren().add(cross);

        // Configuration
        if (control.getGraphic() != null) {
            // The graphic listener may add the avatar after the label, but layoutChildren sets
            // every position explicitly, so child order does not affect placement.
            avatar.setImage(control.getGraphic());
            getChildren().add(avatar);
        }
        getChildren().add(label);
        if (control.isDeletable()) {
            getChildren().add(crossContainer);
        }
        crossContainer.getStyleClass().add("cross-container");
        cross.getStyleClass().add("cross");

        // Events
        cross.setOnMousePressed(event -> {
            // The handler is read on each press, so one set after the skin was created is used;
            // with no handler the press does nothing.
            EventHandler<ActionEvent> deleteAction = control.getOnDeleteAction();
            if (deleteAction != null) {
                ActionEvent actionEvent = new ActionEvent(getSkinnable(), null);
                deleteAction.handle(actionEvent);
            }
        });

        // Only the children change here; layout and sizing check isDeletable themselves.
        control.deletableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getChildren().add(crossContainer);
            } else {
                getChildren().remove(crossContainer);
            }
        });

        control.graphicProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                avatar.setImage(newValue);
                // When one image replaces another, the avatar is already a child and must not be
                // added twice.
                if (!getChildren().contains(avatar)) {
                    getChildren().add(avatar);
                }
            } else {
                getChildren().remove(avatar);
            }
        });
    }

    @Override
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {
        Chip control = getSkinnable();
        double currPosX = contentX;
        if (control.getGraphic() != null) {
            // The avatar sits at the top of the content area and is not resized here, while the
            // label and the cross are centred vertically.
            avatar.setLayoutX(currPosX);
            avatar.setLayoutY(contentY);
            currPosX += snapPosition(avatar.prefWidth(-1));
        }
        label.setLayoutX(currPosX);
        // Centres the label: for contentY 4, contentHeight 32 and a label height of 16, the label
        // goes to 4 + 16 - 8 = 12.
        label.setLayoutY(snapPosition(contentY + contentHeight / 2 - label.prefHeight(-1) / 2));
        // The label always gets its preferred width, not a share of contentWidth, so its text is
        // not cut short.
        label.resize(snapSize(label.prefWidth(-1)), snapSize(label.prefHeight(-1)));
        currPosX += snapPosition(label.prefWidth(-1));
        if (control.isDeletable()) {
            crossContainer.setLayoutX(currPosX);
            crossContainer.setLayoutY(snapPosition(contentY + contentHeight / 2 - crossContainer.prefHeight(-1) / 2));
            cross.resize(snapSize(cross.prefWidth(-1)), snapSize(cross.prefHeight(-1)));
            crossContainer.resize(snapSize(crossContainer.prefWidth(-1)), snapSize(crossContainer.prefHeight(-1)));
        }
    }

    /**
     * Min, pref and max are the same value, so a parent cannot stretch or squeeze the chip.
     */
    @Override
    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        Chip control = getSkinnable();
        // Sums only the parts that are shown: with insets of 8, a label of 40 and a cross of 24, a
        // deletable chip without a graphic is 8 + 40 + 24 + 8 = 80 wide.
        if (!control.isDeletable() && control.getGraphic() == null) {
            return leftInset + label.prefWidth(-1) + rightInset;
        } else if (control.isDeletable() && control.getGraphic() == null) {
            return leftInset + label.prefWidth(-1) + crossContainer.prefWidth(-1) + rightInset;
        } else {
            // This branch also covers a graphic without the delete cross, which adds no cross width.
            return leftInset + avatar.prefWidth(-1) + label.prefWidth(-1) + (control.isDeletable() ? crossContainer.prefWidth(-1) : 0) + rightInset;
        }
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        Chip control = getSkinnable();
        double maxHeight = label.prefHeight(-1);
        // The tallest of the label, the cross and the avatar shown sets the height.
        if (control.isDeletable() && control.getGraphic() == null) {
            maxHeight = Math.max(crossContainer.prefHeight(-1), maxHeight);
        } else if (control.isDeletable() && control.getGraphic() != null) {
            maxHeight = Math.max(crossContainer.prefHeight(-1), maxHeight);
            maxHeight = Math.max(avatar.prefHeight(-1), maxHeight);
        } else if (control.getGraphic() != null) {
            maxHeight = Math.max(avatar.prefHeight(-1), maxHeight);
        }
        return topInset + maxHeight + bottomInset;
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    /**
     * Uses the class-level CSS metadata that SkinBase provides.
     */
    @Override public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }
}
