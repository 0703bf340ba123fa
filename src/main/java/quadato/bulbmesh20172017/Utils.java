/*
 * Stateless static helpers: a short toast, a check of text against SQL syntax, a UTF-8 file writer
 * into the app's external files folder, and a file-extension reader.
 */
package quadato.bulbmesh20172017;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens.
 *
 */
public class Utils {
    private static final String TAG = "Utils";

    /** Quotes, statement ends, comments, or a statement keyword as a whole word. */
    private static final Pattern SQL_SYNTAX = Pattern.compile(
            "['\";]|--|/\\*|\\*/|\\b(select|insert|update|delete|drop|alter|create|truncate|union|exec)\\b",
            Pattern.CASE_INSENSITIVE);

    public static void toastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * @return True when the text holds SQL syntax.
     */
    public static boolean sqlInjection(String text) {
        // Matches anywhere in the text; "Kitchen; lamp" matches on the semicolon, while
        // "selection" does not, because the keywords must stand as whole words.
        return SQL_SYNTAX.matcher(text).find();
    }

    /**
     * Writes the text into the app's external storage folder.
     *
     * @return The file written, or null when it cannot be written.
     */
    public static File writeToSDFile(String fileName, String text) {
        try {
            // Depends on HomeActivity.homeActivity having been set in onCreate.
            File folder = HomeActivity.homeActivity.getExternalFilesDir(null);
            // Null comes back when external storage is not available or the folder cannot be made.
            if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
                return null;
            }
            File file = new File(folder, fileName);
            // Overwrites any existing file of that name, and the writer is closed even when
            // writing fails.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(text);
            }
            return file;
        } catch (Exception e) {
            Log.e(TAG, "Cannot write " + fileName, e);
            return null;
        }
    }

    /**
     * @return The extension with its dot (".json"), "" when there is none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Uses the last dot, so "a.b.json" gives ".json" and ".hidden" gives ".hidden".
        return dot < 0 ? "" : name.substring(dot);
    }
}
