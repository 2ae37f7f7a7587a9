/*
 * Maps an HTTP response code onto the three outcomes that session observers react to, folding
 * every non-2xx code except 401 into Error.
 */
package api.parser;

/**
 * The outcome of an API call as observers of the session state see it. Error covers every other
 * answer and a failure without one, such as an exception while reading or saving.
 */
public enum HttpStatus {
    OK,
    Unauthorized,
    Error;

    /**
     * Every 2xx counts as OK, 401 as Unauthorized and any other code as Error.
     */
    public static HttpStatus fromCode(int code) {
        // For example, 204 gives OK, and both 404 and 500 give Error.
        if (code >= 200 && code < 300) {
            return OK;
        }
        return code == 401 ? Unauthorized : Error;
    }
}
