/*
 * Loads an RSA or DSA key from PEM-style text. The whole stream is read, and the Base64 body
 * between a dashed BEGIN…KEY line and the next dashed line is decoded. The bytes are then tried as
 * RSA and, failing that, as DSA. Private keys are parsed as PKCS#8 and public keys as X.509
 * encodings, and every failure surfaces as a RuntimeException.
 */
package si.elmevo.common.x509cert;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import si.elmevo.common.utils.ByteUtil;

public class KeyUtil {

	public static PrivateKey loadPrivateKey(
			InputStream inputStream) {
		try {
			byte[] data = readData(inputStream);
			data = transformFromBase64(data);

			// The two-argument overload returns null when the bytes do not fit the RSA key spec,
			// which is what lets the DSA attempt run.
			PrivateKey privateKey = loadPrivateKey(data, "RSA");
			if (privateKey == null)
				privateKey = loadPrivateKey(data, "DSA");
			if (privateKey == null)
				throw new RuntimeException("Error reading private key");

			return privateKey;
		} catch (Exception ex) {
			throw new RuntimeException("Error loading private key", ex);
		}
	}
	
	public static PublicKey loadPublicKey(InputStream inputStream) {
		try {
			byte[] data = readData(inputStream);
			data = transformFromBase64(data);

			PublicKey publicKey = loadPublicKey(data, "RSA");
			if (publicKey == null)
				publicKey = loadPublicKey(data, "DSA");
			if (publicKey == null)
				throw new RuntimeException("Error reading public key");

			return publicKey;
		} catch (Exception ex) {
			throw new RuntimeException("Error loading public key", ex);
		}
	}

	/**
	 * Reads one byte at a time until read() returns -1. The stream is left open, so closing it
	 * stays with the caller.
	 */
	private static byte[] readData(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int n = inputStream.read();
		while (n >= 0) {
			buffer.write(n);
			n = inputStream.read();
		}
		return buffer.toByteArray();
	}

	/**
	 * Lines are trimmed and joined without line breaks, and lines before the header are skipped.
	 * Only the first key block is kept because the loop breaks at its closing dashed line. For
	 * example, "-----BEGIN PUBLIC KEY-----" opens a block.
	 */
	private static byte[] transformFromBase64(byte[] data) throws IOException {
		StringBuilder buffer = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(new String(
				data, "ASCII")));
		boolean readKey = false;
		String line = reader.readLine();
		while (line != null) {
			line = line.trim();
			if (!readKey && line.startsWith("--") && line.indexOf("BEGIN") >= 0
					&& line.indexOf("KEY") >= 0) {
				readKey = true;
			} else if (readKey && line.startsWith("--")) {
				readKey = false;
				break;
			}
			else if (readKey) {
				buffer.append(line);
			}
			line = reader.readLine();
		}
		return ByteUtil.fromBase64String(buffer.toString());
	}
	

	/**
	 * Only InvalidKeySpecException becomes null; an unknown algorithm name still propagates as
	 * NoSuchAlgorithmException.
	 */
	private static PrivateKey loadPrivateKey(byte[] data, String type) throws NoSuchAlgorithmException {
		PrivateKey privateKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(type);
			PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(data);
			privateKey = keyFactory.generatePrivate(privSpec);
		} catch (InvalidKeySpecException ex) {
		}
		return privateKey;
	}
	
	private static PublicKey loadPublicKey(byte[] data, String type) throws NoSuchAlgorithmException {
		PublicKey publicKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(type);
			X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(data);
			publicKey = keyFactory.generatePublic(pubSpec);
		} catch (InvalidKeySpecException ex) {
		}
		return publicKey;
	}
}
