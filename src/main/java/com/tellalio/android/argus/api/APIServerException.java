package com.tellalio.android.argus.api;

/**
 * Thrown when the server answers with an error status or an {"error":{"code","errorDetail"}} body.
 */
public class APIServerException extends APIException {

    /**
     * The HTTP status, or the code in the error body.
     */
    private final int mCode;

    public APIServerException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        // For example "...APIServerException: Not found (404)".
        return super.toString() + " (" + mCode + ")";
    }
}
