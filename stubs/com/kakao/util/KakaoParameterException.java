// Stand-in for the Kakao SDK's KakaoParameterException: a link message part that is missing.
package com.kakao.util;

public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
