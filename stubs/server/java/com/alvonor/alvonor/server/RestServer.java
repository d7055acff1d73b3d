// Stand-in for the app's REST server (RestUser/RestArticle form POSTs under /api/rest/v1/ and files
// under /api/uploads/), for tests and local runs. Seed data: classpath /stubserver/seed.json.
package com.alvonor.alvonor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's REST server. Every start reads the seed afresh; users,
 * sessions, orders, phones and subscriptions then live in memory until {@link #stop()}.
 */
public final class RestServer {
    public static final String API_PATH = "/api/rest/v1/";
    public static final String UPLOADS_PATH = "/api/uploads/";
    private static final String RESOURCES = "/stubserver/";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final byte[] cover;
    private final byte[] audio;

    // Seed data, read-only after loading.
    private final int trialDays;
    private final List<JsonObject> categories = new ArrayList<>();
    private final List<JsonObject> articles = new ArrayList<>();
    private final Map<Integer, Integer> articleCategory = new HashMap<>();
    private final Map<Integer, List<JsonObject>> chapters = new HashMap<>();
    private final List<JsonObject> curatedLists = new ArrayList<>();
    private final List<JsonObject> plans = new ArrayList<>();
    private final List<JsonObject> coupons = new ArrayList<>();
    private final JsonObject home;
    private final Set<String> imageNames = new HashSet<>();
    private final Set<String> audioNames = new HashSet<>();

    // Mutable state.
    private final List<User> users = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> subscriptions = new ArrayList<>();
    private int nextUserId;

    private static final class User {
        int id;
        int userType;
        int isVerified;
        int isSubscribe;
        int createdDate;
        String userName;
        String email;
        String passwordMd5;
        String interestedTags = "";
        String subscribeEndDate;
        String socialMediaID;
        String deviceType = "";
        String deviceToken = "";
        String sessionId;
        String phone;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("userName", userName);
            o.addProperty("email", email);
            o.addProperty("userType", userType);
            o.addProperty("isVerified", isVerified);
            o.addProperty("isSubscribe", isSubscribe);
            o.addProperty("createdDate", createdDate);
            o.addProperty("subscribeEndDate", subscribeEndDate);
            o.addProperty("socialMediaID", socialMediaID);
            o.addProperty("interestedTags", interestedTags);
            o.addProperty("deviceType", deviceType);
            o.addProperty("deviceToken", deviceToken);
            o.addProperty("sessionId", sessionId);
            return o;
        }
    }

    private RestServer(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = resource("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        cover = resource("cover.png").readAllBytes();
        audio = resource("chapter.wav").readAllBytes();
        trialDays = seed.has("trialDays") ? seed.get("trialDays").getAsInt() : 3;
        home = seed.getAsJsonObject("home");
        loadSeed(seed);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-rest-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static RestServer start(int port) {
        try {
            return new RestServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in REST server could not start on port " + port, e);
        }
    }

    /** Starts the server on a free port. */
    public static RestServer start() {
        return start(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The app's base URL: http://127.0.0.1:PORT/api/rest/v1/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PATH;
    }

    /** Where uploads are served: http://127.0.0.1:PORT/api/uploads/ */
    public String uploadsUrl() {
        return "http://127.0.0.1:" + port() + UPLOADS_PATH;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server alone: port from args[0] (default 8080, 0 = a free one). */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        RestServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in REST server running.");
        System.out.println("Base URL: " + server.baseUrl());
        System.out.println("Uploads:  " + server.uploadsUrl());
        System.out.println("Demo accounts: free.reader@example.com / secret123 (free), "
                + "trial.reader@example.com / secret123 (trial). Ctrl-C stops it.");
    }

    // ---------------------------------------------------------------- seed

    private static InputStream resource(String name) {
        InputStream in = RestServer.class.getResourceAsStream(RESOURCES + name);
        if (in == null) {
            throw new IllegalStateException(RESOURCES + name + " is not on the class path (add stubs/server/data)");
        }
        return in;
    }

    private void loadSeed(JsonObject seed) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject s = e.getAsJsonObject();
            User u = new User();
            u.id = s.get("id").getAsInt();
            u.userName = s.get("userName").getAsString();
            u.email = s.get("email").getAsString();
            u.passwordMd5 = s.get("passwordMd5").getAsString();
            u.userType = s.get("userType").getAsInt();
            u.isVerified = s.get("isVerified").getAsInt();
            u.isSubscribe = s.get("isSubscribe").getAsInt();
            u.createdDate = (int) (now - s.get("createdDaysAgo").getAsLong() * 86400);
            u.interestedTags = s.has("interestedTags") ? s.get("interestedTags").getAsString() : "";
            if (u.isSubscribe == 2) {
                u.subscribeEndDate = LocalDateTime.now().minusDays(s.get("createdDaysAgo").getAsLong())
                        .plusDays(trialDays).format(DATE_TIME);
            }
            users.add(u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            categories.add(e.getAsJsonObject());
        }
        categories.addAll(generated(seed.getAsJsonObject("generatedCategories")));
        categories.forEach(c -> imageNames.add(c.get("image").getAsString()));
        JsonArray defaultChapters = seed.getAsJsonArray("defaultChapters");
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            JsonArray own = a.has("chapters") ? a.remove("chapters").getAsJsonArray() : defaultChapters;
            addArticle(a, a.remove("categoryId").getAsInt(), own);
        }
        for (JsonObject a : generated(seed.getAsJsonObject("generatedArticles"))) {
            addArticle(a, a.remove("categoryId").getAsInt(), defaultChapters);
        }
        for (JsonElement e : seed.getAsJsonArray("curatedLists")) {
            curatedLists.add(e.getAsJsonObject());
        }
        curatedLists.addAll(generated(seed.getAsJsonObject("generatedCuratedLists")));
        curatedLists.forEach(c -> imageNames.add(c.get("image").getAsString()));
        for (JsonElement e : home.getAsJsonArray("advertise")) {
            imageNames.add(e.getAsJsonObject().get("filePath").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("plans")) {
            plans.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            coupons.add(e.getAsJsonObject());
        }
    }

    private void addArticle(JsonObject article, int categoryId, JsonArray chapterSeed) {
        int id = article.get("id").getAsInt();
        articles.add(article);
        articleCategory.put(id, categoryId);
        imageNames.add(article.get("image").getAsString());
        List<JsonObject> list = new ArrayList<>();
        int n = 1;
        for (JsonElement e : chapterSeed) {
            JsonObject s = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.addProperty("id", id * 100L + n);
            c.addProperty("articleID", (long) id);
            c.addProperty("title", s.get("title").getAsString());
            c.addProperty("longDescription", s.get("html").getAsString()
                    .replace("{title}", article.get("title").getAsString()));
            // audioFile holds the file name here; chaptersJson turns it into a full URL.
            String audioName = "article-" + id + "-chapter-" + n + ".wav";
            c.addProperty("audioFile", audioName);
            audioNames.add(audioName);
            list.add(c);
            n++;
        }
        chapters.put(id, list);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(UPLOADS_PATH)) {
                serveFile(ex, path.substring(UPLOADS_PATH.length()));
                return;
            }
            JsonObject answer = null;
            if (path.startsWith(API_PATH)) {
                Map<String, String> form = readForm(ex);
                synchronized (this) {
                    answer = route(path.substring(API_PATH.length()), form);
                }
            }
            if (answer == null) {
                sendJson(ex, 404, clientError(404, "Not Found", "Unknown endpoint: " + path));
            } else {
                sendJson(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, clientError(500, "Internal Server Error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        return form;
    }

    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void sendJson(HttpExchange ex, int httpStatus, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] body;
        String type;
        String disposition;
        if (name.startsWith("audio/") && audioNames.contains(name.substring(6))) {
            body = audio;
            type = "audio/wav";
            disposition = "attachment; filename=\"" + name.substring(6) + "\"";
        } else if (imageNames.contains(name)) {
            body = cover;
            type = "image/png";
            disposition = "inline; filename=\"" + name + "\"";
        } else {
            sendJson(ex, 404, clientError(404, "Not Found", "No such file: " + name));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Content-Disposition", disposition);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- envelopes

    private static JsonObject ok(String message, JsonElement data, long pageCount) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 200);
        o.addProperty("status", "OK");
        o.addProperty("message", message);
        o.add("data", data);
        o.addProperty("pageCount", pageCount);
        return o;
    }

    private static JsonObject clientError(int code, String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.addProperty("errorMessage", message);
        return o;
    }

    private static JsonObject badRequest(String message) {
        return clientError(400, "Bad Request", message);
    }

    // ---------------------------------------------------------------- routing

    private JsonObject route(String endpoint, Map<String, String> f) {
        switch (endpoint) {
            case "RestUser/login":
                return login(f);
            case "RestUser/signUp":
                return signUp(f);
            case "RestUser/forgetPassword":
                return forgetPassword(f);
            default:
                break;
        }
        if (!endpoint.startsWith("RestUser/") && !endpoint.startsWith("RestArticle/")) {
            return null;
        }
        User user = sessionUser(f);
        switch (endpoint) {
            case "RestUser/getPremium":
                return user == null ? premiumUnauthorized() : premium();
            case "RestUser/getCoupenPrice":
                return user == null ? unauthorized() : couponPrice(f);
            case "RestUser/newCreateOrder":
                return user == null ? unauthorized() : createOrder(user, f);
            case "RestUser/NewSubscribeUser":
                return user == null ? unauthorized() : subscribe(user, f);
            case "RestUser/userPhone":
                return user == null ? unauthorized() : userPhone(user, f);
            case "RestArticle/home":
                return user == null ? unauthorized() : home(user);
            case "RestArticle/getArticleCategories":
                return user == null ? unauthorized() : page(categories, f);
            case "RestArticle/getArticles":
                return user == null ? unauthorized() : articles(f);
            case "RestArticle/getAllCuratedList":
                return user == null ? unauthorized() : page(curatedLists, f);
            case "RestArticle/getArticleOfCuratedList":
                return user == null ? unauthorized() : curatedArticles(f);
            case "RestArticle/getArticleChapters":
                return user == null ? unauthorized() : articleChapters(f);
            case "RestArticle/searchAritcle":
                return user == null ? unauthorized() : search(f);
            case "RestArticle/getArticleWithID":
                return user == null ? unauthorized() : articleWithId(f);
            default:
                return null;
        }
    }

    /** The user whose current sessionId matches the request's userId + sessionId, else null. */
    private User sessionUser(Map<String, String> f) {
        User user = userById(f.get("userId"));
        String session = f.get("sessionId");
        if (user == null || user.sessionId == null || !user.sessionId.equals(session)) {
            return null;
        }
        return user;
    }

    private static JsonObject unauthorized() {
        return clientError(401, "Unauthorized", "Session expired, please log in again");
    }

    /** PremiumModel reads "message" as an int, so its 401 carries a number there. */
    private static JsonObject premiumUnauthorized() {
        JsonObject o = unauthorized();
        o.addProperty("message", 401);
        return o;
    }

    // ---------------------------------------------------------------- RestUser

    private JsonObject login(Map<String, String> f) {
        User user = userByEmail(f.get("userEmail"));
        String password = f.get("userPassword");
        if (user == null || password == null || !password.equals(user.passwordMd5)) {
            return badRequest("Invalid email or password");
        }
        return loggedIn(user, f, "Login successful");
    }

    private JsonObject loggedIn(User user, Map<String, String> f, String message) {
        user.sessionId = UUID.randomUUID().toString();
        user.deviceToken = f.getOrDefault("userDeviceToken", "");
        user.deviceType = f.getOrDefault("userDeviceType", "");
        return ok(message, user.toJson(), 0);
    }

    private JsonObject signUp(Map<String, String> f) {
        String name = trim(f.get("userName"));
        String email = trim(f.get("userEmail"));
        String password = trim(f.get("userPassword"));
        String socialId = trim(f.get("socialMediaID"));
        if ("2".equals(trim(f.get("userType"))) || !socialId.isEmpty()) {
            User user = null;
            for (User u : users) {
                if (!socialId.isEmpty() && socialId.equals(u.socialMediaID)) {
                    user = u;
                }
            }
            if (user == null) {
                user = userByEmail(email);
            }
            if (user == null) {
                if (email.isEmpty() && socialId.isEmpty()) {
                    return badRequest("Email is required");
                }
                user = newUser(name.isEmpty() ? email.replaceAll("@.*", "") : name, email, password, 2, 1);
            }
            if (user.socialMediaID == null && !socialId.isEmpty()) {
                user.socialMediaID = socialId;
            }
            return loggedIn(user, f, "Login successful");
        }
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return badRequest("Name, email and password are required");
        }
        if (userByEmail(email) != null) {
            return badRequest("This email is already registered");
        }
        User user = newUser(name, email, password, 1, 0);
        user.deviceToken = f.getOrDefault("userDeviceToken", "");
        user.deviceType = f.getOrDefault("userDeviceType", "");
        return ok("Please verify your email", null, 0);
    }

    private User newUser(String name, String email, String passwordMd5, int userType, int verified) {
        User u = new User();
        u.id = nextUserId++;
        u.userName = name;
        u.email = email;
        u.passwordMd5 = passwordMd5;
        u.userType = userType;
        u.isVerified = verified;
        u.isSubscribe = 0;
        u.createdDate = (int) (System.currentTimeMillis() / 1000);
        users.add(u);
        return u;
    }

    private JsonObject forgetPassword(Map<String, String> f) {
        if (userByEmail(f.get("userEmail")) == null) {
            return badRequest("No account found with this email");
        }
        return ok("Password reset instructions have been sent to your email", null, 0);
    }

    private JsonObject premium() {
        JsonObject o = new JsonObject();
        JsonArray data = new JsonArray();
        plans.forEach(data::add);
        o.add("data", data);
        o.addProperty("status", "OK");
        o.addProperty("message", 1);
        o.addProperty("statusCode", 200);
        return o;
    }

    private JsonObject couponPrice(Map<String, String> f) {
        String premiumId = trim(f.get("premium_id"));
        JsonObject coupon = null;
        for (JsonObject c : coupons) {
            if (c.get("coupon_code").getAsString().equalsIgnoreCase(trim(f.get("coupen")))) {
                coupon = c;
            }
        }
        // "0" or nothing means the app has no plan chosen yet: the coupon's own plan is used.
        boolean valid = coupon != null && couponActive(coupon)
                && (premiumId.isEmpty() || premiumId.equals("0")
                || premiumId.equals(coupon.get("coupon_premium_id").getAsString()));
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        JsonObject answer = new JsonObject();
        if (valid) {
            JsonObject plan = planById(coupon.get("coupon_premium_id").getAsString());
            int price = planPrice(plan);
            int discount = discount(coupon, price);
            list.add(couponJson(coupon, price));
            data.add("coupen", list);
            data.addProperty("coupen_price", discount);
            data.addProperty("coupen_vaild", "valid");
            data.addProperty("finnal_price", price - discount);
            data.addProperty("premium_price", price);
            answer.addProperty("message", "Coupon applied");
            answer.addProperty("status", "OK");
            answer.addProperty("statusCode", 200);
        } else {
            JsonObject plan = planById(premiumId);
            int price = plan == null ? 0 : planPrice(plan);
            data.add("coupen", list);
            data.addProperty("coupen_price", 0);
            data.addProperty("coupen_vaild", "invalid");
            data.addProperty("finnal_price", price);
            data.addProperty("premium_price", price);
            answer.addProperty("message", "Coupon is not valid");
            answer.addProperty("status", "Bad Request");
            answer.addProperty("statusCode", 400);
        }
        answer.add("data", data);
        return answer;
    }

    private JsonObject createOrder(User user, Map<String, String> f) {
        JsonObject plan = planById(trim(f.get("premium_id")));
        if (plan == null) {
            return badRequest("Unknown premium plan");
        }
        int rupees = planPrice(plan);
        String couponId = trim(f.get("coupen_id"));
        if (!couponId.isEmpty() && !couponId.equals("0")) {
            JsonObject coupon = couponById(couponId);
            if (coupon == null || !couponActive(coupon)
                    || !coupon.get("coupon_premium_id").getAsString().equals(plan.get("premium_id").getAsString())) {
                return badRequest("Coupon is not valid");
            }
            rupees -= discount(coupon, rupees);
        }
        int number = orders.size() + 1;
        JsonObject order = new JsonObject();
        order.addProperty("id", String.format(Locale.ROOT, "order_STUB%010d", number));
        order.addProperty("entity", "order");
        order.addProperty("amount", rupees * 100);
        order.addProperty("amount_paid", 0);
        order.addProperty("amount_due", rupees * 100);
        order.addProperty("currency", plan.get("premium_currency").getAsString());
        order.addProperty("receipt", "receipt_" + number);
        order.addProperty("offer_id", "");
        order.addProperty("status", "created");
        order.addProperty("attempts", 0);
        order.add("notes", new JsonArray());
        order.addProperty("created_at", System.currentTimeMillis() / 1000);
        JsonObject record = order.deepCopy();
        record.addProperty("userId", user.id);
        record.addProperty("premium_id", plan.get("premium_id").getAsInt());
        record.addProperty("coupen_id", couponId);
        orders.add(record);
        return order;
    }

    private JsonObject subscribe(User user, Map<String, String> f) {
        JsonObject plan = planById(trim(f.get("premium_id")));
        if (plan == null) {
            return badRequest("Unknown premium plan");
        }
        String couponId = trim(f.get("coupen_id"));
        if (!couponId.isEmpty() && !couponId.equals("0") && couponById(couponId) == null) {
            return badRequest("Coupon is not valid");
        }
        int months = plan.get("premium_durration").getAsInt();
        // isSubscribe codes as SettingsFragment reads them: 3 monthly, 4 half-yearly, 1 yearly.
        user.isSubscribe = months == 1 ? 3 : months == 6 ? 4 : 1;
        user.subscribeEndDate = LocalDateTime.now().plusMonths(months).format(DATE_TIME);
        JsonObject record = new JsonObject();
        record.addProperty("userId", user.id);
        record.addProperty("premium_id", plan.get("premium_id").getAsInt());
        record.addProperty("coupen_id", couponId);
        record.addProperty("receipt", trim(f.get("receipt")));
        record.addProperty("transactionMethod", trim(f.get("transactionMethod")));
        record.addProperty("subscribeEndDate", user.subscribeEndDate);
        subscriptions.add(record);
        return ok("Subscribed successfully", user.toJson(), 0);
    }

    private JsonObject userPhone(User user, Map<String, String> f) {
        String phone = trim(f.get("phone"));
        JsonObject data = new JsonObject();
        JsonObject answer = new JsonObject();
        if (phone.isEmpty()) {
            data.addProperty("success", "false");
            answer.addProperty("message", "Phone number is required");
            answer.addProperty("status", "Bad Request");
            answer.addProperty("statusCode", 400);
        } else {
            user.phone = phone;
            data.addProperty("success", "true");
            answer.addProperty("message", "Phone number saved");
            answer.addProperty("status", "OK");
            answer.addProperty("statusCode", 200);
        }
        answer.add("data", data);
        return answer;
    }

    // ---------------------------------------------------------------- RestArticle

    private JsonObject home(User user) {
        JsonObject data = new JsonObject();
        JsonArray curated = new JsonArray();
        curatedLists.forEach(curated::add);
        data.add("curatedList", curated);
        data.add("trending", articlesById(home.getAsJsonArray("trending")));
        data.add("for_you", forYou(user));
        JsonArray cats = new JsonArray();
        categories.forEach(cats::add);
        data.add("categories", cats);
        JsonArray newest = new JsonArray();
        articles.stream().limit(home.get("newArticles").getAsInt()).forEach(newest::add);
        data.add("new_articles", newest);
        data.add("article_of_the_day", articleById(home.get("articleOfTheDay").getAsString()));
        data.add("articleAdvertise", home.getAsJsonArray("advertise"));
        return ok("Success", data, 1);
    }

    private JsonObject articles(Map<String, String> f) {
        String categoryId = trim(f.get("categoryId"));
        if (categoryId.isEmpty()) {
            return page(articles, f);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : articles) {
            if (String.valueOf(articleCategory.get(a.get("id").getAsInt())).equals(categoryId)) {
                list.add(a);
            }
        }
        return page(list, f);
    }

    private JsonObject search(Map<String, String> f) {
        String keys = trim(f.get("keys")).toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : articles) {
            if (!keys.isEmpty() && (a.get("title").getAsString().toLowerCase(Locale.ROOT).contains(keys)
                    || a.get("author").getAsString().toLowerCase(Locale.ROOT).contains(keys))) {
                list.add(a);
            }
        }
        return page(list, f);
    }

    private JsonObject curatedArticles(Map<String, String> f) {
        String id = trim(f.get("curatedID"));
        for (JsonObject c : curatedLists) {
            if (c.get("id").getAsString().equals(id)) {
                JsonArray ids = new JsonArray();
                for (String part : c.get("articleIDs").getAsString().split(",")) {
                    if (!part.trim().isEmpty()) {
                        ids.add(part.trim());
                    }
                }
                return ok("Success", articlesById(ids), 1);
            }
        }
        return badRequest("Curated list not found");
    }

    private JsonObject articleChapters(Map<String, String> f) {
        List<JsonObject> list = chapters.get(parseInt(f.get("articleId"), -1));
        if (list == null) {
            return badRequest("Article not found");
        }
        JsonArray data = new JsonArray();
        for (JsonObject c : list) {
            JsonObject copy = c.deepCopy();
            copy.addProperty("audioFile", uploadsUrl() + "audio/" + c.get("audioFile").getAsString());
            data.add(copy);
        }
        return ok("Success", data, 1);
    }

    private JsonObject articleWithId(Map<String, String> f) {
        JsonObject article = articleById(trim(f.get("articleId")));
        return article == null ? badRequest("Article not found") : ok("Success", article, 0);
    }

    /** offset is the page index the app sends (0, 1, 2...), limit the page size; pageCount = pages. */
    private static JsonObject page(List<JsonObject> all, Map<String, String> f) {
        int limit = parseInt(f.get("limit"), 20);
        if (limit <= 0) {
            limit = 20;
        }
        long offset = Math.max(0, parseInt(f.get("offset"), 0));
        JsonArray data = new JsonArray();
        for (long i = offset * limit; i < all.size() && i < (offset + 1) * limit; i++) {
            data.add(all.get((int) i));
        }
        return ok("Success", data, (all.size() + limit - 1) / limit);
    }

    // ---------------------------------------------------------------- look-ups

    private User userById(String id) {
        int wanted = parseInt(id, -1);
        for (User u : users) {
            if (u.id == wanted) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        String wanted = trim(email);
        for (User u : users) {
            if (!wanted.isEmpty() && wanted.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** Articles of the categories named in the user's interests; none for a user without any. */
    private JsonArray forYou(User user) {
        Set<String> tags = new HashSet<>();
        for (String tag : user.interestedTags.toLowerCase(Locale.ROOT).split(",")) {
            tags.add(tag.trim());
        }
        Set<Integer> wanted = new HashSet<>();
        for (JsonObject c : categories) {
            if (tags.contains(c.get("name").getAsString().toLowerCase(Locale.ROOT))) {
                wanted.add(c.get("id").getAsInt());
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject a : articles) {
            if (list.size() < home.get("forYou").getAsInt() && wanted.contains(articleCategory.get(a.get("id").getAsInt()))) {
                list.add(a);
            }
        }
        return list;
    }

    /** Objects firstId, firstId+1, ... from a template; "%d" in its strings is the number 1..count. */
    private static List<JsonObject> generated(JsonObject gen) {
        List<JsonObject> list = new ArrayList<>();
        for (int n = 1; gen != null && n <= gen.get("count").getAsInt(); n++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", gen.get("firstId").getAsInt() + n - 1);
            for (Map.Entry<String, JsonElement> e : gen.getAsJsonObject("template").entrySet()) {
                if (e.getValue().getAsJsonPrimitive().isString()) {
                    o.addProperty(e.getKey(), e.getValue().getAsString().replace("%d", String.valueOf(n)));
                } else {
                    o.add(e.getKey(), e.getValue());
                }
            }
            list.add(o);
        }
        return list;
    }

    /** The phone number the user saved through userPhone, or null. */
    public String phone(int userId) {
        User user = userById(String.valueOf(userId));
        return user == null ? null : user.phone;
    }

    /** The coupon id sent with the user's last subscription ("" for a plain one), or null. */
    public String lastSubscriptionCoupon(int userId) {
        String coupon = null;
        for (JsonObject record : subscriptions) {
            if (record.get("userId").getAsInt() == userId) {
                coupon = record.get("coupen_id").getAsString();
            }
        }
        return coupon;
    }

    private JsonObject articleById(String id) {
        return byKey(articles, "id", id);
    }

    private JsonArray articlesById(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject a = articleById(id.getAsString());
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    private JsonObject planById(String id) {
        return byKey(plans, "premium_id", id);
    }

    private JsonObject couponById(String id) {
        return byKey(coupons, "coupon_id", id);
    }

    private static JsonObject byKey(List<JsonObject> list, String key, String id) {
        for (JsonObject o : list) {
            if (o.get(key).getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The price the app shows in its plan summary (new_premium_price), in rupees. */
    private static int planPrice(JsonObject plan) {
        return plan.has("new_premium_price") ? plan.get("new_premium_price").getAsInt()
                : plan.get("premium_price").getAsInt();
    }

    private static int discount(JsonObject coupon, int price) {
        return Math.min(price, coupon.get("coupen_price").getAsInt());
    }

    private static boolean couponActive(JsonObject coupon) {
        String today = LocalDate.now().toString();
        return coupon.get("coupon_status").getAsInt() == 1
                && coupon.get("coupon_start_date").getAsString().compareTo(today) <= 0
                && coupon.get("coupon_end_date").getAsString().compareTo(today) >= 0;
    }

    /** The coupon as the app's Coupen model reads it, with new_coupen_price = price after discount. */
    private static JsonObject couponJson(JsonObject coupon, int price) {
        JsonObject c = coupon.deepCopy();
        c.addProperty("new_coupen_price", price - discount(coupon, price));
        return c;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(trim(s));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
