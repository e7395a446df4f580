/*
 * Stand-in for the station's cloud service (shared/API.md): an HTTPS server for this machine with
 * its state in memory, seeded from seed.json beside it, and blob storage in Azurite.
 *
 * Settings (system properties): standin.port (8443), standin.azurite (127.0.0.1:10000, Azurite's
 * blob service), standin.seed (a seed file in place of the one in the jar).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final JsonArray users;
    private final Map<Integer, StationState> stations = new HashMap<>();
    private final BlobStorage blobStorage;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** An answer other than 200 that ends a call. */
    private static class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public StandInServer(int port, String azuriteAddress, JsonObject seed) throws Exception {
        users = seed.getAsJsonArray("Users");
        for (Map.Entry<String, JsonElement> station : seed.getAsJsonObject("Playlists").entrySet()) {
            StationState state = new StationState(Integer.parseInt(station.getKey()));
            for (Map.Entry<String, JsonElement> folder : station.getValue().getAsJsonObject().entrySet()) {
                String folderId = state.folderId(folder.getKey());
                folder.getValue().getAsJsonArray().forEach(name -> state.createPlaylist(name.getAsString(), folderId));
            }
            stations.put(state.stationId, state);
        }
        blobStorage = new BlobStorage(azuriteAddress);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = StandInServer.class.getResourceAsStream("/localhost.jks")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/", this::handle);
        server.setExecutor(executor);
    }

    /**
     * Starts a stand-in seeded from the seed.json in the jar; Azurite's address is the setting's.
     */
    public static StandInServer start(int port) throws Exception {
        return start(port, StandInServer.class.getResourceAsStream("/seed.json"));
    }

    private static StandInServer start(int port, InputStream seed) throws Exception {
        StandInServer standIn = new StandInServer(port, System.getProperty("standin.azurite", "127.0.0.1:10000"),
                JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject());
        standIn.server.start();
        System.out.println("Stand-in service listening on https://localhost:" + standIn.getPort());
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * What a station holds, for a test in the same JVM to look at: its library with the bin, its queue
     * and its playlists by name, as item ids.
     */
    public synchronized JsonObject snapshot(int stationId) {
        StationState station = stations.computeIfAbsent(stationId, StationState::new);
        JsonObject snapshot = new JsonObject();
        snapshot.add("Library", GSON.toJsonTree(station.library.values()));
        snapshot.add("Queue", GSON.toJsonTree(station.queue));
        JsonObject playlists = new JsonObject();
        station.playlists.forEach(p -> playlists.add(p.name, GSON.toJsonTree(p.items)));
        snapshot.add("Playlists", playlists);
        return snapshot;
    }

    public static void main(String[] args) throws Exception {
        String seedFile = System.getProperty("standin.seed");
        start(Integer.getInteger("standin.port", 8443),
                seedFile != null ? new FileInputStream(seedFile) : StandInServer.class.getResourceAsStream("/seed.json"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            Object answer = route(exchange);
            status = answer instanceof Registered ? 202 : 200;
            body = GSON.toJson(answer instanceof Registered ? Map.of("MediaItemId", ((Registered) answer).id) : answer);
        } catch (Answer answer) {
            status = answer.status;
            body = GSON.toJson(Map.of("Message", answer.getMessage()));
        } catch (Exception ex) {
            status = 500;
            body = GSON.toJson(Map.of("Message", String.valueOf(ex)));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        if (status == 401) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
        }
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** The id of a registered item, answered with 202. */
    private static class Registered {
        final String id;

        Registered(String id) {
            this.id = id;
        }
    }

    /**
     * Answers one call: the value to send with 200, a Registered for 202, or an Answer thrown.
     */
    private Object route(HttpExchange exchange) throws Exception {
        JsonObject user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/api/|/+$", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (String.join("/", path).equals("station/user/stations") && method.equals("GET")) {
            return user.getAsJsonArray("Stations");
        }
        if (String.join("/", path).equals("metrics/usage") && method.equals("POST")) {
            System.out.println("  usage event: " + body);
            throw new Answer(204, "");
        }
        if (path.length < 2) {
            throw new Answer(404, "Not found");
        }
        // library/import/{station}/blob names the station third, every other call second
        boolean importCall = path[0].equals("library") && path[1].equals("import");
        int stationId = Integer.parseInt(path[importCall ? 2 : 1]);
        if (!holds(user, stationId)) {
            throw new Answer(403, "The user does not hold station " + stationId);
        }
        synchronized (this) {
            StationState station = stations.computeIfAbsent(stationId, StationState::new);
            String call = method + " " + path[0];
            if (importCall) {
                return importCall(station, method, body);
            }
            switch (call) {
                case "POST library":
                case "DELETE library":
                    return libraryCall(station, path, query, body);
                case "GET playlist":
                    if (path.length == 3 && path[2].equals("search")) {
                        return station.search();
                    }
                    if (path.length == 3 && path[2].equals("tree")) {
                        return station.tree();
                    }
                    break;
                case "POST playlist":
                    if (path.length == 2) {
                        StationState.Playlist created = station.createPlaylist(query.get("name"), query.get("parentCategoryId"));
                        if (created == null) {
                            throw new Answer(400, "No playlist folder " + query.get("parentCategoryId"));
                        }
                        return Map.of("CategoryId", created.id, "Name", created.name);
                    }
                    return listCall(station, method, path, 3, query, body);
                case "DELETE playlist":
                    return listCall(station, method, path, 3, query, body);
                case "POST queue":
                case "DELETE queue":
                    return listCall(station, method, path, 2, query, body);
                default:
                    break;
            }
        }
        throw new Answer(404, "Not found");
    }

    private Object importCall(StationState station, String method, String body) throws Exception {
        if (method.equals("GET")) {
            return blobStorage.newWriteUrl(station.stationId);
        }
        JsonObject blobInfo = JsonParser.parseString(body).getAsJsonObject();
        String blobUrl = blobInfo.get("BlobUrl").getAsString();
        if (!blobStorage.exists(blobUrl)) {
            throw new Answer(400, "The blob is not in storage");
        }
        boolean filenameOnly = blobInfo.has("MatchFilenameOnly") && blobInfo.get("MatchFilenameOnly").getAsBoolean();
        StationState.Item item = station.register(blobUrl, blobInfo.get("MediaType").getAsString(),
                blobInfo.get("ImportMode").getAsInt(), blobInfo.get("OriginalFilename").getAsString(), filenameOnly);
        if (item == null) {
            throw new Answer(409, "The library already holds " + blobInfo.get("OriginalFilename").getAsString());
        }
        JsonObject destination = blobInfo.getAsJsonObject("Destination");
        String type = destination == null || !destination.has("Type") ? "Library" : destination.get("Type").getAsString();
        if (type.equals("Queue")) {
            station.add(station.queue, List.of(item.id), "bottom", "queue");
        } else if (type.equals("Playlist")) {
            StationState.Playlist playlist = station.playlist(destination.get("PlaylistId").getAsString());
            if (playlist == null) {
                throw new Answer(404, "No playlist " + destination.get("PlaylistId"));
            }
            station.add(playlist.items, List.of(item.id), "bottom", "playlist " + playlist.name);
        }
        return new Registered(item.id);
    }

    private Object libraryCall(StationState station, String[] path, Map<String, String> query, String body) throws Exception {
        String call = String.join("/", List.of(path).subList(2, path.length));
        if (call.equals("lookup")) {
            boolean filenameOnly = Boolean.parseBoolean(query.get("matchFilenameOnly"));
            List<Map<String, String>> found = new ArrayList<>();
            for (String sent : ids(body)) {
                StationState.Item item = station.find(sent, filenameOnly);
                if (item != null) {
                    found.add(Map.of("id", item.id, "rl", sent));
                }
            }
            return found;
        }
        if (call.equals("recycleBin/recycle")) {
            station.recycle(ids(body));
            return List.of();
        }
        if (call.startsWith("recycleBin/recycle/playlist/")) {
            station.recycle(playlist(station, path[5]).items);
            return List.of();
        }
        if (call.equals("recycleBin/empty")) {
            station.emptyBin();
            return List.of();
        }
        throw new Answer(404, "Not found");
    }

    /**
     * The calls on a playlist's or the queue's list of items; the action stands at path[action].
     */
    private Object listCall(StationState station, String method, String[] path, int action, Map<String, String> query, String body)
            throws Exception {
        boolean queue = path[0].equals("queue");
        StationState.Playlist playlist = queue ? null : playlist(station, path[2]);
        List<String> target = queue ? station.queue : playlist.items;
        String name = queue ? "queue" : "playlist " + playlist.name;
        String call = method + " " + String.join("/", List.of(path).subList(action, path.length));
        switch (call) {
            case "POST ":
                station.add(target, ids(body), query.get("position"), name);
                break;
            case "DELETE duplicates":
                station.removeDuplicates(target, name);
                break;
            case "DELETE clear":
                station.clear(target, name);
                break;
            case "POST bulkdelete/matchmediaitemid":
                station.remove(target, ids(body), name);
                break;
            default:
                throw new Answer(404, "Not found");
        }
        return List.of();
    }

    private static StationState.Playlist playlist(StationState station, String id) throws Answer {
        StationState.Playlist playlist = station.playlist(id);
        if (playlist == null) {
            throw new Answer(404, "No playlist " + id);
        }
        return playlist;
    }

    private static List<String> ids(String body) {
        return GSON.fromJson(body, new TypeToken<List<String>>() { }.getType());
    }

    private JsonObject authenticate(String authorization) throws Answer {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (JsonElement user : users) {
                JsonObject candidate = user.getAsJsonObject();
                if (credentials.length == 2 && candidate.get("Username").getAsString().equals(credentials[0])
                        && candidate.get("Password").getAsString().equals(credentials[1])) {
                    return candidate;
                }
            }
        }
        throw new Answer(401, "Authentication failed");
    }

    private static boolean holds(JsonObject user, int stationId) {
        for (JsonElement station : user.getAsJsonArray("Stations")) {
            if (station.getAsJsonObject().get("StationId").getAsInt() == stationId) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
