package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A working replacement for the app's backend, which can't be had here. It serves the four hosts
 * the app names on this machine, over https on port 443 (certificate stubs/stub.p12) and over http
 * on port 80, where it refuses credentials. The JVM reaches them through
 * -Djdk.net.hosts.file=stubs/hosts. Its data is laid from stubs/data.json at every start(); the mail
 * the real backend would send is a line of its log.
 */
public class Backend implements HttpHandler {

    private static Backend running;

    private HttpServer http;
    private HttpsServer https;

    private JSONArray users, recursos, playlists;
    private int nextPlaylistId;
    /** Issued tokens and the email of their user. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Marks of a user on a resource, as "email/id". */
    private final Set<String> seen = new HashSet<>(), liked = new HashSet<>(), favorited = new HashSet<>();
    /** Share links not visited yet: code to {owner email, resource id}. */
    private final Map<String, String[]> shared = new HashMap<>();

    /** Refuses a request with a status and a message. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub] backend listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
    }

    /** Starts the servers once and lays the data anew. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend backend = new Backend();
            backend.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            backend.http.createContext("/", backend);
            backend.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            backend.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            backend.https.createContext("/", backend);
            backend.http.start();
            backend.https.start();
            running = backend;
        }
        running.reset();
        return running;
    }

    /** Stops the servers, so that the app finds no backend. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void reset() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()),
                StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        recursos = data.getJSONArray("recursos");
        playlists = data.getJSONArray("playlists");
        nextPlaylistId = 100;
        tokens.clear();
        seen.clear();
        liked.clear();
        favorited.clear();
        shared.clear();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        // The app writes its bodies with DataOutputStream.writeBytes, one byte a character.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int status = 200;
        String type = "application/json";
        byte[] reply;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String route = exchange.getRequestMethod() + " " + host + path;
            System.out.println("[stub] " + route);
            if (!(exchange instanceof HttpsExchange) && query.containsKey("empresario_id"))
                throw new Refused(403, "Credentials travel only over https");
            if (route.startsWith("GET storage.example/audios/")) {
                File file = new File("stubs/audios", new File(path).getName());
                if (!file.isFile())
                    throw new Refused(404, "No such audio");
                type = "audio/wav";
                reply = Files.readAllBytes(file.toPath());
            } else if (route.startsWith("GET media-portal.example/compartido/")) {
                type = "text/html; charset=utf-8";
                reply = visitShared(path.substring(path.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8);
            } else if (route.equals("GET resources-portal.example/privacy_policy.html")) {
                type = "text/html; charset=utf-8";
                reply = ("<html><body><h1>Política de privacidad</h1><p>Click guarda tu correo y tu "
                        + "identificación solo para darte acceso a sus contenidos.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (route.equals("POST resources-portal.example/external_playlists")) {
                String user = user(query);
                JSONObject copy = importPlaylist(user, new JSONObject(body).getJSONObject("external_playlist").getInt("playlist_id"));
                if (copy == null) {
                    reply = new JSONObject().put("errors", "El playlist no existe").toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 201;
                    reply = copy.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                reply = json(route, query, body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            type = "text/plain; charset=utf-8";
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The calls whose reply is JSON, with status 200. */
    private String json(String route, Map<String, String> query, String body) throws Refused, JSONException {
        if (route.equals("GET resources-portal.example/login.json")) {
            JSONObject user = findUser(query.get("email"));
            if (user == null || !String.valueOf(user.getLong("empresario_id")).equals(query.get("empresario_id")))
                throw new Refused(401, "Datos inválidos");
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getString("email"));
            return new JSONObject().put("email", user.getString("email"))
                    .put("empresario_id", user.getLong("empresario_id")).put("token", token).toString();
        }
        String user = user(query);
        if (route.equals("GET resources-portal.example/recursos.json"))
            return recursos(user, query).toString();
        if (route.equals("GET resources-portal.example/new_count") || route.equals("GET videoportal.example/new_count")) {
            int count = 0;
            for (int i = 0; i < recursos.length(); i++) {
                JSONObject recurso = recursos.getJSONObject(i);
                if (String.valueOf(recurso.getInt("categoria")).equals(query.get("categoria"))
                        && !seen.contains(user + "/" + recurso.getInt("id")))
                    count++;
            }
            return new JSONObject().put("count", count).toString();
        }
        if (route.equals("GET resources-portal.example/playlists.json")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject playlist = playlists.getJSONObject(i);
                if (playlist.getString("owner").equals(user))
                    list.put(summary(playlist));
            }
            return list.toString();
        }
        if (route.matches("DELETE resources-portal.example/playlists/\\d+\\.json")) {
            int id = Integer.parseInt(route.replaceAll("\\D", ""));
            playlists.remove(indexOf(ownPlaylist(user, id)));
            return new JSONObject().put("deleted", id).toString();
        }
        if (route.equals("GET media-portal.example/newaction"))
            return newAction(user, recurso(query.get("recurso_id")), query.get("tipo"), "1".equals(query.get("newval")));
        if (route.equals("POST media-portal.example/playlists")) {
            JSONObject playlist = new JSONObject().put("id", nextPlaylistId++).put("owner", user)
                    .put("nombre", new JSONObject(body).getJSONObject("playlist").getString("nombre"))
                    .put("descripcion", "")
                    .put("items", new JSONArray().put(recurso(query.get("recurso_id")).getInt("id")));
            playlists.put(playlist);
            return summary(playlist).toString();
        }
        if (route.equals("POST media-portal.example/playlist_items")) {
            JSONObject item = new JSONObject(body).getJSONObject("playlist_item");
            JSONObject playlist = ownPlaylist(user, item.getInt("playlist_id"));
            int recursoId = recurso(String.valueOf(item.getInt("recurso_id"))).getInt("id");
            if (!contains(playlist.getJSONArray("items"), recursoId))
                playlist.getJSONArray("items").put(recursoId);
            return summary(playlist).toString();
        }
        if (route.equals("GET media-portal.example/compartir")) {
            String recursoId = String.valueOf(recurso(query.get("recurso_id")).getInt("id"));
            String code = UUID.randomUUID().toString().replace("-", "");
            shared.put(code, new String[]{user, recursoId});
            return new JSONObject().put("link", "http://media-portal.example/compartido/" + code).toString();
        }
        throw new Refused(404, "Not found");
    }

    private JSONArray recursos(String user, Map<String, String> query) throws Refused, JSONException {
        JSONArray items = null;
        if (query.get("playlist") != null)
            items = ownPlaylist(user, Integer.parseInt(query.get("playlist"))).getJSONArray("items");
        String search = query.get("search");
        JSONArray list = new JSONArray();
        for (int i = 0; i < recursos.length(); i++) {
            JSONObject recurso = recursos.getJSONObject(i);
            int id = recurso.getInt("id");
            boolean wanted;
            if (search != null) {
                String needle = search.toLowerCase(Locale.ROOT);
                wanted = (recurso.getString("titulo") + "\n" + recurso.getString("autor") + "\n"
                        + recurso.getString("descripcion")).toLowerCase(Locale.ROOT).contains(needle);
            } else if (items != null) {
                wanted = contains(items, id);
            } else if ("0".equals(query.get("categoria"))) {
                wanted = favorited.contains(user + "/" + id);
            } else {
                wanted = String.valueOf(recurso.getInt("categoria")).equals(query.get("categoria"));
            }
            if (wanted)
                list.put(withUserInfo(user, recurso));
        }
        return list;
    }

    private String newAction(String user, JSONObject recurso, String tipo, boolean newval) throws Refused, JSONException {
        String mark = user + "/" + recurso.getInt("id");
        if ("1".equals(tipo)) {
            seen.add(mark);
            recurso.put("reproducciones", recurso.getInt("reproducciones") + 1);
        } else if ("2".equals(tipo)) {
            if (newval && liked.add(mark))
                recurso.put("likes", recurso.getInt("likes") + 1);
            else if (!newval && liked.remove(mark))
                recurso.put("likes", recurso.getInt("likes") - 1);
        } else if ("3".equals(tipo)) {
            if (newval)
                favorited.add(mark);
            else
                favorited.remove(mark);
        } else {
            throw new Refused(400, "Unknown tipo");
        }
        return withUserInfo(user, recurso).toString();
    }

    private JSONObject importPlaylist(String user, int playlistId) throws JSONException {
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject original = playlists.getJSONObject(i);
            if (original.getInt("id") == playlistId) {
                JSONObject copy = new JSONObject(original.toString()).put("id", nextPlaylistId++).put("owner", user);
                playlists.put(copy);
                return summary(copy);
            }
        }
        return null;
    }

    private String visitShared(String code) throws Refused, JSONException {
        String[] share = shared.remove(code);
        if (share == null)
            throw new Refused(410, "Este link ya fue visitado");
        JSONObject recurso = recurso(share[1]);
        System.out.println("[stub] mail to " + share[0] + ": tu link de \"" + recurso.getString("titulo")
                + "\" fue visitado");
        return "<html><body><h1>" + recurso.getString("titulo") + "</h1><p>" + recurso.getString("descripcion")
                + "</p></body></html>";
    }

    /** The user whose email, empresario_id and token the query carries. */
    private String user(Map<String, String> query) throws Refused, JSONException {
        String email = tokens.get(query.get("token"));
        JSONObject user = findUser(email);
        if (user == null || !email.equals(query.get("email"))
                || !String.valueOf(user.getLong("empresario_id")).equals(query.get("empresario_id")))
            throw new Refused(401, "Credenciales inválidas");
        return email;
    }

    private JSONObject findUser(String email) throws JSONException {
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("email").equals(email))
                return users.getJSONObject(i);
        return null;
    }

    private JSONObject recurso(String id) throws Refused, JSONException {
        for (int i = 0; i < recursos.length(); i++)
            if (String.valueOf(recursos.getJSONObject(i).getInt("id")).equals(id))
                return recursos.getJSONObject(i);
        throw new Refused(404, "No such recurso");
    }

    private JSONObject ownPlaylist(String user, int id) throws Refused, JSONException {
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            if (playlist.getInt("id") == id && playlist.getString("owner").equals(user))
                return playlist;
        }
        throw new Refused(404, "No such playlist");
    }

    private int indexOf(JSONObject playlist) {
        for (int i = 0; i < playlists.length(); i++)
            if (playlists.opt(i) == playlist)
                return i;
        return -1;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++)
            if (ids.getInt(i) == id)
                return true;
        return false;
    }

    private static JSONObject summary(JSONObject playlist) throws JSONException {
        return new JSONObject().put("id", playlist.getInt("id")).put("nombre", playlist.getString("nombre"))
                .put("descripcion", playlist.getString("descripcion"));
    }

    private JSONObject withUserInfo(String user, JSONObject recurso) throws JSONException {
        String mark = user + "/" + recurso.getInt("id");
        JSONObject copy = new JSONObject(recurso.toString());
        copy.remove("categoria");
        return copy.put("user_info", new JSONObject().put("seen", seen.contains(mark) ? 1 : 0)
                .put("liked", liked.contains(mark) ? 1 : 0).put("favorited", favorited.contains(mark) ? 1 : 0));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }
}
