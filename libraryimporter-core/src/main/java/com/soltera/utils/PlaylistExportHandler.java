/*
 * Writes the given files into a playlist file whose format is chosen from the output file's
 * extension through the christophedelory playlist library. An existing playlist at that path is
 * read first and kept. The files are appended to its root sequence, and the result is normalized
 * and written back over the file. Directories contribute only their direct files, and paths that
 * do not exist are still added as text.
 */
package com.soltera.utils;

import christophedelory.content.Content;
import christophedelory.playlist.Media;
import christophedelory.playlist.Playlist;
import christophedelory.playlist.Sequence;
import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.SpecificPlaylistProvider;

import com.soltera.parameters.ParameterHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;

public class PlaylistExportHandler {
    
    /**
     * Holds the output path of the latest handlePlaylistExport call.
     */
    private volatile String playlistFile = null;
    /**
     * Recursion flag for the children of a directory; because it is false, subdirectories are not
     * entered.
     */
    private volatile boolean _recursive = false;
    ParameterHandler parameters;

    public PlaylistExportHandler(ParameterHandler params) {
        this.parameters = params;

    }
    
    
    public void handlePlaylistExport(ArrayList<File> files, String playlistOutputFile) throws URISyntaxException, Exception {
       
            this.playlistFile = playlistOutputFile; 

            SpecificPlaylistProvider provider = null;
            String outputPath = null;	
            // The canonical form lets addToPlaylist skip the output file if it sits among the
            // inputs.
            File outputFile = new File(playlistFile).getCanonicalFile();
        
            if (provider == null)
            {
                    if (outputPath == null)
                    {
                            outputPath = playlistFile;
                    }
                    // The provider is looked up by the output file's extension and decides the
                    // format written at the end; an unknown extension throws.
                    provider = SpecificPlaylistFactory.getInstance().findProviderByExtension(outputPath);
                    if (provider == null)
                    {
                        throw new Exception("Unknown type of specific playlist <" + playlistFile + ">");
                            
                    }
            }
            
            Playlist playlist = new Playlist();
            
            // FileNotFoundException is a subclass of IOException, so its catch must come first. It
            // leaves the playlist empty so a new file is created, while other read errors abort.
            try
            { // try to parse existing playlist
                    final String fileExtension = FilenameUtils.getExtension(outputFile.getAbsolutePath());
                    // m3u files are read as ISO-8859-1; other formats pass null and leave the
                    // encoding to the library.
                    SpecificPlaylist inputSpecificPlaylist = SpecificPlaylistFactory.getInstance().readFrom(outputFile, fileExtension.equalsIgnoreCase("m3u") ? Charsets.ISO_8859_1.displayName() : null);
                    
                    
                    if (inputSpecificPlaylist == null)
                    {
                         throw new Exception("ERROR: Invalid playlist format from file <" + outputFile + ">");
                            
                    }
                    playlist = inputSpecificPlaylist.toPlaylist();
            }
            catch (FileNotFoundException ex)
            {  // if does not exist, create from scratch
            }
            catch (IOException e)
            {	
                    throw new Exception("ERROR: Cannot read playlist from file <" + outputFile + ">" + e);
            }
           
            for (File file : files){
             // Existing paths go through addToPlaylist with recursion on. A path that does not
             // exist is still added as a media entry holding its path text.
             if (file.exists())
            {                   		
                    addToPlaylist(playlist.getRootSequence(), file, true, outputFile);                  
            }
            
            else
            {		
                    Media media = new Media();
                    Content content = new Content(file.toString());
                    media.setSource(content);  
                    playlist.getRootSequence().addComponent(media);                   
            }
            }
           
            playlist.normalize();       	
            SpecificPlaylist outputSpecificPlaylist = provider.toSpecificPlaylist(playlist); // force serialization with selected format
            

            	// Serialization
            try (OutputStream out = new FileOutputStream(outputFile))
            {
                    // FileOutputStream truncates the file, so the old entries survive only through
                    // the playlist read above.
                    outputSpecificPlaylist.writeTo(out, null);		
                    out.flush();
            }
        
    }
    
     /**
      * Adds a regular file, or the files directly inside a directory, to the sequence. For a
      * directory A holding a.mp3 and a subdirectory B, a.mp3 is added and B is skipped, because
      * children are visited with recurse set to _recursive, which is false.
      */
     private void addToPlaylist(Sequence sequence, File file, boolean recurse, File playlistFile) throws IOException
	{
		if (file.isDirectory())
		{
			if (recurse)
			{
				File[] files = file.listFiles();
				// listFiles returns null when the directory cannot be listed, and then nothing is
				// added.
				if (files != null)
				{
					for (File child : files)
					{
						addToPlaylist(sequence, child, _recursive, playlistFile);
					}
				}
			}
		}
		else if (file.isFile()) // regular files only
		{
			boolean include = true;
                        String filePath = file.getPath();
                        // On Windows the stored paths use backslashes, so a/b.mp3 is written as
                        // a\b.mp3.
                        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                            filePath = filePath.replace("/", "\\");
                        }
			if (playlistFile != null) // if we are scanning a directory to build a 
			{ // playlist, we try to detect the case where we are generating the file in the directory itself
				File canonicalFile = file.getCanonicalFile();
				// Comparing canonical files keeps the playlist from listing itself.
				if (canonicalFile.equals(playlistFile))
				{
					include = false;
				}
			}

			if (include)
			{
				Media media = new Media();
				Content content = new Content(filePath);
				media.setSource(content);
				sequence.addComponent(media);
			}
		}
                
	}
   
    
}
