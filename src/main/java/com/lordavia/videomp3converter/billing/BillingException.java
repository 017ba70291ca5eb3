package com.lordavia.videomp3converter.billing;

/**
 * A billing call that could not be made.
 */
public class BillingException extends Exception {

    /**
     * queryInventory throws this when no successful startSetup holds a service.
     */
    public BillingException(String message) {
        super(message);
    }
}
