/*
 * JavaFX entry point: it sets up logging, gets a version notification message, loads the main
 * window from FXML with its stylesheet, and shows it. A non-empty message is passed to the FXML
 * controller before the window appears, and closing the window ends the whole JVM.
 */
package com.soltera.libraryimporter;

import com.soltera.utils.SpacialUtils;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class LibraryImporterUI extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        SpacialUtils.setupLogging("ImportUtil-UI", null);
        // An empty result means there is nothing to show, so the controller is only told when the
        // string is non-empty.
        final String notificationMessage = SpacialUtils.compareVersion(false);

        Platform.setImplicitExit(true);

        stage.setOnCloseRequest(e -> {
            Platform.exit();
            // System.exit stops the JVM even if non-daemon threads are still running after the
            // window closes.
            System.exit(0);
        });
        stage.setTitle("Library Import Utility");
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/LibraryImporterUI.fxml"));
        final Parent root = loader.load();
        if (!notificationMessage.isEmpty()) {
            // The controller only exists after load() has run above.
            final LibraryImporterUIController libraryImporterUIController = loader.getController();
            libraryImporterUIController.setNotificationMessage(notificationMessage);
        }
        stage.setResizable(true);
        final Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        stage.setScene(scene);
        stage.show();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }

}
