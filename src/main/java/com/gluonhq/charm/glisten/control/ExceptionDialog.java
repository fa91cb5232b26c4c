/*
 * Reports an exception in a dialog: an optional graphic on the left, the intro text and the
 * exception message stacked beside it, and below them a read-only text area holding the full stack
 * trace. Setting the exception property writes its message into the message label and its printed
 * stack trace into the text area. The intro text property copies each new value into its label in
 * the same way. Changing the graphic property replaces the graphic container's child, and the
 * constructor installs a styled default graphic plus a default title and intro text.
 */
package com.gluonhq.charm.glisten.control;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A dialog that shows an intro text, the message of an exception and its
 * stack trace.
 */
public class ExceptionDialog extends Dialog {

    // --- Fields
    private Label introText = new Label();
    private Label exceptionMessage = new Label();
    private javafx.scene.control.TextArea textArea = new javafx.scene.control.TextArea();
    private final BorderPane exceptionMessageArea = new BorderPane();
    private final Region defaultGraphic = new Region();
    private StackPane graphicContainer = new StackPane();

    // --- Constructors
    public ExceptionDialog() {
        super(true);

        // Read-only so the user can select and copy the trace but not alter it.
        textArea.setEditable(false);
        VBox messageContainer = new VBox();
        messageContainer.getChildren().addAll(introText, exceptionMessage);
        exceptionMessageArea.setCenter(messageContainer);
        exceptionMessageArea.setLeft(graphicContainer);

        VBox mainContainer = new VBox();
        mainContainer.getChildren().addAll(exceptionMessageArea, textArea);
        // The trace area takes any extra vertical space, keeping the message area at its preferred
        // height.
        VBox.setVgrow(textArea, Priority.ALWAYS);
        mainContainer.getStyleClass().add("exception-dialog-content");

        defaultGraphic.getStyleClass().add("graphic");
        graphicContainer.getStyleClass().add("graphic-container");
        messageContainer.getStyleClass().add("message-container");
        textArea.getStyleClass().add("stacktrace-text");

        introText.setWrapText(true);
        exceptionMessage.setWrapText(true);
        // The listener is added before the default graphic is set, so that first value already
        // reaches the container; in the reverse order the container would stay empty until the
        // graphic changed again.
        graphicProperty().addListener(observable ->
                graphicContainer.getChildren().setAll(getGraphic()));
        setGraphic(defaultGraphic);

        setContent(mainContainer);
        // Going through the property triggers its invalidation, which is what puts the text into
        // the label.
        setIntroText("Unhandled exception occurred in your application.");
        setTitle(new Label("Exception"));
    }

    // --- exception
    /**
     * The exception to report.
     */
    public final ObjectProperty<Exception> exceptionProperty() { return exception; }
    public final void setException(Exception ex) {
        exception.set(ex);
    }
    public final Exception getException() {
        return exception.get();
    }
    private final ObjectProperty<Exception> exception = new SimpleObjectProperty<Exception>(this, "exception") {
        @Override
        protected void invalidated() {
            // An exception created without a message yields null here, which leaves the label
            // blank.
            exceptionMessage.setText(get().getMessage());

            // printStackTrace writes into the StringWriter, so the whole trace, including any
            // causes, becomes one string for the text area.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            get().printStackTrace(pw);
            textArea.setText(sw.toString());
        }
    };

    // --- introText
    /**
     * The header text to show to the user, above the exception.
     */
    public final StringProperty introTextProperty() { return introTextProperty; }
    public final void setIntroText(String text) {
        introTextProperty.set(text);
    }
    public final String getIntroText() {
        return introTextProperty.get();
    }
    private final StringProperty introTextProperty = new SimpleStringProperty(this, "introText") {
        @Override protected void invalidated() {
            introText.setText(get());
        }
    };
}
