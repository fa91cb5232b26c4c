package com.gluonhq.charm.glisten.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * A sub class of Button class. It is used with BottomNavigation class used for displaying {@code BottomNavigationButton} items in a 
 * navigation bar placed at the bottom of this component. The button can be pseudo-classed as "selected".
 * For instance:
 * 
 * <pre><code>
 * import javafx.application.Application;
 * import javafx.scene.Scene;
 * import javafx.scene.control.Label;
 * import javafx.scene.layout.StackPane;
 * import javafx.stage.Stage;
 * import com.gluonhq.charm.glisten.control.BottomNavigation;
 * import com.gluonhq.charm.glisten.control.BottomNavigationButton;
 * 
 * public class BadgedBottomNavigationButton extends Application {
 * 	public void start(Stage primaryStage) {
 * 		BottomNavigation nav = new BottomNavigation();
 *      BottomNavigationButton button = new BottomNavigationButton("Search");
 *      button.setSelected(true);
 *      nav.getActionItems().addAll(
 *      		button,
 *      		new BottomNavigationButton("Me"));
 * 
 * 		StackPane sceneRoot = new StackPane();
 * 		sceneRoot.getChildren().add(nav);
 * 
 * 		primaryStage.setTitle("Bottom navigation button");
 * 		primaryStage.setScene(new Scene(sceneRoot, 250, 500));
 * 		primaryStage.show();
 *	}
 * }
 * </code></pre>
 * 
 * its associated CSS class can be styled. For instance using the following CSS:
 * 
 * <pre>{@code
 * .bottom-nav-button:selected {
 *		-fx-background-color: black;
 *	}
 *  
 * .bottom-nav-button:selected > .text {
 *		-fx-fill: red;
 *	}
 *  
 * .bottom-nav-button > .text {
 *		-fx-fill: orange;
 *	}
 * }</pre>
 * 
 * produce the following result
 * 
 * <p><img src="doc-files/BottomNavigationButton.png" alt="">
 */
public class BottomNavigationButton extends Button {
	
	/**
	 * One shared "selected" pseudo-class instance lets CSS rules like .bottom-nav-button:selected
	 * match every button.
	 */
	private static final PseudoClass PSEUDO_CLASS_SELECTED = 
			PseudoClass.getPseudoClass("selected"); 

	/**
	 * Create an empty {@code BottomNavigationButton}.
	 */
	public BottomNavigationButton() {
		this("");
	}

	/**
	 * Create an {@code BottomNavigationButton} using the given text label.
	 * 
	 * @param text label for the button
	 */
	public BottomNavigationButton(String text) {
		this(text, null);
	}
	
	/**
	 * Create an {@code BottomNavigationButton} using the given text label and image.
	 * 
	 * @param text label for the button
	 * @param graphic an image or other Node to use as a view
	 */
	public BottomNavigationButton(String text, Node graphic) {
		this(text, graphic, null);
	}
	
	/**
	 * Create an {@code BottomNavigationButton} using the given text label, image and 
	 * an {@code EventHandler} to process the button's click event.
	 * 
	 * @param text label for the button
	 * @param graphic an image or other Node to use as a view
	 * @param actionEventEventHandler the {@code EventHandler} to process the button's click event
	 */
	public BottomNavigationButton(String text, Node graphic, EventHandler<ActionEvent> actionEventEventHandler) {
		super(text, graphic);
		setOnAction(actionEventEventHandler);
		// Adds the class rather than replacing the style classes, so Button's own "button" class
		// stays in place.
		getStyleClass().add(DEFAULT_STYLE_CLASS);
	}
	
	/**
	 * This property indicates whether the button is selected and is pseudo-classed as "selected".
	 */
	private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected", false) {
		@Override protected void invalidated() {
			// Keeps the CSS pseudo-class in step with the property on every change, including
			// changes made through a binding.
			pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, get());
		}
	};
	/**
	 * This property indicates whether the button is selected and is pseudo-classed as "selected".
	 * @return the selected state property
	 */
	public final BooleanProperty selectedProperty() {
		return selected;
	}
	/**
	 * Check if the button is selected.
	 * @return true if the button is selected
	 */
	public final boolean isSelected() {
		return selected.get();
	}
	/**
	 * Define a value for the {@code selected} property.
	 * @param value the selected state
	 */
	public final void setSelected(boolean value) {
		selected.set(value);
	}
	
	@Override
	public void fire() {
		// The action handler runs before the button is marked selected, so during the event the
		// handler still sees the old selected state. Nothing in this class deselects the other
		// buttons.
		super.fire();
		setSelected(true);
	}
	
	/**
	 * A static final constant initialized with a literal is a compile-time constant, so it is
	 * usable in the constructor even though it is declared at the end of the class.
	 */
	private static final String DEFAULT_STYLE_CLASS = "bottom-nav-button";
}
