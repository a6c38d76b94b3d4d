/*
 * Removes nulls from its varargs and returns the rest in their original order as a new Object
 * array. Empty or all-null input gives an empty array.
 */
package ee.zalsalix.client.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    public static Object[] notNullElements(Object... elements) {
        List<Object> notNullElements = new ArrayList<>();
        for (Object element : elements) {
            if (element != null) {
                notNullElements.add(element);
            }
        }
        return notNullElements.toArray();
    }
}
