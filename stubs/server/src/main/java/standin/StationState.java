/*
 * Stand-in for the cloud service's data of one station: its library, recycle bin, playlists and
 * queue, kept in memory.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The rules of shared/API.md on one station's data. Callers hold the lock.
 */
public class StationState {

    /** One media item of the library. */
    public static class Item {
        final String id = UUID.randomUUID().toString();
        final String originalFilename;
        String mediaType;
        String blobUrl;
        boolean inBin;

        Item(String originalFilename, String mediaType, String blobUrl) {
            this.originalFilename = originalFilename;
            this.mediaType = mediaType;
            this.blobUrl = blobUrl;
        }
    }

    /** A playlist or a playlist folder. */
    public static class Playlist {
        final String id = UUID.randomUUID().toString();
        final String name;
        final String folderId;
        final List<String> items = new ArrayList<>();

        Playlist(String name, String folderId) {
            this.name = name;
            this.folderId = folderId;
        }
    }

    final int stationId;
    final Map<String, Item> library = new LinkedHashMap<>();
    final List<Playlist> playlists = new ArrayList<>();
    final List<String> queue = new ArrayList<>();
    final String rootId = UUID.randomUUID().toString();
    final Map<String, String> folders = new LinkedHashMap<>();

    public StationState(int stationId) {
        this.stationId = stationId;
        folders.put(UUID.randomUUID().toString(), "Station Playlists");
        folders.put(UUID.randomUUID().toString(), "Shared Playlists");
    }

    /**
     * Makes a playlist in the folder with that id; null when there is no such folder.
     */
    public Playlist createPlaylist(String name, String folderId) {
        if (!folders.containsKey(folderId)) {
            return null;
        }
        Playlist playlist = new Playlist(name, folderId);
        playlists.add(playlist);
        log("playlist %s created in %s as %s", name, folders.get(folderId), playlist.id);
        return playlist;
    }

    public String folderId(String name) {
        return folders.entrySet().stream().filter(e -> e.getValue().equals(name)).findFirst().get().getKey();
    }

    public Playlist playlist(String id) {
        return playlists.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    public List<Map<String, Object>> search() {
        List<Map<String, Object>> found = new ArrayList<>();
        playlists.stream().sorted(Comparator.comparing(p -> p.name))
                .forEach(p -> found.add(Map.of("CategoryId", p.id, "Name", p.name)));
        return found;
    }

    public List<Map<String, Object>> tree() {
        List<Map<String, Object>> children = new ArrayList<>();
        folders.forEach((folderId, folderName) -> {
            List<Map<String, Object>> folderPlaylists = new ArrayList<>();
            playlists.stream().filter(p -> p.folderId.equals(folderId))
                    .forEach(p -> folderPlaylists.add(Map.of("Id", p.id, "Name", p.name, "Children", List.of())));
            children.add(Map.of("Id", folderId, "Name", folderName, "Children", folderPlaylists));
        });
        return List.of(Map.of("Id", rootId, "Name", "Playlists", "Children", children));
    }

    /**
     * The library item, outside the bin, whose original file name matches the path: by the file
     * name alone, or by the whole path.
     */
    public Item find(String path, boolean filenameOnly) {
        for (Item item : library.values()) {
            if (!item.inBin && (filenameOnly ? fileName(item.originalFilename).equals(fileName(path))
                    : item.originalFilename.equals(path))) {
                return item;
            }
        }
        return null;
    }

    private static String fileName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * Registers an uploaded blob by the import mode: 0 keeps what is there (null when it matches),
     * 1 swaps the blob of the matching item, 2 its media type too; otherwise a new item.
     */
    public Item register(String blobUrl, String mediaType, int importMode, String originalFilename, boolean filenameOnly) {
        Item item = find(originalFilename, filenameOnly);
        if (item != null && importMode == 0) {
            return null;
        }
        if (item == null) {
            item = new Item(originalFilename, mediaType, blobUrl);
            library.put(item.id, item);
            log("library item %s added for %s (%s)", item.id, originalFilename, mediaType);
        } else {
            item.blobUrl = blobUrl;
            if (importMode == 2) {
                item.mediaType = mediaType;
            }
            log("library item %s of %s has a new blob%s", item.id, originalFilename, importMode == 2 ? " and media type " + mediaType : "");
        }
        return item;
    }

    /**
     * Adds the ids that stand in the library, outside the bin, at the top or the bottom.
     */
    public void add(List<String> target, List<String> ids, String position, String name) {
        List<String> known = new ArrayList<>();
        ids.stream().filter(id -> library.containsKey(id) && !library.get(id).inBin).forEach(known::add);
        target.addAll("top".equalsIgnoreCase(position) ? 0 : target.size(), known);
        log("%s: %s items added at the %s", name, known.size(), "top".equalsIgnoreCase(position) ? "top" : "bottom");
    }

    public void removeDuplicates(List<String> target, String name) {
        List<String> kept = new ArrayList<>(new LinkedHashSet<>(target));
        log("%s: %s duplicates removed", name, target.size() - kept.size());
        target.clear();
        target.addAll(kept);
    }

    public void clear(List<String> target, String name) {
        log("%s: cleared %s items", name, target.size());
        target.clear();
    }

    public void remove(List<String> target, List<String> ids, String name) {
        int before = target.size();
        target.removeAll(ids);
        log("%s: %s items removed", name, before - target.size());
    }

    /**
     * Moves the items to the bin: they leave the library's lookups, the playlists and the queue.
     */
    public void recycle(List<String> ids) {
        int moved = 0;
        for (String id : new ArrayList<>(ids)) {
            Item item = library.get(id);
            if (item != null && !item.inBin) {
                item.inBin = true;
                moved++;
            }
            queue.removeIf(id::equals);
            playlists.forEach(p -> p.items.removeIf(id::equals));
        }
        log("%s items moved to the recycle bin", moved);
    }

    public void emptyBin() {
        int before = library.size();
        library.values().removeIf(item -> item.inBin);
        log("recycle bin emptied: %s items deleted", before - library.size());
    }

    void log(String format, Object... args) {
        System.out.println("  station " + stationId + ": " + String.format(format, args));
    }
}
