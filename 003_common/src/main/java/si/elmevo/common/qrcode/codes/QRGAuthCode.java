/*
 * Models an otpauth key URI for one-time-password apps and converts it to and from text.
 * getCodeText writes the type, the URL-encoded label parts and the secret, then appends each
 * optional parameter only when it is set. parseCode walks the text left to right, cutting at the
 * first '/', ':' and '?' and then reading &-separated name=value pairs. Parsing assigns only the
 * fields it finds, so an instance reused for parsing keeps earlier optional values.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRGAuthCode implements QRCode, Serializable {
	
	/**
	 * Names are written verbatim into the URI and parsed with valueOf, so their lowercase spelling
	 * must match the text exactly.
	 */
	public enum Type {
		totp,
		hotp,
	}
	
	/**
	 * Parsed with valueOf, so the algorithm parameter must match these names exactly, in upper
	 * case.
	 */
	public enum Algorithm {
		SHA1,
		SHA256,
		SHA512
	}

	private static final long serialVersionUID = -3370340185875190424L;
	private Type type;
	private String applicationName;
	private String username;
	private String secret;
	private String issuer;
	private Algorithm algorithm;
	private Integer digits;
	private Integer counter;
	private Integer period;
	
	public QRGAuthCode() {
		super();
	}

	public QRGAuthCode(final Type type, final String applicationName, final String username, final String secret) {
		super();
		this.type = type;
		this.applicationName = applicationName;
		this.username = username;
		this.secret = secret;
	}

	public QRGAuthCode(final Type type, final String applicationName, final String username, final String secret, final Integer counter) {
		super();
		this.type = type;
		this.applicationName = applicationName;
		this.username = username;
		this.secret = secret;
		this.counter = counter;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(final String secret) {
		this.secret = secret;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(final String issuer) {
		this.issuer = issuer;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(final Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	public Integer getDigits() {
		return digits;
	}

	public void setDigits(final Integer digits) {
		this.digits = digits;
	}

	public Integer getCounter() {
		return counter;
	}

	public void setCounter(final Integer counter) {
		this.counter = counter;
	}

	public Integer getPeriod() {
		return period;
	}

	public void setPeriod(final Integer period) {
		this.period = period;
	}

	public void setType(final Type type) {
		this.type = type;
	}

	public QRCodeType getType() {
		return QRCodeType.GAUTH;
	}

	public String getCodeText() {
		try {
			StringBuilder codeText = new StringBuilder();
			codeText.append("otpauth://");
			codeText.append(type.name());
			codeText.append("/");
			// Encoding turns a ':' in the application name into %3A, so parseCode's cut at the
			// first ':' still finds the label separator.
			codeText.append(URLEncoder.encode(applicationName, "UTF8"));
			codeText.append(":");
			codeText.append(URLEncoder.encode(username, "UTF8"));
			codeText.append("?secret=");
			codeText.append(URLEncoder.encode(secret, "UTF8"));
			if (issuer != null) {
				codeText.append("&issuer=");
				codeText.append(URLEncoder.encode(issuer, "UTF8"));
			}
			if (algorithm != null) {
				codeText.append("&algorithm=");
				codeText.append(URLEncoder.encode(algorithm.name(), "UTF8"));
			}
			if (digits != null) {
				codeText.append("&digits=");
				codeText.append(URLEncoder.encode(digits.toString(), "UTF8"));
			}
			if (counter != null) {
				codeText.append("&counter=");
				codeText.append(URLEncoder.encode(counter.toString(), "UTF8"));
			}
			if (period != null) {
				codeText.append("&period=");
				codeText.append(URLEncoder.encode(period.toString(), "UTF8"));
			}
			return codeText.toString();
		} catch (Exception t) {
			throw new QRCodeException("Error generating code text", t);
		}
	}

	/**
	 * Every exception, including those from the explicit format checks, is wrapped. Callers
	 * therefore get a QRCodeException with the message Error while parsing QR code and the
	 * specific reason as its cause.
	 */
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("otpauth://"))
				throw new QRCodeException("Not a GAuth QR code");
			text = text.substring("otpauth://".length());
			int n = text.indexOf('/');
			if (n < 0)
				throw new QRCodeException("Not a GAuth QR code");
			// valueOf throws for an unknown type, so a type segment other than totp or hotp
			// rejects the whole code.
			type = Type.valueOf(text.substring(0, n));
			text = text.substring(n + 1);
			n = text.indexOf(':');
			if (n < 0)
				throw new QRCodeException("Not a GAuth QR code");
			applicationName = URLDecoder.decode(text.substring(0, n), "UTF8");
			text = text.substring(n + 1);
			n = text.indexOf('?');
			if (n < 0)
				throw new QRCodeException("Not a GAuth QR code");
			username = URLDecoder.decode(text.substring(0, n), "UTF8");
			text = text.substring(n + 1);
			// The regex \x26 matches the & character. A pair lacking '=' gives index -1, so
			// substring throws and the code is rejected.
			String[] parts = text.split("\\x26");
			for (String part : parts) {
				n = part.indexOf('=');
				String name = part.substring(0, n);
				String value = URLDecoder.decode(part.substring(n + 1), "UTF8");
				// Numbers are parsed with Integer.parseInt and the algorithm with valueOf, so
				// malformed values fail the parse. An unrecognized parameter name also fails
				// rather than being skipped.
				if (name.equals("secret"))
					this.secret = value;
				else
				if (name.equals("issuer"))
					this.issuer = value;
				else
				if (name.equals("algorithm"))
					this.algorithm = Algorithm.valueOf(value);
				else
				if (name.equals("digits"))
					this.digits = Integer.parseInt(value);
				else
				if (name.equals("counter"))
					this.counter = Integer.parseInt(value);
				else
				if (name.equals("period"))
					this.period = Integer.parseInt(value);
				else
					throw new QRCodeException("Unknown parameter type: " + name);
			}
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRGAuthCode [type=" + type + ", applicationName=" + applicationName + ", username=" + username
				+ ", secret=" + secret + ", issuer=" + issuer + ", algorithm=" + algorithm + ", digits=" + digits
				+ ", counter=" + counter + ", period=" + period + "]";
	}
	
	

}
