/*
 * Carries an IabResult as a checked exception; every constructor funnels into the last one, which
 * takes the exception message from the result and keeps the result for getResult().
 */
package com.example.android.trivialdrivesample.util;

public class IabException extends Exception {

    IabResult result;

    public IabException(int r, String msg) {
        this(new IabResult(r, msg));
    }


    public IabException(int r, String msg, Exception cause) {
        this(new IabResult(r, msg), cause);
    }


    public IabException(IabResult r) {
        this(r, null);
    }


    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }


    public IabResult getResult() {
        return result;
    }
}
