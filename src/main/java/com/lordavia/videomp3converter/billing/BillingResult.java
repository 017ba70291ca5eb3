package com.lordavia.videomp3converter.billing;

/**
 * A response code of the billing service, 0 meaning success, with a message.
 */
public class BillingResult {
    private int response;
    private String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only 0 counts. startSetup passes the service's code through unchanged.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
