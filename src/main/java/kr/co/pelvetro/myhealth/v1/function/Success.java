package kr.co.pelvetro.myhealth.v1.function;

/**
 * Callback receiving the result data of a successful action.
 */
@FunctionalInterface
public interface Success<T> {

    /***
     * 액션이 성공하고 완료 되었다는 것을 알림
     * @param data
     */
    void onSuccess(T data);

}
