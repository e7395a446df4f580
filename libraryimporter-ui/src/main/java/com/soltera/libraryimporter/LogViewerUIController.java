/*
 * Controller for a log view that follows the shared log file. startTail starts a daemon thread
 * running a commons-io Tailer, which checks the file every 1000 ms and passes lines to a
 * LogTailerListener bound to the text area. clearLog empties both the listener's view and the file
 * on disk, so it depends on startTail having created the listener first.
 */
package com.soltera.libraryimporter;

import com.soltera.uiutils.LogTailerListener;
import com.soltera.utils.SpacialUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

import org.apache.commons.io.input.Tailer;

public class LogViewerUIController implements Initializable {

    @FXML
    private TextArea taLog;
    private LogTailerListener listener;
    private Tailer tailer;
    private Thread logViewerThread;

    @Override
    public void initialize(URL url, final ResourceBundle rb) {
    }

    public void startTail() {
        Platform.runLater(() -> {
            try {
                // This guard means repeated calls start only one tailer thread.
                if (logViewerThread == null && listener == null) {
                    listener = new LogTailerListener(taLog);
                    tailer = new Tailer(SpacialUtils.logFile, listener, 1000L);
                    logViewerThread = new Thread(tailer, "LogViewer");
                    logViewerThread.setDaemon(true);
                    logViewerThread.start();
                }
            } catch (Exception ex) {
                // Resetting these lets a later startTail call try again, as long as the thread
                // field was never assigned.
                listener = null;
                tailer = null;
            }
        });
    }

    @FXML
    private void clearLog(ActionEvent event) {
        listener.clear();
        // Opening with append false truncates the log file to zero length. Nothing is written.
        try (FileWriter fw = new FileWriter(SpacialUtils.logFile, false)) {
            fw.flush();
        } catch (IOException ex) {
            Logger.getLogger(LogViewerUIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
