module com.soltera.libraryimporter.ui {
    requires javafx.graphics;
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.base;
    requires java.logging;
    requires java.prefs;
    requires com.soltera.libraryimporter.core;
    requires lizzy;
    requires com.google.gson;
    requires maven.artifact;
    requires org.apache.logging.log4j;
    requires org.apache.logging.log4j.core;
    requires org.apache.commons.io;
    requires org.apache.commons.cli;
    exports com.soltera.libraryimporter;
    exports com.soltera.javafx.control;
    exports com.soltera.uiutils;
    // FXMLLoader creates the controllers and sets their @FXML private fields by reflection, so
    // this package must stay open to javafx.fxml.
    opens com.soltera.libraryimporter to javafx.fxml;
}
