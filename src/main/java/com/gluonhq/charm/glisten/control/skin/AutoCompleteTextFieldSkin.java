/*
 * Adds an auto-complete popup below the text field. In automatic mode, each text change restarts a
 * pause of the completer wait duration, and the end of that pause calls control.search().
 * ON_SEARCH events run the completer on a daemon thread, and on success the popup is filled with
 * one node per result. Pressing a result writes its text into the field, stores the result under
 * SET_VALUE in the control's properties, and hides the popup. isSelection is true only during that
 * write, so the text change it causes neither restarts the pause nor triggers a search.
 */
package com.gluonhq.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.AutoCompleteTextField;
import com.gluonhq.charm.glisten.layout.layer.PopupView;

import java.util.Collections;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * A simple extension of a text field skin that shows an auto-complete popup
 * with a list of options found for the text the user is typing.
 */
public class AutoCompleteTextFieldSkin<T> extends TextFieldSkin {

    /**
     * Key in the control's properties map under which the chosen result object is stored.
     */
    public static final String SET_VALUE = "setValue";
    
    /**
     * User-data marker; result nodes carrying it get horizontal padding aligned with the text.
     */
    public static final String DEFAULT_RESULT_NODE_FACTORY = "defaultResultNodeFactory";
    
    private final PopupView autoCompletePopup;
    private final VBox autoCompleteContent;
    /**
     * True only while a result's mouse-press handler is setting the text.
     */
    private boolean isSelection;

    /**
     * Creates a new AutoCompleteTextFieldSkin object
     * @param control the TextField for which this is the skin
     */
    public AutoCompleteTextFieldSkin(final AutoCompleteTextField control) {
        super(control);
        
        // The wait duration is read once, when the skin is constructed.
        PauseTransition waitTransition = new PauseTransition(control.getCompleterWaitDuration());
        waitTransition.setOnFinished( event -> control.search());
        
        autoCompleteContent = new VBox();
        autoCompleteContent.getStyleClass().add("popup-content");
        autoCompletePopup = new PopupView(control, autoCompleteContent) {
            @Override protected boolean useContentSize() {
                return false;
            }
        };

        autoCompletePopup.getStyleClass().add("auto-complete-popup");
        
        autoCompletePopup.setOnShown( e -> {
            // Hides right after showing when the text is empty or the field is unfocused, for
            // example when results arrive after the user has cleared the field.
            if (innerTextControl.getText().isEmpty() || ! innerTextControl.isFocused()) {
                autoCompletePopup.hide();
            } 
        });

        // The text set by choosing a result starts no new search.
        innerTextControl.textProperty().addListener( (obs, ov, nv) -> {
            if (control.getCompleterMode() == AutoCompleteTextField.CompleterMode.SEARCH_AUTOMATICALLY && ! isSelection) {
                // Restarting from the start puts off the search until typing has paused for the
                // whole wait duration.
                waitTransition.playFromStart();
            }
        });        

        innerTextControl.focusedProperty().addListener((obs,ov,nv) -> {
            if (! nv) {
                autoCompletePopup.hide();
            }
        });

        control.addEventHandler(AutoCompleteTextField.AutoCompleteEvent.ON_SEARCH, event -> {
            if (! isSelection) {
                onSearch();
            }
        });
    }
    
    private void onSearch() {
        AutoCompleteTextField<T> textField = (AutoCompleteTextField<T>) control;
        Task<List<T>> task = new Task<List<T>>() {
            @Override protected List<T> call() {
                // Runs on the background thread; empty text yields an empty list, which hides the
                // popup.
                if (textField.getText().isEmpty()) {
                    return Collections.emptyList();
                }
                return textField.getCompleter().apply(textField.getText());
            }
        }; 
        // Task delivers onSucceeded on the JavaFX application thread, so the popup can be changed
        // here.
        task.setOnSucceeded(event -> {
            if (task.getValue().isEmpty()) {
                autoCompletePopup.hide();
            } else {
                showAutoComplete(textField, task.getValue());
            }
        });
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive if a completer call is still running.
        thread.setDaemon(true);
        thread.start();
        
    }
    
    private void showAutoComplete(AutoCompleteTextField<T> textField, List<T> results) {
        autoCompleteContent.getChildren().clear();
        // The popup is offset down by the field's preferred height and takes the field's width.
        double width = control.getBoundsInLocal().getWidth();
        double height = control.prefHeight(width);
        autoCompletePopup.setVerticalOffset(height);
        autoCompletePopup.setPrefWidth(width);
        for (T result: results) {
            Node node = textField.getResultNodeFactory().apply(result); 
            
            if (DEFAULT_RESULT_NODE_FACTORY.equals(node.getUserData())) {
                Insets textFieldPadding = innerTextControl.getPadding();
                // Shifts the text by one pixel relative to the field's padding; for example, a
                // right padding of 10 and a left padding of 12 give "-fx-padding: 0 9.0 0 13.0;".
                node.setStyle("-fx-padding: 0 " + (textFieldPadding.getRight() - 1) + " 0 " + (textFieldPadding.getLeft() + 1) + ";");
            }
            
            node.setOnMousePressed(event -> {
                isSelection = true;
                StringConverter<T> converter = textField.getConverter();
                // Without a converter, the result's toString() becomes the field text.
                textField.setText(converter == null ? result.toString() : converter.toString(result));
                textField.getProperties().put(SET_VALUE, result);
                autoCompletePopup.hide();
                isSelection = false;
            });
            autoCompleteContent.getChildren().add(node);
        }
        autoCompletePopup.show();
    }

    @Override
    protected double computePrefWidth(final double height, final double topInset,
            final double rightInset, final double bottomInset, final double leftInset) {
        // The preferred width comes from the inner text control alone, plus the insets.
        return leftInset + innerTextControl.prefWidth(-1) + rightInset;
    }
}
