// Stand-in for the ad service, not the real SDK: only what this app's code calls.
package com.facebook.ads;

// Why an ad did not load: a code and a message.
public class AdError {

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
