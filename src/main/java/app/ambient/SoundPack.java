/*
 * Reads a sound pack folder whose info.json lists track ids, display names and two lists of
 * int-valued maps under "focus" and "relax", with images/<id>.png and ogg/<id>.ogg holding each
 * track's artwork and audio. The constructor parses the JSON and throws on missing keys or
 * unreadable values. isValid repeats the parse but also requires non-empty arrays and the
 * per-track files, returning false instead of throwing. loadImage decodes a track image scaled
 * down toward a requested size, and extractZip unpacks an archive into a pack folder.
 */
package app.ambient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to a resource folder and loads metadata
 */
public final class SoundPack {

    /**
     * Track ids in file order; each one names a PNG under images and an OGG under ogg.
     */
    public final String[] tracks;
    public final String[] names;
    /**
     * Each element maps a JSON key to its int value; a value that can't be read as an int makes
     * the constructor throw.
     */
    public final Map[] focus;
    public final Map[] relax;
    public final File f;

    public SoundPack(File f) throws IOException, JSONException {
        this.f = f;
        InputStream i = new FileInputStream(new File(f, "info.json"));
        byte[] buffer = new byte[4096];
        int n;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads the whole file in 4 KB chunks before decoding, so a multibyte UTF-8 character
        // split across chunks still decodes correctly.
        while ((n = i.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        output.close();
        String src = new String(output.toByteArray(), "utf8");
        i.close();
        JSONObject root = new JSONObject(src);
        // getJSONArray throws JSONException if the key is missing or not an array, so all four
        // keys are required; empty arrays are accepted here.
        JSONArray tracks = root.getJSONArray("tracks");
        this.tracks = new String[tracks.length()];

        for (int j = 0; j < this.tracks.length; j++) {
            this.tracks[j] = tracks.getString(j);
        }

        JSONArray names = root.getJSONArray("names");
        this.names = new String[names.length()];

        for (int j = 0; j < this.names.length; j++) {
            this.names[j] = names.getString(j);
        }

        JSONArray relaxes = root.getJSONArray("relax");
        relax = new Map[relaxes.length()];
        for (int j = 0, m = relaxes.length(); j < m; j++) {
            relax[j] = new HashMap(3);
            JSONObject ob = relaxes.getJSONObject(j);
            Iterator<String> keys = ob.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                relax[j].put(key, ob.getInt(key));
            }
        }

        JSONArray focuses = root.getJSONArray("focus");
        focus = new Map[focuses.length()];
        for (int j = 0, m = focuses.length(); j < m; j++) {
            focus[j] = new HashMap(3);
            JSONObject ob = focuses.getJSONObject(j);
            Iterator<String> keys = ob.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                focus[j].put(key, ob.getInt(key));
            }
        }
    }

    public final Bitmap loadImage(String name, int reqWidth, int reqHeight) throws IOException {
        // Same path scheme that isValid checks, with the track id in place of %s.
        File pngFile = new File(String.format(f.getAbsolutePath() + "/images/%s.png", name));
        InputStream in = new FileInputStream(pngFile);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, and consumes
        // the stream, so it is reopened below.
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        in = new FileInputStream(pngFile);

        // Calculate inSampleSize
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // A third of each side. Example: a 3000x3000 image with 200x200 requested gives 1000;
            // the loop goes 1, 2, 4, 8 and stops once 1000/8 = 125 is no longer above 200, so the
            // image decodes at about 375x375.
            final int halfHeight = height / 3;
            final int halfWidth = width / 3;

            // Double inSampleSize while a third of both dimensions still exceeds
            // the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        // Decode bitmap with inSampleSize set
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        // Asks for an alpha-only config at one byte per pixel, so only transparency is kept;
        // BitmapFactory returns null if decoding fails.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inDither = true;

        Bitmap finderImage = BitmapFactory.decodeStream(in, null, options);
        in.close();

        return finderImage;
    }

    /**
     * Returns false on any exception, including a missing info.json, malformed JSON or a missing
     * key.
     */
    public static boolean isValid(File f) {
        try {
            File j = new File(f, "info.json");
            InputStream i = new FileInputStream(j);
            byte[] buffer = new byte[4096];
            int n;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((n = i.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.close();
            String src = new String(output.toByteArray(), "utf8");
            i.close();
            JSONObject root = new JSONObject(src);
            JSONArray tracks = root.getJSONArray("tracks");
            // Unlike the constructor, this requires each of the four arrays to be non-empty.
            if (tracks.length() == 0) {
                return false;
            }
            JSONArray names = root.getJSONArray("names");
            if (names.length() == 0) {
                return false;
            }
            JSONArray focuses = root.getJSONArray("focus");
            if (focuses.length() == 0) {
                return false;
            }
            JSONArray relaxes = root.getJSONArray("relax");
            if (relaxes.length() == 0) {
                return false;
            }
            // Only tracks are checked against files; names, focus and relax are not compared with
            // the track count.
            for (int j1 = 0; j1 < tracks.length(); j1++) {
                String track = tracks.getString(j1);
                File imageFile = new File(String.format(f.getAbsolutePath() + "/images/%s.png", track));
                if (!imageFile.exists()) {
                    return false;
                }
                File audioFile = new File(String.format(f.getAbsolutePath() + "/ogg/%s.ogg", track));
                if (!audioFile.exists()) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    public static void extractZip(File tgt, FileInputStream fin) {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze;

            int size;
            byte[] buffer = new byte[1024];

            if (!tgt.exists()) {
                tgt.mkdirs();
            }

            // The trailing separator makes the prefix test exact. With target /p/packs, the entry
            // "../packs2/x" resolves to /p/packs2/x, which does not start with "/p/packs/" and is
            // skipped, as is "../x".
            String basePath = tgt.getCanonicalPath() + File.separator;

            while ((ze = zin.getNextEntry()) != null) {

                String path = ze.getName();
                File entryFile = new File(tgt, path);
                // skip entries that would resolve outside the target folder
                if (!entryFile.getCanonicalPath().startsWith(basePath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                // Parent folders are not created here. A file entry whose folder doesn't already
                // exist and hasn't been created by an earlier directory entry makes this throw,
                // and the outer catch then stops the whole extraction.
                FileOutputStream fout = new FileOutputStream(entryFile);

                // writes
                try {
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies just one entry.
                    while ((size = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                } finally {
                    fout.close();
                }
                zin.closeEntry();

            }
            zin.close();

        } catch (Exception ex) {
            // Errors are printed, not rethrown; the method returns normally either way.
            ex.printStackTrace();
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
