package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.control.skin.CharmListViewSkin;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeadersList;

import java.util.Comparator;
import java.util.function.Function;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * A CharmListView provides a scrollable area for displaying a list of cells. If
 * the list contains more items than can be displayed within the bounds of the
 * ListView, scrollbars will appear to provide location independent navigation
 * of elements.
 *
 * <p>The cell factory can be customized to provide an item based rendering (ie,
 * using the {@link ListCell} implementation), providing custom rendering for
 * each given item. A generic implementation is provided by the {@link
 * CharmListCell} class.
 *
 * <p>The {@link ListView} class is suitable for displaying large sets of data.
 * Internally, the ListView maintains nodes that hold the cell contents that are
 * visible, and nodes that are no longer visible are recycled for reuse by the
 * ListView to improve performance.
 *
 * <p>This CharmListView is similar to the ListView, but it is needed when adding
 * headers to the list. For example, to add the name initial as header:
 *
 * <pre><code>
 * import javafx.application.Application;
 * import javafx.scene.Scene;
 * import javafx.scene.layout.StackPane;
 * import javafx.stage.Stage;
 * import com.gluonhq.charm.glisten.control.CharmListCell;
 * import com.gluonhq.charm.glisten.control.CharmListView;
 * 
 * public class CharmListViewApp extends Application {
 *	
 * 	public static class Person {
 *		private final String name;
 *
 *		public Person(String name) {
 *			this.name = name;
 *		}
 *   
 * 		
 *		public String toString() {
 *			return name;
 *		}
 *	}
 *
 *
 * public void start(Stage primaryStage) {
 *		CharmListView<Person,String> charmListView = new CharmListView<>();
 *		charmListView.getItems().addAll(
 *			new Person("Brian-John"),
 *			new Person("Charlie-Joe"),
 *			new Person("Brian"),
 *			new Person("Charlie"),
 *			new Person("Xavi"),
 *			new Person("Maquina"),
 *			new Person("Joseph"),
 *			new Person("Anna"),
 *			new Person("Joe")
 * 		);
 *		charmListView.setHeadersFunction(
 *			(Person p) -> {
 *				int firstLetterLen = p.toString().indexOf('-') + 1;
 *				return p.toString().substring(0, firstLetterLen).toUpperCase();
 *			});
 *
 * 		StackPane sceneRoot = new StackPane();
 *		sceneRoot.getChildren().add(charmListView);
 *
 *		primaryStage.setTitle("CharmListView");
 *		primaryStage.setScene(new Scene(sceneRoot, 250, 500));
 *		primaryStage.show();
 *	}
 * }
 * </code></pre>
 *
 * producing the next result:
 *
 * <p><img src="doc-files/CharmListView.png" alt="">
 *
 * <p>An optional placeholder node can be set, to display when the ListView
 * is empty:
 * 
 *<pre><code>
 * CharmListView<Person,String> charmListView = new CharmListView<>();
 * 	...
 * Label ph = new Label("No Elements to Display");
 * ph.setAlignment(Pos.CENTER);
 * charmListView.setPlaceholder(ph);
 * </code></pre>
 */
@DefaultProperty("items")
public class CharmListView<T, K extends Comparable> extends Control {

    private HeadersList<T, K> headerList;

    private ListProperty<T> items;

    private ObjectProperty<Function<? super T, K>> headersFunction;

    private ObjectProperty<Comparator<? super T>> comparator;

    private ObjectProperty<Comparator<? super K>> headersComparator;
    
    /**
     * Creates a default {@code CharmListView} instance with an empty items list.
     */
    public CharmListView() {
        this(FXCollections.observableArrayList());
    }

    /**
     * Creates a {@code CharmListView} instance with the provided items list.
     * @param list an ObservableList of model objects that represents all the content contained in this CharmListView
     */
    public CharmListView(ObservableList<T> list) {
        itemsProperty().set(list);
        getStyleClass().add("charm-list-view");
    }

    /**
     * The list containing the headers of the CharmListView
     * 
     * @return the headerList
     */
    public final ObservableList<T> getHeadersList() {
        return headerList;
    }

    /**
     * Returns the list of items shown by this CharmListView.
     * @return the items list
     */
    public final ObservableList<T> getItems() {
        return itemsProperty().get();
    }

    /**
     * Sets the instance of the {@link ObservableList} instance that will be used in the {@link CharmListView}
     * @param value The observableList instance that will be used
     */
    public final void setItems(ObservableList<T> value) {
        itemsProperty().set(value);
    }

    /**
     * A property that allows a developer to set a collection of {@link Object}s
     * to be used within the list view.
     *
     * @return a property representing the collection of {@link Object}s to be
     * used within the list view.
     */
    public final ListProperty<T> itemsProperty() {
        if (items == null) {
            items = new SimpleListProperty<T>(this, "items") {
                @Override
                protected void invalidated() {
                    // Every change of the items list rebuilds headerList over a new SortedList, so
                    // any reference taken earlier from getHeadersList() goes stale. This listener
                    // runs inside the constructor, which is why headerList is never null after
                    // construction.
                    headerList = new HeadersList(new SortedList(items.get(), getBundledComparator()), getHeadersFunction());
                }
            };
        }
        return items;
    }

    /**
     * A property that allows a developer to set a function to filter the list of items for
     * headers.
     *
     * @return A property representing the filter function for headers. It can be {@code null}
     */
    public final ObjectProperty<Function<? super T, K>> headersFunctionProperty() {
        if (headersFunction == null) {
            headersFunction = new SimpleObjectProperty<Function<? super T, K>>(this, "function") {
                @Override
                protected void invalidated() {
                    // items.get() is read here, so the items property must already exist. The
                    // constructor sets items before any other property can be created.
                    headerList = new HeadersList(new SortedList(items.get(), getBundledComparator()), getHeadersFunction());
                }
            };
        }
        return headersFunction;
    }

    /**
     * @return the headersFunction
     */
    public final Function<? super T, K> getHeadersFunction() {
        return headersFunction == null ? null : headersFunction.get();
    }

    /**
     * Sets a function to filter the list of items for headers.
     *
     * @param function The function to elect headers among the elements of the items list
     */
    public final void setHeadersFunction(Function<? super T, K> function) {
        headersFunctionProperty().set(function);
    }

    /**
     * This property defines the comparator which will be used to sort the list
     * of items. If Headers are set, then the comparator will be used exclusively
     * over the items in each header, but not among different headers.
     *
     * @return the comparator property
     */
    public final ObjectProperty<Comparator<? super T>> comparatorProperty() {
        if (comparator == null) {
            comparator = new SimpleObjectProperty<Comparator<? super T>>(this, "comparator") {
                @Override
                protected void invalidated() {
                    headerList = new HeadersList(new SortedList(items.get(), getBundledComparator()), getHeadersFunction());
                }
            };
        }
        return comparator;
    }

    /**
     * Returns the comparator which will be used to sort the list
     * of items. If Headers are set, then the comparator will be used exclusively
     * over the items in each header, but not among different headers.
     *
     * @return the comparator
     */
    public final Comparator<? super T> getComparator() {
        return comparator == null ? null : comparator.get();
    }

    /**
     * Sets the comparator which will be used to sort the list
     * of items. If Headers are set, then the comparator will be used exclusively 
     * over the items in each header, but not among different headers.
     *
     * @param comparator the comparator for the items
     */
    public final void setComparator(Comparator<? super T> comparator) {
        comparatorProperty().set(comparator);
    }

    /**
     * This property defines the comparator which will be used to sort the list
     * of headers. Headers are the keys of the items map of headers.
     * @return the headersComparator property
     */
    public final ObjectProperty<Comparator<? super K>> headersComparatorProperty() {
        if (headersComparator == null) {
            headersComparator = new SimpleObjectProperty<Comparator<? super K>>(this, "headersComparator") {
                @Override
                protected void invalidated() {
                    headerList = new HeadersList(new SortedList(items.get(), getBundledComparator()), getHeadersFunction());
                }
            };
        }
        return headersComparator;
    }

    /**
     * Returns the comparator which will be used to sort the list
     * of headers. Headers are the keys of the items map of headers.
     * @return the headers comparator
     */
    public final Comparator<? super K> getHeaderComparator() {
        return headersComparator == null ? null : headersComparator.get();
    }

    /**
     * Sets the comparator which will be used to sort the headers
     * @param headerComparator the comparator for the headers
     */
    public final void setHeaderComparator(Comparator<? super K> headerComparator) {
        headersComparatorProperty().set(headerComparator);
    }

    private Comparator<? super T> getBundledComparator() {
        if (getHeadersFunction() == null) {
            return getComparator();
        } else {
            return (final T item1, final T item2) -> {
                if (getHeadersFunction() == null) {
                    if (getComparator() != null) {
                        return getComparator().compare(item1, item2);
                    } else {
                        return 0;
                    }
                }
                final K key1 = getHeadersFunction().apply(item1);
                final K key2 = getHeadersFunction().apply(item2);
                if (key1 == null || key2 == null) {
                    if (getComparator() != null) {
                        return getComparator().compare(item1, item2);
                    } else {
                        return 0;
                    }
                }
                if (getHeaderComparator() != null) {
                    if (getComparator() == null || getHeaderComparator().compare(key1, key2) != 0) {
                        return getHeaderComparator().compare(key1, key2);
                    } else {
                        return getComparator().compare(item1, item2);
                    }
                } else {
                    if (getComparator() == null || key1.compareTo(key2) != 0) {
                        return ((Comparable) key1).compareTo(key2);
                    } else {
                        return getComparator().compare(item1, item2);
                    }
                }
            };
        }
    }

    private final ObjectProperty<StringConverter<K>> converter = new SimpleObjectProperty<>(this, "converter");
    
    public final ObjectProperty<StringConverter<K>> converterProperty() {
        return converter;
    }

    /**
     * Sets a {@link StringConverter} to be used to display item headers.
     * @param value The converter to be used
     */
    public final void setConverter(StringConverter<K> value) {
        converterProperty().set(value);
    }

    /**
     * Returns the {@link StringConverter} that has been set on this {@link CharmListView} for display
     * of headers. If none is set, this returns null.
     * @return The converter.
     */
    public final StringConverter<K> getConverter() {
        return converterProperty().get();
    }

    private ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellFactory;
    
    private ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> headerCellFactory;
    
    /**
     * Sets a new cell factory to use in the CharmListView.
     *
     * @param value A {@link Callback} that will return an {@link CharmListCell}
     * instance to be used to render a single row in the CharmListView.
     */
    public final void setCellFactory(Callback<CharmListView<T, K>, CharmListCell<T>> value) {
        cellFactoryProperty().set(value);
    }

    /**
     * Returns the current cell factory.
     *
     * @return A {@link Callback} that will return an Cell instance to be used
     * to render a single row in the CharmListView.
     */
    public final Callback<CharmListView<T, K>, CharmListCell<T>> getCellFactory() {
        return cellFactory == null ? null : cellFactory.get();
    }

    /**
     * Property representing the cell factory, responsible for
     * generating cells for the table.
     *
     * <p>Refer to the {@link CharmListCell} class documentation for
     * more detail.
     *
     * @return the property representing the cell factory
     */
    public final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellFactoryProperty() {
        if (cellFactory == null) {
            cellFactory = new SimpleObjectProperty<>(this, "cellFactory");
        }
        return cellFactory;
    }

    /**
     * Sets the cell factory that will be responsible for
     * generating header cells for the table.
     *
     * <p>Refer to the {@link CharmListCell} class documentation for
     * more detail.
     *
     * @param value The cell factory that will be responsible for
     * generating header cells for the table.
     */
    public final void setHeaderCellFactory(Callback<CharmListView<T, K>, CharmListCell<T>> value) {
        cellHeaderFactoryProperty().set(value);
    }

    /**
     * Returns the cell factory that has been set.
     * @return The cell factory for headers.
     */
    public final Callback<CharmListView<T, K>, CharmListCell<T>> getHeaderCellFactory() {
        return headerCellFactory == null ? null : headerCellFactory.get();
    }

    /**
     * The header cell factory being used by this CharmListView control.
     *
     *  @return The cell factory for headers.
     */
    public final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellHeaderFactoryProperty() {
        if (headerCellFactory == null) {
            headerCellFactory = new SimpleObjectProperty<>(this, "headerCellFactory");
        }
        return headerCellFactory;
    }

    private BooleanProperty floatingHeaderVisible;
    
    /**
     * Sets the visibility of the floating header indicating what group the
     * first visible list item belongs to. The default is true,
     *
     * @param visible true to show the floating header
     */
    public final void setFloatingHeaderVisible(boolean visible) {
        floatingHeaderVisibleProperty().set(visible);
    }

    /**
     * Return the visibility of the floating header
     *
     * @return true if the floating header is visible, false if not
     */
    public final boolean isFloatingHeaderVisible() {
        // Reports true without creating the property, which matches the property's default of
        // true.
        return floatingHeaderVisible == null ? true : floatingHeaderVisibleProperty().get();
    }

    /**
     * Define a BooleanProperty to set or change the visibility of the floating 
     * header indicating what group the first visible list item belongs to. 
     * The default is true,
     * @return the floatingHeaderVisible property
     */
    public final BooleanProperty floatingHeaderVisibleProperty() {
        if (floatingHeaderVisible == null) {
            floatingHeaderVisible = new SimpleBooleanProperty(this, "floatingHeaderVisible", true);
        }
        return floatingHeaderVisible;
    }

    private ObjectProperty<Node> placeholder;

    /**
     * The property representing the placeholder node that will be shown when the list
     * view has no child.
     * @return The property pointing to the Node that will be shown if the list view has no child.
     */
    public final ObjectProperty<Node> placeholderProperty() {
        if (placeholder == null) {
            placeholder = new SimpleObjectProperty<>(this, "placeholder");
        }
        return placeholder;
    }

    /**
     * Sets a placeholder node to be shown when the list has no items.
     * @param value The node to show if the list has no items in it.
     */
    public final void setPlaceholder(Node value) {
        placeholderProperty().set(value);
    }

    /**
     * Returns the placeholder node if it has been set. Otherwise returns null.
     * @return A node that the list view will display if there are no items in it.
     */
    public final Node getPlaceholder() {
        return placeholder == null ? null : placeholder.get();
    }

    private final ObjectProperty<EventHandler<ActionEvent>> onPullToRefresh = new SimpleObjectProperty<>(this, "swipeRefresh");
    
    /**
     * A property that will be fired when the user performs a pull to refresh gesture, if this property
     * is null, this gesture will not be allowed in the UI.
     * @return the pull to refresh event handler
     */
    public final ObjectProperty<EventHandler<ActionEvent>> onPullToRefreshProperty() {
        return onPullToRefresh;
    }

    /**
     * Defines an event handler that fires when the user performs a pull to refresh gesture.
     * @param eventHandler which fires when pulled over a threshold value.
     */
    public final void setOnPullToRefresh(EventHandler<ActionEvent> eventHandler) {
        onPullToRefresh.set(eventHandler);
    }

    /**
     * Returns the current pull to refresh event handler.
     * @return the current pull to refresh event handler.
     */
    public final EventHandler<ActionEvent> getOnPullToRefresh() {
        return onPullToRefresh.get();
    }
    
    private final BooleanProperty refreshIndicatorVisible;
    /**
     * Defines whether refresh indicator is currently visible
     * @return the refreshIndicatorVisible property
     */
    public final BooleanProperty refreshIndicatorVisibleProperty() {
        return refreshIndicatorVisible;
    }

    public final void setRefreshIndicatorVisible(boolean value) {
        refreshIndicatorVisible.set(value);
    }

    public final boolean isRefreshIndicatorVisible() {
        return refreshIndicatorVisible.get();
    }

    {
        // The initializer runs before the constructor body, so the property exists before
        // itemsProperty().set fires the first invalidation.
        refreshIndicatorVisible = new SimpleBooleanProperty(this, "refreshIndicatorVisible", false);
    }
    
    
    
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>(this, "selectedItem");

    /**
     * The currently selected item
     *
     * @return the selected item
     */
    public final ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    /**
     * return the current selected item
     *
     * @return the selected item
     */
    public final T getSelectedItem() {
        return selectedItem.get();
    }

    /**
     * Set the selected item. If the CharmListView control is based on headers,
     * then the property representing the selected item contains the item, not
     * its header.
     *
     * @param value the selected item
     */
    public final void setSelectedItem(T value) {
        selectedItem.set(value);
    }
    
    /**
     * Scroll the CharmListView so that the given object is visible
     * @param object the object that should be visible
     */
    public void scrollTo(T object) {
        Skin<?> skin = getSkin();
        if (getHeadersList() != null && (skin instanceof CharmListViewSkin)) {
            int idx = getHeadersList().indexOf(object);
            if (isFloatingHeaderVisible()) {
                // With the floating header visible, the target index is stepped back by one so the
                // row above the item is shown; index 0 stays 0. Items not found (-1) are skipped.
                if (idx >= 0) {
                    ((CharmListViewSkin) skin).scrollTo(Math.max(idx - 1, 0));
                }
            } else if (idx >= 0) {
                ((CharmListViewSkin) skin).scrollTo(idx);
            }
        }
    }

    /**
     * Scroll the CharmListView so that the object at the given index is visible
     * @param index the index of the item that should be visible
     */
    public void scrollTo(int index) {
        // Returns without scrolling for an out-of-range index or a list not yet created. The index
        // counts into the unsorted items list, not into the headers list.
        if (items == null || index < 0 || items.size() <= index) {
            return;
        }
        scrollTo(items.get(index));
    }

    /**
     * Scroll the CharmListView so that the header that contains the object is visible
     * @param object the object that pertains to the header that should be visible
     */
    public void scrollToHeader(T object) {
        Skin<?> skin = getSkin();
        if (getHeadersList() != null && (skin instanceof CharmListViewSkin)) {
            int idx = getHeadersList().indexOf(object);
            // headerList is read here in place of the getter, and only after the null check on
            // getHeadersList(). previousSetBit finds the header row at or before the item. If the
            // item is missing, idx is -1, and BitSet.previousSetBit(-1) returns -1, so nothing
            // scrolls.
            int previousSetBit = headerList.getHeadersIndex().previousSetBit(idx);
            if (previousSetBit >= 0) {
                ((CharmListViewSkin) skin).scrollTo(previousSetBit);
            }
        }
    }

    /**
     * Returns the String conversion of the header of the given item, using the
     * converter if one is set, or an empty string if there is no headers
     * function, no item or no header.
     * @param object the item
     * @return the string value of the header of the item
     */
    public String toString(T object){
        if (getHeadersFunction() == null || object == null) {
            return "";
        }
        K key = getHeadersFunction().apply(object);
        if (key == null) {
            return "";
        }
        if (getConverter() != null) {
            return getConverter().toString(key);
        } else {
            return key.toString();
        }
    }
    
    /**
     * The CharmListView is commonly based on a filter and a comparator.
     * This is a utility method to make the CharmListView refresh its list,
     * assuming that an internal property of the filter or comparator has changed.
     */
    public void refresh() {
        // Only a flag is put in the control's properties map. Any rebuild of the list is left to
        // whoever reads the RECREATE key.
        getProperties().put(CharmListViewSkin.RECREATE, true);
    }
    
    @Override
    protected Skin<?> createDefaultSkin() {
        return new CharmListViewSkin<T, K>(this);
    }
}
