/*
 * Result of one sms send, built either through the no-argument constructor and setters or all at
 * once through the four-argument constructor.
 */
package si.elmevo.common.smssender;

/**
 * Result of sending one sms message: success, the id the gateway gave it, or its error.
 */
public class SmsMessageResponse {

	/**
	 * False by default, so a response built with the no-argument constructor counts as failed
	 * until setSuccess(true) is called.
	 */
	private boolean success;
	private String smsId;
	/**
	 * errorCode and errorMessage are plain strings; nothing here ties their presence to success
	 * being false.
	 */
	private String errorCode;
	private String errorMessage;

	public SmsMessageResponse() {
	}

	public SmsMessageResponse(boolean success, String smsId, String errorCode, String errorMessage) {
		this.success = success;
		this.smsId = smsId;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getSmsId() {
		return smsId;
	}

	public void setSmsId(String smsId) {
		this.smsId = smsId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "SmsMessageResponse [success=" + success + ", smsId=" + smsId + ", errorCode=" + errorCode
				+ ", errorMessage=" + errorMessage + "]";
	}

}
