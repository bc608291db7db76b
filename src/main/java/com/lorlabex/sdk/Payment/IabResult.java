package com.lorlabex.sdk.Payment;

/**
 * Outcome of a billing operation: the billing response code (0 for success, negative for the
 * helper's own errors) and a message.
 */
public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString()
    {
        return "IabResult: " + message;
    }
}
