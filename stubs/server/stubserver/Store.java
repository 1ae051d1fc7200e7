package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The store catalogue: a book, similar books, browsing and searching, the home page (cms/active),
 * categories and search suggestions.
 */
final class Store {

    static final int NOT_FOUND = 10;
    private static final int PAGE_SIZE = 30;
    private static final int SECTION_SIZE = 10;

    private final Api api;

    Store(Api api) {
        this.api = api;
    }

    Response handle(String action, Request r) {
        switch (action) {
            case "book":
                api.priceSeen(r.user, r.intSegment(0));
                return book(r.intSegment(0));
            case "similar": return similar(r.intSegment(0));
            case "browse": return browse(r);
            case "cms": return r.segment(0).equals("active") ? cms(r.user) : null;
            case "categories": return categories();
            case "auto-complete": return autoComplete(r.param("q"));
            default: return null;
        }
    }

    private Response book(int id) {
        Map<String, Object> book = api.catalogue.book(id);
        if (book == null) {
            return Api.ok("book", NOT_FOUND, "book not found", new ArrayList<>());
        }
        return Api.ok("book", api.bookJson(book));
    }

    /** Books sharing the book's series, author or category, the closest first. */
    private Response similar(int id) {
        Map<String, Object> book = api.catalogue.book(id);
        if (book == null) {
            return Api.ok("similar", NOT_FOUND, "book not found", new ArrayList<>());
        }
        List<Map<String, Object>> similar = new ArrayList<>();
        for (Map<String, Object> other : api.catalogue.books()) {
            if (other != book && closeness(book, other) > 0) {
                similar.add(other);
            }
        }
        similar.sort(Comparator.comparing((Map<String, Object> o) -> -closeness(book, o)).thenComparing(o -> -api.reads(o)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> other : similar) {
            out.add(api.bookJson(other));
        }
        return Api.ok("similar", out);
    }

    private int closeness(Map<String, Object> book, Map<String, Object> other) {
        int score = 0;
        for (int series : Json.ints(book, "series")) {
            score += Json.ints(other, "series").contains(series) ? 4 : 0;
        }
        for (int author : Json.ints(book, "authors")) {
            score += Json.ints(other, "authors").contains(author) ? 2 : 0;
        }
        int parent = Json.integer(api.catalogue.parentCategory(api.catalogue.category(Json.integer(book, "category"))), "id");
        score += api.catalogue.inCategory(other, parent) ? 1 : 0;
        return score;
    }

    private Response browse(Request r) {
        // browse/<type>/<query>/<sort>/<sort_order>/<count>/<page>
        int count = r.intSegment(4);
        List<Map<String, Object>> books = browse(r.segment(0), r.segment(1), r.segment(2), r.segment(3), r.param("q"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> book : page(books, count <= 0 ? PAGE_SIZE : count, Math.max(0, r.intSegment(5)))) {
            out.add(api.bookJson(book));
        }
        return Api.ok("browse", out);
    }

    private static <T> List<T> page(List<T> all, int count, int page) {
        int from = Math.min(all.size(), page * count);
        return all.subList(from, Math.min(all.size(), from + count));
    }

    /**
     * The books of a browse type ("all", "category", "author", "publisher", "series", "collection",
     * "tag", "file_type", "language") and query, filtered by the search text, sorted.
     */
    List<Map<String, Object>> browse(String type, String query, String sort, String sortOrder, String search) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (type.equals("collection")) {
            Map<String, Object> collection = api.catalogue.byId("collections", parse(query));
            if (collection == null) {
                return out;
            }
            Map<String, Object> q = Json.object(collection, "query");
            return browse(Json.str(q, "type"), Json.str(q, "query"), sort, sortOrder, search);
        }
        String needle = normalize(search.trim());
        for (Map<String, Object> book : api.catalogue.books()) {
            if (matches(book, type, query) && (needle.isEmpty() || searchText(book).contains(needle))) {
                out.add(book);
            }
        }
        Comparator<Map<String, Object>> order;
        switch (sort) {
            case "date":
            case "added":
            case "created": order = Comparator.comparingDouble(b -> Json.num(b, "added")); break;
            case "year": order = Comparator.comparingDouble(b -> Json.num(b, "year")); break;
            case "price": order = Comparator.comparingDouble(b -> Json.num(b, "price")); break;
            case "rating": order = Comparator.comparingDouble(b -> api.averageRating(Json.integer(b, "id"))); break;
            case "title": order = Comparator.comparing(b -> Json.str(b, "title")); break;
            default: order = Comparator.comparingInt(api::reads); break;
        }
        out.sort(sortOrder.equalsIgnoreCase("asc") ? order : order.reversed());
        return out;
    }

    private boolean matches(Map<String, Object> book, String type, String query) {
        switch (type) {
            case "all": return true;
            case "category": return api.catalogue.inCategory(book, parse(query));
            case "author": return Json.ints(book, "authors").contains(parse(query));
            case "publisher": return Json.integer(book, "publisher") == parse(query);
            case "series": return Json.ints(book, "series").contains(parse(query));
            case "tag": return Json.strings(book, "tags").stream().anyMatch(t -> normalize(t).equals(normalize(query)));
            case "file_type": return Json.str(book, "file_type").equalsIgnoreCase(query);
            case "language": return Json.str(book, "language").equalsIgnoreCase(query);
            default: return false;
        }
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Everything a search may match in a book: titles, authors, publisher, series, tags, category. */
    private String searchText(Map<String, Object> book) {
        StringBuilder sb = new StringBuilder();
        sb.append(Json.str(book, "title")).append('\n').append(Json.str(book, "sub_title"));
        for (int id : Json.ints(book, "authors")) {
            sb.append('\n').append(Json.str(api.catalogue.byId("authors", id), "name"));
        }
        Map<String, Object> publisher = api.catalogue.byId("publishers", Json.integer(book, "publisher"));
        sb.append('\n').append(publisher == null ? "" : Json.str(publisher, "title"));
        for (int id : Json.ints(book, "series")) {
            sb.append('\n').append(Json.str(api.catalogue.byId("series", id), "title"));
        }
        for (String tag : Json.strings(book, "tags")) {
            sb.append('\n').append(tag);
        }
        Map<String, Object> category = api.catalogue.category(Json.integer(book, "category"));
        sb.append('\n').append(Json.str(category, "title")).append('\n').append(Json.str(api.catalogue.parentCategory(category), "title"));
        return normalize(sb.toString());
    }

    /** Lower case, without Arabic diacritics, with one form of alef: what searches compare. */
    static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c >= '\u064B' && c <= '\u0652') {
                continue;
            }
            sb.append(normalChar(c));
        }
        return sb.toString();
    }

    private static char normalChar(char c) {
        return c == 'أ' || c == 'إ' || c == 'آ' ? 'ا' : Character.toLowerCase(c);
    }

    /** The title with the first match of the search between { and }, or null when it does not match. */
    static String highlight(String title, String search) {
        String needle = normalize(search);
        if (needle.isEmpty()) {
            return null;
        }
        StringBuilder normal = new StringBuilder();
        List<Integer> origin = new ArrayList<>();
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (c >= '\u064B' && c <= '\u0652') {
                continue;
            }
            normal.append(normalChar(c));
            origin.add(i);
        }
        int at = normal.indexOf(needle);
        if (at < 0) {
            return null;
        }
        int start = origin.get(at);
        int end = origin.get(at + needle.length() - 1) + 1;
        return title.substring(0, start) + "{" + title.substring(start, end) + "}" + title.substring(end);
    }

    /** Suggestions ("autocomplete"): {id, title with the match in braces, type}. */
    private Response autoComplete(String q) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> book : browse("all", "1", "reads", "desc", "")) {
            suggest(out, Json.integer(book, "id"), Json.str(book, "title"), q, "book");
        }
        for (Map<String, Object> author : api.catalogue.list("authors")) {
            suggest(out, Json.integer(author, "id"), Json.str(author, "name"), q, "author");
        }
        for (Map<String, Object> category : api.catalogue.list("categories")) {
            suggest(out, Json.integer(category, "id"), Json.str(category, "title"), q, "category");
            for (Map<String, Object> sub : Json.objects(category, "sub")) {
                suggest(out, Json.integer(sub, "id"), Json.str(sub, "title"), q, "category");
            }
        }
        for (Map<String, Object> series : api.catalogue.list("series")) {
            suggest(out, Json.integer(series, "id"), Json.str(series, "title"), q, "series");
        }
        return Api.ok("autocomplete", out.size() > SECTION_SIZE ? out.subList(0, SECTION_SIZE) : out);
    }

    private static void suggest(List<Object> out, int id, String title, String q, String type) {
        String marked = highlight(title, q.trim());
        if (marked != null) {
            out.add(Json.obj("id", id, "title", marked, "type", type));
        }
    }

    private int countBooks(int categoryId) {
        int n = 0;
        for (Map<String, Object> book : api.catalogue.books()) {
            n += api.catalogue.inCategory(book, categoryId) ? 1 : 0;
        }
        return n;
    }

    private Response categories() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> category : api.catalogue.list("categories")) {
            int id = Json.integer(category, "id");
            List<Object> subs = new ArrayList<>();
            for (Map<String, Object> sub : Json.objects(category, "sub")) {
                int subId = Json.integer(sub, "id");
                subs.add(Json.obj("category_id", subId, "book_id", 0, "no_of_books", countBooks(subId), "parent_id", id,
                        "title", Json.str(sub, "title")));
            }
            out.add(Json.obj("category_id", id, "book_id", 0, "no_of_books", countBooks(id), "parent_id", 0,
                    "title", Json.str(category, "title"), "sub_categories", subs));
        }
        return Api.ok("category", out);
    }

    private Map<String, Object> collectionJson(Map<String, Object> collection) {
        Map<String, Object> q = Json.object(collection, "query");
        List<Object> books = new ArrayList<>();
        for (Map<String, Object> book : page(browse(Json.str(q, "type"), Json.str(q, "query"), Json.str(q, "sort"),
                Json.str(q, "sort_order"), ""), SECTION_SIZE, 0)) {
            books.add(api.bookJson(book));
        }
        return Json.obj("collection_id", Json.integer(collection, "id"), "collection_name", Json.str(collection, "name"),
                "query", q, "books", books);
    }

    /**
     * The home page: banners, the user's books when there are any, the collections, the best-rated
     * book the user does not have yet and the most-read author.
     */
    private Response cms(State.User user) {
        List<Object> sections = new ArrayList<>();
        List<Object> banners = new ArrayList<>();
        for (Map<String, Object> banner : api.catalogue.list("banners")) {
            String image = Catalogue.coverUrl("banner", Json.integer(banner, "id"));
            Map<String, Object> json = Json.obj("type", Json.str(banner, "type"), "title", Json.str(banner, "title"),
                    "source_data", Json.str(banner, "source_data"), "image_url", image, "image_url_x2", image, "image_url_x3", image);
            if (banner.containsKey("query")) {
                json.put("query", Json.object(banner, "query"));
            }
            banners.add(json);
        }
        sections.add(Json.obj("type", "banners", "result", banners));
        if (user != null && user.library.values().stream().anyMatch(e -> !e.archived)) {
            sections.add(Json.obj("type", "userBooks", "result", "أكمل القراءة"));
        }

        List<Object> collections = new ArrayList<>();
        for (Map<String, Object> collection : api.catalogue.list("collections")) {
            Map<String, Object> json = collectionJson(collection);
            if (!((List<?>) json.get("books")).isEmpty()) {
                collections.add(Json.obj("type", "collection", "result", json));
            }
        }
        Map<String, Object> featured = null;
        for (Map<String, Object> book : browse("all", "1", "rating", "desc", "")) {
            if (user == null || !user.library.containsKey(Json.integer(book, "id"))) {
                featured = book;
                break;
            }
        }
        Map<String, Object> author = null;
        int best = -1;
        for (Map<String, Object> a : api.catalogue.list("authors")) {
            int reads = 0;
            for (Map<String, Object> book : browse("author", Json.str(a, "id"), "reads", "desc", "")) {
                reads += api.reads(book);
            }
            if (reads > best) {
                best = reads;
                author = a;
            }
        }
        for (int i = 0; i < collections.size(); i++) {
            sections.add(collections.get(i));
            if (i == 0 && featured != null) {
                sections.add(Json.obj("type", "book", "result", Json.obj("header", "كتاب مميز", "book", api.bookJson(featured))));
            }
            if (i == 1 && author != null) {
                sections.add(Json.obj("type", "author", "result", Json.obj("header", "كاتب مميز", "author", api.authorJson(author))));
            }
        }
        return Api.ok("cmspage", sections);
    }
}
