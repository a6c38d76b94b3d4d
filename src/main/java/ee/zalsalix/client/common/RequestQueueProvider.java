package ee.zalsalix.client.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue for the app's requests, made on first use with the application context so
 * that its dispatcher threads are started once.
 */
public class RequestQueueProvider {
    private static RequestQueue queue;

    /**
     * Synchronized so two first callers cannot each build a queue; every later call returns the
     * same one.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (queue == null) {
            // The application context keeps the queue from holding on to the calling activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
