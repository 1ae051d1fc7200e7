/*
 * Reads a packaged book from a zip archive on disk: images, the table of contents, page and
 * location indexes, chapter text and audio sync data. Index/info.json is read without decryption,
 * and its format version decides how the other index files are read: as-is below 10, otherwise
 * through decryptInflate, which RC4-decrypts and then zlib-inflates. Chapter text and audio sync
 * entries always take the decrypt path. Decrypting calls use whatever key setKey last installed in
 * the shared static cipherSpec. loadToc, loadLocations and loadAudioSync read from a ZipFile the
 * caller opened and still owns, while the other archive readers open and close their own.
 */
package app.book;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import co.ixtara.reader.api.IxtaraFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import model.Chapter;
import model.PositionList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BookArchive {

    // placeholder key
    public static byte[] cipherKey = new byte[16];

    /**
     * Built from cipherKey when the class loads; a later change to cipherKey takes effect only
     * when setKey rebuilds this spec.
     */
    public static SecretKeySpec cipherSpec = new SecretKeySpec(cipherKey, "RC4");

    /**
     * A sixteenth of the VM's maximum heap, in KiB: a 256 MiB limit gives 262144 / 16 = 16384.
     */
    public static final int bitmapCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 16;
    public static final String LOG_TAG = "b";

    /**
     * Decodes one image entry of the book archive, downsampled by a power of two so it is not much
     * larger than the requested size; returns null when the archive or entry is missing or any
     * step throws.
     */
    public static Bitmap loadBitmap(final String bookPath, String imagePath, final int requestWidth,
                                    final int requestHeight) {
        // Strips at most one leading "/", then one "./", then one "../", in that order, so
        // "/./Images/a.png" becomes "Images/a.png" but "../../a.png" keeps one "../".
        if (imagePath.startsWith("/"))
            imagePath = imagePath.substring(1);
        if (imagePath.startsWith("./"))
            imagePath = imagePath.substring(2);
        if (imagePath.startsWith("../"))
            imagePath = imagePath.substring(3);

        final File zipFile = new File(bookPath);
        if (!zipFile.exists())
            return null;
        try {
            final ZipFile thefile = new ZipFile(zipFile);
            ZipEntry entry = null;
            entry = thefile.getEntry(imagePath);
            // Falls back to a case-insensitive scan of every entry when the exact name is absent.
            if (entry == null) {
                for (final Enumeration<? extends ZipEntry> entries = thefile.entries(); entries
                        .hasMoreElements(); ) {
                    entry = entries.nextElement();
                    // Resetting entry on each mismatch leaves it null after the loop when nothing
                    // matched.
                    if (entry.getName().equalsIgnoreCase(imagePath)) {
                        break;
                    } else
                        entry = null;
                }
                if (entry == null) {
                    thefile.close();
                    return null;
                }
            }
            InputStream thestream = thefile.getInputStream(entry);
            BitmapFactory.Options bmpoptions = new BitmapFactory.Options();
            // First pass reads only the image header, to get outWidth and outHeight without
            // allocating pixels.
            bmpoptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(thestream, null, bmpoptions);
            thestream.close();

            // The bounds pass consumed the stream, so a fresh one is opened from the same entry
            // for the real decode.
            thestream = thefile.getInputStream(entry);

            int sampleSize = 1;
            final int height = bmpoptions.outHeight;
            final int width = bmpoptions.outWidth;
            // Doubles the sample size while both a third of the height and a third of the width,
            // divided by it, still exceed the request: an image 4800 high and 3600 wide, asked for
            // 400 by 300, stops at 4 because 1600/4 = 400 is not above 400, giving a 1200 by 900
            // bitmap.
            if (height > requestHeight || width > requestWidth) {
                final int thirdHeight = height / 3;
                final int thirdWidth = width / 3;
                while ((thirdHeight / sampleSize) > requestHeight
                        && (thirdWidth / sampleSize) > requestWidth) {
                    sampleSize *= 2;
                }
            }

            // Decode bitmap with inSampleSize set
            bmpoptions.inSampleSize = sampleSize;
            bmpoptions.inJustDecodeBounds = false;
            // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
            bmpoptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bmpoptions.inDither = true;
            final Bitmap tile = BitmapFactory.decodeStream(thestream, null, bmpoptions);
            thestream.close();
            thefile.close();
            return tile;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Reads src to its end in 4 KiB chunks and returns all bytes; src is left open for the caller
     * to close.
     */
    public static byte[] readStream(final InputStream src) throws IOException {
        final byte[] buf = new byte[4096];
        int sz;
        final ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        while ((sz = src.read(buf)) != -1) {
            ostr.write(buf, 0, sz);
        }
        ostr.close();
        return ostr.toByteArray();
    }

    /**
     * Opens the archive only to hand it to loadToc; returns null for a null or missing path or on
     * any exception.
     */
    public static Chapter[] loadChapters(final String zipfile) {
        if (zipfile == null)
            return null;
        final File zip = new File(zipfile);
        if (!zip.exists())
            return null;
        try {
            final ZipFile thefile = new ZipFile(zip);
            final Chapter[] chapters = loadToc(zipfile, thefile);
            thefile.close();
            return chapters;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Reports whether any entry name contains "Audio/" anywhere in its path, so
     * "OEBPS/Audio/x.mp3" counts as well as "Audio/x.mp3"; a missing file or an error opening it
     * gives false.
     */
    public static boolean hasAudio(final String zipfile) {

        boolean hasAudio = false;
        if (zipfile == null)
            return false;

        final File zip = new File(zipfile);
        if (!zip.exists()) {

            Log.e(LOG_TAG, "hasAudioBook: zip file not exists path = " + zipfile, null);
            return false;
        }
        try {
            final ZipFile thefile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = thefile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.getName().contains("Audio/")) {
                    hasAudio = true;
                    break;
                }
            }
            thefile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return hasAudio;
    }


    /**
     * Replaces the key for all later decryption; a null argument keeps the current key bytes but
     * still rebuilds cipherSpec from them.
     */
    public static void setKey(final String base64EncodedKey) {
        if (base64EncodedKey != null) {
            cipherKey = Base64.decode(base64EncodedKey, 0);
        }
        cipherSpec = new SecretKeySpec(cipherKey, "RC4");
    }

    /**
     * Reads Index/pages.json as an array of ints. The path must be non-null because new File runs
     * before the try. A missing file or entry, unreadable data or bad JSON gives null.
     */
    public static int[] loadPageNumbers(final String zipfile) {
        final File zip = new File(zipfile);
        if (!zip.exists())
            return null;
        try {
            final ZipFile thefile = new ZipFile(zip);
            final ZipEntry pages = thefile.getEntry("Index/pages.json");
            if (pages == null) {
                thefile.close();
                return null;
            }
            final InputStream thestream = thefile.getInputStream(pages);

            final byte[] jstr;
            try {
                final IxtaraFileInfo info = BookArchive.getBookInfo(zipfile);
                // Below format version 10 the index file is taken as plain text; otherwise it is
                // decrypted and inflated.
                if (info.formatVersion < 10) {
                    jstr = BookArchive.readStream(thestream);
                } else {
                    jstr = BookArchive.decryptInflate(thestream);
                }
            } catch (final Exception e) {
                thestream.close();
                thefile.close();
                return null;
            }

            final String str = new String(jstr, "utf8");
            thestream.close();
            thefile.close();
            try {
                // getInt throws for a non-numeric element, and the JSONException branch turns that
                // into null.
                final JSONArray jarr = new JSONArray(str);
                final int count = jarr.length();
                final int[] pagenumbers = new int[count];
                for (int i = 0; i < count; ++i) {
                    pagenumbers[i] = jarr.getInt(i);
                }
                return pagenumbers;
            } catch (final JSONException e) {
                return null;
            }
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Reads Index/locations.json as a JSON object and returns a raw map from each key to its
     * Integer value. The caller owns thefile and keeps it open. zipfile must name the same
     * archive, because getBookInfo reopens it by path to choose the decoding.
     */
    public static HashMap loadLocations(final String zipfile, final ZipFile thefile) {
        try {
            final ZipEntry pages = thefile.getEntry("Index/locations.json");
            if (pages == null) {
                return null;
            }
            final InputStream thestream = thefile.getInputStream(pages);

            final byte[] jstr;
            final IxtaraFileInfo info = BookArchive.getBookInfo(zipfile);
            if (info.formatVersion < 10) {
                jstr = BookArchive.readStream(thestream);
            } else {
                jstr = BookArchive.decryptInflate(thestream);
            }

            final String str = new String(jstr, "utf8");
            thestream.close();

            final java.util.HashMap positions = new java.util.HashMap();
            try {
                final org.json.JSONObject jobj = new org.json.JSONObject(str);
                final Iterator itr = jobj.keys();
                while (itr.hasNext()) {
                    final String key = (String) itr.next();
                    // Only values parsed as Integer are kept: {"a": 3, "b": "x"} yields just a
                    // mapped to 3.
                    if (jobj.get(key) instanceof Integer) {
                        positions.put(key, (Integer) (jobj.get(key)));
                    }
                }
                return positions;
            } catch (final JSONException e) {
                return null;
            }
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Zero-pads to at least three digits with Locale.US so the digits stay ASCII: 7 gives
     * "Text/chapter-007.html", 1234 gives "Text/chapter-1234.html".
     */
    public static String chapterPath(final int chapterIndex) {
        return String.format(Locale.US, "Text/chapter-%03d.html", chapterIndex);
    }

    /**
     * Parses Index/toc.json into Chapter objects, using the same plain-or-decrypted choice as the
     * other index readers. Returns null if the entry is missing or reading fails, and leaves
     * thefile open for the caller.
     */
    public static Chapter[] loadToc(final String zipfile, final ZipFile thefile) {
        try {
            final ZipEntry toc = thefile.getEntry("Index/toc.json");
            final InputStream thestream = (toc == null) ? null : thefile.getInputStream(toc);
            if (thestream == null) {
                return null;
            }
            final byte[] jstr;
            final IxtaraFileInfo info = BookArchive.getBookInfo(zipfile);
            if (info.formatVersion < 10) {
                jstr = BookArchive.readStream(thestream);
            } else {
                jstr = BookArchive.decryptInflate(thestream);
            }
            final String str = new String(jstr, "utf8");
            thestream.close();
            final LinkedList<Chapter> chapters = new LinkedList<Chapter>();
            try {
                final JSONArray jarr = new JSONArray(str);
                for (int i = 0; i < jarr.length(); ++i) {
                    chapters.add(new Chapter(jarr.getJSONObject(i)));
                }
            } catch (final JSONException e) {
                // DO nothing
            }
            // A JSON error stops parsing but keeps the chapters already built, so a bad third
            // element yields the first two, and an unparsable document yields an empty array.
            return chapters.toArray(new Chapter[chapters.size()]);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Reads Index/info.json without decryption, which lets the other readers consult its format
     * version before choosing how to decode; null for a null path, a missing file or any failure.
     */
    public static IxtaraFileInfo getBookInfo(final String zipfile) {
        // Any path containing "stream", such as "/data/streams/b.zip", is rejected before touching
        // the disk.
        if (zipfile == null || zipfile.contains("stream"))
            return null;
        final File zip = new File(zipfile);
        if (!zip.exists()) {

            Log.e(LOG_TAG, "getBookInfo: zip file not exists path = " + zipfile, null);
            return null;
        }
        try {
            final ZipFile thefile = new ZipFile(zip);
            final ZipEntry info = thefile.getEntry("Index/info.json");
            if (info == null) {
                thefile.close();
                // An archive without info.json still yields an info object, built from an empty
                // JSON object.
                return new IxtaraFileInfo(new JSONObject());
            }
            final InputStream thestream = thefile.getInputStream(info);
            final byte[] jstr = BookArchive.readStream(thestream);

            final String str = new String(jstr, "utf8");
            thestream.close();
            thefile.close();
            return new IxtaraFileInfo(new JSONObject(str));
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns the text of the chapter at index, always decrypted and inflated whatever the format
     * version; a missing entry or a decoding error gives null, and the archive is still closed.
     */
    public static String readChapterText(final String zipfile, final int index) {
        final File zip = new File(zipfile);
        if (!zip.exists())
            return null;
        try {
            final ZipFile thefile = new ZipFile(zip);
            String text = null;
            try {
                final ZipEntry chapter = thefile.getEntry(chapterPath(index));
                if (chapter != null) {
                    final InputStream thestream = thefile.getInputStream(chapter);
                    final byte[] contents = BookArchive.decryptInflate(thestream);
                    text = new String(contents, "utf8");
                }
            } catch (final Exception e) {
                // ignore
            }
            thefile.close();
            return text;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Loads a chapter's audio sync positions from the caller's open archive: a missing entry or
     * bad JSON gives a PositionList built from null, while any other failure gives null itself.
     */
    public static PositionList loadAudioSync(final ZipFile thefile, final int chapterIndex) {
        try {
            // Chapter 5 looks up "Text/chapter-005.html.audiosync".
            final ZipEntry audioSyncFile = thefile.getEntry(chapterPath(chapterIndex).concat(
                    ".audiosync"));
            if (audioSyncFile == null)
                return new PositionList(null);
            final byte[] contents = BookArchive.decryptInflate(thefile
                    .getInputStream(audioSyncFile));
            final String json = new String(contents, "utf8");
            try {
                final JSONArray jobj = new JSONArray(json);
                return new PositionList(jobj);
            } catch (final JSONException e) {
                return new PositionList(null);
            }
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Decrypts src with RC4 under cipherSpec, then inflates the result with zlib and returns the
     * plain bytes; src is read to its end and closed, and inflate errors surface as IOException.
     */
    public static byte[] decryptInflate(final InputStream src) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        // A fresh cipher per call, because the RC4 keystream must restart from the key for every
        // entry.
        final Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, cipherSpec);

        final ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        // Written bytes pass through the cipher first and the inflater second, so entries must
        // have been compressed before being encrypted; new Inflater() expects a zlib header.
        final CipherOutputStream decryptstream = new CipherOutputStream((new InflaterOutputStream(
                ostr, (new Inflater()))), cipher
        );

        final byte[] buf = new byte[8192];
        int sz;
        while ((sz = src.read(buf)) != -1) {
            decryptstream.write(buf, 0, sz);
        }
        src.close();
        decryptstream.flush();
        // Closing finishes the cipher and the inflater; reading ostr before this could miss
        // trailing output.
        decryptstream.close();

        return ostr.toByteArray();
    }

    /**
     * Decrypts one entry with RC4 into output without inflating it; every failure, including a
     * missing archive or entry, is silent.
     */
    public static void decryptEntryToFile(final String zipFileName, final File output,
                                          final String entryName) {
        try {
            final File zip = new File(zipFileName);
            if (!zip.exists())
                return;
            final ZipFile thefile = new ZipFile(zip);
            final ZipEntry entry = thefile.getEntry(entryName);

            if (entry == null) {
                thefile.close();
                return;
            }

            // The output file is created only after the entry is found, so a missing entry leaves
            // no file behind.
            final OutputStream ostr = new FileOutputStream(output);
            final InputStream thestream = thefile.getInputStream(entry);

            final Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, cipherSpec);

            final CipherOutputStream decryptstream = new CipherOutputStream(ostr, cipher);

            final byte[] buf = new byte[8192];
            int sz;
            while ((sz = thestream.read(buf)) != -1) {
                decryptstream.write(buf, 0, sz);
            }
            thestream.close();
            decryptstream.flush();
            ostr.close();
            thefile.close();
        } catch (final Exception e) {
        }
    }

}
