package kr.co.pelvetro.myhealth.v1.function;

import kr.co.pelvetro.myhealth.v1.domain.OAuthToken;

import rx.Observable;

/**
 * Given the current OAuthToken, produces the Observable that performs the action.
 */
@FunctionalInterface
public interface AuthenticationAction<T> {

    /***
     * 액션이 실행됨
     * @param oAuthToken
     * @return Observable<T>
     */
    Observable<T> onAction(OAuthToken oAuthToken);

}
