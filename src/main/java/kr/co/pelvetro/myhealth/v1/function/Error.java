package kr.co.pelvetro.myhealth.v1.function;

/**
 * Failure callback; importing it hides java.lang.Error in that file.
 */
@FunctionalInterface
public interface Error {

    /***
     * 액션이 실패하고 완료되었다는 것을 알림
     * @param throwable
     */
    void onError(Throwable throwable);

}
