/*
 * Carries the outcome of a server operation: a success flag, a message, a reply code, a
 * transaction id and a redirect URL. Each is a public field with a matching getter and setter.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

public class GenericResultModel {
    public String getMessage() {
        return message;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getReplyCode() {
        return replyCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setReplyCode(String replyCode) {
        this.replyCode = replyCode;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String message;
    public String redirectUrl;
    public String replyCode;
    public String transactionId;
    /**
     * Defaults to false, so a result whose flag was never set reads as unsuccessful; the string
     * fields default to null.
     */
    public boolean successful;
}
