/*
 * Saves an OAuth token in a private SharedPreferences store and keeps one cached copy in memory.
 * getOAuthToken builds the token from stored strings on its first call and returns that same
 * object afterwards; setOAuthToken replaces the cache and writes the fields back.
 */
package kr.co.pelvetro.myhealth.v1.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;

public class ContextOAuthTokenAdapter implements OAuthTokenAdapter {

    public static String ACCESS_TOKEN_NAME = "access_token";
    public static String REFRESH_TOKEN_NAME = "refresh_token";
    public static String TOKEN_TYPE_NAME = "token_type";
    public static String TOKEN_STORE_NAME = "m_token_store";

    private SharedPreferences sharedPreferences;
    /**
     * Shared cache; null makes the next get rebuild the token from storage.
     */
    private OAuthToken oAuthToken = null;
    private String storeName = null;
    private String accessTokenName = null;
    private String refreshTokenName = null;

    public ContextOAuthTokenAdapter(Context context, String storeName, String accessTokenName, String refreshTokenName) {
        this.storeName = storeName;
        this.accessTokenName = accessTokenName;
        this.refreshTokenName = refreshTokenName;
        this.sharedPreferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public ContextOAuthTokenAdapter(Context context) {
        this(context, TOKEN_STORE_NAME, ACCESS_TOKEN_NAME, REFRESH_TOKEN_NAME);
    }

    public ContextOAuthTokenAdapter(Context context, String storeName) {
        this(context, storeName, ACCESS_TOKEN_NAME, REFRESH_TOKEN_NAME);
    }

    @Override
    public OAuthToken getOAuthToken() {
        if(oAuthToken != null) {
            return oAuthToken;
        }
        String accessToken = this.sharedPreferences.getString(accessTokenName, null);
        String refreshToken = this.sharedPreferences.getString(refreshTokenName, null);
        // Token type always uses TOKEN_TYPE_NAME, even when custom access and refresh key names
        // were given.
        String tokenType = this.sharedPreferences.getString(TOKEN_TYPE_NAME, null);

        oAuthToken = new OAuthToken();
        oAuthToken.setAccessToken(accessToken);
        oAuthToken.setRefreshToken(refreshToken);
        oAuthToken.setTokenType(tokenType);

        return oAuthToken;
    }

    @Override
    public void setOAuthToken(OAuthToken oAuthToken) {
        this.oAuthToken = oAuthToken;
        // Null only clears the cache; stored values stay, so the next get returns the previously
        // saved token.
        if(oAuthToken != null) {
            // apply updates the preferences in memory at once and writes to disk in the
            // background; a null field value removes its key.
            this.sharedPreferences
                    .edit()
                    .putString(accessTokenName, oAuthToken.getAccessToken())
                    .putString(refreshTokenName, oAuthToken.getRefreshToken())
                    .putString(TOKEN_TYPE_NAME, oAuthToken.getTokenType())
                    .apply();
        }
    }

    @Override
    public void clearOAuthToken() {
        setOAuthToken(new OAuthToken());
    }
}
