/*
 * Contract for reading, replacing and clearing the current OAuth token.
 */
package kr.co.pelvetro.myhealth.v1.adapter;

import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;

public interface OAuthTokenAdapter {

    OAuthToken getOAuthToken();
    void setOAuthToken(OAuthToken oAuthToken);
    void clearOAuthToken();

}
