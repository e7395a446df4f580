package com.soltera.azure.rest.models;

/**
 * The playlist as the playlist command line names it.
 */
public class Category extends PlaylistCategory {
}
