/*
 * A table cell that shows a button in each filled row and, when clicked, passes that row's item
 * from the table's item list to the given function. The static factory wraps the constructor as a
 * column cell factory, so each cell the table creates gets its own button. If a graphic resource
 * path is given, the icon is loaded later on the FX thread and the button is then fixed at 20 by
 * 20.
 */
package com.soltera.javafx.control;

import com.soltera.libraryimporter.LibraryImporterUIController;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

public class ActionButtonTableCell<S> extends TableCell<S, Button> {

    private final Button actionButton;

    public ActionButtonTableCell(final String label, final String graphicResource, final Function<S, S> function) {
        super();
        this.getStyleClass().add("action-button-table-cell");
        this.actionButton = new Button(label);
        // The function's return value is discarded. The row item is looked up at click time, so
        // after the table reuses the cell for another row the click acts on that new row.
        this.actionButton.setOnAction((ActionEvent e) -> {
            function.apply(getCurrentItem());
        });
        this.actionButton.setMaxWidth(Double.MAX_VALUE);
        if (graphicResource != null && !graphicResource.isEmpty()) {
            // Loading the icon and resizing run later on the FX application thread. The fixed
            // 20x20 size replaces the unlimited max width set above only when a graphic path is
            // given.
            Platform.runLater(() -> {
                try (final InputStream input = ActionButtonTableCell.this.getClass().getResourceAsStream(graphicResource)) {
                    final Image image = new Image(input, 16, 16, true, true);
                    final ImageView imageView = new ImageView(image);
                    this.actionButton.setGraphic(imageView);
                } catch (IOException ex) {
                    Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, null, ex);
                }
                this.actionButton.setMaxHeight(20);
                this.actionButton.setMinHeight(20);
                this.actionButton.setMaxWidth(20);
                this.actionButton.setMinWidth(20);
            });
        }
    }

    public S getCurrentItem() {
        // The item comes from the table's items at this cell's row index, not from the Button
        // value the cell holds.
        return getTableView().getItems().get(getIndex());
    }

    public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(
            final String label, final String graphicResource, final Function<S, S> function) {
        return param -> new ActionButtonTableCell<>(label, graphicResource, function);
    }

    @Override
    public void updateItem(Button item, boolean empty) {
        super.updateItem(item, empty);
        // Rows beyond the data are marked empty and show nothing. Every filled row shows the same
        // button whatever its Button item is.
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(this.actionButton);
        }
    }
}
