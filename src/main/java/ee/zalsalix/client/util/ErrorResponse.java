/*
 * A data holder for an error's code, type and message, with a nested holder for the exception
 * class, message and stack trace.
 */
package ee.zalsalix.client.util;

public class ErrorResponse {
    private String code;
    private String type;
    private String message;

    private class Exception {
        private String className;
        private String message;
        private String stackTraceString;
    }
}
