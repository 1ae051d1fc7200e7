package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * v7/books/: the user's library (books, shelves, deleting and restoring), marks, reading progress
 * and sessions with the reading summary, ratings, reports, feedback and the download addresses.
 */
final class Library {

    static final int OK = 0;
    static final int INVALID = 1;
    static final int DUPLICATE_NAME = 5;
    static final int NOT_FOUND = 10;
    static final int NOT_ENTITLED = 11;
    static final int SHELF_OK = 500;
    static final int REMOVED = 501;
    static final int NO_USER_BOOKS = 505;

    private static final String[] WEEKDAYS = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

    private final Api api;

    Library(Api api) {
        this.api = api;
    }

    Response handle(String action, Request r) {
        if (r.user == null) {
            if (action.equals("get-user-books") && r.installation) {
                return Api.ok("userbook", NO_USER_BOOKS, "user books unavailable", new ArrayList<>());
            }
            return Api.needUser(r);
        }
        switch (action) {
            case "get-user-books": return userBooks(r.user);
            case "restore-book": return restoreBook(r.user, r.intParam("book_id", -1));
            case "delete-book": return deleteBook(r.user, r.intSegment(0));
            case "get-user-shelves": return shelves(r.user);
            case "create-shelf": return createShelf(r.user, r.param("name"));
            case "rename-book-shelf": return renameShelf(r.user, r.intSegment(0), r.param("name"));
            case "delete-shelf": return deleteShelf(r.user, r.intSegment(0));
            case "add-book-shelf": return addToShelf(r.user, r.intSegment(0), r.intSegment(1));
            case "remove-book-shelf": return removeFromShelf(r.user, r.intSegment(0), r.intSegment(1));
            case "get-notes-and-marks": return marks(r.user, r.intSegment(0));
            case "add-mark": return addMark(r, true);
            case "delete-mark": return addMark(r, false);
            case "record-book-progress": return recordProgress(r);
            case "record-sessions": return recordSessions(r);
            case "get-reading-summary": return readingSummary(r.user);
            case "get-book-ratings": return ratings(r);
            case "add-rating": return addRating(r);
            case "remove-rating": return removeRating(r);
            case "report": return report(r);
            case "send-feedback": return feedback(r);
            case "file/download-v2": return download(r);
            case "offline-download": return offlineDownload(r);
            case "user-book/file/update": return updateFile(r);
            default: return null;
        }
    }

    private static Response status(int code, String msg) {
        return Api.ok("status", code, msg, msg);
    }

    private Response userBooks(State.User user) {
        List<Object> out = new ArrayList<>();
        for (State.LibraryEntry entry : user.library.values()) {
            if (!entry.archived) {
                out.add(api.userBookJson(user, entry));
            }
        }
        return Api.ok("userbook", out);
    }

    private Response restoreBook(State.User user, int bookId) {
        State.LibraryEntry entry = user.library.get(bookId);
        if (entry == null) {
            return status(NOT_FOUND, "book not found");
        }
        entry.archived = false;
        return status(OK, "restored");
    }

    /** An owned book is archived (it can be restored); a sample leaves the library. */
    private Response deleteBook(State.User user, int bookId) {
        State.LibraryEntry entry = user.library.get(bookId);
        if (entry == null || entry.archived) {
            return status(NOT_FOUND, "book not found");
        }
        if (entry.owned) {
            entry.archived = true;
        } else {
            user.library.remove(bookId);
        }
        for (State.Shelf shelf : user.shelves) {
            shelf.bookIds.remove(Integer.valueOf(bookId));
        }
        return status(OK, "deleted");
    }

    private Map<String, Object> shelfJson(State.User user, State.Shelf shelf) {
        List<Object> books = new ArrayList<>();
        for (int bookId : shelf.bookIds) {
            State.LibraryEntry entry = user.library.get(bookId);
            if (entry != null && !entry.archived) {
                books.add(api.userBookJson(user, entry));
            }
        }
        return Json.obj("id", shelf.id, "name", shelf.name, "no_of_books", books.size(), "books", books);
    }

    private Response shelves(State.User user) {
        List<Object> out = new ArrayList<>();
        for (State.Shelf shelf : user.shelves) {
            out.add(shelfJson(user, shelf));
        }
        return Api.ok("shelves", out);
    }

    private State.Shelf shelf(State.User user, int id) {
        for (State.Shelf shelf : user.shelves) {
            if (shelf.id == id) {
                return shelf;
            }
        }
        return null;
    }

    /** The answer when the name is empty or another shelf has it; null when it may be used. */
    private static Response checkName(State.User user, State.Shelf self, String name) {
        if (name.isEmpty()) {
            return Api.ok("shelves", INVALID, "empty name", new ArrayList<>());
        }
        for (State.Shelf shelf : user.shelves) {
            if (shelf != self && shelf.name.equalsIgnoreCase(name)) {
                return Api.ok("shelves", DUPLICATE_NAME, "a shelf has this name", new ArrayList<>());
            }
        }
        return null;
    }

    private Response createShelf(State.User user, String name) {
        name = name.trim();
        Response refused = checkName(user, null, name);
        if (refused != null) {
            return refused;
        }
        State.Shelf shelf = new State.Shelf();
        shelf.id = api.state.nextShelfId++;
        shelf.name = name;
        user.shelves.add(shelf);
        return Api.ok("shelves", SHELF_OK, "created", shelfJson(user, shelf));
    }

    private Response renameShelf(State.User user, int id, String name) {
        State.Shelf shelf = shelf(user, id);
        if (shelf == null) {
            return Api.ok("shelves", NOT_FOUND, "shelf not found", new ArrayList<>());
        }
        name = name.trim();
        Response refused = checkName(user, shelf, name);
        if (refused != null) {
            return refused;
        }
        shelf.name = name;
        return Api.ok("shelves", SHELF_OK, "renamed", shelfJson(user, shelf));
    }

    private Response deleteShelf(State.User user, int id) {
        State.Shelf shelf = shelf(user, id);
        if (shelf == null) {
            return status(NOT_FOUND, "shelf not found");
        }
        user.shelves.remove(shelf);
        return status(OK, "deleted");
    }

    private Response addToShelf(State.User user, int bookId, int shelfId) {
        State.Shelf shelf = shelf(user, shelfId);
        State.LibraryEntry entry = user.library.get(bookId);
        if (shelf == null || entry == null || entry.archived) {
            return status(NOT_FOUND, "shelf or book not found");
        }
        if (!shelf.bookIds.contains(bookId)) {
            shelf.bookIds.add(bookId);
        }
        return status(SHELF_OK, "added");
    }

    private Response removeFromShelf(State.User user, int bookId, int shelfId) {
        State.Shelf shelf = shelf(user, shelfId);
        if (shelf == null || !shelf.bookIds.remove(Integer.valueOf(bookId))) {
            return status(NOT_FOUND, "book not on shelf");
        }
        return status(REMOVED, "removed");
    }

    /** Marks of one book file (by its file id or book id), or all of them for 0. */
    private Response marks(State.User user, int fileId) {
        Map<String, Object> book = api.catalogue.bookByFile(fileId);
        int bookId = book == null ? -1 : Json.integer(book, "id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> mark : user.marks) {
            int id = Json.integer(mark, "bookfile_id");
            if (fileId == 0 || id == fileId || id == bookId) {
                out.add(mark);
            }
        }
        return Api.ok("mark", out);
    }

    private Response addMark(Request r, boolean add) {
        Map<String, Object> mark = Json.obj("bookfile_id", r.intParam("bookfile_id", 0), "from_offset", r.intParam("from_offset", 0),
                "to_offset", r.intParam("to_offset", 0), "mark_color", r.intParam("mark_color", 0),
                "display_text", r.param("display_text"), "type", r.intParam("type", 0));
        boolean removed = r.user.marks.removeIf(m -> m.get("bookfile_id").equals(mark.get("bookfile_id"))
                && m.get("from_offset").equals(mark.get("from_offset")) && m.get("to_offset").equals(mark.get("to_offset"))
                && m.get("type").equals(mark.get("type")));
        if (add) {
            r.user.marks.add(mark);
            return Api.ok("mark", mark);
        }
        return removed ? status(OK, "deleted") : status(NOT_FOUND, "mark not found");
    }

    private State.LibraryEntry entryOf(State.User user, int fileOrBookId) {
        for (State.LibraryEntry entry : user.library.values()) {
            if (entry.fileId == fileOrBookId || entry.bookId == fileOrBookId) {
                return entry;
            }
        }
        return null;
    }

    private Response recordProgress(Request r) {
        State.LibraryEntry entry = entryOf(r.user, r.intParam("bookfile_id", -1));
        if (entry == null) {
            return status(NOT_FOUND, "book not found");
        }
        int date = r.intParam("position_date", (int) State.now());
        if (date >= entry.positionDate) {
            entry.position = r.intParam("position", entry.position);
            entry.positionDate = date;
        }
        return status(OK, "recorded");
    }

    /**
     * Reading sessions as the app sends them (ReadingSession.toJson: bookId, pagesRead, startTime,
     * endTime, ...); a session sent again (same uuid) replaces itself.
     */
    @SuppressWarnings("unchecked")
    private Response recordSessions(Request r) {
        Object parsed;
        try {
            parsed = Json.parse(r.param("sessions"));
        } catch (RuntimeException e) {
            return status(INVALID, "sessions is not a JSON array");
        }
        if (!(parsed instanceof List)) {
            return status(INVALID, "sessions is not a JSON array");
        }
        int count = 0;
        for (Object o : (List<Object>) parsed) {
            if (o instanceof Map) {
                Map<String, Object> session = (Map<String, Object>) o;
                String uuid = Json.str(session, "uuid");
                if (uuid.isEmpty()) {
                    uuid = Json.integer(session, "bookId") + ":" + seconds(session, "startTime");
                }
                r.user.readingSessions.put(uuid, session);
                count++;
            }
        }
        return status(OK, count + " sessions recorded");
    }

    /** A session time in seconds; times in milliseconds are converted. */
    private static long seconds(Map<String, Object> session, String key) {
        long t = (long) Json.num(session, key);
        return t > 100_000_000_000L ? t / 1000 : t;
    }

    /** Totals of all recorded sessions, and the last seven days (today first) for the chart. */
    private Response readingSummary(State.User user) {
        long totalSeconds = 0;
        int pages = 0;
        long today = State.now() / 86400;
        int[] dayMinutes = new int[7];
        int[] dayPages = new int[7];
        long[] daySeconds = new long[7];
        for (Map<String, Object> session : user.readingSessions.values()) {
            long start = seconds(session, "startTime");
            long duration = Math.max(0, seconds(session, "endTime") - start);
            int read = Json.integer(session, "pagesRead");
            totalSeconds += duration;
            pages += read;
            long ago = today - start / 86400;
            if (ago >= 0 && ago < 7) {
                daySeconds[(int) ago] += duration;
                dayPages[(int) ago] += read;
            }
        }
        List<Object> labels = new ArrayList<>();
        List<Object> minutes = new ArrayList<>();
        List<Object> pagesPerDay = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            dayMinutes[i] = (int) (daySeconds[i] / 60);
            // 1970-01-01 was a Thursday (index 4)
            labels.add(WEEKDAYS[(int) ((today - i + 4) % 7)]);
            minutes.add(dayMinutes[i]);
            pagesPerDay.add(dayPages[i]);
        }
        long totalMinutes = totalSeconds / 60;
        return Api.ok("readingstats", Json.obj("days", totalMinutes / 1440, "hours", totalMinutes % 1440 / 60,
                "minutes", totalMinutes % 60, "total_in_minutes", totalMinutes, "pages_read", pages,
                "chart_value_labels", labels, "chart_value_minutes", minutes, "chart_value_pages", pagesPerDay));
    }

    /** The caller's own rating first, then the newest. */
    private Response ratings(Request r) {
        int bookId = r.intParam("book_id", -1);
        if (api.catalogue.book(bookId) == null) {
            return Api.ok("rating", NOT_FOUND, "book not found", new ArrayList<>());
        }
        List<State.Rating> all = new ArrayList<>(api.state.ratings.getOrDefault(bookId, Map.of()).values());
        all.sort(Comparator.comparing((State.Rating x) -> x.userId != r.user.id).thenComparing(x -> -x.created));
        int count = Math.max(1, r.intSegment(0));
        int page = Math.max(0, r.intSegment(1));
        List<Object> out = new ArrayList<>();
        for (int i = page * count; i < all.size() && i < (page + 1) * count; i++) {
            out.add(ratingJson(all.get(i)));
        }
        return Api.ok("rating", out);
    }

    private static Map<String, Object> ratingJson(State.Rating rating) {
        return Json.obj("book_id", rating.bookId, "rate", rating.rate, "comment", rating.comment, "created", rating.created,
                "user_id", rating.userId, "avatar", rating.avatar, "display_name", rating.displayName);
    }

    private Response addRating(Request r) {
        int bookId = r.intParam("book_id", -1);
        int rate = r.intParam("rating", 0);
        if (api.catalogue.book(bookId) == null) {
            return Api.ok("rating", NOT_FOUND, "book not found", new ArrayList<>());
        }
        if (rate < 1 || rate > 5) {
            return Api.ok("rating", INVALID, "rating must be 1 to 5", new ArrayList<>());
        }
        State.User user = r.user;
        State.Rating rating = new State.Rating();
        rating.bookId = bookId;
        rating.userId = user.id;
        rating.displayName = !user.nickname.isEmpty() ? user.nickname
                : !user.firstName.isEmpty() ? (user.firstName + " " + user.lastName).trim() : "قارئ";
        rating.avatar = user.avatar;
        rating.rate = rate;
        rating.comment = r.param("comment");
        rating.created = State.now();
        api.state.ratings.computeIfAbsent(bookId, k -> new java.util.LinkedHashMap<>()).put(user.id, rating);
        return Api.ok("rating", ratingJson(rating));
    }

    private Response removeRating(Request r) {
        Map<Integer, State.Rating> ratings = api.state.ratings.get(r.intParam("book_id", -1));
        if (ratings == null || ratings.remove(r.user.id) == null) {
            return status(NOT_FOUND, "no rating to remove");
        }
        return status(REMOVED, "removed");
    }

    private Response report(Request r) {
        if (api.catalogue.book(r.intParam("book_id", -1)) == null) {
            return status(NOT_FOUND, "book not found");
        }
        api.state.reports.add(Json.obj("reporter", r.user.id, "book_id", r.intParam("book_id", -1),
                "user_id", r.intParam("user_id", 0), "report_type", r.param("report_type"), "created", State.now()));
        return status(OK, "reported");
    }

    private Response feedback(Request r) {
        String message = r.param("message").trim();
        if (message.isEmpty()) {
            return status(INVALID, "empty message");
        }
        api.state.feedback.add(Json.obj("user_id", r.user.id, "message", message, "created", State.now()));
        return status(OK, "thank you");
    }

    /** The key that goes with a full book file: base64 of its 16 RC4 key bytes. */
    static String fileKey(int fileId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("ixtara-stub-file-" + fileId).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response download(Request r) {
        int fileId = r.intParam("file_id", -1);
        Map<String, Object> book = api.catalogue.bookByFile(fileId);
        if (book == null) {
            return Api.ok(Api.BOOK_DOWNLOAD, NOT_FOUND, "book not found", new ArrayList<>());
        }
        if (api.access(r.user, book) < 1) {
            return Api.ok(Api.BOOK_DOWNLOAD, NOT_ENTITLED, "the book is not purchased", new ArrayList<>());
        }
        return Api.ok(Api.BOOK_DOWNLOAD, Json.obj("header", fileKey(fileId), "body", Catalogue.fullUrl(fileId)));
    }

    private Response offlineDownload(Request r) {
        Map<String, Object> book = api.catalogue.book(r.intParam("book_id", -1));
        if (book == null) {
            return Api.ok("offlinebookdownload", NOT_FOUND, "book not found", new ArrayList<>());
        }
        if (api.access(r.user, book) < 1) {
            return Api.ok("offlinebookdownload", NOT_ENTITLED, "the book is not purchased", new ArrayList<>());
        }
        return Api.ok("offlinebookdownload", Json.obj("url", Catalogue.offlineUrl(Json.integer(book, "file_id"))));
    }

    /** Moves the library entry to the book's latest file and answers that file's address. */
    private Response updateFile(Request r) {
        int bookId = r.intParam("book_id", -1);
        Map<String, Object> book = api.catalogue.book(bookId);
        State.LibraryEntry entry = r.user.library.get(bookId);
        if (book == null || entry == null) {
            return Api.ok("updateuserbookfile", NOT_FOUND, "book not found", new ArrayList<>());
        }
        entry.fileId = Json.integer(book, "file_id");
        String url = api.access(r.user, book) < 1 ? Catalogue.sampleUrl(entry.fileId) : Catalogue.fullUrl(entry.fileId);
        return Api.ok("updateuserbookfile", List.of(url));
    }
}
