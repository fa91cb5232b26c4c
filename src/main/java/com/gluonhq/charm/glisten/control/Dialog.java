package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.AppManager;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A dialog with a title, content and buttons. It shows on the glass pane over the view, or, when
 * made fullscreen, as a view of its own with the title and buttons in the app bar. Its result is
 * set by its buttons; showAndWait returns it once the dialog is hidden.
 */
public class Dialog<T> {

    private static int count;

    /**
     * The dialog's root: the title at the top, the content in a container at the centre and
     * the buttons at the bottom.
     */
    protected final BorderPane rootNode = new BorderPane();
    private final VBox container = new VBox();
    private final HBox buttonBar = new HBox();
    private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();
    private final boolean fullscreen;
    private DialogView dialogView;
    private FullScreenDialogView fullScreenView;
    private boolean waiting;

    public Dialog() {
        this(false);
    }

    /**
     * @param fullscreen true shows the dialog as a view of its own
     */
    public Dialog(boolean fullscreen) {
        this.fullscreen = fullscreen;
        rootNode.getStyleClass().add("dialog");
        container.getStyleClass().add("container");
        buttonBar.getStyleClass().add("dialog-button-bar");
        rootNode.setCenter(container);
        rootNode.setBottom(buttonBar);
        buttons.addListener((ListChangeListener<ButtonBase>) c -> buttonBar.getChildren().setAll(buttons));
    }

    private final ObjectProperty<Node> title = new SimpleObjectProperty<>(this, "title") {
        @Override
        protected void invalidated() {
            rootNode.setTop(get());
        }
    };
    public final ObjectProperty<Node> titleProperty() { return title; }
    public final Node getTitle() { return title.get(); }
    public final void setTitle(Node value) { title.set(value); }

    private final ObjectProperty<Node> content = new SimpleObjectProperty<>(this, "content") {
        @Override
        protected void invalidated() {
            if (get() == null) {
                container.getChildren().clear();
            } else {
                container.getChildren().setAll(get());
            }
        }
    };
    public final ObjectProperty<Node> contentProperty() { return content; }
    public final Node getContent() { return content.get(); }
    public final void setContent(Node value) { content.set(value); }

    private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");
    public final ObjectProperty<Node> graphicProperty() { return graphic; }
    public final Node getGraphic() { return graphic.get(); }
    public final void setGraphic(Node value) { graphic.set(value); }

    /** True lets a press outside the dialog hide it. */
    private final BooleanProperty autoHide = new SimpleBooleanProperty(this, "autoHide", true);
    public final BooleanProperty autoHideProperty() { return autoHide; }
    public final boolean isAutoHide() { return autoHide.get(); }
    public final void setAutoHide(boolean value) { autoHide.set(value); }

    private final ObjectProperty<T> result = new SimpleObjectProperty<>(this, "result");
    public final ObjectProperty<T> resultProperty() { return result; }
    public final T getResult() { return result.get(); }
    public final void setResult(T value) { result.set(value); }

    public final ObservableList<ButtonBase> getButtons() {
        return buttons;
    }

    public final boolean isShowing() {
        return fullscreen ? fullScreenView != null : dialogView != null && dialogView.isShowing();
    }

    /**
     * Shows the dialog, with no result yet.
     */
    public void show() {
        if (isShowing()) {
            return;
        }
        setResult(null);
        AppManager appManager = AppManager.getInstance();
        if (fullscreen) {
            FullScreenDialogView view = new FullScreenDialogView("dialog-" + (++count));
            view.setTitle(getTitle());
            view.setContent(getContent());
            view.getButtons().setAll(buttons);
            view.setOnCloseButtonPressed(e -> hide());
            view.addEventHandler(LifecycleEvent.HIDDEN, e -> {
                appManager.removeViewFactory(view.getName());
                fullScreenView = null;
                hidden();
            });
            fullScreenView = view;
            appManager.addViewFactory(view.getName(), () -> view);
            appManager.switchView(view.getName());
        } else {
            if (dialogView == null) {
                dialogView = new DialogView(rootNode, this);
                dialogView.addEventHandler(LifecycleEvent.HIDDEN, e -> hidden());
            }
            dialogView.show();
        }
    }

    /**
     * Shows the dialog and waits, handling events meanwhile, until it is hidden.
     *
     * @return the result set while it showed, or empty if none was
     */
    public Optional<T> showAndWait() {
        show();
        if (isShowing()) {
            waiting = true;
            Platform.enterNestedEventLoop(this);
        }
        return Optional.ofNullable(getResult());
    }

    public void hide() {
        if (fullscreen) {
            if (fullScreenView != null && AppManager.getInstance().getView() == fullScreenView) {
                AppManager.getInstance().switchToPreviousView();
            }
        } else if (dialogView != null) {
            dialogView.hide();
        }
    }

    private void hidden() {
        if (waiting) {
            waiting = false;
            Platform.exitNestedEventLoop(this, null);
        }
    }
}
