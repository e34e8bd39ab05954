/*
 * Helpers for files in the app's private files directory, addressed by file name: lire reads a
 * whole file as text, existe checks whether it is there, and supprime deletes it.
 */
package tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Gestion des fichiers dans l'appli
 */

public class Data {

    /**
     * Returns an empty string when the file is missing or unreadable; the JSON parsing in
     * AgdMockEventResource then rejects it.
     */
    public static String lire(String nomfic, Context context) {
        String result = "";
        // The file is closed once read, or on a failure mid-read.
        try (FileInputStream fis = context.openFileInput(nomfic)) {
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");

            StringBuilder stringBuilder = new StringBuilder();

            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;

            // readLine strips line breaks, so the lines are joined with no separator between them.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            result = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

    public static Boolean existe(String nomfic, Context context) {
        Boolean result = false;

        // Builds the same path that openFileInput in lire reads from.
        String pathDir = context.getFilesDir().getPath();
        File file = new File(pathDir + "/" + nomfic);
        if (file.exists()) {
            result = true;
        }
        return result;
    }

    public static void supprime(String nomfic, Context context) {

        String pathDir = context.getFilesDir().getPath();
        File file = new File(pathDir + "/" + nomfic);
        if (file.exists()) {
            // A failed delete is only logged; the caller is not told.
            if (!file.delete()) {
                Log.i("AMICARE S", "FILE DELETE NOK");
            }
        }
    }

}
