package com.weltavex.polarity;

/**
 * Result of an in-app billing operation: a response code and a message.
 * Read them with {@link #getMessage()} and {@link #isSuccess()}.
 */
public class ServiceResult {
    int responseCode;
    String message;
    public ServiceResult(int response, String message) {
        this.responseCode = response;
        // A null or blank message is replaced by the response description; any other message gets
        // that description appended.
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.describeResponse(response);
        } else {
            this.message = message + " (response: " + BillingHelper.describeResponse(response) + ")";
        }
    }
    public String getMessage() { return message; }
    /**
     * Only response code 0 counts as success.
     */
    public boolean isSuccess() {
        return responseCode == 0;
    }
    @Override public String toString() { return "IabResult: " + getMessage(); }
}
