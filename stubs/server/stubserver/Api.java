package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Routes a request by the host and path of the address it stands for, resolves its token, and
 * holds the JSON views (book, user book, user, balance) and envelopes that every part answers with.
 */
final class Api {

    static final String API_HOST = "api.bookstore.example";
    static final String STATIC_HOST = "static.ebookstore.example";
    static final String BOOK_DOWNLOAD = "bookdownloadv2";

    final Catalogue catalogue;
    State state;

    private final Accounts accounts = new Accounts(this);
    private final Library library = new Library(this);
    private final Store store = new Store(this);
    private final Money money = new Money(this);
    private final Pages pages = new Pages(this);

    Api(Catalogue catalogue) {
        this.catalogue = catalogue;
        this.state = new State(catalogue);
    }

    synchronized void reset() {
        catalogue.dropCopies();
        state = new State(catalogue);
    }

    synchronized Response handle(Request r) {
        resolveToken(r);
        List<String> p = r.path;
        switch (r.host) {
            case API_HOST:
                if (p.size() >= 3 && p.get(0).equals("v7")) {
                    String area = p.get(1);
                    if (area.equals("store") && p.size() >= 4 && p.get(2).equals("android")) {
                        return route(r, 3, (action, req) -> money.handles(action) ? money.handle(action, req) : store.handle(action, req));
                    }
                    switch (area) {
                        case "user": return route(r, 2, accounts::handle);
                        case "books": return route(r, 2, library::handle);
                        case "subscription": return route(r, 2, money::handleSubscription);
                        default: break;
                    }
                }
                if (p.size() == 3 && p.get(0).equals("v4.1") && p.get(1).equals("store") && p.get(2).equals("dictionary")) {
                    return pages.dictionary(r);
                }
                break;
            case STATIC_HOST:
                // <prod|dev>/api/v7/store/<action>/... and <prod|dev>/api/store/categories
                if (p.size() >= 4 && p.get(1).equals("api")) {
                    if (p.get(2).equals("v7") && p.size() >= 5 && p.get(3).equals("store")) {
                        return route(r, 4, store::handle);
                    }
                    if (p.get(2).equals("store")) {
                        return route(r, 3, store::handle);
                    }
                }
                break;
            case Catalogue.FILES_HOST:
            case "update-files.example":
                return pages.files(r);
            case "bookstore.example":
            case "store.dev.bookstore.example":
                return pages.checkout(r);
            case Audio.CDN_HOST:
                return Audio.serve(r);
            case "graph.facebook.com":
                return accounts.facebookPicture(r);
            case "__test":
                return pages.test(r);
            default:
                break;
        }
        return notFound();
    }

    interface Handler {
        Response handle(String action, Request r);
    }

    /** Drops the path segments before the action and hands on the action name. */
    private Response route(Request r, int skip, Handler handler) {
        List<String> rest = new ArrayList<>(r.path.subList(skip, r.path.size()));
        if (rest.isEmpty()) {
            return notFound();
        }
        String action = rest.remove(0);
        // file/download-v2 and user-book/file/update are actions of more than one segment
        if (action.equals("file") || action.equals("user-book")) {
            action = String.join("/", r.path.subList(skip, r.path.size()));
            rest.clear();
        }
        r.path = rest;
        Response response = handler.handle(action, r);
        return response == null ? notFound() : response;
    }

    private void resolveToken(Request r) {
        if (r.token == null) {
            return;
        }
        State.Session session = state.sessions.get(r.token);
        if (session != null) {
            r.session = session;
            r.user = state.users.get(session.userId);
        } else {
            r.installation = state.installations.containsKey(r.token);
        }
    }

    /** HTTP 401: the token is unknown or was ended (the app then logs its user out). */
    static Response unauthorized() {
        return Response.json(401, Json.obj("status", status(401, "unauthorized")));
    }

    static Response notFound() {
        return Response.json(404, envelope("status", 404, "not found", "not found"));
    }

    /** True when the request carries a token the server issued (installation or user). */
    static boolean knownToken(Request r) {
        return r.user != null || r.installation;
    }

    /** The answer for a request that needs a user but has none; null when it has one. */
    static Response needUser(Request r) {
        if (r.user != null) {
            return null;
        }
        return r.installation ? ok("status", 3, "login required", "LOGIN_REQUIRED") : unauthorized();
    }

    static Map<String, Object> status(int code, String msg) {
        return Json.obj("code", code, "msg", msg);
    }

    static Map<String, Object> envelope(String type, int code, String msg, Object result) {
        return Json.obj("resultType", type, "resultVersion", 1, "status", status(code, msg), "result", result);
    }

    static Response ok(String type, Object result) {
        return Response.json(envelope(type, 0, "OK", result));
    }

    static Response ok(String type, int code, String msg, Object result) {
        return Response.json(envelope(type, code, msg, result));
    }

    /** An error in the legacy shape: {"response": {"error": msg}, "status": ...}. */
    static Response legacyError(int code, String msg) {
        return Response.json(Json.obj("response", Json.obj("error", msg), "status", status(code, msg)));
    }

    static Response legacyStatus(int code, String msg) {
        return Response.json(Json.obj("status", status(code, msg)));
    }

    Response legacyUser(State.User user, String token, int code) {
        return Response.json(Json.obj("result", loginUserJson(user, token), "status", status(code, "OK")));
    }

    static String date(long seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    // ---- Views ----

    double averageRating(int bookId) {
        Map<Integer, State.Rating> ratings = state.ratings.get(bookId);
        if (ratings == null || ratings.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (State.Rating rating : ratings.values()) {
            sum += rating.rate;
        }
        return Math.round(sum / ratings.size() * 10) / 10.0;
    }

    /** Seed reads plus every account that has the book in its library. */
    int reads(Map<String, Object> book) {
        int id = Json.integer(book, "id");
        int reads = Json.integer(book, "reads");
        for (State.User user : state.users.values()) {
            if (user.library.containsKey(id)) {
                reads++;
            }
        }
        return reads;
    }

    boolean subscribed(State.User user, Map<String, Object> book) {
        if (user == null) {
            return false;
        }
        List<Integer> bookSubscriptions = Json.ints(book, "subscriptions");
        for (State.Subscription s : state.activeSubscriptions(user)) {
            if (bookSubscriptions.contains(s.subscriptionId)) {
                return true;
            }
        }
        return false;
    }

    /** How much of the book the user may read: 1, or the sample fraction. */
    double access(State.User user, Map<String, Object> book) {
        if (price(book) == 0 || subscribed(user, book)) {
            return 1;
        }
        State.LibraryEntry entry = user == null ? null : user.library.get(Json.integer(book, "id"));
        return entry != null && entry.owned ? 1 : Json.num(book, "preview");
    }

    private List<Object> bookSubscriptions(Map<String, Object> book) {
        List<Object> out = new ArrayList<>();
        for (int id : Json.ints(book, "subscriptions")) {
            out.add(Json.obj("subscription_id", id, "expiry_date", 0));
        }
        return out;
    }

    Map<String, Object> authorJson(Map<String, Object> author) {
        int id = Json.integer(author, "id");
        return Json.obj("author_id", id, "name", Json.str(author, "name"), "description", Json.str(author, "description"),
                "image", Catalogue.coverUrl("author", id));
    }

    /** The category fields shared by books and user books: own, parent and child titles. */
    private void putCategories(Map<String, Object> json, Map<String, Object> book) {
        Map<String, Object> category = catalogue.category(Json.integer(book, "category"));
        Map<String, Object> parent = catalogue.parentCategory(category);
        json.put("category", Json.str(category, "title"));
        json.put("parent_category", Json.str(parent, "title"));
        json.put("child_category", parent == category ? "" : Json.str(category, "title"));
    }

    /** The book's price now: the catalogue's, unless it changed. */
    double price(Map<String, Object> book) {
        return state.prices.getOrDefault(Json.integer(book, "id"), Json.num(book, "price"));
    }

    /** The user loaded the book itself, so its current price is known to the user's app. */
    void priceSeen(State.User user, int bookId) {
        if (user != null) {
            user.seenPriceChanges.put(bookId, state.priceChanges.getOrDefault(bookId, 0));
        }
    }

    private void putPrices(Map<String, Object> json, Map<String, Object> book) {
        double price = price(book);
        double retail = Json.num(book, "retail_price");
        json.put("price", price);
        json.put("price_usd", catalogue.usd(price));
        json.put("retail_price", retail);
        json.put("retail_price_usd", catalogue.usd(retail));
    }

    /** A store book ("book", "browse", "similar" and the books inside other results). */
    Map<String, Object> bookJson(Map<String, Object> book) {
        int id = Json.integer(book, "id");
        int fileId = Json.integer(book, "file_id");
        Map<String, Object> json = Json.obj("book_id", id, "bookfile_id", fileId, "title", Json.str(book, "title"),
                "sub_title", Json.str(book, "sub_title"), "description", Json.str(book, "description"),
                "cover_thumb_url", Catalogue.coverUrl("book", id));
        putCategories(json, book);
        json.put("category_id", Json.integer(book, "category"));
        json.put("language", Json.str(book, "language"));
        json.put("size", Json.integer(book, "size"));
        Map<String, Object> publisher = catalogue.byId("publishers", Json.integer(book, "publisher"));
        json.put("publisher", publisher == null ? "" : Json.str(publisher, "title"));
        json.put("publisher_id", Json.integer(book, "publisher"));
        putPrices(json, book);
        json.put("number_of_pages", Json.integer(book, "pages"));
        json.put("year_published", Json.integer(book, "year"));
        json.put("rating", averageRating(id));
        json.put("file_type", Json.str(book, "file_type"));
        List<Object> authors = new ArrayList<>();
        for (int authorId : Json.ints(book, "authors")) {
            authors.add(authorJson(catalogue.byId("authors", authorId)));
        }
        json.put("authors", authors);
        json.put("reading_time", Json.str(book, "reading_time"));
        json.put("book_file_url", Catalogue.sampleUrl(fileId));
        json.put("subscriptions_available", bookSubscriptions(book));
        json.put("preview_percentage", Json.num(book, "preview"));
        json.put("audio_base_url", Catalogue.audioBaseUrl(book));
        int[] counts = new int[6];
        Map<Integer, State.Rating> ratings = state.ratings.get(id);
        if (ratings != null) {
            for (State.Rating rating : ratings.values()) {
                counts[Math.max(1, Math.min(5, rating.rate))]++;
            }
        }
        json.put("histogram", Json.obj("5", counts[5], "4", counts[4], "3", counts[3], "2", counts[2], "1", counts[1],
                "total", counts[1] + counts[2] + counts[3] + counts[4] + counts[5]));
        List<Object> series = new ArrayList<>();
        for (int seriesId : Json.ints(book, "series")) {
            series.add(Json.obj("series_id", seriesId, "title", Json.str(catalogue.byId("series", seriesId), "title")));
        }
        json.put("series", series);
        return json;
    }

    /** A book of the user's library ("userbook", and the books of a shelf). */
    Map<String, Object> userBookJson(State.User user, State.LibraryEntry entry) {
        Map<String, Object> book = catalogue.book(entry.bookId);
        Map<String, Object> json = Json.obj("id", entry.fileId, "book_id", entry.bookId, "title", Json.str(book, "title"),
                "sub_title", Json.str(book, "sub_title"));
        putCategories(json, book);
        json.put("language", Json.str(book, "language"));
        json.put("book_file_url", Catalogue.sampleUrl(entry.fileId));
        json.put("book_file_md5", "");
        json.put("position", entry.position);
        json.put("position_date", entry.positionDate);
        json.put("size", Json.integer(book, "size"));
        json.put("number_of_pages", Json.integer(book, "pages"));
        List<Object> authors = new ArrayList<>();
        for (int authorId : Json.ints(book, "authors")) {
            authors.add(Json.str(catalogue.byId("authors", authorId), "name"));
        }
        json.put("authors_name", authors);
        json.put("file_type", Json.str(book, "file_type"));
        json.put("reading_time", Json.str(book, "reading_time"));
        json.put("rating", averageRating(entry.bookId));
        json.put("subscriptions_available", bookSubscriptions(book));
        putPrices(json, book);
        json.put("book_access", access(user, book));
        json.put("date_added", entry.added);
        json.put("cover_thumb_url", Catalogue.coverUrl("book", entry.bookId));
        json.put("audio_base_url", Catalogue.audioBaseUrl(book));
        json.put("latest_file_id", Json.integer(book, "file_id"));
        return json;
    }

    Map<String, Object> countryJson(Map<String, Object> country) {
        return Json.obj("id", Json.str(country, "id"), "language", Json.str(country, "language"), "flag", Json.str(country, "flag"),
                "name", Json.str(country, "name"), "name_ar", Json.str(country, "name_ar"));
    }

    Map<String, Object> regionJson(Map<String, Object> region) {
        return Json.obj("id", Json.integer(region, "id"), "country", Json.str(region, "country"), "name", Json.str(region, "name"),
                "name_ar", Json.str(region, "name_ar"));
    }

    /** Whether a profile property counts as filled in, for the profile rewards. */
    boolean complete(State.User user, String property) {
        switch (property) {
            case "firstName": return !user.firstName.isEmpty();
            case "lastName": return !user.lastName.isEmpty();
            case "nickname": return !user.nickname.isEmpty();
            case "country": return !user.countryId.isEmpty();
            case "region": return user.regionId != 0;
            case "gender": return !user.gender.isEmpty();
            case "email": return user.registered && !user.email.isEmpty();
            case "verified": return user.verified;
            case "password": return user.registered && !user.password.isEmpty();
            case "facebook": return !user.facebookId.isEmpty();
            case "mobile": return !user.mobile.isEmpty();
            default: return false;
        }
    }

    /** The legacy login answer's "result": token, user, devices, social links and rewards. */
    Map<String, Object> loginUserJson(State.User user, String token) {
        Map<String, Object> u = Json.obj("id", String.valueOf(user.id), "regType", user.regType, "nickname", user.nickname,
                "gender", user.gender, "avatar", user.avatar, "fullName", (user.firstName + " " + user.lastName).trim(),
                "firstName", user.firstName, "lastName", user.lastName, "date_of_birth", user.dateOfBirth,
                "mobile", user.mobile, "email", user.registered ? user.email : "", "privacy", 0,
                "registered", user.registered ? 1 : 0, "email_set", complete(user, "email") ? 1 : 0,
                "verified", user.verified ? 1 : 0, "passwordSet", complete(user, "password") ? 1 : 0);
        Map<String, Object> country = catalogue.country(user.countryId);
        if (country != null) {
            u.put("country", countryJson(country));
        }
        Map<String, Object> region = catalogue.region(user.regionId);
        if (region != null) {
            u.put("region", regionJson(region));
        }
        u.put("country_via_ip", countryJson(catalogue.list("countries").get(0)));
        u.put("device_limit", catalogue.deviceLimit());

        List<Object> devices = new ArrayList<>();
        for (State.Device d : user.devices.values()) {
            devices.add(Json.obj("id", String.valueOf(d.id), "deviceUID", d.uid, "deviceName", d.name,
                    "created", d.created, "last_login", d.lastLogin));
        }
        List<Object> socialLinks = new ArrayList<>();
        if (!user.facebookId.isEmpty()) {
            socialLinks.add(1);
        }
        List<Object> rewards = new ArrayList<>();
        for (Map<String, Object> reward : catalogue.list("profile_rewards")) {
            for (String property : Json.strings(reward, "properties")) {
                rewards.add(Json.obj("property", property, "reward_id", Json.integer(reward, "reward_id"),
                        "description", Json.str(reward, "description"), "amount", Json.num(reward, "amount"),
                        "complete", complete(user, property) ? 1 : 0));
            }
        }
        return Json.obj("access_token", token, "user", u, "devices", devices, "social_links", socialLinks,
                "profile_rewards", rewards);
    }

    /** "balance": the credit in three currencies and the subscriptions (a base entry first). */
    Map<String, Object> balanceJson(State.User user) {
        List<Object> subscriptions = new ArrayList<>();
        subscriptions.add(Json.obj("subscription_id", 0, "subscription_name", "", "status_string", "", "status", 4,
                "expiry_date", 0, "expiry_date_string", "", "message", ""));
        Map<Integer, State.Subscription> latest = new java.util.LinkedHashMap<>();
        for (State.Subscription s : state.activeSubscriptions(user)) {
            State.Subscription other = latest.get(s.subscriptionId);
            if (other == null || other.expiry < s.expiry) {
                latest.put(s.subscriptionId, s);
            }
        }
        for (State.Subscription s : latest.values()) {
            Map<String, Object> plan = catalogue.byKey("plans", "bundle_id", s.bundleId);
            subscriptions.add(Json.obj("subscription_id", s.subscriptionId,
                    "subscription_name", Json.str(catalogue.byId("subscriptions", s.subscriptionId), "name"),
                    "status_string", "فعال", "status", 1, "expiry_date", s.expiry,
                    "expiry_date_string", date(s.expiry, "yyyy/MM/dd"),
                    "message", plan == null ? "" : Json.str(plan, "title")));
        }
        return Json.obj("YQT", (long) Math.floor(user.balance), "SAR", user.balance, "USD", catalogue.usd(user.balance),
                "subscriptions", subscriptions);
    }
}
