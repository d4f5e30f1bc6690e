package kr.co.pelvetro.myhealth.v1.function;

/**
 * Callback taking no data, signalling that an action completed successfully.
 */
@FunctionalInterface
public interface Completed {

    /***
     * 액션이 성공하고 완료 되었다는 것을 알림
     */
    void onCompleted();

}
