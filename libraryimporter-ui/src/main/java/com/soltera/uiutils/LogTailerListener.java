package com.soltera.uiutils;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.apache.commons.io.input.TailerListenerAdapter;

/**
 * Simple implementation of a log TailerListener listener. Useful for plotting
 * logs to text areas.
 */
public class LogTailerListener extends TailerListenerAdapter {

    private TextArea textArea;

    /**
     * Creates log tailer listener for a given {@code TextArea}.
     *
     * @param textArea target text area that the log should print to.
     */
    public LogTailerListener(TextArea textArea) {
        this.textArea = textArea;
    }

    /**
     * The tailer calls this from its own thread. runLater moves the append onto the JavaFX
     * application thread, and null lines are dropped there.
     */
    @Override
    public void handle(String line) {
        Platform.runLater(
                () -> {
                    if (textArea != null && line != null) {
                        textArea.appendText(line + "\n");
                    }
                });
    }

    /**
     * Clear text area.
     */
    public void clear() {
        // Not posted through runLater, so call it on the JavaFX application thread.
        if (textArea != null) {
            textArea.clear();
        }
    }
}
