package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed catalogue (catalogue.json beside this class): books, authors, publishers, categories,
 * series, collections, banners, plans, top-up tiers, coupons, countries and the dictionary word
 * list, with look-ups by id. Read-only once loaded, but for the book copies a test adds.
 */
final class Catalogue {

    static final String RESOURCE = "/stubserver/catalogue.json";
    static final String SOURCE_PATH = "stubs/server/stubserver/catalogue.json";

    /** Host of the files the server hands out: covers, book files, audio, update.json. */
    static final String FILES_HOST = "files.ebookstore.example";
    static final String FILES_URL = "https://" + FILES_HOST + "/";
    /**
     * Covers and audio are fetched by image and media loaders, which take the address as given:
     * they point at this server itself. Book files keep the https address that the app's
     * download service asks for and resolves through its server setting.
     */
    static volatile String mediaUrl = FILES_URL;

    private final Map<String, Object> data;
    private final Map<Integer, Map<String, Object>> books = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> booksByFile = new LinkedHashMap<>();
    private final List<Integer> copies = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> categories = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> countries = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> regions = new LinkedHashMap<>();

    private Catalogue(Map<String, Object> data) {
        this.data = data;
        for (Map<String, Object> book : list("books")) {
            books.put(Json.integer(book, "id"), book);
            booksByFile.put(Json.integer(book, "file_id"), book);
        }
        for (Map<String, Object> category : list("categories")) {
            categories.put(Json.integer(category, "id"), category);
            for (Map<String, Object> sub : Json.objects(category, "sub")) {
                sub.put("parent", Json.integer(category, "id"));
                categories.put(Json.integer(sub, "id"), sub);
            }
        }
        for (Map<String, Object> country : list("countries")) {
            countries.put(Json.str(country, "id"), country);
            for (Map<String, Object> region : Json.objects(country, "regions")) {
                region.put("country", Json.str(country, "id"));
                regions.put(Json.integer(region, "id"), region);
            }
        }
    }

    /**
     * Reads the catalogue from the class path, else from its place in the source tree (relative to
     * the project root).
     */
    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream(RESOURCE)) {
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of(SOURCE_PATH), StandardCharsets.UTF_8);
            return new Catalogue(Json.parseObject(text));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed catalogue " + SOURCE_PATH, e);
        }
    }

    List<Map<String, Object>> list(String key) {
        return Json.objects(data, key);
    }

    Map<String, Object> update() {
        return Json.object(data, "update");
    }

    int deviceLimit() {
        return Json.integer(data, "device_limit");
    }

    double sarPerUsd() {
        return Json.num(data, "sar_per_usd");
    }

    double usd(double sar) {
        return State.round(sar / sarPerUsd());
    }

    List<Map<String, Object>> books() {
        return new ArrayList<>(books.values());
    }

    Map<String, Object> book(int id) {
        return books.get(id);
    }

    Map<String, Object> bookByFile(int fileId) {
        return booksByFile.get(fileId);
    }

    /**
     * Adds a copy of a seed book under a new id, file id and title, for a test that needs a long
     * list (/__test/books); {@link #dropCopies()} takes the copies out again.
     */
    synchronized void addCopy(Map<String, Object> seed, int id, int fileId, String title) {
        Map<String, Object> copy = new LinkedHashMap<>(seed);
        copy.put("id", id);
        copy.put("file_id", fileId);
        copy.put("title", title);
        copy.put("reads", 0);
        copies.add(id);
        books.put(id, copy);
        booksByFile.put(fileId, copy);
    }

    synchronized void dropCopies() {
        for (int id : copies) {
            booksByFile.remove(Json.integer(books.remove(id), "file_id"));
        }
        copies.clear();
    }

    Map<String, Object> category(int id) {
        return categories.get(id);
    }

    Map<String, Object> country(String id) {
        return countries.get(id);
    }

    Map<String, Object> region(int id) {
        return regions.get(id);
    }

    Map<String, Object> byId(String list, int id) {
        for (Map<String, Object> m : list(list)) {
            if (Json.integer(m, "id") == id) {
                return m;
            }
        }
        return null;
    }

    Map<String, Object> byKey(String list, String key, String value) {
        for (Map<String, Object> m : list(list)) {
            if (Json.str(m, key).equalsIgnoreCase(value)) {
                return m;
            }
        }
        return null;
    }

    /** The top-level category of a book's category (itself when it has no parent). */
    Map<String, Object> parentCategory(Map<String, Object> category) {
        Object parent = category.get("parent");
        return parent == null ? category : categories.get(((Number) parent).intValue());
    }

    boolean inCategory(Map<String, Object> book, int categoryId) {
        Map<String, Object> category = categories.get(Json.integer(book, "category"));
        return category != null && (Json.integer(category, "id") == categoryId
                || Json.integer(parentCategory(category), "id") == categoryId);
    }

    static String coverUrl(String kind, int id) {
        return mediaUrl + "covers/" + kind + "-" + id + ".png";
    }

    static String sampleUrl(int fileId) {
        return FILES_URL + "files/" + fileId + "/sample";
    }

    static String fullUrl(int fileId) {
        return FILES_URL + "files/" + fileId + "/full.body";
    }

    static String offlineUrl(int fileId) {
        return FILES_URL + "files/" + fileId + "/offline";
    }

    static String audioBaseUrl(Map<String, Object> book) {
        String type = Json.str(book, "file_type");
        return type.equals("mp3") || type.equals("sync") ? mediaUrl + "audio/" + Json.integer(book, "id") + "/" : "";
    }

    /** The picture colour for a cover URL's kind and id, or null when there is no such thing. */
    String coverColor(String kind, int id) {
        Map<String, Object> item;
        switch (kind) {
            case "book": item = book(id); break;
            case "author": item = byId("authors", id); break;
            case "banner": item = byId("banners", id); break;
            default: item = null;
        }
        return item == null ? null : Json.str(item, "color");
    }
}
