/*
 * Unchecked exception carrying an UnauthorizedType plus optional error and errorDescription
 * strings; Lombok generates getters and setters for all three, and Gson can fill errorDescription
 * from an "error_description" JSON field.
 */
package kr.co.pelvetro.myhealth.v1.exception;

import com.google.gson.annotations.SerializedName;

import kr.co.pelvetro.myhealth.v1.domain.UnauthorizedType;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class UnauthorizedException extends RuntimeException {

    private UnauthorizedType unauthorizedType;
    private String error;
    @SerializedName("error_description")
    private String errorDescription;

    public UnauthorizedException() {
        super();
    }

    public UnauthorizedException(Throwable throwable, UnauthorizedType unauthorizedType) {
        super(throwable);
        this.unauthorizedType = unauthorizedType;
    }

    /**
     * The message becomes message + " : " + description, e.g. "login failed" with TOKEN_INVALID
     * gives "login failed : invalid token"; a null type throws NullPointerException.
     */
    public UnauthorizedException(String message, UnauthorizedType unauthorizedType) {
        super(message + " : " + unauthorizedType.description);
        this.unauthorizedType = unauthorizedType;
    }
    public UnauthorizedException(String message, Throwable throwable, UnauthorizedType unauthorizedType) {
        super(message + " : " + unauthorizedType.description, throwable);
        this.unauthorizedType = unauthorizedType;
    }

}
