/*
 * Drives the JavaFX window of a library import tool: after a login dialog it loads the user's
 * stations, lets the user queue media files, playlists and directories, and uploads them through a
 * FileResolver and its executor. Picks from the menus go into fileListItems, whose listener hands
 * each added batch to the resolver; the resolver is built with a reference to the upload table of
 * UploadProgressTask rows, and removing rows prunes fileListItems to match. Every control change
 * rebuilds the shared Parameters object through getParameters and refreshes a command-line preview
 * in generateCommand, while UiState keeps the user's choices between sessions. A station must be
 * selected before files are added or an upload starts, because stationChange creates the resolver
 * those paths use. Uploads are handed out by a single daemon dispatcher thread that polls once a
 * second and starts nothing while isUploadStarted is false.
 */
package com.soltera.libraryimporter;

import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.azure.rest.models.ImportDestination;
import com.soltera.azure.rest.models.ImportDestination.DestinationType;
import com.soltera.azure.rest.models.PlaylistCategory;
import com.soltera.azure.rest.models.Station;
import com.soltera.javafx.control.ActionButtonTableCell;
import com.soltera.parameters.Parameters;
import com.soltera.ui.model.FileListItemModel;
import com.soltera.ui.model.FileType;
import com.soltera.ui.model.UploadProgressTask;
import com.soltera.ui.model.UploadStatus;
import com.soltera.uiutils.FileResolver;
import com.soltera.uiutils.UIImportParameterHandler;
import com.soltera.utils.AuthenticationHandler;
import com.soltera.utils.AzureResourcePermissions;
import com.soltera.utils.Environment;
import com.soltera.utils.HttpHandler;
import com.soltera.utils.SpacialUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

public class LibraryImporterUIController implements Initializable {

    /**
     * Playlists fetched for a station are reused for this many minutes; retrievePlaylists does the
     * age comparison.
     */
    private static final int PLAYLIST_CACHE_MINUTES = 5;
    /**
     * Start folder for the file and directory choosers; updated after every pick through
     * setLastDirectory and restored from UiState by loadState.
     */
    private File lastDirectory;
    /**
     * One Parameters instance shared by getParameters, validate and destinationPlaylistChange;
     * login replaces it so values from an earlier session do not carry over.
     */
    private Parameters parameters;
    private String username;
    private String password;
    /**
     * Rebuilt from getParameters before added files are resolved and before every upload start,
     * then handed to fileResolver.
     */
    private UIImportParameterHandler parameterHandler;
    /**
     * Created in stationChange, so it is null until a station has been selected; the file list
     * listener and startStopUpload call it directly.
     */
    private FileResolver fileResolver;
    /**
     * Set by the owner before the window shows; initialize copies it to the status label once the
     * scene is up.
     */
    private String notificationMessage;
    private Stage logViewerStage;
    private LogViewerUIController logViewerUIController;
    /**
     * Remembered choices (username, station, destination, import mode, media type, concurrency,
     * preserve-path, last directory); loadState copies them into the controls and the change
     * handlers write them back.
     */
    private final UiState uiState;
    /**
     * View over the current station's playlists; the editor text listener narrows it by name and
     * copies the matches into cboPlaylist.
     */
    private FilteredList<PlaylistCategory> playlistCategoryFilteredItems;
    /**
     * Playlist cache keyed by station id; each value pairs the UTC time of the fetch with the list
     * returned.
     */
    private final Map<Integer, Pair<LocalDateTime, List<PlaylistCategory>>> stationPlaylistItems;
	/**
	 * Last reason validate rejected an upload start, read later inside the alert posted to the FX
	 * thread.
	 */
	private String validationMessage = "";
	/**
	 * The user's picks as typed entries; generateCommand and getParameters both walk this list to
	 * build their output.
	 */
	private final ObservableList<FileListItemModel> fileListItems;
	/**
	 * Set true by the validation thread while fileResolver checks FOUND rows, so the dispatcher
	 * does not declare the queue finished mid-validation.
	 */
	boolean isValidating = false;
	/**
	 * True while uploading, false when paused or done; the dispatcher only starts new uploads
	 * while it is true, and its listener relabels the button and locks the form.
	 */
	private final BooleanProperty isUploadStarted;
	/**
	 * fx:ids of form children that stay usable while uploading, so the user can still pause, watch
	 * progress and remove rows.
	 */
	private final List<String> nodesNotToDisableWhileUploading;
	/**
	 * Single dispatcher thread, created on the first valid upload start and kept for the life of
	 * the window; a later start replaces it only if it has ended.
	 */
	private Thread uploadFilesThread;

    //<editor-fold defaultstate="collapsed" desc="UI Components">
    @FXML
    private ComboBox<Station> cboStations;
    @FXML
    private Slider slideConcurrentUploads;
    @FXML
    private Label lblConcurrentUploadValue;
    @FXML
    private MenuItem miOpenMediaFile;
    @FXML
    private MenuItem miOpenPlaylist;
    @FXML
    private MenuItem miOpenDirectory;
    @FXML
    private MenuItem miOpenSubDirectories;
    @FXML
    private ProgressIndicator progIndicatorGlobal;
    @FXML
    private ComboBox<BlobInfo.MediaTypeEnum> cboMediaType;
    @FXML
    private ComboBox<BlobInfo.ImportMode> cboImportMode;
    @FXML
    private ComboBox<ImportDestination.DestinationType> cboDestination;
    @FXML
    private ComboBox<PlaylistCategory> cboPlaylist;
    @FXML
    private CheckBox chkPreserveFilePath;
    @FXML
    private TextArea taCommandOutput;
    @FXML
    private TableColumn<UploadProgressTask, String> colFilename;
    @FXML
    private TableColumn<UploadProgressTask, String> colSize;
    @FXML
    private TableColumn<UploadProgressTask, Double> colProgress;
    @FXML
    private TableColumn<UploadProgressTask, String> colStatus;
    @FXML
    private TableColumn<UploadProgressTask, Button> colAction;
    @FXML
    private GridPane panControles;
    @FXML
    private Label lblCopyright;
    @FXML
    private Label lblMessage;
    @FXML
    private AnchorPane panStatusBar;
    @FXML
    private Button btnShowLog;
    @FXML
    private Button btnAbout;
    @FXML
    private Label lblPlaylistDisplay;
    @FXML
    private TableView<UploadProgressTask> tblFilesTable;
    @FXML
    private Label lblTotalUploads;
    @FXML
    private ProgressBar progAllUploads;
    @FXML
    private Button btnUpload;
    @FXML
    private MenuButton mubClear;
    @FXML
    private Label lblCommandDisplay;
    @FXML
    private AnchorPane panUploadButtons;
    //</editor-fold>

    public LibraryImporterUIController() {
    	// All final fields are set here; initialize, which runs after FXML injection, attaches its
    	// listeners to these collections and properties.
    	this.fileListItems = FXCollections.observableArrayList();
        this.uiState = new UiState();
        this.parameters = new Parameters();
        this.isUploadStarted = new SimpleBooleanProperty(false);
        
        // Ids must match the fx:id values in the FXML; a child with no id is always disabled while
        // uploading.
        this.nodesNotToDisableWhileUploading = new ArrayList<String>(Arrays.asList("panUploadButtons", "btnUpload", "progAllUploads",
				"tblFilesTable", "lblTotalUploads", "taCommandOutput", "lblCommandDisplay")
		);
        
        this.stationPlaylistItems = new ConcurrentHashMap<Integer, Pair<LocalDateTime, List<PlaylistCategory>>>();
    }

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //Show the slider value on its label
        lblConcurrentUploadValue.textProperty().bind(Bindings.format("%.0f", slideConcurrentUploads.valueProperty()));
        
        // Width taken by the fixed columns: size and status widths follow resizes, the action
        // width is read once here, and 13 pixels are added. The rest of the table width is split
        // 60/40 between filename and progress: a table 800 wide with size 80, status 150 and
        // action 40 leaves 800 − 283 = 517, giving 310.2 and 206.8.
        DoubleBinding columnSizes = colSize.widthProperty()
                .add(colStatus.widthProperty())
                .add(colAction.widthProperty().get())
                .add(13);
        
        colFilename.prefWidthProperty()
                .bind(tblFilesTable.widthProperty()
                        .subtract(columnSizes)
                        .multiply(0.60));
        colProgress.prefWidthProperty()
                .bind(tblFilesTable.widthProperty()
                        .subtract(columnSizes)
                        .multiply(0.40));
        
        //one time setup
        colFilename.setCellValueFactory(new PropertyValueFactory<>("filename"));
        colProgress.setCellValueFactory(new PropertyValueFactory<>("progress"));
        colSize.setCellValueFactory(new PropertyValueFactory<>("size"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("message"));
        // The action column has no backing property; its cell factory below draws a remove button
        // in each row instead.
        colAction.setCellValueFactory(new PropertyValueFactory<>(""));
        
        colProgress.setCellFactory(ProgressBarTableCell.<UploadProgressTask>forTableColumn());
        // Per-row remove button: after the user confirms, the row's upload is cancelled before the
        // row leaves the table, and the removal then prunes fileListItems through the table
        // listener below. The handler returns the task whether or not it was removed.
        colAction.setCellFactory(ActionButtonTableCell.<UploadProgressTask>forTableColumn("", 
        		"/images/remove_50x50.png", (UploadProgressTask task) -> {        	
			if (confirmFileUploadRemove()) {
				task.cancelInterrupt();
				tblFilesTable.getItems().remove(task);
				generateCommand();
			}
		    
		    return task;
		}));
        
        tblFilesTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The year comes from the system clock when the window initializes.
        lblCopyright.setText(String.format("© %s Example Broadcast Software Inc.", Year.now().toString()));

        // Deferred until after initialize returns, so the scene exists when the clear button is
        // anchored and when the modal login dialog opens.
        Platform.runLater(() -> {
        	// The left anchor is the upload button's width at this moment plus 10 pixels; it does
        	// not follow later width changes.
        	AnchorPane.setLeftAnchor(mubClear, btnUpload.widthProperty().add(10).doubleValue());
        	
            if (notificationMessage != null && !notificationMessage.isEmpty()) {
                lblMessage.setText(notificationMessage);
            }
            
            //Load images
            try (InputStream input = getClass().getResourceAsStream("/images/scroll_log_50x50.png")) {
                
                // Icons are scaled to 16×16 keeping aspect ratio with smooth filtering; a read
                // error is only logged and the button keeps no graphic.
                Image image = new Image(input, 16, 16, true, true);
                ImageView imageView = new ImageView(image);
                btnShowLog.setGraphic(imageView);
            } catch (IOException ex) {
                Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            try (InputStream input = getClass().getResourceAsStream("/images/about_50x50.png")) {
                
                Image image = new Image(input, 16, 16, true, true);
                ImageView imageView = new ImageView(image);
                btnAbout.setGraphic(imageView);
            } catch (IOException ex) {
                Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            //Load local saved state
            loadState();

            //Login dialog
            showLoginDialog(null);
        });

        //Populate combo boxes
        cboImportMode.getItems().setAll(BlobInfo.ImportMode.values());
        // Index 0 is only a starting value; loadState later selects the saved mode and media type.
        cboImportMode.getSelectionModel().select(0);

        cboMediaType.getItems().setAll(BlobInfo.MediaTypeEnum.values());
        cboMediaType.getSelectionModel().select(0);

        cboDestination.getItems().setAll(ImportDestination.DestinationType.values());
        cboDestination.getSelectionModel().select(0);
        // Destination types flagged disabled get greyed-out cells, so a destination the station
        // lacks permission for cannot be picked; stationChange sets those flags.
        cboDestination.setCellFactory(lv -> new ListCell<DestinationType>() {
			@Override
			public void updateItem(DestinationType destinationType, boolean empty) {
				super.updateItem(destinationType, empty);
				if (empty) {
					setText(null);
				} else {
					setText(destinationType.toString());
					setDisable(destinationType.isDisabled());
				}
			}
        });
        
        // Editable so the user can type to filter playlists by name.
        cboPlaylist.setEditable(true);
        
        // Runs on every add or remove in the user's picks. First it keeps the directory modes
        // exclusive: once a directory-and-subdirectories entry exists the plain directory item is
        // disabled, and vice versa. Then it rebuilds parameters and passes the new handler to
        // fileResolver, which must already exist, so a station has to be selected before anything
        // is added.
        fileListItems.addListener((ListChangeListener.Change<? extends FileListItemModel> c) -> {
        	if (fileListItems.stream().filter(x -> x.getType() == FileType.DirectoryAndSubdirectories).findAny().isPresent()) {
        		miOpenDirectory.setDisable(true);
        		miOpenSubDirectories.setDisable(false);
        	} else if (fileListItems.stream().filter(x -> x.getType() == FileType.Directory).findAny().isPresent()) {
        		miOpenSubDirectories.setDisable(true);
        		miOpenDirectory.setDisable(false);
        	} else {
        		miOpenSubDirectories.setDisable(false);
        		miOpenDirectory.setDisable(false);
        	}
        	    	
    		parameterHandler = new UIImportParameterHandler(getParameters());
    		fileResolver.setParameterHandler(parameterHandler);
    		
        	// Only additions are resolved: each added batch gets a destination built from the
        	// current destination type and playlist id and is passed to
        	// populateValidPlaylistFiles; removals need no work here.
        	while (c.next()) {
        		if (c.getAddedSize() > 0) {
        			ImportDestination importDestination = new ImportDestination(
        				fileResolver.getParameterHandler().getParameters().getDestinationType(),
        				fileResolver.getParameterHandler().getParameters().getDestinationPlaylistId());

            		fileResolver.setImportDestination(importDestination);

            		fileResolver.populateValidPlaylistFiles(c.getAddedSubList());
        		}        		
        	}
        });
        
        // Keeps the count label current and, when rows are removed, drops every pick in
        // fileListItems that no longer has a task in the table. Matching is by object identity of
        // the FileListItemModel, so a pick survives while at least one row still refers to it.
        tblFilesTable.getItems().addListener((ListChangeListener.Change<? extends UploadProgressTask> c) -> {
        	lblTotalUploads.setText("Total Uploads: " + tblFilesTable.getItems().size());
        	
        	while (c.next()) {
        		if (c.getRemovedSize() > 0)
            	{
            		FilteredList<FileListItemModel> listItems = fileListItems.filtered(x -> {
            			return tblFilesTable.getItems().filtered(y -> y.getFileListItemModel() == x).isEmpty();
            		});
            		
            		if (listItems.size() > 0) {
            			fileListItems.removeAll(listItems);
            		}
            	}
        	}
        });

        //Set listeners 
        slideConcurrentUploads.valueProperty().addListener((ObservableValue<? extends Number> ov, Number oldVal, Number newVal) -> {            
            // Snaps the slider to whole numbers: setting the truncated value fires this listener
            // again with an integer, so 2.7 becomes 2, and the value is then saved and the command
            // preview refreshed.
            slideConcurrentUploads.setValue(newVal.intValue());
            uiState.setConcurrentConnections(newVal.intValue());
            generateCommand();
        });

        // Filters the playlist list as the user types. It does nothing when the text equals the
        // selected playlist's name, which is the case right after the user picks an entry, so
        // picking does not re-filter.
        cboPlaylist.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
            final TextField editor = cboPlaylist.getEditor();
            PlaylistCategory selected = (cboPlaylist.getSelectionModel().getSelectedItem() instanceof PlaylistCategory)
                    ? cboPlaylist.getSelectionModel().getSelectedItem() : null;

            if(selected == null || !selected.getName().equals(editor.getText())) {
                // The item changes are posted for later rather than made inside the text change
                // event. Matching is a case-insensitive substring test: typing roc keeps a
                // playlist named Rock Hits.
                Platform.runLater(() -> {
                    cboPlaylist.show();
                    playlistCategoryFilteredItems.setPredicate(item -> item.getName().toUpperCase().contains(newValue.toUpperCase()));
                    cboPlaylist.getItems().clear();
                    cboPlaylist.getItems().setAll(playlistCategoryFilteredItems);
                });
            }
        });
        
        // Hidden until the first upload start.
        progAllUploads.setVisible(false);
        // Upload toggles between running and paused. Whichever thread flips the property, the UI
        // work is posted to the FX thread: the button label switches between Pause and Upload, and
        // every form child not listed in nodesNotToDisableWhileUploading is disabled or
        // re-enabled.
        this.isUploadStarted.addListener((obs, oldValue, newValue) -> {   	
        	Platform.runLater(()-> {
				if (newValue) {
					btnUpload.setText("Pause");
				} else {
					btnUpload.setText("Upload");
				}
				panControles.getChildren().stream().forEach(n -> {
					if (n.getId() == null || !nodesNotToDisableWhileUploading.contains(n.getId())) {
						n.setDisable(newValue);
					}
				});
        	});
        });
    }
    
    /**
     * Shared confirmation for removing rows; true only when the user presses OK, so Cancel leaves
     * everything in place.
     */
    private boolean confirmFileUploadRemove() {    	
    	Alert alert = new Alert(AlertType.CONFIRMATION);
    	alert.setTitle("Remove and cancel");
    	alert.setHeaderText("Remove and cancel file(s)");
    	this.attachDialogContent(alert, "The selected file(s) will be canceled and removed, are you sure you want to remove and cancel selected uploads?");
    	
    	Optional<ButtonType> result = alert.showAndWait();
		return (result.get() == ButtonType.OK);
    }

	/**
	 * Puts the message in a read-only wrapping text area that grows with the dialog, so long text
	 * stays readable and can be copied.
	 */
	private void attachDialogContent(Alert alert, String content) {
		TextArea textArea = new TextArea(content);
    	textArea.setEditable(false);
    	textArea.setWrapText(true);

    	textArea.setMaxWidth(Double.MAX_VALUE);
    	textArea.setMaxHeight(Double.MAX_VALUE);
    	GridPane.setVgrow(textArea, Priority.ALWAYS);
    	GridPane.setHgrow(textArea, Priority.ALWAYS);

    	GridPane expContent = new GridPane();
    	expContent.setMaxWidth(Double.MAX_VALUE);
    	expContent.add(textArea, 0, 0);

    	// Set the content into the dialog pane.
    	alert.getDialogPane().setContent(expContent);
	}
    
    /**
     * Gets a station's playlists and passes the pair (station id, list) to function. A cache entry
     * younger than PLAYLIST_CACHE_MINUTES is used at once on the calling thread; otherwise a
     * background task fetches and caches the list and the callback runs from the task's completion
     * handler.
     */
    private void retrievePlaylists(Integer selectedStationId, Function<Pair<Integer, List<PlaylistCategory>>, Void> function) {
    	Task<List<PlaylistCategory>> retrievePlaylistsTask = new Task<List<PlaylistCategory>>() {
			@Override
			public List<PlaylistCategory> call() throws Exception {
				// Errors inside the fetch are logged and rethrown, so the task fails and is tried
				// again; the cache entry is written only when the request succeeds.
				List<PlaylistCategory> playlists = null;
				try {
					playlists = HttpHandler.retrievePlaylists(username, password, getHost(), getPort(), 
							selectedStationId);
					
					stationPlaylistItems.put(selectedStationId, new Pair<LocalDateTime, List<PlaylistCategory>>(
							LocalDateTime.now(ZoneOffset.UTC), playlists));
				} catch (Exception ex) {
	                Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, null, ex);
	                throw ex;
	            }
				 
				return playlists;
			}     		
    	};
		
		// A retry calls the whole method again, so the cache check runs first and a new task
		// starts only if still needed.
		retrievePlaylistsTask.setOnFailed(e -> {
			// Try again on failure
			retrievePlaylists(selectedStationId, function);
		});
    	
		retrievePlaylistsTask.setOnSucceeded(e -> {
			if (function != null) {
				function.apply(new Pair<Integer, List<PlaylistCategory>>(selectedStationId, stationPlaylistItems.get(selectedStationId).getValue()));
			}
		});
		
		// Fresh means strictly before fetch time plus 5 minutes: fetched at minute 0, a request at
		// minute 4 uses the cache, while one at exactly minute 5 starts a new fetch.
		Pair<LocalDateTime, List<PlaylistCategory>> stationPlaylists = stationPlaylistItems.get(selectedStationId);
		if (stationPlaylists != null && 
				LocalDateTime.now(ZoneOffset.UTC).compareTo(stationPlaylists.getKey().plusMinutes(PLAYLIST_CACHE_MINUTES)) < 0) {
			if (function != null) {
				function.apply(new Pair<Integer, List<PlaylistCategory>>(selectedStationId, stationPlaylists.getValue()));
			}
		} else {
			new Thread(retrievePlaylistsTask, "retrievePlaylistsThread").start();
		}
    }

    /**
     * Shows the playlist picker only for the Playlist destination and fills it with the selected
     * station's playlists; any other destination hides the picker and its label.
     */
    private void updatePlaylistItems() {
    	if(cboDestination.getSelectionModel().getSelectedItem() == DestinationType.Playlist) {
    		retrievePlaylists(cboStations.getSelectionModel().getSelectedItem().getStationId(), (playlistPair) -> {
    			Platform.runLater(() -> {
    				// The callback may arrive after the user switched stations; results for a
    				// station that is no longer selected are dropped.
    				if (cboStations.getSelectionModel().getSelectedItem().getStationId().equals(playlistPair.getKey())) {
    					ObservableList<PlaylistCategory> observablePlaylistCategoryItems = FXCollections.observableArrayList(playlistPair.getValue());

						// A fresh filtered view with an all-pass predicate, so the list starts
						// unfiltered for the typing filter.
						this.playlistCategoryFilteredItems = new FilteredList<PlaylistCategory>(observablePlaylistCategoryItems, p -> true);
						cboPlaylist.getItems().clear();
						cboPlaylist.getItems().setAll(this.playlistCategoryFilteredItems);
						cboPlaylist.setVisible(true);
						lblPlaylistDisplay.setVisible(true);

						// Reselects the saved destination playlist by category id, ignoring case;
						// if the id is not in this station's list nothing is selected.
						if (this.uiState.getDestinationId() != null && !this.uiState.getDestinationId().isEmpty()) {
							Optional<PlaylistCategory> selected = cboPlaylist.getItems().stream().filter(e -> e.getCategoryId().equalsIgnoreCase(this.uiState.getDestinationId())).findFirst();

							if (selected.isPresent()) {
								cboPlaylist.getSelectionModel().select(selected.get());
							}
						}
    				}
				});
    			
    			return null;
    		});    		
    	} else {
    		cboPlaylist.setVisible(false);
    		lblPlaylistDisplay.setVisible(false);
    	}	    	
    }

    /**
     * Shows the equivalent command-line call in the output area. Credentials appear as literal
     * placeholders, never the real values, and with no station selected the text is left as it
     * was. For station 42, concurrency 3 and one media file the result reads -l
     * "<username>;<password>" -i 42 -a <mode command> -t <media type> -con 3 -f "/music/a.mp3".
     */
    private void generateCommand() {
    	if (cboStations.getSelectionModel().getSelectedItem() != null) {
    		StringBuilder sb = new StringBuilder("-l \"<username>;<password>\"");
    		sb.append(" -i ").append(cboStations.getSelectionModel().getSelectedItem().getStationId());
    		sb.append(" -a ").append(cboImportMode.getSelectionModel().getSelectedItem().getCommand());
    		sb.append(" -t ").append(cboMediaType.getSelectionModel().getSelectedItem().name());
    		
    		if (chkPreserveFilePath.selectedProperty().get()) {
                sb.append(" -pp");
            }
    		
    		// A slider value of 0 leaves the -con flag out.
    		if (slideConcurrentUploads.getValue() > 0) {
                sb.append(" -con ").append((int)slideConcurrentUploads.getValue());
            }
    		
    		// Each pick maps to one flag by type: -f for media and playlist files, -d for a
    		// directory, -s for a directory with subdirectories; entries with no type are skipped.
    		for (FileListItemModel item : fileListItems) {
    			if (null != item.getType()) {
    				switch (item.getType()) {
					case MediaFile:
					case PlaylistFile:
						sb.append(" -f \"").append(item.getFile().getAbsolutePath()).append("\"");
						break;
					case Directory:
						sb.append(" -d \"").append(item.getFile().getAbsolutePath()).append("\"");
						break;
					case DirectoryAndSubdirectories:
						sb.append(" -s \"").append(item.getFile().getAbsolutePath()).append("\"");
						break;
					default:
						break;
    				}
    			}
    		}
    		
    		taCommandOutput.setText(sb.toString());
    	}    	
    }

    /**
     * Copies the current form into the shared parameters object and returns that same instance, so
     * every caller sees and changes one object. A station must be selected. Side effects: the
     * playlist selection is cleared for non-playlist destinations and the command preview is
     * refreshed.
     */
    private Parameters getParameters() {    	
        parameters.setLoginUsernameValue(getUsername());
        parameters.setLoginPasswordValue(getPassword());
        parameters.setStationIdValue(cboStations.getSelectionModel().getSelectedItem().getStationId());
        parameters.setImportMode(cboImportMode.getSelectionModel().getSelectedItem().getCode());
        parameters.setMediaType(cboMediaType.getSelectionModel().getSelectedItem().toString());
        parameters.setMatchOnFilenameOnly(!chkPreserveFilePath.selectedProperty().get());
        
        parameters.setDestinationType(cboDestination.getSelectionModel().getSelectedItem());
        // Any other destination discards the playlist id, so a leftover id cannot travel with
        // another destination.
        if (parameters.getDestinationType() != DestinationType.Playlist) {
        	parameters.setDestinationPlaylistId(null);
        	cboPlaylist.getSelectionModel().clearSelection();
        }
                
        // A slider at 0 falls back to the processor count capped at 5: 4 processors give 4
        // threads, 8 give 5.
        if (slideConcurrentUploads.getValue() > 0) {
            parameters.setUploadExecutorThreads((int) slideConcurrentUploads.getValue());
        } else {
            int cores = Runtime.getRuntime().availableProcessors();
            parameters.setUploadExecutorThreads(cores < 6 ? cores : 5);
        }
        
        // Scan flags and the file list are reset on every call so they reflect only the current
        // picks; a flag turns on once a matching directory entry is added.
        parameters.setScanDirectory(false);
        parameters.setScanSubDirectory(false);
        parameters.getFileValues().clear();
        
        for (FileListItemModel item : fileListItems) {
        	if (null != item.getType()) {
				switch (item.getType()) {
				case MediaFile:
				case PlaylistFile:
					parameters.addFileValue(item.getFile());
					break;
				case Directory:
					// A directory pick is passed on only while it still exists as a directory on
					// disk; otherwise it is skipped without notice.
					if (item.getFile().isDirectory()) {
						parameters.addFileValue(item.getFile());
						parameters.setScanDirectory(true);
					}
					break;
				case DirectoryAndSubdirectories:
					if (item.getFile().isDirectory()) {
						parameters.addFileValue(item.getFile());
						parameters.setScanSubDirectory(true);
					}
					break;
				default:
					break;
				}
        	}
		}
        
        generateCommand();
        return parameters;
    }

    /**
     * Checks the refreshed parameters, so getParameters must run first, as startStopUpload does.
     * An empty table is reported before a missing playlist, and only the first failing rule is
     * shown. The error alert, which also stops the busy indicator, is posted to the FX thread, and
     * false is returned without waiting for it.
     */
    private boolean validate() {
    	boolean valid = true;
        if (tblFilesTable.getItems().isEmpty()) {
        	valid = false;
        	this.validationMessage = "No valid files found!";
        } else if (parameters.getDestinationType() == DestinationType.Playlist
        		&& (parameters.getDestinationPlaylistId() == null || parameters.getDestinationPlaylistId().isEmpty())) {
        	valid = false;
        	this.validationMessage = "Please select a valid destination playlist.";
        }
        
        if (!valid) {
        	Platform.runLater(() -> {
	        	Alert alert = new Alert(AlertType.ERROR);
	    		alert.setTitle("Error");
	    		alert.setHeaderText(null);
	    		alert.setContentText(validationMessage);
	
	    		alert.showAndWait();
	    		
	    		// Stop waiting indicator
	    		progIndicatorGlobal.setProgress(1f);
	            progIndicatorGlobal.setVisible(false);
        	});
        }
        
        return valid;
    }
    
    /**
     * Copies saved choices into the controls. Setting the slider fires its listener, which writes
     * the value back to uiState and refreshes the command.
     */
    private void loadState(){
        lastDirectory = uiState.getLastDirectory();
        cboImportMode.getSelectionModel().select(uiState.getImportMode());
        cboMediaType.getSelectionModel().select(uiState.getMediaType());
        slideConcurrentUploads.setValue(uiState.getConcurrentConnections());
        chkPreserveFilePath.setSelected(uiState.isPreserveFilePath());
    }    

    /**
     * Starts a fresh session: clears picks and rows, replaces parameters, locks the form behind
     * the busy indicator, chooses the environment from the username suffix, then loads the user's
     * stations in the background.
     */
    private void login(String username, String password) {    	
    	tblFilesTable.getItems().clear();
		fileListItems.clear();
    	this.parameters = new Parameters();
        
        // Show waiting indicator
    	progIndicatorGlobal.setProgress(-1f);
        progIndicatorGlobal.setVisible(true);
        panControles.setDisable(true);

        //A username suffix selects the environment
        if (username.toLowerCase().endsWith(":s")) {
            // The suffix test ignores case and both characters are stripped: user:S goes to
            // staging as user, user:l to local, anything else to production unchanged.
            SpacialUtils.changeEnvironment(Environment.STAGING);
            username = username.substring(0, username.length() - 2);
        } else if (username.toLowerCase().endsWith(":l")) {
            SpacialUtils.changeEnvironment(Environment.LOCAL);
            username = username.substring(0, username.length() - 2);
        } else {
            SpacialUtils.changeEnvironment(Environment.PRODUCTION);
        }

        //Store credentials
        setUsername(username);
        // Only the username reaches uiState; the password is kept in this field alone.
        setPassword(password);
        
        // Posts the station restore to the FX thread. The saved station is reselected and
        // stationChange called for it; if the saved id is 0 or is not in the list, the first
        // station is selected instead.
        Task<Void> selectStationTask = new Task<Void>() {
			@Override
			public Void call() throws Exception {
				Platform.runLater(() -> {
					if (uiState.getStationId() > 0) {
						Optional<Station> selected = cboStations.getItems().stream()
								.filter(s -> Objects.equals(s.getStationId(), uiState.getStationId())).findFirst();
						if (selected.isPresent()) {
							cboStations.getSelectionModel().select(selected.get());
							stationChange(null);
						} else {
							cboStations.getSelectionModel().select(0);
						}
					} else {
						cboStations.getSelectionModel().select(0);
					}
				});
				
				return null;
			}

		};
		
        // Loads the account's stations and keeps only those passing isOwnerOrHasPermission with
        // IMPORT_MEDIA; an empty result is thrown as an error so onFailed reports it.
        Task<Void> getUserStationsTask = new Task<Void>() {
        	List<Station> stations;
        	
			@Override
			public Void call() throws Exception {
			    //Retrieve user stations
				stations = AuthenticationHandler.getUserStations(getUsername(), getPassword(), 
		                getHost(), getPort(), "LibraryImporterUI");
				
				// Filter stations to display only the ones where we can use library importer
				stations = stations.stream()
						.filter(x -> AuthenticationHandler.isOwnerOrHasPermission(x, AzureResourcePermissions.IMPORT_MEDIA))
						.collect(Collectors.toList());
		        
				if(stations.isEmpty()) {
					throw new Exception("No permission stations found.");
				}
				
				Platform.runLater(() -> {
					cboStations.getItems().clear();
					cboStations.getItems().addAll(stations);
				});
				
				return null;
			}   		
        };
        
        // On failure the message is shown, the busy indicator stopped and the login dialog
        // reopened, so the user stays in this loop until a login succeeds or the dialog is
        // cancelled; the form stays disabled meanwhile.
        getUserStationsTask.setOnFailed(e -> {
			Throwable ex = getUserStationsTask.getException();

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Authentication Error");
            alert.setHeaderText(null);
            alert.setContentText(ex.getMessage());

            alert.showAndWait();
            
            // Stop waiting indicator
    		progIndicatorGlobal.setProgress(1f);
            progIndicatorGlobal.setVisible(false);

			showLoginDialog(null);
		});
    	
		// The restore starts only after the station list was posted, so its own posted step runs
		// after the combo box is filled.
		getUserStationsTask.setOnSucceeded(e -> {
        	panControles.setDisable(false);
        	progIndicatorGlobal.setProgress(1f);
            progIndicatorGlobal.setVisible(false);
        
            new Thread(selectStationTask, "selectStationThread").start();
		});
		
		new Thread(getUserStationsTask, "getUserStationsThread").start();
    }

    /**
     * Posted to the FX thread because the dispatcher thread calls it. Offers to open the log
     * viewer and hides the overall progress bar once the dialog closes.
     */
    private void showUploadCompleteDialog() {
    	Platform.runLater(() -> {
	    	Alert alert = new Alert(AlertType.INFORMATION);
	    	alert.setTitle("Upload Complete");
	    	alert.setHeaderText("All files in the queue have been uploaded.");
	    	attachDialogContent(alert, String.format("Log file generated: '%s'", SpacialUtils.logFile.getAbsolutePath()));
	    	
	    	ButtonType buttonTypeShowLogView = new ButtonType("View log");
			ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonData.CANCEL_CLOSE);
	    	alert.getButtonTypes().setAll(buttonTypeShowLogView, buttonTypeCancel);
	    	
	    	Optional<ButtonType> result = alert.showAndWait();
	    	if (result.get() == buttonTypeShowLogView) {
		    	this.showLogViewUI(null);
		    }
	    	
	    	progAllUploads.setVisible(false);
    	});
    }

    //<editor-fold defaultstate="collapsed" desc="Getters & Setters">
    public String getUsername() {
        return username;
    }

    /**
     * Mirrored into uiState so the login dialog can prefill it next time.
     */
    public void setUsername(String username) {
        this.username = username;
        uiState.setUsername(username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }
    //</editor-fold>

    public void setLastDirectory(File lastDirectory) {
        // Called after every file or directory pick: remembers the folder for the next chooser,
        // saves it, and refreshes the command preview.
        this.lastDirectory = lastDirectory;
        uiState.setLastDirectory(lastDirectory);
        generateCommand();
    }

    /**
     * Read from SpacialUtils on every call, so host and port follow the environment chosen at
     * login.
     */
    public String getHost() {
        return SpacialUtils.getHost();
    }

    public int getPort() {
        return SpacialUtils.getPort();
    }

    public void setMessage(String message) {
        lblMessage.setText(message);
    }

    @FXML
    private void openMediaFile(ActionEvent event) {
        // Several files may be picked; each becomes a MediaFile entry, and adding them fires the
        // fileListItems listener that resolves them. The next chooser opens in the folder of the
        // first pick.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(lastDirectory);
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Media Files", 
                		"*.mp3", "*.wma", "*.wav", "*.aac", "*.ogg", "*.flac", "*.m4a")
        );        			
        fileChooser.setTitle("Open Media Files");
        
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(panStatusBar.getScene().getWindow());
        if (selectedFiles != null && selectedFiles.size() > 0) {
        	this.fileListItems.addAll(selectedFiles.stream()
        			.map(x -> new FileListItemModel(x, FileType.MediaFile))
        			.collect(Collectors.toList()));
        	this.setLastDirectory(selectedFiles.get(0).getParentFile());
        }
    }

    @FXML
    private void openPlaylist(ActionEvent event) {
        // Same flow as openMediaFile, with entries typed PlaylistFile.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(lastDirectory);
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Playlist Files", 
                		"*.MIL", "*.M3U", "*.M3U8", "*.PLS")
        );
        fileChooser.setTitle("Open Playlist Files");
     
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(panStatusBar.getScene().getWindow());
        if (selectedFiles != null && selectedFiles.size() > 0) {
        	this.fileListItems.addAll(selectedFiles.stream()
        			.map(x -> new FileListItemModel(x, FileType.PlaylistFile))
        			.collect(Collectors.toList()));
        	this.setLastDirectory(selectedFiles.get(0).getParentFile());
        }
    }

    @FXML
    private void openDirectory(ActionEvent event) {
        // One directory per pick, scanned without its subfolders; the list listener then disables
        // the subdirectory option.
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(lastDirectory);
        directoryChooser.setTitle("Scan directory");

        File selectedDirectory = directoryChooser.showDialog(panStatusBar.getScene().getWindow());
        if (selectedDirectory != null) {
        	this.fileListItems.add(new FileListItemModel(selectedDirectory, FileType.Directory));
        	this.setLastDirectory(selectedDirectory);
        }
    }
    
    @FXML
    private void openSubDirectories(ActionEvent event) {
    	// Like openDirectory but marks the entry to include subdirectories, which disables the
    	// plain directory option.
    	DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(lastDirectory);
        directoryChooser.setTitle("Scan directory and subdirectories");
     
        File selectedDirectory = directoryChooser.showDialog(panStatusBar.getScene().getWindow());
        if (selectedDirectory != null) {
        	this.fileListItems.add(new FileListItemModel(selectedDirectory, FileType.DirectoryAndSubdirectories));
        	this.setLastDirectory(selectedDirectory);
        }
    }

    @FXML
    private void removeSelectedFiles(ActionEvent event) {
		// Cancels then removes every selected row; the table listener drops picks left with no
		// rows.
		if (confirmFileUploadRemove()) {
			// Perform the remove and cancel operation here
			ObservableList<UploadProgressTask> selectedItems = tblFilesTable.getSelectionModel().getSelectedItems();
			selectedItems.forEach(x -> x.cancelInterrupt());
			tblFilesTable.getItems().removeAll(selectedItems);

			generateCommand();
		}
    }    
    
    @FXML
    public void showLogViewUI(ActionEvent event) {
    	// Builds the log window on first use and reuses it afterwards; each call shows it and
    	// calls startTail. If loading fails the stage is cleared so the next call tries again.
    	Platform.runLater(() -> {
	        try {
	    		if (logViewerStage == null || logViewerUIController == null) {
			        FXMLLoader loader = new FXMLLoader(getClass().getResource("LogViewerUI.fxml"));
			        Parent root = loader.load();
			        this.logViewerUIController = loader.getController();
			        
			        Scene scene = new Scene(root);
			        this.logViewerStage = new Stage();
			        this.logViewerStage.initModality(Modality.WINDOW_MODAL);
			        this.logViewerStage.initOwner(null);
			        this.logViewerStage.setScene(scene);
			        this.logViewerStage.setTitle("Log viewer");
	    		}
		        
		        this.logViewerStage.show();
		        this.logViewerUIController.startTail();
		    } catch (IOException ex) {
		    	this.logViewerStage = null;
		        Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, null, ex);
		    }
    	});
    }
    
    @FXML
    public void showAboutDialog(ActionEvent event) {
    	Platform.runLater(() -> {
	    	Dialog<Void> aboutDialog = new Dialog<>();
	    	aboutDialog.setTitle("About Library Import Tool Utility");
	    	aboutDialog.setHeaderText("");
	    	
	    	Label lblName = new Label("Library Import Tool Utility");
	    	lblName.setFont(Font.font("System", FontWeight.BOLD, 12));
	    	
	    	GridPane grid = new GridPane();
	        grid.setHgap(10);
	        grid.setVgap(10);
	        grid.setPadding(new Insets(20, 10, 10, 10));
	        
	        grid.add(lblName, 0, 0, 4, 1);
	        grid.add(new Label("Application Version:"), 0, 1);
	        grid.add(new Label(SpacialUtils.getVersion().toString()), 1, 1);
	        grid.add(new Separator(), 0, 2, 4, 1);
	        grid.add(new Label(String.format("© %s Example Broadcast Software Inc.", Year.now().toString())), 0, 3, 2, 1);
	        
	    	aboutDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
	    	aboutDialog.getDialogPane().setContent(grid);
	    	aboutDialog.showAndWait();
    	});
    }

    /**
     * Saves the choice for the next session and refreshes the preview; parameters pick it up on
     * the next getParameters call.
     */
    @FXML
    private void importModeChange(ActionEvent event) {
        uiState.setImportMode(cboImportMode.getValue());
        generateCommand();
    }

    @FXML
    private void mediaTypeChange(ActionEvent event) {
        uiState.setMediaType(cboMediaType.getValue());
        generateCommand();
    }
    
    @FXML
    private void destinationPlaylistChange(ActionEvent event) {
    	// Only a real PlaylistCategory counts, so a null selection leaves the saved id unchanged.
    	// The id goes both to uiState and straight into parameters, which validate checks.
    	if (cboPlaylist.getSelectionModel().getSelectedItem() != null 
    			&& cboPlaylist.getSelectionModel().getSelectedItem() instanceof PlaylistCategory) {
    		uiState.setDestinationId(cboPlaylist.getSelectionModel().getSelectedItem().getCategoryId());
    		parameters.setDestinationPlaylistId(cboPlaylist.getSelectionModel().getSelectedItem().getCategoryId());
    	}
    	
    	generateCommand();
    }
    
    /**
     * Runs when the user picks a station and from the login restore. It saves the station, enables
     * Playlist only with EDIT_PLAYLISTS and Queue only with EDIT_QUEUE, restores the
     * saved destination type unless that is now disabled (then index 0 is taken), and reloads
     * playlists.
     */
    @FXML
    private void stationChange(ActionEvent event) {
    	if (cboStations.getSelectionModel().getSelectedItem() != null) {
    		uiState.setStationId(cboStations.getSelectionModel().getSelectedItem().getStationId());
    		cboDestination.getItems().filtered(x -> x == DestinationType.Playlist)
    			.forEach(x -> x.setDisabled(!AuthenticationHandler.isOwnerOrHasPermission(cboStations.getSelectionModel().getSelectedItem(), AzureResourcePermissions.EDIT_PLAYLISTS)));
    		cboDestination.getItems().filtered(x -> x == DestinationType.Queue)
    			.forEach(x -> x.setDisabled(!AuthenticationHandler.isOwnerOrHasPermission(cboStations.getSelectionModel().getSelectedItem(), AzureResourcePermissions.EDIT_QUEUE)));
    		// The list's cells were drawn with the previous station's flags
    		((ListView<?>) ((ComboBoxListViewSkin<?>) cboDestination.getSkin()).getPopupContent()).refresh();
    
    		cboDestination.getSelectionModel().select(this.uiState.getDestinationType());    		
    		if (cboDestination.getSelectionModel().getSelectedItem().isDisabled()) {
    			cboDestination.getSelectionModel().select(0);
    		}

    		updatePlaylistItems();
    		
    		// A new resolver bound to the upload table is built for every station change,
    		// replacing the previous one.
    		parameterHandler = new UIImportParameterHandler(getParameters());
    		fileResolver = new FileResolver(parameterHandler, tblFilesTable);
    		
    		generateCommand();
    	}    	
    }

    /**
     * Saves the destination type and shows or hides the playlist picker; the command preview is
     * not refreshed here.
     */
    @FXML
    private void destinationChange(ActionEvent event) {
        uiState.setDestinationType(cboDestination.getSelectionModel().getSelectedItem());
        
        updatePlaylistItems();
    }

    /**
     * Saves the checkbox for the next session and refreshes the -pp flag in the preview.
     */
    @FXML
    private void preserveFilePathChange(ActionEvent event) {
        uiState.setPreserveFilePath(chkPreserveFilePath.selectedProperty().get());
        generateCommand();
    }
    
    /**
     * Modal login prompt. Login stays disabled until both fields hold non-blank text; pressing it
     * passes the untrimmed values to login, while Cancel or closing gives no result and nothing
     * happens.
     */
    @FXML
    private void showLoginDialog(ActionEvent event) {   
        //Prepare dialog
        Dialog<Pair<String, String>> loginDialog = new Dialog<>();
        loginDialog.setTitle("Login");
        loginDialog.setHeaderText("Login with SAM Broadcaster Cloud credentials.");

        //Setup dialog buttons
        ButtonType loginButtonType = new ButtonType("Login", ButtonData.OK_DONE);
        loginDialog.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);
        
        // Disable login button until we have values
        Node loginButton = loginDialog.getDialogPane().lookupButton(loginButtonType);
        loginButton.setDisable(true);

        // Setup Login Form
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField txtUsername = new TextField();
        PasswordField txtPassword = new PasswordField();

        ChangeListener<Object> changeListener = (obs, oldValue, newValue) ->  {
            loginButton.setDisable(txtUsername.getText().trim().isEmpty() || txtPassword.getText().trim().isEmpty());
        };
        txtUsername.textProperty().addListener(changeListener);
        txtPassword.textProperty().addListener(changeListener);

        txtUsername.setPromptText("Username");
        txtPassword.setPromptText("Password");

        grid.add(new Label("Username:"), 0, 0);
        grid.add(txtUsername, 1, 0);
        grid.add(new Label("Password:"), 0, 1);
        grid.add(txtPassword, 1, 1);

        loginDialog.getDialogPane().setContent(grid);

        // Prefill the saved username and request focus on the username field
        Platform.runLater(() -> {
        	// The field is reset to the saved username before any new login, and the field text is
        	// prefilled from it.
        	this.username = uiState.getUsername();
            txtUsername.setText(this.username);
            txtUsername.requestFocus();
        });

        // Convert the result to a username-password-pair when the login button is clicked.
        loginDialog.setResultConverter(dialogButton -> {
            if (dialogButton == loginButtonType) {
                return new Pair<>(txtUsername.getText(), txtPassword.getText());
            }
            
            return null;
        });

        Optional<Pair<String, String>> result = loginDialog.showAndWait();
        result.ifPresent(usernamePassword -> {
            this.login(usernamePassword.getKey(), usernamePassword.getValue());
        });
    }

    /**
     * Upload button handler for start, pause and resume. Parameters are rebuilt and validated
     * first, and a failed check toggles nothing. Each valid click flips isUploadStarted, shows the
     * overall bar and starts a thread that validates rows still FOUND; the dispatcher thread is
     * created on the first click, and again only if it has ended.
     */
    @FXML
    private void startStopUpload(ActionEvent event) {
    	parameterHandler = new UIImportParameterHandler(getParameters());
    	fileResolver.setParameterHandler(parameterHandler);
    	
    	if(validate()) {
    		int threadSleepTimeLong = 1000;
        	isUploadStarted.set(!isUploadStarted.get());
        	
        	progAllUploads.setVisible(true);
        	
        	Task<Void> validateFilesTask = new Task<Void>() {
				@Override
				public Void call() throws Exception {
					isValidating = true;
					// The flag brackets validation so the dispatcher treats rows still being
					// checked as pending.
					fileResolver.validateFileTasks(tableRows().stream().filter(x -> x.getStatus() == UploadStatus.FOUND).collect(Collectors.toList()));
					isValidating = false;
					
					return null;
				}
			};
			
			new Thread(validateFilesTask, "validateFilesThread").start();

			// A dispatcher that has ended is replaced, since a thread cannot be started twice.
			if (uploadFilesThread == null || !uploadFilesThread.isAlive()) {
				Runnable uploadFilesTask = () -> {						
					// Polls for as long as the process runs; it is a daemon, so it does not keep
					// the application alive.
					while (true) {
						List<UploadProgressTask> rows = tableRows();
						int activeThreadCount = ((ThreadPoolExecutor)fileResolver.getExecutor()).getActiveCount();
						// Fills free executor slots: with 3 allowed threads and 1 active, up to 2
						// VALID rows start. Each chosen row is marked UPLOADING before the next
						// search, so no row is taken twice; when no VALID row is left the lookup
						// throws NoSuchElementException, which is logged at FINER and leaves that
						// slot empty.
						if (isUploadStarted.get() &&
								activeThreadCount < fileResolver.getParameterHandler().getParameters().getUploadExecutorThreads()) {						
							for (int i = 0; i < fileResolver.getParameterHandler().getParameters().getUploadExecutorThreads() - activeThreadCount; ++i) {
								try {
									UploadProgressTask fileToUpload = rows.stream().filter(x -> x.getStatus() == UploadStatus.VALID).findFirst().get();
									
									if (fileToUpload != null) {
										fileToUpload.setStatus(UploadStatus.UPLOADING);
										fileToUpload.setParameterHandler(fileResolver.getParameterHandler());
										fileToUpload.setExecutor(fileResolver.getExecutor());
										fileToUpload.setProgress(0);
										fileResolver.getExecutor().execute(fileToUpload);
									}	
								} catch (NoSuchElementException ex) {
									Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.FINER, "No more items to upload");
								}					
							}				
						}
						
						// Overall progress is the share of rows that ended SUCCESSFUL, FAILED or
						// DUPLICATE: 3 of 4 gives 0.75. An empty table gives 0/0, which is NaN and
						// is shown as 0.
						double totalProgress = (double) rows.stream().filter(x -> x.getStatus() == UploadStatus.SUCCESSFUL 
								|| x.getStatus() == UploadStatus.FAILED || x.getStatus() == UploadStatus.DUPLICATE).collect(Collectors.toList()).size() 
								/ rows.size();
		                
		                Platform.runLater(() -> progAllUploads.setProgress(Double.isNaN(totalProgress) || Double.isInfinite(totalProgress) ? 0d : totalProgress));
		                
		                // One-second pause between polls; when the executor then reports no active
		                // threads, one more second passes before the count is read again for the
		                // completion check.
		                try {
							Thread.sleep(threadSleepTimeLong);
						} catch (InterruptedException ex) {
							Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, "Sleep before starting new thread for upload failed", ex);
						}
		
		                activeThreadCount = ((ThreadPoolExecutor)fileResolver.getExecutor()).getActiveCount();
		                if (activeThreadCount <= 0) {
		                	try {
								Thread.sleep(threadSleepTimeLong);
							} catch (InterruptedException ex) {
								Logger.getLogger(LibraryImporterUIController.class.getName()).log(Level.SEVERE, "Sleep before making sure all threads are done failed", ex);
							}
		                }
		                
		                activeThreadCount = ((ThreadPoolExecutor)fileResolver.getExecutor()).getActiveCount();
		                List<UploadProgressTask> rowsNow = tableRows();
						// The queue counts as finished only while running, with nothing executing,
						// validation not in progress and no row FOUND or VALID. The bar is then
						// filled, the state returns to paused and the completion dialog is shown;
						// the flag now being false keeps it from showing again.
						if (isUploadStarted.get() && activeThreadCount <= 0 && !isValidating 
								&& !rowsNow.stream().filter(x -> x.getStatus() == UploadStatus.FOUND).findFirst().isPresent()
								&& !rowsNow.stream().filter(x -> x.getStatus() == UploadStatus.VALID).findFirst().isPresent()) {			
							Platform.runLater(() -> progAllUploads.setProgress(1f));
							
							isUploadStarted.set(false);
							showUploadCompleteDialog();
						}
						
						// Counts rows whose isDone is true, giving text such as Total Uploads:
						// 3/10.
						Platform.runLater(() -> {
							int totalDone = tblFilesTable.getItems().filtered(x -> x.isDone()).size();
							lblTotalUploads.setText("Total Uploads: " + totalDone + "/" + tblFilesTable.getItems().size());
						});
					}
				};										

				uploadFilesThread = new Thread(uploadFilesTask, "uploadFilesThread");
				uploadFilesThread.setDaemon(true);
				uploadFilesThread.start();
			}
    	}
    }

    /**
     * A copy of the table's rows, taken on the FX thread, which adds and removes them, so the
     * validation and dispatcher threads can walk it. It waits for the FX thread, so that thread
     * never calls it.
     */
    private List<UploadProgressTask> tableRows() {
    	FutureTask<List<UploadProgressTask>> rows = new FutureTask<>(() -> new ArrayList<>(tblFilesTable.getItems()));
    	Platform.runLater(rows);
    	try {
    		return rows.get();
    	} catch (InterruptedException | ExecutionException ex) {
    		throw new IllegalStateException("The table rows could not be read", ex);
    	}
    }
    
    @FXML
    private void clearCompleted(ActionEvent event) {
    	// Removes rows whose isDone is true; the table listener then drops picks that have no rows
    	// left.
    	FilteredList<UploadProgressTask> completedFilesTasks = tblFilesTable.getItems().filtered(t -> t.isDone());
    	tblFilesTable.getItems().removeAll(completedFilesTasks);
    }
    
    @FXML
    private void clearFailed(ActionEvent event) {
    	// Duplicates are cleared together with failures.
    	FilteredList<UploadProgressTask> failedFileTasks = tblFilesTable.getItems().filtered(t -> t.getStatus() == UploadStatus.FAILED 
    			|| t.getStatus() == UploadStatus.DUPLICATE);
    	tblFilesTable.getItems().removeAll(failedFileTasks);
    }
    
    @FXML
    private void clearAll(ActionEvent event) {
    	// After confirmation every row is cancelled and removed and all picks are cleared, which
    	// leaves the table listener nothing to prune.
    	if (confirmFileUploadRemove()) {
    		// Perform the clear all operation here
	    	ObservableList<UploadProgressTask> allFileTasks = tblFilesTable.getItems();
	    	allFileTasks.forEach(x -> x.cancelInterrupt()); // Cancel all running tasks
	    	
	    	tblFilesTable.getItems().removeAll(allFileTasks);	 
	    	fileListItems.clear();
    	}
    }
    
    @FXML
    private void reset(ActionEvent event) {
    	// Clears the queue (only if the user confirms), then returns the controls to their
    	// starting state.
    	this.clearAll(null);
    	
    	// The destination is reselected from saved state before that state is wiped, and the first
    	// station is selected.
    	cboDestination.getSelectionModel().select(this.uiState.getDestinationType());  
    	cboStations.getSelectionModel().select(0);
    	// Wiping the saved state before loadState means the controls receive UiState's cleared
    	// values.
    	uiState.clearState();
    	
    	loadState();
    }
}
