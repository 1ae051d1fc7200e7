/*
 * Loads a mixer content folder whose info.json lists track ids, their display labels by matching
 * index, and two preset lists (relax and focus), each preset mapping keys to integers. Each
 * track's sound and image are found by formatting its id into ogg/<id>.ogg and images/<id>.png
 * under the folder. Images are decoded downsampled to a requested size. Static helpers unpack a
 * zip stream into a folder and check that a folder's info.json and per-track files are all
 * present.
 */
package co.ixtara.app.util.ambient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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

public class MixerFilesManager {
    public static final String INFO_JSON = "info.json";
    private static final String NAMES = "names";
    public static final String TRACKS = "tracks";
    public static final String RELAX = "relax";
    public static final String FOCUS = "focus";
    public static final String OGG_FORMAT = "/ogg/%s.ogg";
    public static final String IMAGES_FORMAT = "/images/%s.png";
    private final File mFolder;
    /**
     * labels[i] is the display text for tracks[i]; getLabel relies on this index match.
     */
    public final String[] labels;
    public final String[] tracks;
    /**
     * Holds one map per preset, in the order of the JSON array.
     */
    public final Map<String, Integer>[] relax_presets;
    public final Map<String, Integer>[] focus_presets;

    /**
     * Throws if info.json is missing, is not valid JSON, or lacks any of the four arrays. Unlike
     * isValid, it accepts empty arrays and does not look for the track files.
     */
    public MixerFilesManager(File folder) throws IOException, JSONException {
        mFolder = folder;
        InputStream infoJsonStream = new FileInputStream(new File(folder, INFO_JSON));
        String infoJsonString = new String(getBytes(infoJsonStream), "utf8");
        infoJsonStream.close();
        JSONObject jsonObject = new JSONObject(infoJsonString);

        JSONArray tracksJSONArray = jsonObject.getJSONArray(TRACKS);
        tracks = new String[tracksJSONArray.length()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = tracksJSONArray.getString(i);
        }

        tracksJSONArray = jsonObject.getJSONArray(NAMES);
        labels = new String[tracksJSONArray.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = tracksJSONArray.getString(i);
        }

        JSONArray loadpresets = jsonObject.getJSONArray(RELAX);
        this.relax_presets = new Map[loadpresets.length()];
        fillMaps(loadpresets, this.relax_presets);

        loadpresets = jsonObject.getJSONArray(FOCUS);
        this.focus_presets = new Map[loadpresets.length()];
        fillMaps(loadpresets, this.focus_presets);
    }

    /**
     * Fills every slot of map from the JSON object at the same index, so map must be sized to the
     * array length. A value that is not an integer makes getInt throw.
     */
    private void fillMaps(JSONArray loadpresets, Map<String, Integer>[] map) throws JSONException {
        for (int i = 0; i < map.length; i++) {
            map[i] = new HashMap<String, Integer>(3);
            JSONObject presetJO = loadpresets.getJSONObject(i);
            Iterator<String> keys = presetJO.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map[i].put(key, presetJO.getInt(key));
            }
        }
    }

    /**
     * For example, folder /data/pack and id rain give /data/pack/ogg/rain.ogg; the file's
     * existence is not checked.
     */
    public File getTrackOggFile(String name) {
        return new File(getOggEntryName(mFolder, name));
    }

    public String getTrackImagePath(String name) {
        return getImageFileName(mFolder, name);
    }

    /**
     * Decodes in two passes. The first reads only the bounds and consumes the stream, so the file
     * is reopened for the real decode at the computed sample size. ALPHA_8 keeps only an alpha
     * channel per pixel.
     */
    public Bitmap getTrackImage(String name, int width, int height) throws IOException {
        String imageFileName = getImageFileName(mFolder, name);
        File file = new File(imageFileName);
        InputStream imageStream = new FileInputStream(file);
        BitmapFactory.Options options = getImageDimensionsFromStream(imageStream);
        imageStream.close();
        imageStream = new FileInputStream(file);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        return bitmap;
    }

    /**
     * For example, a 3000x3000 image with 200x200 requested gives thirds of 1000. Since 1000/1,
     * 1000/2 and 1000/4 are all above 200 but 1000/8 = 125 is not, 8 is returned. An image already
     * within the requested size returns 1.
     */
    static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 3;
            final int halfWidth = width / 3;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // a third of the height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
     * allocated; the stream is consumed by the read.
     */
    static BitmapFactory.Options getImageDimensionsFromStream(InputStream stream) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        return options;
    }

    /**
     * Returns true only if all four arrays are non-empty and every listed track has both its png
     * and its ogg file. Any exception, such as a missing info.json or key, yields false.
     */
    public static boolean isValid(File folder) {
        try {
            InputStream infoJsonStream = new FileInputStream(new File(folder, INFO_JSON));
            String infoJsonString = new String(getBytes(infoJsonStream), "utf8");
            infoJsonStream.close();
            JSONObject jsonObject = new JSONObject(infoJsonString);

            JSONArray tracksJSONArray = jsonObject.getJSONArray(TRACKS);
            if (tracksJSONArray.length() == 0)
                return false;

            JSONArray namesJSONArray = jsonObject.getJSONArray(NAMES);
            if (namesJSONArray.length() == 0)
                return false;

            JSONArray focusJSONArray = jsonObject.getJSONArray(FOCUS);
            if (focusJSONArray.length() == 0)
                return false;

            JSONArray relaxJSONArray = jsonObject.getJSONArray(RELAX);
            if (relaxJSONArray.length() == 0)
                return false;

            for (int i = 0; i < tracksJSONArray.length(); i++) {
                String name = tracksJSONArray.getString(i);
                if (!new File(getImageFileName(folder, name)).exists())
                    return false;
                if (!new File(getOggEntryName(folder, name)).exists())
                    return false;
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns false on any failure and prints the stack trace; entries written before the failure
     * stay on disk.
     */
    public static boolean unpackZip(File target, InputStream is) {
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            if (!target.exists())
                target.mkdirs();
            // The canonical form resolves .. segments, so the prefix test below compares real
            // locations.
            String targetPath = target.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // reject entries that would end up outside the target folder
                String entryPath = new File(target, filename).getCanonicalPath();
                // The separator suffix stops a sibling folder such as target-other from passing as
                // a prefix match.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }
                // Directory entries are created directly
                if (ze.isDirectory()) {
                    File fmd = new File(target, filename);
                    fmd.mkdirs();
                    continue;
                }
                // Only target itself is created up front, so a file in a subfolder needs that
                // folder to exist already, for example from its own directory entry.
                fout = new FileOutputStream(new File(target, filename));

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                // Nulled so the finally block does not close this stream again; there it only
                // closes a stream left open by a failed copy.
                fout = null;
                zis.closeEntry();

            }
            zis.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
        }
    }

    /**
     * A null argument is skipped and a close error is ignored, so cleanup in finally cannot
     * replace the result already chosen.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * The folder path is joined into the format pattern, and then the id fills %s.
     */
    private static String getImageFileName(File folder, String name) {
        return String.format(folder.getAbsolutePath() + IMAGES_FORMAT, name);
    }

    private static String getOggEntryName(File folder, String name) {
        return String.format(folder.getAbsolutePath() + OGG_FORMAT, name);
    }
    /**
     * Reads the stream to its end into memory; closing the stream is left to the caller.
     */
    private static byte[] getBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int n = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        while ((n = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        output.close();
        return output.toByteArray();
    }
    /**
     * Linear search by id; an unknown id gives an empty string.
     */
    public String getLabel(String name) {
        for (int i = 0; i < tracks.length; i++) {
            String s = tracks[i];
            if(s.equals(name))
                return labels[i];
        }
        return "";
    }
}
