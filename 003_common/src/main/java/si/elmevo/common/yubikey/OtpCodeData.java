/*
 * Serializable holder for the fields decoded from one one-time code, filled through setters. Every
 * field is a wrapper or an array and stays null until it is set.
 */
package si.elmevo.common.yubikey;

import java.io.Serializable;
import java.util.Arrays;

public class OtpCodeData implements Serializable {

	private static final long serialVersionUID = 1193702224479357195L;

	private String publicId;
	/**
	 * Holds six bytes in decoded codes; toString prints them as signed decimals.
	 */
	private byte[] privateId;
	/**
	 * YubicoOtpChecker stores 0..65535 here, 0..255 in sessionUsageCounter and a 24-bit value in
	 * timeStamp.
	 */
	private Integer usageCounter;
	private Long timeStamp;
	private Integer sessionUsageCounter;

	public byte[] getPrivateId() {
		return privateId;
	}

	public void setPrivateId(byte[] privateId) {
		this.privateId = privateId;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public Integer getUsageCounter() {
		return usageCounter;
	}

	public void setUsageCounter(Integer usageCounter) {
		this.usageCounter = usageCounter;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Integer getSessionUsageCounter() {
		return sessionUsageCounter;
	}

	public void setSessionUsageCounter(Integer sessionUsageCounter) {
		this.sessionUsageCounter = sessionUsageCounter;
	}

	@Override
	public String toString() {
		return "OtpCodeData [publicId=" + publicId + ", privateId="
				+ Arrays.toString(privateId) + ", usageCounter=" + usageCounter
				+ ", timeStamp=" + timeStamp + ", sessionUsageCounter="
				+ sessionUsageCounter + "]";
	}

}
