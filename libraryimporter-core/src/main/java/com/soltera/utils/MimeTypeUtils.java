/*
 * Maps a file extension without its dot to an audio or JSON MIME type, so "m4a" gives audio/mp4.
 */
package com.soltera.utils;

public class MimeTypeUtils {
    public static String getMimeTypeFromExtension(String extension){
        String mime = null;
        // Matching is exact and case-sensitive, so "MP3", ".mp3" and any unlisted extension return
        // null. A null argument throws a NullPointerException.
        switch(extension){
            
            case "aac":
            case "heaacv2":
                 mime = "audio/aac"; break;
            case "mp4":
            case "m4a":              
                mime = "audio/mp4"; break;
            case "mp1":
            case "mp2":
            case "mp3":
            case "mpg":
            case "mpeg":              
                mime =  "audio/mpeg"; break;
            case "oga":
            case "ogg":
                mime = "audio/ogg"; break;
            case "wav":
                mime =  "audio/wav"; break;
            case "webm":
                mime = "audio/webm"; break;
            case "json":
                mime = "application/json"; break;
        }
        return mime;
    }
}
