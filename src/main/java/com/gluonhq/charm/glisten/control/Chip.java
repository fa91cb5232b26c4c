/*
 * Chip control holding a label text, a deletable flag, a delete handler and an optional image,
 * drawn by ChipSkin from createDefaultSkin. The deletable flag and the presence of an image switch
 * the "deletable" and "has-graphic" pseudo-classes, so stylesheets can react to them. A CSS
 * "-fx-graphic" value reaches the control as a string in the private imageUrl property, which
 * loads an Image and passes it on to the graphic property under the same style origin.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.ChipSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.CssMetaData;
import javafx.css.PseudoClass;
import javafx.css.StyleOrigin;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.StyleableStringProperty;
import javafx.css.converter.StringConverter;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;

/**
 * A chip is an element representing a complex entity in a compact form. A Chip can
 * contain both text and an image. When a property {@code deletable} is set to true, 
 * the Chip can be deleted by the user, and the deletion action can be processed 
 * using a {@code EventHandler} for the event named {@code onDeleteAction}.
 * 
 * <p><img src="doc-files/Chip.png" alt="">
 * 
 * 
 */
@DefaultProperty(value = "text")
public class Chip extends Control {

    private static final String DEFAULT_STYLE_CLASS = "chip";

    /**
     * A default chip has empty text and cannot be deleted.
     */
    public Chip() {
        this("", false);
    }

    public Chip(String text) {
        this(text, false);
    }

    public Chip(String text, boolean isDeletable) {
        setText(text);
        setDeletable(isDeletable);
        // setAll replaces every style class already on the control, leaving only "chip".
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    }
    
    /**
     * Whether the Chip can be deleted by the user.
     */
    public final BooleanProperty deletableProperty() {
        return deletable;
    }
    public final void setDeletable(boolean value) {
        deletableProperty().set(value);
    }
    public final boolean isDeletable() {
        return deletableProperty().get();
    }
    /**
     * Field initializers run before the constructor body, so this property already exists when the
     * constructor calls setDeletable. Setting false on a fresh chip causes no invalidation, so the
     * pseudo-class stays off, which matches the value.
     */
    private BooleanProperty deletable = new SimpleBooleanProperty(this, "deletable") {
        @Override protected void invalidated() {
            pseudoClassStateChanged(PSEUDO_CLASS_DELETABLE, get());
        }
    };

    
    /**
     * The text of the label inside the Chip
     */
    public final StringProperty textProperty() {
        return text;
    }
    public final void setText(String value) {
        textProperty().setValue(value);
    }
    public final String getText() {
        return textProperty().getValue();
    }
    private StringProperty text = new SimpleStringProperty(this, "text");

    /**
     * The action handler associated with deleting this Chip
     */
    public final ObjectProperty<EventHandler<ActionEvent>> onDeleteActionProperty() {
        return onDeleteAction;
    }
    public final void setOnDeleteAction(EventHandler<ActionEvent> value) {
        onDeleteActionProperty().setValue(value);
    }
    public final EventHandler<ActionEvent> getOnDeleteAction() {
        return onDeleteActionProperty().getValue();
    }
    private final ObjectProperty<EventHandler<ActionEvent>> onDeleteAction = new SimpleObjectProperty<>(this, "onDeleteAction");
    
    /**
     * The image for the Chip
     */
    public final StyleableObjectProperty<Image> graphicProperty() {
        return graphic;
    }
    public final void setGraphic(Image value) {
        graphicProperty().setValue(value);
    }
    public final Image getGraphic() {
        return graphicProperty().getValue();
    }
    
    /**
     * The "has-graphic" pseudo-class is on exactly while an image is set. Its CSS metadata is
     * GRAPHIC, the same entry imageUrl reports.
     */
    private final StyleableObjectProperty<Image> graphic = new StyleableObjectProperty<Image>() {
        @Override public CssMetaData getCssMetaData() {
            return GRAPHIC;
        }

        @Override public Object getBean() {
            return Chip.this;
        }

        @Override public String getName() {
            return "graphic";
        }

        @Override protected void invalidated() {
            pseudoClassStateChanged(PSEUDO_CLASS_HAS_GRAPHIC, this.get() != null);
        }

    };
    
    /**
     * String view of the graphic for CSS. The origin field carries the origin given to applyStyle
     * into invalidated, so the Image is applied with that origin, and is then reset to USER for
     * later direct sets.
     */
    private StyleableStringProperty imageUrl = new StyleableStringProperty() {
        StyleOrigin origin = StyleOrigin.USER;
        @Override
        public void applyStyle(StyleOrigin origin, String v) {
            this.origin = origin;
            // A bound graphic is left alone, because setting a bound property would fail.
            if (graphic == null || !graphic.isBound()) {
                super.applyStyle(origin, v);
            }
            this.origin = StyleOrigin.USER;
        }

        // A null URL clears the graphic. Otherwise, if the current image already came from this
        // URL, the method returns early and no new Image is loaded.
        @Override protected void invalidated() {
            String url = super.get();
            if (url == null) {
                ((StyleableProperty<Image>)graphicProperty()).applyStyle(origin, null);
            } else {
                Image image = graphicProperty().get();
                if (image != null) {
                    String imageViewUrl = image.getUrl();
                    if (url.equals(imageViewUrl)) {
                        return; // the current image already comes from this url
                    }
                }
            }
            // For a null URL img stays null, so only the clearing above happens. An image that
            // fails to load is not applied, so the previous graphic stays.
            Image img = url == null ? null : new Image(url);
            if (img != null && ! img.isError()) {
                ((StyleableProperty<Image>)graphicProperty()).applyStyle(origin, img);
            }
        }
        
        // The value comes from the current graphic's URL, not from a stored string, so an image
        // set in code without CSS still reports its URL here, and null when there is no graphic.
        @Override
        public String get() {
            Image image = getGraphic();
            if (image != null) {
                return image.getUrl();
            }
            return null;
        }
            
        @Override
        public StyleOrigin getStyleOrigin()
        {
            // CSS sees the style origin of the graphic property, since that is where the loaded
            // image ends up.
            return graphic != null? ((StyleableProperty<Image>)graphic).getStyleOrigin() : null;
        }
        
        @Override public Object getBean() {
            return Chip.this;
        }

        @Override public String getName() {
            return "imageUrl";
        }

        @Override public CssMetaData<Chip, String> getCssMetaData() {
            return GRAPHIC;
            
        }
    };
    

    private StyleableStringProperty imageUrlProperty() {
        return imageUrl;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new ChipSkin(this);
    }
    
    private static final PseudoClass PSEUDO_CLASS_DELETABLE = PseudoClass.getPseudoClass("deletable");
    private static final PseudoClass PSEUDO_CLASS_HAS_GRAPHIC = PseudoClass.getPseudoClass("has-graphic");
    
    /**
     * Routes "-fx-graphic" to imageUrl. CSS may set it only while the graphic is null or unbound.
     */
    private final static CssMetaData<Chip,String> GRAPHIC = new CssMetaData<Chip,String>("-fx-graphic", StringConverter.getInstance()) {

        @Override
        public boolean isSettable(Chip n) {
            return n.graphic.get() == null || ! n.graphic.isBound();
        }

        @Override
        public StyleableProperty<String> getStyleableProperty(Chip n) {
            return (StyleableProperty<String>)n.imageUrlProperty();
        }
    };
    
    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;
    static {
        // Control's metadata plus GRAPHIC, built once and wrapped read-only so callers cannot
        // change it.
        List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<>(Control.getClassCssMetaData());
        Collections.addAll(styleables,
            GRAPHIC
        );
        STYLEABLES = Collections.unmodifiableList(styleables);
    }

    /**
     * @return The CssMetaData associated with this class, which may include the
     * CssMetaData of its super classes.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return STYLEABLES;
    }

    
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        // Every instance returns the same shared class-level list.
        return getClassCssMetaData();
    }
    
    
}
