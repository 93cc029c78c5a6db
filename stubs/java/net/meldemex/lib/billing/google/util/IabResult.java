package net.meldemex.lib.billing.google.util;

/**
 * Stand-in for the in-app billing helper's result: a response code (0 is success) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        // The helper shows a response description, not the number.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
