/*
 * Pairs a billing response code with a readable message built from IabHelper.getResponseDesc; a
 * code of zero counts as success and any other as failure.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {

    int response;
    String message;

    public IabResult(int response, String message) {

        this.response = response;

        // A blank message is replaced by the code's description; otherwise the description is
        // appended, so "Timeout" becomes "Timeout (response: <description>)".
        if (message == null || message.trim().length() == 0)
            this.message = IabHelper.getResponseDesc(response);
        else
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }


    public int getResponse() {
        return response;
    }


    public String getMessage() {
        return message;
    }


    public boolean isSuccess() {
        return response == 0;
    }


    public boolean isFailure() {
        return !isSuccess();
    }


    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

}
