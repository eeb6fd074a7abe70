// Stand-in for the in-app billing helper's result of an operation.
package com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Appends the bare number where the helper's IabResult appends a response description.
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }
}
