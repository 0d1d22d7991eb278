/*
 * Holds a generic result: a success flag, a message, a reply code, a transaction id and a redirect
 * URL, all public fields with plain accessors.
 */
package com.syvemex.common.server.model;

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
	public String message, redirectUrl, replyCode, transactionId;
	/**
	 * Defaults to false, so a result that was never marked reads as unsuccessful.
	 */
	public boolean successful;
	
}
