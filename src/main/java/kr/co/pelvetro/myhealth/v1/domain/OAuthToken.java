package kr.co.pelvetro.myhealth.v1.domain;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * Token pair returned by the token endpoint; the header sent with each call is
 * "<tokenType> <accessToken>".
 */
@Getter @Setter
public class OAuthToken {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("token_type")
    private String tokenType;

}
