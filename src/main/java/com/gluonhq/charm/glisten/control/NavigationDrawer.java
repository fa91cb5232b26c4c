/*
 * Provides a side drawer control that holds an optional header node, a list of item nodes and an
 * optional footer node, and shows and hides them through a SidePopupView built in the constructor.
 * The popup's side is kept in step with the drawer's side property. Selection is kept in a
 * read-only wrapper whose listener clears the selected flag on the previous Item and sets it on
 * the new one, so each Item's pseudo-class and accessibility state follow the drawer. A ViewItem
 * reacts to becoming selected by asking the AppManager to switch to its named view, taking the
 * stack policy from the drawer item that matches the view currently shown. Header, Footer and Item
 * are separate controls, each with its own default skin.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.control.skin.NavigationDrawerSkin;
import com.gluonhq.charm.glisten.control.skin.navigationdrawer.FooterSkin;
import com.gluonhq.charm.glisten.control.skin.navigationdrawer.HeaderSkin;
import com.gluonhq.charm.glisten.control.skin.navigationdrawer.ItemSkin;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.impl.charm.glisten.util.DeviceSettings;
import com.gluonhq.impl.charm.glisten.util.ViewTools;

import java.util.Objects;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Side;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A drawer with an optional header, a list of items and an optional footer,
 * shown in a side popup that can be opened and closed.
 *
 * @see com.gluonhq.charm.glisten.control.NavigationDrawer.Header
 * @see com.gluonhq.charm.glisten.control.NavigationDrawer.Item
 */
@DefaultProperty("items")
public class NavigationDrawer extends Control {

    public static final EventType<Event> ITEM_SELECTED = new EventType<>("ITEM_SELECTED");

    /**
     * Popup that hosts this drawer. It is assigned only at the end of the full constructor, so
     * open, close, openProperty and isOpen rely on every constructor chaining down to it, which
     * each shorter constructor does.
     */
    private SidePopupView sidePopupView;

    /**
     * Builds an empty drawer with no header or footer by passing a null items list down the
     * constructor chain.
     */
    public NavigationDrawer() {
        this(null);
    }

    /**
     * Passes a null header and, through the next constructor, a null footer.
     */
    public NavigationDrawer(ObservableList<Node> items) {
        this(null, items);
    }

    public NavigationDrawer(Node header, ObservableList<Node> items) {
        this(header, null, items);
    }

    /**
     * Header and footer may be null. A null items list leaves the list empty; otherwise the nodes
     * are copied in with setAll, so later changes to the passed list are not seen by the drawer.
     */
    public NavigationDrawer(Node header, Node footer, ObservableList<Node> items) {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        setHeader(header);
        setFooter(footer);
        if (items != null) {
            this.items.setAll(items);
        }
        DeviceSettings.dedicatedSetup(this);
        
        sidePopupView = new SidePopupView(this);
        // The binding first gives the popup the drawer's current side, which is LEFT unless set
        // before this point. After that, setting the side on either object changes the other.
        sidePopupView.sideProperty().bindBidirectional(sideProperty());
    }

    /**
     * Only delegates to the popup; the open property reports the popup's showing state rather than
     * a separate flag.
     */
    public void open() {
        sidePopupView.show();
    }
    
    /**
     * Hides the popup; the open property turns false through the popup's own showing property.
     */
    public void close() {
        sidePopupView.hide();
    }

   /**
     * Header property
     */
    private final ObjectProperty<Node> header = new SimpleObjectProperty<>(this, "header");
    public final Node getHeader() { return header.get(); }
    public final ObjectProperty<Node> headerProperty() { return this.header; }
    public final void setHeader(Node header) { this.header.set(header); }

   /**
     * Footer property
     */
    private final ObjectProperty<Node> footer = new SimpleObjectProperty<>(this, "footer");
    public final Node getFooter() { return footer.get(); }
    public final ObjectProperty<Node> footerProperty() { return this.footer; }
    public final void setFooter(Node footer) { this.footer.set(footer); }

   /**
     * Items property
     */
    private final ObservableList<Node> items = FXCollections.observableArrayList();
    /**
     * Returns the live list itself. Because items is the default property, FXML children of the
     * drawer are added here.
     */
    public final ObservableList<Node> getItems() { return items; }
 
   /**
     * SelectedItem property
     */
    public final ReadOnlyObjectProperty<Node> selectedItemProperty() { return selectedItem.getReadOnlyProperty(); }
    /**
     * The instance initializer adds a listener that first deselects the previous value, if it is
     * an Item, and then selects the new value, if it is an Item. Nodes that are not Items are
     * stored but get no flag. Setting the same node again is not a change, so nothing toggles.
     */
    private ReadOnlyObjectWrapper<Node> selectedItem = new ReadOnlyObjectWrapper<Node>(this, "selectedItem") {{
            this.addListener((observable, prevSelection, currentSelection) -> {
                if (prevSelection instanceof Item) {
                    ((Item) prevSelection).setSelected(false);
                }
                if (currentSelection instanceof Item) {
                    ((Item) currentSelection).setSelected(true);
                }
            });
        }};
    /**
     * Accepts any node. Null clears the selection and deselects the previous Item. Passing a
     * ViewItem sets its selected flag, which makes that item switch the application's view.
     */
    public final void setSelectedItem(Node value) { selectedItem.set(value); }
    public final Node getSelectedItem() { return selectedItem.get(); }

   /**
     * Side property. Defines on which side the NavigationDrawer will appear
     */
    private final ObjectProperty<Side> side = new SimpleObjectProperty<>(this, "side", Side.LEFT);
    public final ObjectProperty<Side> sideProperty() { return this.side; }
    /**
     * Defaults to LEFT and is bound both ways to the popup's side.
     */
    public final Side getSide() { return this.side.get(); }
    public final void setSide(Side value) { this.side.set(value); }

   /**
     * Open property
     */
    public final ReadOnlyBooleanProperty openProperty() { return sidePopupView.showingProperty(); }
    /**
     * Reads the popup's showing state directly. The matching openProperty returns the popup's own
     * property, so it is read-only here and changes only through open, close or the popup itself.
     */
    public final boolean isOpen() { return sidePopupView.isShowing(); }

    /**
     * Style class for the drawer. Header also uses this constant, because Header declares no
     * constant of its own.
     */
    private static final String DEFAULT_STYLE_CLASS = "navigation-drawer";
    @Override
    protected Skin<?> createDefaultSkin() {
        // Skin that lays out the header, items and footer of this drawer.
        return new NavigationDrawerSkin(this);
    }
    
    /**
     * Control for the top of the drawer that holds a title, a subtitle, a graphic and an action
     * handler, each in its own property.
     */
    public static final class Header extends Control {

       /**
         * Title property
         */
        private final StringProperty title = new SimpleStringProperty(this, "title");
        public final String getTitle() { return title.get(); }
        public final StringProperty titleProperty() { return this.title; }
        public final void setTitle(String title) { this.title.set(title); }

       /**
         * Subtitle property
         */
        private final StringProperty subtitle = new SimpleStringProperty(this, "subtitle");
        public final String getSubtitle() { return subtitle.get(); }
        public final StringProperty subtitleProperty() { return this.subtitle; }
        public final void setSubtitle(String subtitle) { this.subtitle.set(subtitle); }

       /**
         * Graphic property
         */
        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
        public final Node getGraphic() { return graphic.get(); }
        public final ObjectProperty<Node> graphicProperty() { return this.graphic; }
        public final void setGraphic(Node graphic) { this.graphic.set(graphic); }

       /**
         * OnAction
         */
        public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() { return onAction; }
        public final void setOnAction(EventHandler<ActionEvent> value) { onActionProperty().set(value); }
        public final EventHandler<ActionEvent> getOnAction() { return onActionProperty().get(); }
        /**
         * Declared after its accessors. This works because it is an instance field that is
         * initialized before any constructor body runs.
         */
        private ObjectProperty<EventHandler<ActionEvent>> onAction = new SimpleObjectProperty<>(this, "onAction");

        /**
         * Leaves the subtitle and graphic null by chaining to the three-argument constructor.
         */
        public Header(String title) { this(title, null); }
        public Header(String title, String subtitle) { this(title, subtitle, null); }
        public Header(String title, String subtitle, Node graphic) {
            // DEFAULT_STYLE_CLASS resolves to the outer class's "navigation-drawer", so a header
            // carries both that class and "header".
            getStyleClass().addAll(DEFAULT_STYLE_CLASS, "header");
            setTitle(title);
            setSubtitle(subtitle);
            setGraphic(graphic);
            DeviceSettings.dedicatedSetup(this);
        }

        @Override
        protected Skin<?> createDefaultSkin() {
            return new HeaderSkin(this);
        }
    }
    
    /**
     * Control for the bottom of the drawer with a title and a graphic. Unlike Header, it has no
     * action handler.
     */
    public static final class Footer extends Control {
        
        /**
         * Title property
         */
        private final StringProperty title = new SimpleStringProperty(this, "title");
        public final String getTitle() { return title.get(); }
        public final StringProperty titleProperty() { return this.title; }
        public final void setTitle(String title) { this.title.set(title); }

       /**
         * Graphic property
         */
        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
        public final Node getGraphic() { return graphic.get(); }
        public final ObjectProperty<Node> graphicProperty() { return this.graphic; }
        public final void setGraphic(Node graphic) { this.graphic.set(graphic); }
  
        public Footer(String title) { this(title, null); }
        public Footer(String title, Node graphic) {
            // Adds only "footer" and does not call DeviceSettings.dedicatedSetup, unlike Header
            // and the drawer.
            getStyleClass().addAll("footer");
            setTitle(title);
            setGraphic(graphic);
        }

        @Override
        protected Skin<?> createDefaultSkin() {
            return new FooterSkin(this);
        }
    }    

    /**
     * Selectable drawer entry with a title, a graphic, a selected flag and an autoClose flag that
     * defaults to true. Its selected flag is normally driven by the drawer's selectedItem
     * listener.
     */
    public static class Item extends Control {

        /**
         * Shadows the outer constant, so an item gets only the "item" style class.
         */
        private static final String DEFAULT_STYLE_CLASS = "item";
        private static final PseudoClass PSEUDO_CLASS_SELECTED = PseudoClass.getPseudoClass("selected");

       /**
         * Title property
         */
        private final StringProperty title = new SimpleStringProperty(this, "title");
        public final String getTitle() { return title.get(); }
        public final StringProperty titleProperty() { return this.title; }
        public final void setTitle(String title) { this.title.set(title); }

       /**
         * Graphic property
         */
        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
        public final Node getGraphic() { return graphic.get(); }
        public final ObjectProperty<Node> graphicProperty() { return this.graphic; }
        public final void setGraphic(Node graphic) { this.graphic.set(graphic); }
        
       /**
         * Selected property
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected") {
            // Runs on each invalidation, which after set means an actual change of the boolean
            // value.
            @Override
            protected void invalidated() {
                final boolean selected = get();
                // Toggles the :selected CSS pseudo-class and then tells accessibility clients that
                // the SELECTED attribute changed.
                pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, selected);
                notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTED);
            }
        };
        public final void setSelected(boolean value) { selectedProperty().set(value); }
        public final boolean isSelected() { return selected.get(); }
        public final BooleanProperty selectedProperty() { return selected; }

       /**
         * AutoClose property
         */
        private final BooleanProperty autoClose = new SimpleBooleanProperty(this, "autoClose", true);
        /**
         * Defaults to true; nothing in this class reads the flag.
         */
        public final BooleanProperty autoCloseProperty() { return autoClose; }
        public final boolean isAutoClose() { return autoClose.get(); }
        public final void setAutoClose(boolean value) { autoClose.set(value); }

        public Item(String title) { this(title, null); }
        public Item(String title, Node graphic) {
            getStyleClass().addAll(DEFAULT_STYLE_CLASS);
            setTitle(title);
            setGraphic(graphic);
        }
        
        @Override
        protected Skin<?> createDefaultSkin() {
            return new ItemSkin(this);
        }
    }

    /**
     * Item tied to a view name. When it becomes selected, it switches the application to that
     * view.
     */
    public static class ViewItem extends Item {

        /**
         * Required and fixed at construction; it is compared against the current view's name
         * during a switch.
         */
        private final String viewName;
        /**
         * Never null for instances made by these constructors, because a null argument is replaced
         * with USE.
         */
        private final ViewStackPolicy viewStackPolicy;

        /**
         * Delegates with a null policy, which the full constructor turns into USE.
         */
        public ViewItem(String title, String viewName) {
            this(title, viewName, (ViewStackPolicy) null);
        }        

        public ViewItem(String title, String viewName, ViewStackPolicy viewStackPolicy) {
            this(title, null, viewName, viewStackPolicy);
        }

        /**
         * Uses USE as the stack policy, because the null passed here is replaced in the full
         * constructor.
         */
        public ViewItem(String title, Node graphic, String viewName) {
            this(title, graphic, viewName, null);
        }

        public ViewItem(String title, Node graphic, String viewName, ViewStackPolicy viewStackPolicy) {
            super(title, graphic);

            // A null view name throws NullPointerException with this message, before any listener
            // is attached.
            this.viewName = Objects.requireNonNull(viewName, "view cannot be null");
            this.viewStackPolicy = viewStackPolicy == null ? ViewStackPolicy.USE : viewStackPolicy;

            // switch to this item's view, using the stack policy of the item of the current view
            selectedProperty().addListener((ChangeListener) (observable, oldValue, selected) -> {
                // Only the change to true acts; deselecting does nothing. The change normally
                // comes from the drawer's selectedItem listener.
                if ((Boolean) selected) {
                    // Falls back to USE when no view is shown or when no drawer item matches the
                    // current view.
                    ViewStackPolicy currentViewStackPolicy = ViewStackPolicy.USE;
                    if (AppManager.getInstance().getView() != null) {
                        String currentViewName = ViewTools.findViewName(AppManager.getInstance().getView());
                        // Scans the application's drawer, which need not be the drawer holding
                        // this item. Because of the break, the first ViewItem with a matching view
                        // name wins.
                        for (Node item: AppManager.getInstance().getDrawer().getItems()) {
                            if (item instanceof ViewItem && ((ViewItem)item).getViewName().equals(currentViewName)) {
                                // The policy comes from the item for the view being left, not from
                                // this item. For example, if the shown view is "home" and the
                                // drawer's "home" item has policy P, the switch uses P whatever
                                // policy this item has.
                                ViewStackPolicy itemViewStackPolicy = ((ViewItem) item).getViewStackPolicy();
                                if (itemViewStackPolicy != null) {
                                    currentViewStackPolicy = itemViewStackPolicy;
                                }
                                break;
                            }
                        }
                    }
                    // Asks the AppManager to switch to this item's view, passing the policy chosen
                    // from the view being left.
                    AppManager.getInstance().switchView(viewName, currentViewStackPolicy);
                }
            });
        }

        /**
         * This will return the name of the view related to this item
         *
         * @return the name of the view related with this item
         */
        public String getViewName() {
            return viewName;
        }

        /**
         * Return the {@link ViewStackPolicy} used when switching to the related view
         * @return the {@link ViewStackPolicy}
         */
        public ViewStackPolicy getViewStackPolicy() {
            // Never null for instances built by these constructors.
            return viewStackPolicy;
        }
    }
}
