// Stand-in for the Kakao SDK's ErrorResult: why a request failed.
package com.kakao.network;

public class ErrorResult {
    private final String message;

    public ErrorResult(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
