/*
 * Joins Volley's success and error callbacks so one object can be passed as both.
 */
package ee.zalsalix.client.common;

import com.android.volley.Response;

public interface ApiResponseListener<T> extends com.android.volley.Response.Listener<T>, Response.ErrorListener {

}
