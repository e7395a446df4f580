/*
 * Talks to the station's REST API and to blob storage for the importer. It fetches a pre-signed
 * upload URL and uploads a file to it, registers the uploaded blob with the station library, and
 * looks up which files the library already holds. Every REST call goes through SpacialHttpUtils
 * with the login username and password from the shared ParameterHandler, against the configured
 * REST host, port and station id. Failures are raised as exceptions. Several paths also remove the
 * file from the parameters' file values and add it to the failed values before throwing, so
 * callers such as FileImportThread receive the file already marked.
 */
package com.soltera.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.azure.rest.models.ImportDestination;
import com.soltera.httputils.AzureFileUploader;
import com.soltera.httputils.SpacialHttpUtils;
import com.soltera.parameters.ParameterHandler;
import com.soltera.ui.model.UploadProgressTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileToAzureHandler {
   private static final Logger LOGGER = LogManager.getLogger(FileToAzureHandler.class.getName());
    /**
     * Supplies credentials, host, port, station id and import options, and holds the file and
     * failed-file lists this class updates.
     */
    ParameterHandler parameters;

    public FileToAzureHandler(ParameterHandler parameters) {
        this.parameters = parameters;
    }
    
      /**
       * Obtains a fresh upload URL from the station, uploads the file there and returns that URL
       * for updateBlobInfo.
       */
      protected URL uploadBlobToStation(File file, URL blobUrl, ExecutorService executor, 
            UploadProgressTask uploadProgressTask) throws MalformedURLException, IOException,
            URISyntaxException, Exception {

                HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("GET", this.parameters.getParameters().getLoginUsernameValue(), this.parameters.getParameters().getLoginPasswordValue(),
                this.parameters.getRestHost(),this.parameters.getRestPort(), String.format("/api/library/import/%s/blob?format=json", this.parameters.getParameters().getStationIdValue()), null);

                HttpEntity entity = response.getEntity();
                String result = "";

                // The body is read in full before the status is checked, so error messages can
                // carry the server's reply; a read failure becomes a generic Exception.
                try (InputStream in = entity.getContent()) {
                    result = IOUtils.toString(in, "UTF-8");

                } catch (IOException | IllegalStateException ex) {
                    throw new Exception("Could not get upload URL from storage system");
                }
                LOGGER.debug("Received pre-signed url response for upload");
                if (response.getStatusLine().getStatusCode() != 200) {
                    // Any non-200 status marks the file failed here and throws a plain Exception,
                    // which FileImportThread still treats as retryable.
                    this.parameters.getParameters().removeFileValue(file);
                    this.parameters.getParameters().addFailedFileValue(file);
                    if (response.getStatusLine().getStatusCode() == 401) {

                        LOGGER.error(String.format("File Upload failed 401:Authentication failed: %s for %s", result,file.getAbsolutePath()));
                        System.out.println(String.format("File Upload failed 401:Authentication failed: %s for %s", result,file.getAbsolutePath()));
                        throw new Exception("File Upload failed 401:Authentication failed");
                    } else {
                        LOGGER.error(String.format("File Upload failed for %s. %s", file.getAbsolutePath(), result));
                        System.out.println(String.format("File Upload failed for %s. %s", file.getAbsolutePath(), result));
                        throw new Exception(String.format("File Upload failed: %s", result));
                    }
                }
                // Progress moves to 0.01 once the URL is in hand, before any bytes are sent.
                if(uploadProgressTask!=null){uploadProgressTask.setProgress(0.01);}
                String azureUploadUrl = result.trim();
                // The body is treated as a JSON string literal: it is trimmed, escaped slashes are
                // restored and quotes are removed, so a body "x\/y" becomes x/y.
                String res = azureUploadUrl.replace("\\/", "/").replace("\"", "");
                blobUrl = new URL(res);


             
                // the query string carries the upload signature, so only host and path are logged
                LOGGER.debug(String.format("Using Blob url(%s) for upload of :%s ", blobUrl.getProtocol() + "://" + blobUrl.getHost() + blobUrl.getPath(), file.getAbsolutePath()));
                AzureFileUploader azureFileUploader=new AzureFileUploader();
                azureFileUploader.uploadFileAzure(blobUrl, file.getAbsolutePath(), 1, uploadProgressTask);

                LOGGER.debug("[FileToAzureHandler.uploadBlobToStation] Done uploading file: " + file.getAbsolutePath());
                return blobUrl;

           
    }
    
      /**
       * Tells the station library to import the uploaded blob by POSTing a BlobInfo as JSON. It
       * returns normally only on status 200, 201 or 202.
       */
      protected void updateBlobInfo(File file, URL blobUrl,ImportDestination destination  ) throws MalformedURLException, IOException, URISyntaxException, Exception {
       
        if (blobUrl != null) {
            // The URL is built only to be split back into host, port and path-with-query for the
            // REST helper; getFile keeps the async=true query.
            URL apiUrl = new URL(String.format("https://%s:%s/api/library/import/%s/blob?async=%s",
                    this.parameters.getRestHost(), this.parameters.getRestPort(), this.parameters.getParameters().getStationIdValue(), true));

             BlobInfo blobInfo = new BlobInfo();
             // The URL is percent-decoded first, so %2F becomes / and + becomes a space.
             blobInfo.setBlobUrl(URLDecoder.decode(blobUrl.toString(), "UTF-8"));
             blobInfo.setMediaType(this.parameters.getParameters().getMediaType());
             blobInfo.setImportMode(this.parameters.getParameters().getImportMode());
             blobInfo.setBlobBlocks(0);
             blobInfo.setOriginalFilename(file.getAbsolutePath());
             blobInfo.setDestination(destination);
             blobInfo.setMatchFilenameOnly(this.parameters.getParameters().isMatchOnFilenameOnly());                         
            
            String toJson = new GsonBuilder().disableHtmlEscaping().create().toJson(blobInfo);

            HttpResponse blobInfoResponse = SpacialHttpUtils.restCallWithCallableRestHandler("POST", 
                    this.parameters.getParameters().getLoginUsernameValue(), 
                    this.parameters.getParameters().getLoginPasswordValue(),
                    apiUrl.getHost(), apiUrl.getPort(), apiUrl.getFile(), toJson);
            
            HttpEntity blobInfoEntity = blobInfoResponse.getEntity();
            InputStream blobInfoEntityIn = blobInfoEntity.getContent();
            String blobInfoResult = IOUtils.toString(blobInfoEntityIn, "UTF-8");

            if (blobInfoResponse.getStatusLine().getStatusCode() != 200 && blobInfoResponse.getStatusLine().getStatusCode() != 201 && blobInfoResponse.getStatusLine().getStatusCode() != 202) {
                switch (blobInfoResponse.getStatusLine().getStatusCode()) {
                    case 401:
                        this.parameters.getParameters().removeFileValue(file);
                        this.parameters.getParameters().addFailedFileValue(file);
                        throw new Exception("Storage system authentication failed");
                    case 409:
                            // A 409 marks the file failed only in add-new-files-only mode.
                            // Otherwise the file stays in the file values, though the exception is
                            // still thrown.
                            if (this.parameters.getParameters().isAddNewFilesOnly()) {
                                this.parameters.getParameters().addFailedFileValue(file);
                                this.parameters.getParameters().removeFileValue(file);
                            }
                            throw new Exception(String.format("%s -> Storage system call failed:%s", blobInfoResponse.getStatusLine().getStatusCode(), blobInfoResult));
                    default:
                              // Any other non-success status marks the file failed before
                              // throwing.
                              this.parameters.getParameters().removeFileValue(file);
                              this.parameters.getParameters().addFailedFileValue(file);
                              throw new Exception(String.format("%s -> Storage system call failed:%s", blobInfoResponse.getStatusLine().getStatusCode(), blobInfoResult));
                }
            }

        } else {
            // A null URL is reported as a NullPointerException, which FileImportThread's generic
            // catch handles like any other failure.
            throw new NullPointerException("blobUrl is empty");
        }
 
     
    }
    /* Check if the file exists in the library; true when it was not found */
     protected Boolean fileExistsInLibrary(File file) throws MalformedURLException, Exception {
       
        List<String> fileList=new ArrayList<>();
        // Sends a one-element JSON array holding the file's path as given, not made absolute.
        fileList.add(file.getPath());
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(fileList);       
        // The lookup asks only for found entries and honours the match-on-filename-only setting.
        URL apiurl = new URL(String.format("https://%s:%s/api/library/%s/lookup?format=json&filter=found&matchFilenameOnly=%s", 
                            this.parameters.getRestHost(),this.parameters.getRestPort(),this.parameters.getParameters().getStationIdValue(),this.parameters.getParameters().isMatchOnFilenameOnly()));

        HttpResponse lookupInfoResponse = SpacialHttpUtils.restCallWithCallableRestHandler(
                "POST", 
                this.parameters.getParameters().getLoginUsernameValue(), 
                this.parameters.getParameters().getLoginPasswordValue(),
                apiurl.getHost(), 
                apiurl.getPort(), 
                apiurl.getFile(), json);
            
 
        // Here the status is checked before the body is read, unlike in getExistingFiles.
        if(lookupInfoResponse.getStatusLine().getStatusCode() != 200 && lookupInfoResponse.getStatusLine().getStatusCode()!= 201){                     
                if (lookupInfoResponse.getStatusLine().getStatusCode() == 401) {  
                            throw new Exception("Lookup info authentication failed");
                        }
                            throw new Exception("Lookup info call failed");
                    }
                            HttpEntity lookupInfoEntity = lookupInfoResponse.getEntity();
                            InputStream lookupInfoEntityIn = lookupInfoEntity.getContent();
                            String lookupInfoResult = IOUtils.toString(lookupInfoEntityIn, "UTF-8");
                    
                            JsonArray object = new JsonParser().parse(lookupInfoResult).getAsJsonArray();
                    
                            // An empty array means no match: [] gives true, while one found entry
                            // gives false.
                            return object.size() <= 0;
     
     
         
    }

    /**
     * Returns the rl value of every entry the lookup reports for the given paths. Any exception is
     * logged and swallowed, and the method returns what it gathered so far, which is empty if the
     * call or the parse failed.
     */
    public ArrayList<String> getExistingFiles(List<String> fileList) throws MalformedURLException, Exception {
       
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(fileList);
        LOGGER.info("Check if files exists in library.");
        ArrayList<String> itemsFound=new ArrayList<>();
                    
                            URL apiurl = new URL(String.format("https://%s:%s/api/library/%s/lookup?format=json&filter=found&matchFilenameOnly=%s", 
                            this.parameters.getRestHost(),this.parameters.getRestPort(),this.parameters.getParameters().getStationIdValue(),this.parameters.getParameters().isMatchOnFilenameOnly()));
                    try {
                            HttpResponse lookupInfoResponse = SpacialHttpUtils.restCallWithCallableRestHandler(
                                    "POST", 
                                    this.parameters.getParameters().getLoginUsernameValue(), 
                                    this.parameters.getParameters().getLoginPasswordValue(),
                                    apiurl.getHost(), 
                                    apiurl.getPort(), 
                                    apiurl.getFile(), json);
                    
                            HttpEntity lookupInfoEntity = lookupInfoResponse.getEntity();
                            InputStream lookupInfoEntityIn = lookupInfoEntity.getContent();
                            String lookupInfoResult = IOUtils.toString(lookupInfoEntityIn, "UTF-8");
                            // The body is parsed and logged before the status check, so a
                            // non-array error body throws here and is caught below.
                            JsonArray jsonArray = new JsonParser().parse(lookupInfoResult).getAsJsonArray();
                             LOGGER.info("The following files exists in the library: " + lookupInfoResult);
                             System.out.println("The following files exists in the library: " + lookupInfoResult);
                    
                            if(lookupInfoResponse.getStatusLine().getStatusCode() != 200 && lookupInfoResponse.getStatusLine().getStatusCode() != 201){                     
                                if (lookupInfoResponse.getStatusLine().getStatusCode() == 401) {  
                                            throw new Exception("Lookup info authentication failed");
                                        }
                                            throw new Exception("Lookup info call failed");
                                    }
                            
                            
                            for (JsonElement jsonElement : jsonArray) {
                                       JsonObject foundItem = jsonElement.getAsJsonObject();
                                       // Each found item must carry an rl field. An item without
                                       // one ends the loop through the catch, leaving a partial
                                       // list.
                                       itemsFound.add( foundItem.get("rl").getAsString());  
                                                }
                               
                            } 
                            catch(Exception ex){
                                LOGGER.debug("Exception in Get Existing Files from cloud", ex);
                            }               
                
        return itemsFound;

    }
}
