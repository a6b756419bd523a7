/*
 * Stand-in for the app's REST backend, which cannot be had here. It serves, on 127.0.0.1 only, the
 * paths of the app's endpoint strings (res/values/strings.xml) and computes every answer from its
 * data and the request: sign-in sessions by cookie, paged lists, filters and date ranges, and the
 * changes the app posts, which last until it stops. Its data comes from seed.json beside it; the
 * client logos are one placeholder image. Tests and the README's start example run it in-process.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    private static final Pattern CLIENT_PATH = Pattern.compile("/api/([^/]+)/(.+)/");
    private static final Pattern LOGO_PATH = Pattern.compile("/media/([^/]+)\\.png");

    /** The seed data and what the app changed since the start; tests may read it. */
    public final JsonObject data;
    /** Messages sent to support, by client slug. */
    public final Map<String, List<String>> supportMessages = new HashMap<>();

    private final Map<String, Session> mSessions = new HashMap<>();
    private final HttpServer mServer;
    private final String mBaseUrl;
    private final byte[] mLogo;

    private static class Session {
        JsonObject account;
        String client;
    }

    private static class Failure extends Exception {
        final int status;
        final JsonObject body;

        Failure(int status, String error) {
            this(status, one("error", error));
        }

        Failure(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Starts the stand-in at the port of the given base URL, such as http://127.0.0.1:18765/.
     */
    public static BackendStandIn start(String baseUrl) throws IOException {
        return new BackendStandIn(baseUrl);
    }

    private BackendStandIn(String baseUrl) throws IOException {
        mBaseUrl = baseUrl;
        try (InputStream seed = BackendStandIn.class.getResourceAsStream("seed.json");
             InputStream logo = BackendStandIn.class.getResourceAsStream("logo.png")) {
            data = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
            mLogo = logo.readAllBytes();
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            Matcher logo = LOGO_PATH.matcher(path);
            if (logo.matches() && client(logo.group(1)) != null) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, mLogo);
                return;
            }
            body = route(exchange, path, params);
        } catch (Failure failure) {
            status = failure.status;
            body = failure.body;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement route(HttpExchange exchange, String path, Map<String, String> params) throws Failure {
        switch (path) {
            case "/api/login/":
                return login(exchange, params);
            case "/api/account/password/":
                return updatePassword(session(exchange), params);
            case "/api/account/":
                return updateAccount(session(exchange), params);
            case "/api/account/notifications/": {
                Session session = session(exchange);
                profileOf(session.account).addProperty("enable_notifications", Boolean.parseBoolean(params.get("enable_notifications")));
                return accountJson(session.account, session.client, true);
            }
            case "/api/devices/register/": {
                JsonArray tokens = session(exchange).account.getAsJsonArray("device_tokens");
                tokens.remove(new JsonPrimitive(required(params, "device_token")));
                tokens.add(params.get("device_token"));
                return new JsonObject();
            }
            case "/api/devices/unregister/": {
                JsonObject account = find("accounts", integer(params, "user_id"));
                if (account == null || !account.getAsJsonArray("device_tokens").remove(new JsonPrimitive(required(params, "device_token")))) {
                    throw new Failure(404, "Unknown device");
                }
                return new JsonObject();
            }
            case "/api/services/":
                return page(list("services", s -> true), params, s -> s);
        }

        Matcher matcher = CLIENT_PATH.matcher(path);
        if (!matcher.matches()) {
            throw new Failure(404, "Not found");
        }
        String slug = matcher.group(1);
        JsonObject client = client(slug);
        if (client == null) {
            throw new Failure(404, "Unknown client");
        }
        String mappings = "mappings/";
        switch (matcher.group(2)) {
            case "referrals":
                return referrals(slug, params);
            case "referrals/create":
                return createReferral(session(exchange, slug), slug, params);
            case "notifications": {
                int user = session(exchange, slug).account.get("id").getAsInt();
                return page(list("notifications", n -> n.get("client").getAsString().equals(slug)
                        && n.get("user").getAsInt() == user && inRange(n, params)), params, n -> notificationJson(n, client));
            }
            case "referral-sources": {
                Set<Integer> sources = mappedSources(slug, "staff", integer(params, "referral_source"));
                return page(list("accounts", a -> sources.contains(a.get("id").getAsInt())), params, a -> accountJson(a, null, false));
            }
            case "locations": {
                Set<Integer> locations = mappedOf(slug, integer(params, "referral_source"), "locations");
                return page(list("locations", l -> locations.contains(l.get("id").getAsInt())), params, this::locationJson);
            }
            case "contact": {
                session(exchange, slug);
                String message = params.getOrDefault("message", "");
                if (message.isEmpty()) {
                    throw new Failure(400, "The message is empty");
                }
                supportMessages.computeIfAbsent(slug, s -> new ArrayList<>()).add(message);
                return new JsonObject();
            }
        }
        if (matcher.group(2).startsWith(mappings)) {
            int account = session(exchange, slug).account.get("id").getAsInt();
            String kind = matcher.group(2).substring(mappings.length());
            Set<Integer> ids = new HashSet<>();
            if (kind.equals("referral-sources")) {
                ids.addAll(mappedSources(slug, "staff", account));
                ids.addAll(mappedSources(slug, "representatives", account));
            } else if (kind.equals("representatives") || kind.equals("staff") || kind.equals("locations")) {
                ids.addAll(mappedOf(slug, account, kind));
            } else {
                throw new Failure(404, "Not found");
            }
            if (kind.equals("locations")) {
                return page(list("locations", l -> ids.contains(l.get("id").getAsInt())), params, this::locationJson);
            }
            return page(list("accounts", a -> ids.contains(a.get("id").getAsInt())), params, a -> accountJson(a, null, false));
        }
        throw new Failure(404, "Not found");
    }

    private JsonElement login(HttpExchange exchange, Map<String, String> params) throws Failure {
        for (JsonObject account : list("accounts", a -> true)) {
            if (account.get("username").getAsString().equals(params.get("username"))
                    && account.get("password").getAsString().equals(params.get("password"))) {
                Session session = new Session();
                session.account = account;
                session.client = account.getAsJsonArray("clients").get(0).getAsString();
                String id = UUID.randomUUID().toString();
                mSessions.put(id, session);
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/");
                return accountJson(account, session.client, true);
            }
        }
        throw new Failure(400, "Unable to sign in with the username and password given");
    }

    private JsonElement updatePassword(Session session, Map<String, String> params) throws Failure {
        JsonObject errors = new JsonObject();
        String newPassword = params.getOrDefault("new_password1", "");
        if (!session.account.get("password").getAsString().equals(params.get("old_password"))) {
            errors.add("old_password", fieldError("Your old password was entered incorrectly"));
        }
        if (newPassword.length() < 8) {
            errors.add("new_password1", fieldError("The password must be at least 8 characters long"));
        }
        if (!newPassword.equals(params.get("new_password2"))) {
            errors.add("new_password2", fieldError("The two password fields did not match"));
        }
        if (errors.size() > 0) {
            throw new Failure(400, one("errors", errors));
        }
        session.account.addProperty("password", newPassword);
        return new JsonObject();
    }

    private JsonElement updateAccount(Session session, Map<String, String> params) throws Failure {
        String first = params.getOrDefault("user-first_name", "");
        String last = params.getOrDefault("user-last_name", "");
        String email = params.getOrDefault("user-email", "");
        if (first.isEmpty() || last.isEmpty()) {
            throw new Failure(400, "First and last name are required");
        }
        if (!email.contains("@")) {
            throw new Failure(400, "Enter a valid email address");
        }
        session.account.addProperty("first_name", first);
        session.account.addProperty("last_name", last);
        session.account.addProperty("email", email);
        return accountJson(session.account, session.client, true);
    }

    private JsonElement referrals(String slug, Map<String, String> params) throws Failure {
        JsonObject viewer = find("accounts", integer(params, "referral_source"));
        if (viewer == null) {
            throw new Failure(404, "Unknown referral source");
        }
        int id = viewer.get("id").getAsInt();
        String group = viewer.get("group").getAsString();
        Set<Integer> sources = group.equals("referral-sources") ? Set.of(id)
                : mappedSources(slug, group.equals("referral-sources-staff") ? "staff" : "representatives", id);
        String filter = params.getOrDefault("filter", "");
        return page(list("referrals", r -> r.get("client").getAsString().equals(slug)
                && (sources.contains(r.get("referral_source").getAsInt())
                    || (group.equals("referral-sources-staff") && !r.get("referred_by").isJsonNull() && r.get("referred_by").getAsInt() == id))
                && (filter.isEmpty() || r.get("status").getAsString().equals(filter.equals("pending") ? "P" : "R"))
                && inRange(r, params)), params, this::referralJson);
    }

    private JsonElement createReferral(Session session, String slug, Map<String, String> params) throws Failure {
        JsonObject location = find("locations", integer(params, "location"));
        if (required(params, "patient_first_name").isEmpty() || required(params, "patient_last_name").isEmpty()
                || location == null) {
            throw new Failure(400, "Patient names and an existing location are required");
        }
        boolean staff = session.account.get("group").getAsString().equals("referral-sources-staff");
        JsonObject source = staff ? find("accounts", integer(params, "referral_source")) : session.account;
        if (source == null) {
            throw new Failure(400, "Unknown referral source");
        }
        String service = params.get("service");
        if (service != null && find("services", Integer.parseInt(service)) == null) {
            throw new Failure(400, "Unknown service");
        }
        JsonArray referrals = data.getAsJsonArray("referrals");
        JsonObject referral = new JsonObject();
        referral.addProperty("id", referrals.size() + 1);
        referral.addProperty("client", slug);
        referral.addProperty("status", "P");
        for (String key : new String[]{"patient_first_name", "patient_last_name", "date_of_birth", "room_number", "notes"}) {
            referral.addProperty(key, params.get(key));
        }
        referral.addProperty("created", format(new Date()));
        referral.addProperty("location", location.get("id").getAsInt());
        referral.addProperty("service", service == null ? null : Integer.parseInt(service));
        referral.addProperty("referral_source", source.get("id").getAsInt());
        referral.addProperty("referred_by", staff ? session.account.get("id").getAsInt() : null);
        referrals.add(referral);
        return referralJson(referral);
    }

    // ---- Shapes of the app's models

    private JsonObject accountJson(JsonObject account, String clientSlug, boolean withProfile) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "username", "email", "first_name", "last_name"}) {
            json.add(key, account.get(key));
        }
        String slug = account.get("group").getAsString();
        JsonObject group = one("slug", slug);
        if (!slug.isEmpty()) {
            group.addProperty("name", slug.substring(0, 1).toUpperCase() + slug.substring(1).replace('-', ' '));
        }
        json.add("group", slug.isEmpty() ? null : group);
        if (withProfile) {
            JsonObject profile = profileOf(account).deepCopy();
            JsonArray clients = new JsonArray();
            for (JsonElement client : account.getAsJsonArray("clients")) {
                clients.add(clientJson(client(client.getAsString())));
            }
            profile.add("clients", clients);
            profile.add("client", clientJson(client(clientSlug)));
            json.add("profile", profile);
        }
        return json;
    }

    private JsonObject clientJson(JsonObject client) {
        JsonObject json = client.deepCopy();
        JsonObject urls = one("original", mBaseUrl + "media/" + client.get("slug").getAsString() + ".png");
        json.add("logo", one("urls", urls));
        return json;
    }

    private JsonObject locationJson(JsonObject location) {
        JsonObject json = location.deepCopy();
        json.remove("client");
        return json;
    }

    private JsonObject referralJson(JsonObject referral) {
        JsonObject json = referral.deepCopy();
        json.remove("client");
        json.add("location", locationJson(find("locations", referral.get("location").getAsInt())));
        json.add("service", referral.get("service").isJsonNull() ? null : find("services", referral.get("service").getAsInt()));
        json.add("referral_source", accountJson(find("accounts", referral.get("referral_source").getAsInt()), null, false));
        json.add("referred_by", referral.get("referred_by").isJsonNull() ? null
                : accountJson(find("accounts", referral.get("referred_by").getAsInt()), null, false));
        return json;
    }

    private JsonObject notificationJson(JsonObject notification, JsonObject client) {
        JsonObject json = notification.deepCopy();
        json.add("client", clientJson(client));
        json.add("user", accountJson(find("accounts", notification.get("user").getAsInt()), null, false));
        JsonObject referral = find("referrals", notification.get("referral").getAsInt());
        json.add("referral", referralJson(referral));
        json.addProperty("is_referral_received", referral.get("status").getAsString().equals("R"));
        return json;
    }

    // ---- Data

    private List<JsonObject> list(String kind, Predicate<JsonObject> filter) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(kind)) {
            if (filter.test(item.getAsJsonObject())) {
                items.add(item.getAsJsonObject());
            }
        }
        if (!items.isEmpty() && items.get(0).has("created")) {
            items.sort((a, b) -> b.get("created").getAsString().compareTo(a.get("created").getAsString()));
        }
        return items;
    }

    private JsonObject find(String kind, int id) {
        List<JsonObject> found = list(kind, item -> item.get("id").getAsInt() == id);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject client(String slug) {
        List<JsonObject> found = list("clients", c -> c.get("slug").getAsString().equals(slug));
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject profileOf(JsonObject account) {
        return account.getAsJsonObject("profile");
    }

    /** The referral sources whose mapping in that client lists the account under role. */
    private Set<Integer> mappedSources(String slug, String role, int account) {
        Set<Integer> sources = new HashSet<>();
        for (JsonElement element : data.getAsJsonArray("mappings")) {
            JsonObject mapping = element.getAsJsonObject();
            if (mapping.get("client").getAsString().equals(slug)
                    && mapping.getAsJsonArray(role).contains(new JsonPrimitive(account))) {
                sources.add(mapping.get("source").getAsInt());
            }
        }
        return sources;
    }

    /** The ids that the referral source's mapping in that client lists under kind. */
    private Set<Integer> mappedOf(String slug, int source, String kind) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement element : data.getAsJsonArray("mappings")) {
            JsonObject mapping = element.getAsJsonObject();
            if (mapping.get("client").getAsString().equals(slug) && mapping.get("source").getAsInt() == source) {
                mapping.getAsJsonArray(kind).forEach(id -> ids.add(id.getAsInt()));
            }
        }
        return ids;
    }

    // ---- Requests

    private JsonObject page(List<JsonObject> items, Map<String, String> params, UnaryOperator<JsonObject> shape) throws Failure {
        int limit = integer(params, "limit");
        int page = integer(params, "page");
        if (limit < 1 || page < 1) {
            throw new Failure(400, "limit and page must be positive");
        }
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(items.size(), page * limit); i++) {
            data.add(shape.apply(items.get(i)));
        }
        JsonObject response = one("paginator", one("num_pages", Math.max(1, (items.size() + limit - 1) / limit)));
        response.add("data", data);
        return response;
    }

    private boolean inRange(JsonObject item, Map<String, String> params) {
        String day = item.get("created").getAsString().substring(0, 10);
        return (!params.containsKey("date_from") || day.compareTo(params.get("date_from")) >= 0)
                && (!params.containsKey("date_to") || day.compareTo(params.get("date_to")) <= 0);
    }

    private Session session(HttpExchange exchange) throws Failure {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";\\s*")) {
                Session session = mSessions.get(cookie.replaceFirst("^sessionid=", ""));
                if (cookie.startsWith("sessionid=") && session != null) {
                    return session;
                }
            }
        }
        throw new Failure(403, "Authentication credentials were not provided");
    }

    /** The session, which must belong to an account of that client; the client becomes its current one. */
    private Session session(HttpExchange exchange, String slug) throws Failure {
        Session session = session(exchange);
        if (!session.account.getAsJsonArray("clients").contains(new JsonPrimitive(slug))) {
            throw new Failure(403, "Not a member of this organization");
        }
        session.client = slug;
        return session;
    }

    private static String required(Map<String, String> params, String key) throws Failure {
        if (!params.containsKey(key)) {
            throw new Failure(400, key + " is required");
        }
        return params.get(key);
    }

    private static int integer(Map<String, String> params, String key) throws Failure {
        try {
            return Integer.parseInt(required(params, key));
        } catch (NumberFormatException e) {
            throw new Failure(400, key + " must be a number");
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JsonObject one(String key, Object value) {
        JsonObject json = new JsonObject();
        json.add(key, new Gson().toJsonTree(value));
        return json;
    }

    private static JsonArray fieldError(String message) {
        JsonArray errors = new JsonArray();
        errors.add(one("message", message));
        return errors;
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
