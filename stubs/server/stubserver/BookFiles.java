package stubserver;

import co.ixtara.app.util.ArabicSearch;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The catalogue's book files, in the reader's archive format (a zip of Index/info.json, toc,
 * printed pages, anchors, search index, and per chapter its text and spans; the chapters RC4
 * encrypted after zlib, see the reader's BookArchive and view.PageView), built from the plain text
 * of the seed texts.json beside this class. Served at https://files.ebookstore.example/files/&lt;fileId&gt;/:
 * <ul>
 *   <li>full.body: the whole book, encrypted with the key file/download-v2 hands over with it;</li>
 *   <li>sample: the first chapters up to the book's preview share, ending with the sample marker,
 *       and offline: the whole book; both encrypted with the all-zero key, as the app stores no
 *       key for an address that does not end in ".body".</li>
 * </ul>
 * A PDF book (file_type "pdf") is its info and a PDF made here (see buildPdf).
 * In texts.json a book is a list of chapters, each a title and paragraphs. In a paragraph,
 * [label](href) is a link (http(s) URL, #anchor or chapter-NNN.html#anchor), {#anchor} marks a
 * place, **text** is bold; a paragraph ![WxH](Images/name.png) is a picture of that size. Each
 * chapter starts with its title as a heading. Audiobooks are built by {@link Audio}, as is the
 * audio of books with text and sound (file_type "sync"): each chapter read aloud at
 * {@link Audio#MS_PER_CHAR} per character, its words timed in its .audiosync entry.
 */
final class BookFiles {

    static final String RESOURCE = "/stubserver/texts.json";
    static final String SOURCE_PATH = "stubs/server/stubserver/texts.json";
    /** The text the reader recognises as the end of a sample ("end of book sample"). */
    static final String SAMPLE_MARKER = "نهاية عينة الكتاب";
    static final int FORMAT_VERSION = 10;
    /** Characters per printed page of the made-up print edition. */
    static final int PRINTED_PAGE = 400;

    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");
    private static final Pattern ANCHOR = Pattern.compile("\\{#([^}]+)\\}");
    private static final Pattern BOLD = Pattern.compile("\\*\\*([^*]+)\\*\\*");
    private static final Pattern IMAGE = Pattern.compile("!\\[(\\d+)x(\\d+)\\]\\(([^)]+)\\)");

    private final Catalogue catalogue;
    private final Map<String, Object> texts;
    private final Map<String, byte[]> built = new LinkedHashMap<>();

    BookFiles(Catalogue catalogue) {
        this.catalogue = catalogue;
        try (InputStream in = BookFiles.class.getResourceAsStream(RESOURCE)) {
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of(SOURCE_PATH), StandardCharsets.UTF_8);
            texts = Json.parseObject(text);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed texts " + SOURCE_PATH, e);
        }
    }

    /** The book ids that have text. */
    boolean hasText(int bookId) {
        return texts.containsKey(String.valueOf(bookId));
    }

    /** files/&lt;fileId&gt;/(full.body|sample|offline) */
    Response serve(Request r) {
        if (r.path.size() != 3 || !r.path.get(0).equals("files")) {
            return null;
        }
        int fileId = r.intSegment(1);
        String kind = r.path.get(2);
        Map<String, Object> book = catalogue.bookByFile(fileId);
        boolean pdf = book != null && "pdf".equals(Json.str(book, "file_type"));
        if (book == null || !(pdf || hasText(Json.integer(book, "id")) || Audio.isAudiobook(book))
                || !(kind.equals("full.body") || kind.equals("sample") || kind.equals("offline"))) {
            return null;
        }
        byte[] key = kind.equals("full.body") ? Base64.getDecoder().decode(Library.fileKey(fileId)) : new byte[16];
        byte[] file = built.computeIfAbsent(fileId + "/" + kind, k -> pdf
                ? buildPdf(book, kind.equals("sample"), key)
                : build(book, kind.equals("sample"), key));
        return new Response(200, "application/octet-stream", file);
    }

    /**
     * A PDF book's archive: its info, its printed pages (plain, format version 0) and the PDF of
     * those pages (see Pdf), RC4 encrypted without compression. A sample has the pages within the
     * book's preview share, at least one.
     */
    byte[] buildPdf(Map<String, Object> book, boolean sample, byte[] key) {
        int pages = Json.integer(book, "pages");
        if (sample) {
            pages = Math.max(1, (int) (Json.num(book, "preview") * pages));
        }
        // a PDF book's offsets are its page numbers: page n ends at offset n
        List<Integer> printed = new ArrayList<>();
        for (int page = 1; page <= pages; page++) {
            printed.add(page);
        }
        Map<String, Object> info = Json.obj("type", "pdf", "language", Json.str(book, "language"), "length", pages,
                "pages", pages, "isSample", sample);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "Index/info.json", utf8(Json.write(info)));
            put(zip, "Index/pages.json", utf8(Json.write(printed)));
            put(zip, "Text/DATA.DATA", rc4(Pdf.pages(pages, Json.str(book, "color")), key));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** One chapter as the reader shows it: its text and its spans. */
    private static final class Chapter {
        final String title;
        final StringBuilder text = new StringBuilder();
        final List<Map<String, Object>> spans = new ArrayList<>();
        final Map<String, Integer> anchors = new LinkedHashMap<>();
        final Map<String, int[]> images = new LinkedHashMap<>();

        Chapter(String title) {
            this.title = title;
        }

        void paragraph(String source) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            Matcher image = IMAGE.matcher(source.trim());
            if (image.matches()) {
                int at = text.length();
                text.append('\uFFFC');
                int width = Integer.parseInt(image.group(1));
                int height = Integer.parseInt(image.group(2));
                spans.add(Json.obj("type", "image", "start", at, "end", at + 1, "src", image.group(3),
                        "width", width, "height", height));
                images.put(image.group(3), new int[]{width, height});
                return;
            }
            // Markup is read left to right; each piece's offsets are those of the text written so far.
            Pattern any = Pattern.compile(LINK.pattern() + "|" + ANCHOR.pattern() + "|" + BOLD.pattern());
            Matcher m = any.matcher(source);
            int last = 0;
            while (m.find()) {
                text.append(source, last, m.start());
                int at = text.length();
                if (m.group(1) != null) {
                    text.append(m.group(1));
                    spans.add(Json.obj("type", "link", "start", at, "end", text.length(), "href", m.group(2)));
                } else if (m.group(3) != null) {
                    anchors.put(m.group(3), at);
                } else {
                    text.append(m.group(4));
                    spans.add(Json.obj("type", "bold", "start", at, "end", text.length()));
                }
                last = m.end();
            }
            text.append(source, last, source.length());
        }
    }

    private List<Chapter> chapters(int bookId) {
        List<Chapter> out = new ArrayList<>();
        for (Map<String, Object> seed : Json.objects(Json.object(texts, String.valueOf(bookId)), "chapters")) {
            Chapter chapter = new Chapter(Json.str(seed, "title"));
            chapter.paragraph(chapter.title);
            int end = chapter.text.length();
            chapter.spans.add(Json.obj("type", "size", "start", 0, "end", end, "scale", 1.4));
            chapter.spans.add(Json.obj("type", "bold", "start", 0, "end", end));
            chapter.spans.add(Json.obj("type", "align", "start", 0, "end", end, "align", "center"));
            for (String paragraph : Json.strings(seed, "paragraphs")) {
                chapter.paragraph(paragraph);
            }
            out.add(chapter);
        }
        return out;
    }

    /**
     * The book's archive. A sample keeps the chapters that start within the book's preview share
     * (at least the first) and ends with the sample marker as its last paragraph.
     */
    byte[] build(Map<String, Object> book, boolean sample, byte[] key) {
        if (Audio.isAudiobook(book)) {
            return Audio.audiobook(book, sample, key);
        }
        int bookId = Json.integer(book, "id");
        List<Chapter> chapters = chapters(bookId);
        if (sample) {
            int total = 0;
            for (Chapter c : chapters) total += c.text.length();
            double limit = Json.num(book, "preview") * total;
            int keep = 1;
            int start = chapters.get(0).text.length();
            while (keep < chapters.size() && start < limit) {
                start += chapters.get(keep).text.length();
                keep++;
            }
            chapters = new ArrayList<>(chapters.subList(0, keep));
            chapters.get(keep - 1).paragraph(SAMPLE_MARKER);
        }
        boolean arabic = Json.str(book, "language").equals("ar");
        boolean synced = Json.str(book, "file_type").equals("sync");

        List<Object> toc = new ArrayList<>();
        Map<String, Object> locations = new LinkedHashMap<>();
        Map<String, List<Integer>> index1 = new LinkedHashMap<>();
        Map<String, List<Integer>> index2 = new LinkedHashMap<>();
        int start = 0;
        for (int i = 0; i < chapters.size(); i++) {
            Chapter c = chapters.get(i);
            String name = String.format("chapter-%03d.html", i + 1);
            int length = c.text.length();
            Map<String, Object> entry = Json.obj("title", c.title, "start", start, "length", length,
                    "pages", pageOf(start + length) - pageOf(start));
            if (synced) {
                Audio.syncedChapter(entry, i, length, start);
            }
            toc.add(entry);
            locations.put(name, start);
            for (Map.Entry<String, Integer> anchor : c.anchors.entrySet()) {
                locations.put(name + "#" + anchor.getKey(), start + anchor.getValue());
            }
            Matcher word = Pattern.compile("\\S+").matcher(c.text);
            while (word.find()) {
                String term = ArabicSearch.normalizeArabicWord(word.group(), FORMAT_VERSION);
                if (term.length() > 2) {
                    boolean first = arabic ? term.charAt(0) > ArabicSearch.INDEX_SPLIT : term.charAt(0) > ArabicSearch.ENGLISH_INDEX_SPLIT;
                    (first ? index1 : index2).computeIfAbsent(term, k -> new ArrayList<>()).add(start + word.start());
                }
            }
            start += length;
        }
        List<Integer> pages = new ArrayList<>();
        for (int end = PRINTED_PAGE; end < start + PRINTED_PAGE; end += PRINTED_PAGE) {
            pages.add(Math.min(end, start));
        }

        int words = 0;
        for (Chapter c : chapters) words += c.text.toString().trim().split("\\s+").length;
        Map<String, Object> info = Json.obj("type", "epub", "language", Json.str(book, "language"), "length", start,
                "pages", pages.size(), "isSample", sample, "formatVersion", FORMAT_VERSION, "startChapter", 1,
                "wordPerPage", Math.max(1, words / pages.size()));
        if (synced) {
            info.put("hasAudioSync", true);
            info.put("audioDuration", Audio.speechSeconds(start));
        }
        String prefix = arabic ? "Index/ar_" : "Index/en_";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "Index/info.json", utf8(Json.write(info)));
            put(zip, "Index/toc.json", protect(utf8(Json.write(toc)), key));
            put(zip, "Index/pages.json", protect(utf8(Json.write(pages)), key));
            put(zip, "Index/locations.json", protect(utf8(Json.write(locations)), key));
            put(zip, prefix + "index1.json", protect(utf8(Json.write(index1)), key));
            put(zip, prefix + "index2.json", protect(utf8(Json.write(index2)), key));
            for (int i = 0; i < chapters.size(); i++) {
                Chapter c = chapters.get(i);
                String name = String.format("Text/chapter-%03d.html", i + 1);
                put(zip, name, protect(utf8(c.text.toString()), key));
                put(zip, name + ".spans", protect(utf8(Json.write(c.spans)), key));
                if (synced) {
                    put(zip, name + ".audiosync", protect(utf8(Json.write(Audio.wordTimes(c.text.toString()))), key));
                    put(zip, String.format("Audio/chapter-%03d.dat", i + 1), Audio.rc4(Audio.speech(c.text.toString()), key));
                }
                for (Map.Entry<String, int[]> image : c.images.entrySet()) {
                    put(zip, image.getKey(), Png.solid(image.getValue()[0], image.getValue()[1], Json.str(book, "color")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The printed page of a text offset as the reader counts it (page n ends at offset n * 400), so
     * that a chapter's "pages" run from its first page to the next chapter's first page and add up
     * to the contents list's page numbers.
     */
    private static int pageOf(int offset) {
        return Math.max(1, (offset + PRINTED_PAGE - 1) / PRINTED_PAGE);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** RC4 of the zlib stream of the data, the stream starting afresh for every entry. */
    static byte[] protect(byte[] data, byte[] key) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return rc4(out.toByteArray(), key);
    }

    /** RC4 of the data alone, the stream starting afresh. */
    static byte[] rc4(byte[] data, byte[] key) {
        try {
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
            return rc4.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
