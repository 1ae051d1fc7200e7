package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sound the server hands out, computed as tones (16-bit mono PCM in a WAV file, which the
 * app's players recognise by its content):
 * <ul>
 *   <li>the audiobooks' files (file_type "mp3"): the reader's archive with Index/info.json of type
 *       mp3, a toc of {@link #CHAPTERS} chapters of {@link #CHAPTER_SECONDS} s and each chapter's
 *       audio as Audio/chapter-NNN.dat (RC4 with the book's key, see BookFiles); a sample holds the
 *       audio up to the book's preview share;</li>
 *   <li>the audio of the books with text and sound (file_type "sync", built by BookFiles): each
 *       chapter read aloud at {@link #MS_PER_CHAR} per character, a tone for each word, and the
 *       time each word starts at in the chapter's .audiosync entry;</li>
 *   <li>the reader's ambient sound pack at https://cdn.example/static/ambient.yqta: a zip of
 *       info.json (tracks, names, relax and focus presets of volumes 0-100), images/&lt;track&gt;.png
 *       and ogg/&lt;track&gt;.ogg.</li>
 * </ul>
 */
final class Audio {

    static final String CDN_HOST = "cdn.example";
    static final int RATE = 8000;
    static final int CHAPTERS = 3;
    static final int CHAPTER_SECONDS = 20;
    /** The ambient pack's tracks, their names and tone pitches. */
    static final String[] TRACKS = {"rain", "waves", "fire"};
    static final String[] NAMES = {"مطر", "أمواج", "نار"};
    private static final double[] PITCHES = {330, 196, 262};

    /** How long the reading of a book with text and sound takes per character. */
    static final int MS_PER_CHAR = 30;

    private static final Pattern WORD = Pattern.compile("\\S+");

    private static byte[] pack;

    private Audio() {
    }

    static boolean isAudiobook(Map<String, Object> book) {
        return Json.str(book, "file_type").equals("mp3");
    }

    /** static/ambient.yqta on the CDN host. */
    static Response serve(Request r) {
        if (r.path.size() == 2 && r.path.get(0).equals("static") && r.path.get(1).equals("ambient.yqta")) {
            synchronized (Audio.class) {
                if (pack == null) {
                    pack = ambientPack();
                }
            }
            return new Response(200, "application/octet-stream", pack);
        }
        return Api.notFound();
    }

    /** A tone of the pitch, fading in and out over 50 ms, as a WAV file. */
    static byte[] tone(double seconds, double hz) {
        int samples = (int) (seconds * RATE);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int ramp = RATE / 20;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1, Math.min(i, samples - 1 - i) / (double) ramp);
            wav.putShort((short) (8000 * envelope * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return wav.array();
    }

    /**
     * The audiobook's archive. Chapter n's audio is a tone of its own pitch; a sample keeps the
     * audio of the book's preview share (at least a second) and the chapters it reaches.
     */
    static byte[] audiobook(Map<String, Object> book, boolean sample, byte[] key) {
        boolean arabic = Json.str(book, "language").equals("ar");
        int total = CHAPTERS * CHAPTER_SECONDS;
        int limit = sample ? Math.max(1, (int) (Json.num(book, "preview") * total)) : total;
        List<Object> toc = new ArrayList<>();
        List<byte[]> audio = new ArrayList<>();
        for (int i = 0; i < CHAPTERS && i * CHAPTER_SECONDS < limit; i++) {
            int start = i * CHAPTER_SECONDS;
            int seconds = Math.min(CHAPTER_SECONDS, limit - start);
            toc.add(Json.obj("title", (arabic ? "الفصل " : "Chapter ") + (i + 1), "start", start,
                    "duration", seconds, "audioDuration", seconds, "audioOffset", start,
                    "audioPath", String.format("chapter-%03d", i + 1)));
            audio.add(tone(seconds, 220 * (i + 2) / 2.0));
        }
        Map<String, Object> info = Json.obj("type", "mp3", "language", Json.str(book, "language"), "length", total,
                "audioDuration", total, "isSample", sample, "formatVersion", BookFiles.FORMAT_VERSION,
                "cover", Catalogue.mediaUrl + "covers/book-" + Json.integer(book, "id") + ".png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "Index/info.json", Json.write(info).getBytes(StandardCharsets.UTF_8));
            put(zip, "Index/toc.json", BookFiles.protect(Json.write(toc).getBytes(StandardCharsets.UTF_8), key));
            for (int i = 0; i < audio.size(); i++) {
                put(zip, String.format("Audio/chapter-%03d.dat", i + 1), rc4(audio.get(i), key));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Seconds of reading of that many characters. */
    static int speechSeconds(int characters) {
        return (characters * MS_PER_CHAR + 999) / 1000;
    }

    /** The audio fields of a chapter of a book with text and sound whose text starts at start. */
    static void syncedChapter(Map<String, Object> entry, int index, int length, int start) {
        entry.put("audioPath", String.format("chapter-%03d", index + 1));
        entry.put("syncMode", "word");
        entry.put("audioDuration", speechSeconds(length));
        entry.put("audioOffset", speechSeconds(start));
    }

    /** [offset, millis] of each word of the chapter, where its reading starts. */
    static List<Object> wordTimes(String text) {
        List<Object> pairs = new ArrayList<>();
        Matcher word = WORD.matcher(text);
        while (word.find()) {
            pairs.add(List.of(word.start(), (long) word.start() * MS_PER_CHAR));
        }
        return pairs;
    }

    /** The chapter read aloud: a tone for each word, a pause for the spaces between. */
    static byte[] speech(String text) {
        int samples = text.length() * MS_PER_CHAR * RATE / 1000;
        byte[] wav = tone(samples / (double) RATE, 0);
        ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        Matcher word = WORD.matcher(text);
        while (word.find()) {
            int from = word.start() * MS_PER_CHAR * RATE / 1000;
            int to = word.end() * MS_PER_CHAR * RATE / 1000;
            for (int i = from; i < to && i < samples; i++) {
                data.putShort(44 + i * 2, (short) (6000 * Math.sin(2 * Math.PI * 180 * i / RATE)));
            }
        }
        return wav;
    }

    /** The ambient pack: a 4-second loop per track, a picture each, and two presets of each kind. */
    static byte[] ambientPack() {
        Map<String, Object> info = Json.obj("tracks", List.of(TRACKS), "names", List.of(NAMES),
                "relax", List.of(Json.obj("rain", 60, "waves", 40), Json.obj("waves", 80)),
                "focus", List.of(Json.obj("fire", 50), Json.obj("rain", 30, "fire", 70)));
        String[] colors = {"#4a6fa5", "#2a9d8f", "#e76f51"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "info.json", Json.write(info).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("images/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("ogg/"));
            zip.closeEntry();
            for (int i = 0; i < TRACKS.length; i++) {
                put(zip, "images/" + TRACKS[i] + ".png", Png.solid(96, 96, colors[i]));
                put(zip, "ogg/" + TRACKS[i] + ".ogg", tone(4, PITCHES[i]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** RC4 without compression: the archive's "enc" entries. */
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
