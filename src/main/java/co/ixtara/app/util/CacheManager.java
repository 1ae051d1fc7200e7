package co.ixtara.app.util;

import android.content.Context;
import android.util.Log;

import co.ixtara.app.server.data.store.ResultCMS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CacheManager {
    private static final String TAG = "CacheManager";
    private final Context context;


    public CacheManager(Context context) {
        this.context = context;
    }

    /**
     * Writes a serializable object to a file in the cache directory
     *
     * @param o        object to write
     * @param location file name inside the cache directory
     */
    public void writeJson(Object o, String location) {
        File file = new File(context.getCacheDir(), location);
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(o);
            out.flush();
            out.close();
            Log.i(TAG, "writeJson: " + o.toString());
        } catch (IOException i) {
            i.printStackTrace();
        }

    }

    /**
     * Reads an ArrayList of ResultCMS from a file in the cache directory
     *
     * @param fileLocation file name inside the cache directory
     */

    public ArrayList<ResultCMS> readJson(String fileLocation) {
        ArrayList<ResultCMS> results = new ArrayList<>();

        File file = new File(context.getCacheDir(), fileLocation);

        try {
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream object = new ObjectInputStream(fileIn);
            results = (ArrayList<ResultCMS>) object.readObject();
            object.close();
        } catch (FileNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }
}
