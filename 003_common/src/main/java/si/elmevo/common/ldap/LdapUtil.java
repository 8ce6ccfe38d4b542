/*
 * Static helpers for reading attribute values from search results and for checking a given
 * password against a stored LDAP password value. The attribute readers return null for an absent
 * attribute and wrap JNDI errors in RuntimeException, and the typed readers throw when the first
 * value has another type. checkPassword chooses a scheme from the leading tag in braces, hashes
 * the given password and compares, and falls back to direct string equality when no known tag is
 * present.
 */
package si.elmevo.common.ldap;

import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import org.apache.commons.codec.digest.UnixCrypt;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.HashUtil;

public class LdapUtil {

	/**
	 * Returns only the first value of a multi-valued attribute.
	 */
	public static Object getAttributeValue(SearchResult searchResult, String attributeName) {

		try {

			Attribute attribute = searchResult.getAttributes().get(attributeName);

			if(attribute == null) {
				return null;
			}

			return attribute.get();

		} catch(Exception e) {
			throw new RuntimeException("Error fetching attribute", e);
		}

	}

	/**
	 * Collects every value in enumeration order; an absent attribute gives null rather than an
	 * empty list.
	 */
	public static List<Object> getAttributeValues(SearchResult searchResult, String attributeName) {

		try {

			Attribute attribute = searchResult.getAttributes().get(attributeName);

			if(attribute == null) {
				return null;
			}

			List<Object> values = new LinkedList<>();

			NamingEnumeration<?> enumeration = attribute.getAll();
			while(enumeration.hasMore()) {
				Object value = enumeration.next();
				values.add(value);
			}

			return values;

		} catch(Exception e) {
			throw new RuntimeException("Error fetching attribute", e);
		}

	}

	public static String getAttributeValueString(SearchResult searchResult, String attributeName) {

		Object attributeValue = getAttributeValue(searchResult, attributeName);

		if(attributeValue == null) {
			return null;
		}

		if(attributeValue instanceof String) {
			return (String)attributeValue;
		}

		throw new RuntimeException("Attribute value type is not String");
	}

	public static byte[] getAttributeValueBytes(SearchResult searchResult, String attributeName) {

		Object attributeValue = getAttributeValue(searchResult, attributeName);

		if(attributeValue == null) {
			return null;
		}

		if(attributeValue instanceof byte[]) {
			return (byte[])attributeValue;
		}

		throw new RuntimeException("Attribute value type is not byte array");
	}

	public static boolean checkPassword(String password, String resultEntry) {

		try {

			// The text after the five-character {MD5} tag is the Base64 of the digest.
			if(resultEntry.startsWith("{MD5}")) {
				byte[] passwordHash = ByteUtil.fromBase64String(resultEntry.substring(5));
				return HashUtil.checkHash(password.getBytes("UTF-8"), HashUtil.HashType.MD5, passwordHash);
			} else if(resultEntry.startsWith("{SHA1}") || resultEntry.startsWith("{SHA}")) {
				// indexOf('}') finds the end of either tag, since {SHA1} and {SHA} differ in
				// length.
				byte[] passwordHash = ByteUtil.fromBase64String(resultEntry.substring(resultEntry.indexOf('}') + 1));
				return HashUtil.checkHash(password.getBytes("UTF-8"), HashUtil.HashType.SHA1, passwordHash);
			} else if(resultEntry.startsWith("{SHA256}")) {
				byte[] passwordHash = ByteUtil.fromBase64String(resultEntry.substring(8));
				return HashUtil.checkHash(password.getBytes("UTF-8"), HashUtil.HashType.SHA256, passwordHash);
			} else if(resultEntry.startsWith("{SSHA}")) {

				// The decoded data is a 20-byte SHA-1 digest followed by the salt; for example, 28
				// decoded bytes give a 20-byte digest and an 8-byte salt.
				byte[] hashData = ByteUtil.fromBase64String(resultEntry.substring(6));

				byte[] hash = new byte[20];
				byte[] salt = new byte[hashData.length - 20];

				System.arraycopy(hashData, 0, hash, 0, 20);
				System.arraycopy(hashData, 20, salt, 0, hashData.length - 20);

				byte[] givenPasswordBytes = password.getBytes("UTF-8");
				// The digest is recomputed over the password bytes followed by the salt and
				// compared with the stored 20 bytes.
				byte[] givenPasswordHash = new byte[givenPasswordBytes.length + salt.length];

				System.arraycopy(givenPasswordBytes, 0, givenPasswordHash, 0, givenPasswordBytes.length);
				System.arraycopy(salt, 0, givenPasswordHash, givenPasswordBytes.length, salt.length);

				return HashUtil.checkHash(givenPasswordHash, HashUtil.HashType.SHA1, hash);
			} else if(resultEntry.startsWith("{CRYPT}")) {
				// The two characters after {CRYPT} are the salt; the crypt result begins with that
				// salt, so it is compared with everything after the tag.
				return UnixCrypt.crypt(password, resultEntry.substring(7, 9)).equals(resultEntry.substring(7));
			} else {
				// Tags are matched case-sensitively, so an untagged or differently cased value is
				// compared as plain text.
				return password.equals(resultEntry);
			}

		} catch(Exception e) {
			// Decoding or hashing errors, such as invalid Base64, are wrapped in RuntimeException.
			throw new RuntimeException("Error checking password", e);
		}

	}

}
