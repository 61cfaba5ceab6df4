/*
 * Binds a loopback port chosen by the OS and answers every request with status 200 and a JSON
 * body. The body is the current status or adv map, or the tickets-file entry under the gioco and
 * then codice query values. An unknown ticket gets a KO not-found object that echoes the game.
 * Contexts ignore the request method.
 */
package it.obtero.obtero;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the lottery operator's servers, which can't be had here: on loopback it answers the
 * app status (GET /status), the banner config (POST /adv) and the ticket check (GET /ticket, looked
 * up in a tickets file by game type and code). A run or test sets the answers through the public
 * fields; start() points AppConfig's addresses at this server.
 */
public class OperatorServer {

    public final String base;
    public final Map<String, Object> status = new HashMap<>();
    public final Map<String, Object> adv = new HashMap<>();
    private final JSONObject tickets;
    private final HttpServer server;

    public OperatorServer(String ticketsFile) throws IOException, JSONException {
        tickets = new JSONObject(new String(Files.readAllBytes(Paths.get(ticketsFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        status.put("status", "OK");
        status.put("version", AppConfig.version);
        status.put("message", "Benvenuto");
        adv.put(PageKeys.homePageKey, page("false", "/banner"));
        adv.put(PageKeys.dialogHomePageKey, page("false", "/dialog"));
        server.createContext("/status", exchange -> answer(exchange, new JSONObject(status)));
        server.createContext("/adv", exchange -> answer(exchange, new JSONObject(adv)));
        server.createContext("/ticket", exchange -> answer(exchange, ticket(query(exchange))));
    }

    /** A banner or dialog section of the config, pointing at a page of this server. */
    public Map<String, String> page(String enabled, String path) {
        Map<String, String> page = new HashMap<>();
        page.put("enabled", enabled);
        page.put("link", base + path);
        page.put("width", "320");
        page.put("height", "50");
        return page;
    }

    public void start() {
        server.start();
        AppConfig.appUrl = base + "/status?version=" + AppConfig.version;
        AppConfig.defaultAdvUrl = base + "/adv";
        AppConfig.ticketServiceUrl = base + "/ticket";
        AppConfig.archiveBaseUrl = base + "/archivio/";
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject ticket(Map<String, String> query) {
        JSONObject game = tickets.optJSONObject(query.get("gioco"));
        JSONObject found = game == null ? null : game.optJSONObject(query.get("codice"));
        if (found != null) {
            return found;
        }
        Map<String, String> notFound = new HashMap<>();
        notFound.put("esito", "KO");
        notFound.put("tipo", query.get("gioco"));
        notFound.put("messaggio", "SCHEDINA NON TROVATA");
        return new JSONObject(notFound);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
