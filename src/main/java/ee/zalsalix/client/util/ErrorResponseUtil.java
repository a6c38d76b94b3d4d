/*
 * Reports a Volley error to the user as a long toast. It also writes the raw body of the server's
 * response to a private app file.
 */
package ee.zalsalix.client.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import ee.zalsalix.client.R;

import java.io.FileOutputStream;

public class ErrorResponseUtil {

    public static void handleError(VolleyError error, Context context) {
        if (error != null) {
            String message;

            // The class must match exactly, so a subclass of NoConnectionError gets the generic
            // message, which ends with the error's simple class name.
            if (error.getClass().equals(NoConnectionError.class)) {
                message = context.getString(R.string.error_no_connection);
            } else {
                message = context.getString(R.string.error) + ": " + error.getClass().getSimpleName();
            }

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            // The toast has already been shown by this point, so a failed file write cannot stop
            // the user from seeing the message.
            saveErrorToFile(error, context);
        }
    }

    public static void saveErrorToFile(VolleyError error, Context context) {
        String filename = "response_errors";

        // Nothing is written unless a response body exists, for example when no connection was
        // made at all.
        if (error != null
                && error.networkResponse != null
                && error.networkResponse.data != null) {
            // MODE_PRIVATE overwrites the file, so only the most recent error body is kept.
            // Try-with-resources closes the stream even when the write fails.
            try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                outputStream.write(error.networkResponse.data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
