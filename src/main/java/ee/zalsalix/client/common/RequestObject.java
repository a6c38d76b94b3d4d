/*
 * Describes an API call: a Volley method code, a path under the API base URL, and the class to
 * parse the reply into.
 */
package ee.zalsalix.client.common;

public interface RequestObject {

    int getMethod();

    String getPath();

    Class getResponseClass();
}
