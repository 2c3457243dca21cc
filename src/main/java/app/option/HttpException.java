/*
 * Carries an HTTP status code on an IOException, so callers catching I/O failures can read it from
 * the public code field.
 */
package app.option;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class HttpException extends IOException{
    private static final long serialVersionUID = 1L;
    public final int code;

    /**
     * For 404 the message becomes "Http request failed with status code: 404" and code is 404.
     */
    public HttpException(int code){
        this("Http request failed with status code: " + code,code);
    }

    /**
     * Message-only failures store -1, so code is -1 whenever no status was given.
     */
    public HttpException(String message) {
        this(message, -1);
    }

    public HttpException(@NonNull String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(@NonNull String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.code = statusCode;
    }
}
