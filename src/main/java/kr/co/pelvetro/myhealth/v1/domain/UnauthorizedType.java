/*
 * Reasons an authorization failed, each paired with a short description that UnauthorizedException
 * appends to its message.
 */
package kr.co.pelvetro.myhealth.v1.domain;

public enum UnauthorizedType {
    TOKEN_INVALID("invalid token"),
    TOKEN_IS_NULL("token is token"),
    NOT_FOUNT_USER("user not found"),
    NOT_FOUNT_CLIENT("invalid service");

    public final String description;

    private UnauthorizedType(String description) {
        this.description = description;
    }
}
