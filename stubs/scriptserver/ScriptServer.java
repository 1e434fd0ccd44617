/*
 * Replacement for Google's Apps Script execution API (scripts.run) and the Google Forms it drives,
 * which can't be had here. It answers POST {root}/v1/scripts/{scriptId}:run with an Operation,
 * dispatching on the function name (script ids are ignored), and keeps the quizzes of each account
 * (named by the sign-in stand-in's bearer token) in memory. Each quiz's published link serves it to
 * respondents as a plain HTML form and records their responses, scored against its answer key.
 * Start: java scriptserver.ScriptServer, port from -Dport (8090 by default).
 */
package scriptserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class ScriptServer {

    private static class Quiz {
        String id, owner;
        JsonObject props;
        JsonArray items = new JsonArray();
        boolean accepting = true;
        int nextItemId;
        Date opened = new Date();
        final List<JsonObject> responses = new ArrayList<>();
    }

    private static class ScriptError extends Exception {
        ScriptError(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final Map<String, Quiz> quizzes = new LinkedHashMap<>();
    private final Gson gson = new Gson();

    public ScriptServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/scripts/", this::run);
        server.createContext("/forms/", this::form);
    }

    public static void main(String[] args) throws IOException {
        ScriptServer server = new ScriptServer(Integer.getInteger("port", 8090));
        server.start();
        System.out.println("Apps Script replacement on " + server.rootUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL that the app's Script client takes. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void run(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith(":run")) {
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            return;
        }
        // Unlike Google's service, which answers 401 to a token it cannot verify, this check looks
        // only for the "Bearer " prefix. Whatever follows the prefix is passed on, as
        // auth.substring(7), to become the owner key that decides which quizzes a caller sees and
        // may change.
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Request is missing a valid credential\",\"status\":\"UNAUTHENTICATED\"}}");
            return;
        }
        // Google's client gzips its request bodies.
        InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String function = request.get("function").getAsString();
        JsonArray params = request.has("parameters") ? request.getAsJsonArray("parameters") : new JsonArray();
        JsonObject op = new JsonObject();
        op.addProperty("done", true);
        try {
            JsonElement result = call(function, params, auth.substring(7), "http://" + ex.getRequestHeaders().getFirst("Host"));
            JsonObject response = new JsonObject();
            response.addProperty("@type", "type.googleapis.com/google.apps.script.v1.ExecutionResponse");
            if (result != null) response.add("result", result);
            op.add("response", response);
        } catch (ScriptError | RuntimeException e) {
            JsonObject detail = new JsonObject();
            detail.addProperty("@type", "type.googleapis.com/google.apps.script.v1.ExecutionError");
            detail.addProperty("errorMessage", e instanceof ScriptError ? e.getMessage() : "Exception: " + e);
            detail.addProperty("errorType", "ScriptError");
            JsonObject frame = new JsonObject();
            frame.addProperty("function", function);
            JsonArray frames = new JsonArray();
            frames.add(frame);
            detail.add("scriptStackTraceElements", frames);
            JsonObject error = new JsonObject();
            error.addProperty("code", 3);
            error.addProperty("message", "ScriptError");
            error.add("details", new JsonArray());
            error.getAsJsonArray("details").add(detail);
            op.add("error", error);
        }
        send(ex, 200, "application/json", op.toString());
    }

    private synchronized JsonElement call(String function, JsonArray params, String owner, String base) throws ScriptError {
        switch (function) {
            case "getForms": {
                JsonArray list = new JsonArray();
                for (Quiz q : quizzes.values()) {
                    if (!q.owner.equals(owner)) continue;
                    list.add(gson.toJsonTree(new String[]{q.id, q.props.get("name").getAsString(),
                            new SimpleDateFormat("dd MMM yyyy").format(q.opened)}));
                }
                return list;
            }
            case "deleteForm":
                quizzes.remove(quiz(owner, params, function).id);
                return null;
            case "makeForm": {
                Quiz q;
                if (params.get(0).getAsString().equals("new:")) {
                    q = new Quiz();
                    q.id = UUID.randomUUID().toString().replace("-", "");
                    q.owner = owner;
                    quizzes.put(q.id, q);
                } else {
                    q = quiz(owner, params, function);
                }
                JsonArray form = JsonParser.parseString(params.get(1).getAsString()).getAsJsonArray();
                q.props = form.get(0).getAsJsonObject();
                q.props.remove("preview");
                JsonArray items = new JsonArray();
                Set<String> ids = new HashSet<>();
                for (int i = 1; i < form.size(); i++) {
                    JsonObject item = form.get(i).getAsJsonObject();
                    if (!item.has("id") || item.get("id").isJsonNull()) item.addProperty("id", "item" + (++q.nextItemId));
                    ids.add(item.get("id").getAsString());
                    items.add(item);
                }
                q.items = items;
                // Answers to trashed items go with them.
                for (JsonObject response : q.responses) response.getAsJsonObject("answers").keySet().retainAll(ids);
                q.opened = new Date();
                return gson.toJsonTree(link(base, q));
            }
            case "getFormStructure": {
                Quiz q = opened(quiz(owner, params, function));
                JsonObject props = q.props.deepCopy();
                props.addProperty("preview", link(base, q));
                JsonArray form = new JsonArray();
                form.add(props);
                form.addAll(q.items);
                return form;
            }
            case "smallInfo": {
                Quiz q = opened(quiz(owner, params, function));
                JsonArray info = new JsonArray();
                info.add(q.accepting);
                info.add(link(base, q));
                info.add(q.responses.size());
                return info;
            }
            case "flipResp":
                quiz(owner, params, function).accepting = params.get(1).getAsBoolean();
                return null;
            case "getResp":
                return responses(opened(quiz(owner, params, function)), base);
            default:
                throw new ScriptError("Script function not found: " + function);
        }
    }

    private Quiz quiz(String owner, JsonArray params, String function) throws ScriptError {
        Quiz q = params.size() == 0 || params.get(0).isJsonNull() ? null : quizzes.get(params.get(0).getAsString());
        if (q == null || !q.owner.equals(owner)) {
            throw new ScriptError("No quiz with id " + (params.size() == 0 ? "" : params.get(0)) + " (" + function + ")");
        }
        return q;
    }

    private static Quiz opened(Quiz q) {
        q.opened = new Date();
        return q;
    }

    private static String link(String base, Quiz q) {
        return base + "/forms/" + q.id + "/viewform";
    }

    /**
     * Row 0: [published link, name]; row 1: title, type and typedata of each item; then one row a
     * response: an [answer, score] cell per item, the email, the time and the marks.
     */
    private JsonArray responses(Quiz q, String base) {
        JsonArray rows = new JsonArray();
        rows.add(gson.toJsonTree(new String[]{link(base, q), q.props.get("name").getAsString()}));
        JsonArray header = new JsonArray();
        for (JsonElement e : q.items) {
            JsonObject item = e.getAsJsonObject();
            header.add(item.get("title"));
            header.add(item.get("type"));
            header.add(item.has("typedata") ? item.get("typedata") : new JsonObject());
        }
        rows.add(header);
        for (JsonObject response : q.responses) {
            JsonArray row = new JsonArray();
            int marks = 0;
            for (JsonElement e : q.items) {
                JsonObject item = e.getAsJsonObject();
                JsonElement answer = response.getAsJsonObject("answers").get(item.get("id").getAsString());
                if (answer == null) answer = item.get("type").getAsString().equals("Checkboxes") ? new JsonArray() : gson.toJsonTree("");
                int score = score(item, answer);
                marks += score;
                JsonArray cell = new JsonArray();
                cell.add(answer);
                cell.add(String.valueOf(score));
                row.add(cell);
            }
            row.add(response.get("email"));
            row.add(response.get("time"));
            row.add(String.valueOf(marks));
            rows.add(row);
        }
        return rows;
    }

    /** The item's points when the answer matches its key; Short Answer items have no key. */
    private static int score(JsonObject item, JsonElement answer) {
        JsonObject typedata = item.getAsJsonObject("typedata");
        if (typedata == null || !typedata.has("cols")) return 0;
        Set<String> key = new HashSet<>();
        JsonArray cols = typedata.getAsJsonArray("cols"), ans = typedata.getAsJsonArray("ans");
        for (int i = 0; i < cols.size(); i++) if (ans.get(i).getAsBoolean()) key.add(cols.get(i).getAsString());
        Set<String> given = new HashSet<>();
        if (answer.isJsonArray()) for (JsonElement e : answer.getAsJsonArray()) given.add(e.getAsString());
        else if (!answer.getAsString().isEmpty()) given.add(answer.getAsString());
        return given.equals(key) ? Integer.parseInt(typedata.get("points").getAsString()) : 0;
    }

    private void form(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        Quiz q;
        synchronized (this) {
            q = path.length == 4 ? quizzes.get(path[2]) : null;
        }
        if (q == null) {
            send(ex, 404, "text/html", page("Not found", "<p>No such quiz.</p>"));
        } else if (!q.accepting) {
            send(ex, 403, "text/html", page(esc(q.props.get("name").getAsString()), "<p>This quiz is no longer accepting responses.</p>"));
        } else if (path[3].equals("viewform")) {
            send(ex, 200, "text/html", viewForm(q));
        } else if (path[3].equals("formResponse") && "POST".equals(ex.getRequestMethod())) {
            Map<String, List<String>> fields = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                fields.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String email = fields.containsKey("emailAddress") ? fields.get("emailAddress").get(0).trim() : "";
            if (q.props.get("email").getAsBoolean() && email.isEmpty()) {
                send(ex, 400, "text/html", page("Email needed", "<p>This quiz collects email addresses: please give yours.</p>"));
                return;
            }
            JsonObject answers = new JsonObject();
            for (JsonElement e : q.items) {
                JsonObject item = e.getAsJsonObject();
                List<String> values = fields.get("entry." + item.get("id").getAsString());
                if (values == null) continue;
                answers.add(item.get("id").getAsString(), item.get("type").getAsString().equals("Checkboxes")
                        ? gson.toJsonTree(values) : gson.toJsonTree(values.get(0)));
            }
            JsonObject response = new JsonObject();
            response.addProperty("email", email);
            response.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            response.add("answers", answers);
            synchronized (this) {
                q.responses.add(response);
            }
            send(ex, 200, "text/html", page("Thank you", "<p>Your response has been recorded.</p>"));
        } else {
            send(ex, 404, "text/html", page("Not found", "<p>No such page.</p>"));
        }
    }

    private String viewForm(Quiz q) {
        StringBuilder body = new StringBuilder("<p>").append(esc(q.props.get("description").getAsString()))
                .append("</p><form method=\"post\" action=\"formResponse\">");
        if (q.props.get("email").getAsBoolean()) {
            body.append("<p><label>Email <input type=\"email\" name=\"emailAddress\" required></label></p>");
        }
        for (JsonElement e : q.items) {
            JsonObject item = e.getAsJsonObject();
            String name = "entry." + item.get("id").getAsString(), type = item.get("type").getAsString();
            body.append("<fieldset><legend>").append(esc(item.get("title").getAsString())).append("</legend>");
            if (type.equals("Short Answer")) {
                body.append("<input type=\"text\" name=\"").append(name).append("\">");
            } else {
                String input = type.equals("Checkboxes") ? "checkbox" : "radio";
                for (JsonElement col : item.getAsJsonObject("typedata").getAsJsonArray("cols")) {
                    body.append("<label><input type=\"").append(input).append("\" name=\"").append(name)
                            .append("\" value=\"").append(esc(col.getAsString())).append("\"> ")
                            .append(esc(col.getAsString())).append("</label><br>");
                }
            }
            body.append("</fieldset>");
        }
        return page(esc(q.props.get("name").getAsString()), body.append("<button type=\"submit\">Submit</button></form>").toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
