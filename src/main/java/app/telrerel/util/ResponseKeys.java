/*
 * Holds JSON field names for server replies; ApiResponse reads two of them.
 */
package app.telrerel.util;

public class ResponseKeys {
    public static final String KEY_RETURN_CODE = "returnCode";
    public static final String KEY_ERROR_DES = "errorDes";
    public static final String KEY_CONTENT = "content";
}
