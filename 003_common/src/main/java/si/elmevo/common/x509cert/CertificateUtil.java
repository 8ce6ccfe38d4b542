/*
 * Reads, writes, re-signs and compares X.509 certificates through the JDK's internal
 * sun.security.x509 classes. Most methods first fetch the certificate's X509CertInfo and read
 * fields from it, taking the subject either as a bare X500Name or from inside a
 * CertificateSubjectName holder. getCertificateInfo gathers the subject, issuer, validity, key,
 * key usage, alternative names and fingerprints into one CertificateInformation. getName,
 * isNameEqual and isIssuedBy together match a certificate to its issuer by distinguished name.
 * Loading, saving, fingerprinting, signing and getCertificateInfo wrap every failure in
 * RuntimeException, while the name helpers and the two extension readers declare checked
 * exceptions.
 */
package si.elmevo.common.x509cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.HashUtil;

import sun.security.provider.DSAPublicKeyImpl;
import sun.security.rsa.RSAPublicKeyImpl;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.OIDName;
import sun.security.x509.PKIXExtensions;
import sun.security.x509.RFC822Name;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.URIName;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class CertificateUtil {

	
	/**
	 * Subject, issuer, key, validity and algorithm must all be readable, or the whole call fails
	 * as a RuntimeException. The extension part is best-effort and never fails the call.
	 */
	public static CertificateInformation getCertificateInfo(X509CertImpl certificate) {

		try {
			
			CertificateInformation certificateInfo = new CertificateInformation();
		
			X509CertInfo certInfo = (X509CertInfo) certificate.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
			
			X500Name name;
			
			// Either holder form is accepted; anything else, null included, fails the call.
			Object subjectObj = certInfo.get(X509CertInfo.SUBJECT);
			
			if (subjectObj instanceof X500Name) {
				name = (X500Name) subjectObj;
			}
			else if (subjectObj instanceof CertificateSubjectName) {
				CertificateSubjectName subjectName = (CertificateSubjectName) subjectObj;
				name = (X500Name) subjectName.get(CertificateSubjectName.DN_NAME);
			}
			else {
				throw new RuntimeException("Unsupported subject class: " + subjectObj.getClass().getName());
			}
			
			CertificateX509Key certificateKey = (CertificateX509Key) certInfo.get(X509CertInfo.KEY);
			PublicKey publicKey = (PublicKey) certificateKey.get(CertificateX509Key.KEY);
    		
    		// Stays 0 for key types other than RSA and DSA. For RSA it is the modulus length, for
    		// example 2048 for a 2048-bit key; for DSA it is the bit length of the prime p.
    		int keySize = 0;
    		
    		if (publicKey instanceof RSAPublicKeyImpl) {
    			keySize = ((RSAPublicKeyImpl) publicKey).getModulus().bitLength();
    		}
    		else if (publicKey instanceof DSAPublicKeyImpl) {
    			keySize = ((DSAPublicKeyImpl) publicKey).getParams().getP().bitLength();
			}
			
			CertificateAlgorithmId certificateAlgorithmId = (CertificateAlgorithmId) certInfo.get(X509CertInfo.ALGORITHM_ID);	
			AlgorithmId algorithmId = (AlgorithmId) certificateAlgorithmId.get(CertificateAlgorithmId.ALGORITHM);
			
			CertificateValidity certificateValidity = (CertificateValidity) certInfo.get(X509CertInfo.VALIDITY);
			Date validFrom = (Date) certificateValidity.get(CertificateValidity.NOT_BEFORE);
			Date validUntil = (Date) certificateValidity.get(CertificateValidity.NOT_AFTER);
			
			// These defaults are kept when extensions are missing or reading them fails.
			boolean signing = false;			
			List<String> alternativeNames = new LinkedList<String>();
			
			// get extensions
			try {
				
				// Any exception inside this block is swallowed. signing keeps whatever was set
				// before the failure, and alternativeNames keeps the names added so far, so one
				// unsupported name type cuts the list short instead of failing the call.
				CertificateExtensions someExtensions = (CertificateExtensions) certInfo.get(X509CertInfo.EXTENSIONS);
				
				if (someExtensions != null) {
					
					// getExtension gives null when there is none; get would throw and skip the alternative names.
					KeyUsageExtension keyUsageExtension = (KeyUsageExtension) certificate.getExtension(PKIXExtensions.KeyUsage_Id);
					
					if (keyUsageExtension != null) {
						
						// Only the certificate-signing bit is reported; other usage bits are not
						// read.
						Object signingObj = keyUsageExtension.get(KeyUsageExtension.KEY_CERTSIGN);
						
						if (signingObj != null) {
							signing = (Boolean) signingObj;
						}
					}
					
					SubjectAlternativeNameExtension subjectAlternativeNameExtension = (SubjectAlternativeNameExtension) someExtensions.get(SubjectAlternativeNameExtension.NAME);
					
					if (subjectAlternativeNameExtension != null) {
						
						GeneralNames generalNames = (GeneralNames) subjectAlternativeNameExtension.get(SubjectAlternativeNameExtension.SUBJECT_NAME);
						
						if (generalNames != null) {
							
							// Names keep the certificate's order; directory names use RFC 2253
							// text and OID names their dotted form.
							for (GeneralName generalName : generalNames.names()) {

								GeneralNameInterface generalNameInterface = generalName.getName();
								
								if (generalNameInterface instanceof RFC822Name) {									
									alternativeNames.add(((RFC822Name) generalNameInterface).getName());
								}
								else if (generalNameInterface instanceof DNSName) {									
									alternativeNames.add(((DNSName) generalNameInterface).getName());
								}
								else if (generalNameInterface instanceof X500Name) {									
									alternativeNames.add(((X500Name) generalNameInterface).getRFC2253Name());
								}
								else if (generalNameInterface instanceof URIName) {									
									alternativeNames.add(((URIName) generalNameInterface).getName());
								}
								else if (generalNameInterface instanceof IPAddressName) {
									alternativeNames.add(((IPAddressName) generalNameInterface).getName());
								}
								else if (generalNameInterface instanceof OIDName) {
									alternativeNames.add(((OIDName) generalNameInterface).getOID().toString());
								}
								else {
									throw new RuntimeException("Unsupported general name interface: " + generalNameInterface.getClass().getName());
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// ignore					
			}
	    		
			X500Name issuerName;
			
			// Taken apart the same way as the subject, but this read lies outside the swallowing
			// block, so an unsupported issuer form fails the call.
			Object issuerObj = certInfo.get(X509CertInfo.ISSUER);
			
			if (issuerObj instanceof X500Name) {
				issuerName = (X500Name) issuerObj;
			}
			else if (issuerObj instanceof CertificateIssuerName) {
				CertificateIssuerName issuer = (CertificateIssuerName) issuerObj;
				issuerName = (X500Name) issuer.get(CertificateIssuerName.DN_NAME);
			}
			else {
				throw new RuntimeException("Unsupported issuer class: " + issuerObj.getClass().getName());
			}
	    		
			certificateInfo.setSerialNumber(certificate.getSerialNumber());
			certificateInfo.setVersion(certificate.getVersion());
			certificateInfo.setValidFrom(validFrom);
			certificateInfo.setValidUntil(validUntil);
			certificateInfo.setCountry(name.getCountry());
			certificateInfo.setState(name.getState());
			certificateInfo.setCity(name.getLocality());
			certificateInfo.setOrganization(name.getOrganization());
			certificateInfo.setOrganizationUnit(name.getOrganizationalUnit());
			certificateInfo.setCommonName(name.getCommonName());
			certificateInfo.setDomain(name.getDomain());
			certificateInfo.setIp(name.getIP());
			certificateInfo.setAlternativeNames(alternativeNames);
			certificateInfo.setSignatureAlgorithm(algorithmId.getName());
			certificateInfo.setIsUsedForSigning(signing);
			// Each fingerprint is a digest of the whole DER encoding rendered as hex, so all three
			// change whenever any signed field or the signature itself changes.
			certificateInfo.setMd5fingerprint(ByteUtil.toHexString(getMD5Fingerprint(certificate)));
			certificateInfo.setSha1fingerprint(ByteUtil.toHexString(getSHA1Fingerprint(certificate)));
			certificateInfo.setSha256fingerprint(ByteUtil.toHexString(getSHA256Fingerprint(certificate)));
			certificateInfo.setKeySize(keySize);
			// The algorithm name reported by the key itself, filled in even when keySize stayed 0.
			certificateInfo.setKeyAlgorithm(publicKey.getAlgorithm());
			certificateInfo.setIssuerCountry(issuerName.getCountry());
			certificateInfo.setIssuerState(issuerName.getState());
			certificateInfo.setIssuerCity(issuerName.getLocality());
			certificateInfo.setIssuerOrganization(issuerName.getOrganization());
			certificateInfo.setIssuerOrganizationUnit(issuerName.getOrganizationalUnit());
			certificateInfo.setIssuerCommonName(issuerName.getCommonName());
			
			return certificateInfo;
		}
		catch (Exception ex) {
			throw new RuntimeException("Error extracting certificate information", ex);		
		}
	}
	
	
	/**
	 * Hashes the DER bytes from getEncoded, the same bytes saveCertificate writes; the SHA-1 and
	 * SHA-256 variants below differ only in the hash type passed to HashUtil.
	 */
	public static byte[] getMD5Fingerprint(X509CertImpl certificate) {
		
		try {

			return HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.MD5);
		}
		catch (Exception ex) {
			throw new RuntimeException("Error calculating certificate MD5 fingerprint", ex);		
		}
	}
	
	
	public static byte[] getSHA1Fingerprint(X509CertImpl certificate) {
		
		try {

			return HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
		}
		catch (Exception ex) {
			throw new RuntimeException("Error calculating certificate SHA1 fingerprint", ex);		
		}
	}
	

	public static byte[] getSHA256Fingerprint(X509CertImpl certificate) {
		
		try {

			return HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
		}
		catch (Exception ex) {
			throw new RuntimeException("Error calculating certificate SHA256 fingerprint", ex);		
		}
	}
	
	
	/**
	 * Reads one certificate from the stream, and CertificateFactory accepts DER or PEM-framed
	 * Base64 input. The cast needs the provider to return an X509CertImpl; otherwise the
	 * ClassCastException is wrapped like any other failure. The stream stays open for the caller.
	 */
	public static X509CertImpl loadCertificate(InputStream inputStream) {
		
		try {

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509CertImpl certificate = (X509CertImpl) certificateFactory.generateCertificate(inputStream);
            
            return certificate;
		}
		catch (Exception ex) {
			throw new RuntimeException("Error loading certificate", ex);		
		}
	}
	
	
	/**
	 * Writes raw DER with no PEM framing; the stream is neither flushed nor closed.
	 */
	public static void saveCertificate(X509CertImpl certificate, OutputStream outputStream) {
		
		try {

	        outputStream.write(certificate.getEncoded());
		}
		catch (Exception ex) {
			throw new RuntimeException("Error saving certificate", ex);		
		}
	}
	
	
	/**
	 * Frames the Base64 of the DER bytes with the PEM header and footer. Takes any Certificate,
	 * not only X509CertImpl.
	 */
	public static void saveCertificateAsBase64(Certificate certificate, OutputStream outputStream) {
		
		try {

			String base64 = ByteUtil.toBase64String(certificate.getEncoded());
			outputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes("ASCII"));
			outputStream.write(base64.getBytes("ASCII"));
			outputStream.write("\n-----END CERTIFICATE-----\n".getBytes("ASCII"));
		}
		catch (Exception ex) {
			throw new RuntimeException("Error saving certificate", ex);		
		}
	}
	

	/**
	 * The new certificate keeps the given certificate's version, serial number, subject, public
	 * key and extensions. Its issuer is the signer's subject, and it is signed with signerKeyPair.
	 * A null validFrom or validUntil keeps the matching bound of the existing certificate. Only
	 * the subject name of signerCertificate is read.
	 */
	public static X509CertImpl signCertificate(X509CertImpl certificate, Date validFrom, Date validUntil, SigningAlgorithm signingAlgorithm,
			X509CertImpl signerCertificate, KeyPair signerKeyPair) {

		try {
			
			X509CertInfo existingCertInfo = (X509CertInfo) certificate.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
			X500Name existingName = getName(certificate);
			CertificateVersion existingCertificateVersion = (CertificateVersion) existingCertInfo.get(X509CertInfo.VERSION);
			CertificateX509Key existingCertificateKey = (CertificateX509Key) existingCertInfo.get(X509CertInfo.KEY);
			// This cast limits the method to certificates holding an RSA public key; any other key
			// type ends in a wrapped ClassCastException.
			RSAPublicKeyImpl existingPublicKey = (RSAPublicKeyImpl) existingCertificateKey.get(CertificateX509Key.KEY);
			CertificateValidity existingCertificateValidity = (CertificateValidity) existingCertInfo.get(X509CertInfo.VALIDITY);
			
			if (validFrom == null) {
				validFrom = (Date) existingCertificateValidity.get(CertificateValidity.NOT_BEFORE);
			}
			
			if (validUntil == null) {
				validUntil = (Date) existingCertificateValidity.get(CertificateValidity.NOT_AFTER);
			}
			
			CertificateValidity validity = new CertificateValidity(validFrom, validUntil);
	
			CertificateExtensions existingSomeExtensions = (CertificateExtensions) existingCertInfo.get(X509CertInfo.EXTENSIONS);
	
			X500Name signerName = getName(signerCertificate);
			
			X509CertInfo certInfo = new X509CertInfo();
			
			certInfo.set(X509CertInfo.VERSION, existingCertificateVersion);
			certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(certificate.getSerialNumber()));
			certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(signingAlgorithm.name())));
			certInfo.set(X509CertInfo.SUBJECT, existingName);
			certInfo.set(X509CertInfo.KEY, new CertificateX509Key(existingPublicKey));
			certInfo.set(X509CertInfo.VALIDITY, validity);
			certInfo.set(X509CertInfo.ISSUER, signerName);
			certInfo.set(X509CertInfo.EXTENSIONS, existingSomeExtensions);
			
			X509CertImpl newCertificate = new X509CertImpl(certInfo);
			
			newCertificate.sign(signerKeyPair.getPrivate(), signingAlgorithm.name());
			// Fails when the two halves of signerKeyPair do not belong together.
			newCertificate.verify(signerKeyPair.getPublic());
						
			return newCertificate;
		}
		catch (Exception ex) {
			throw new RuntimeException("Error signing certificate", ex);		
		}
	}
	

	/**
	 * Returns true only when a key-usage extension exists and its certificate-signing bit is set,
	 * and false for missing extensions or a null bit value. The argument must be an X509CertImpl,
	 * and parsing errors reach the caller as checked exceptions instead of being wrapped.
	 */
	public static boolean isUsedForSigning(X509Certificate certificate)
			throws CertificateException, IOException {
		
		X509CertImpl certImpl = (X509CertImpl) certificate;
		X509CertInfo certInfo = (X509CertInfo) certImpl.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
		
		CertificateExtensions someExtensions = (CertificateExtensions) certInfo.get(X509CertInfo.EXTENSIONS);
		
		if (someExtensions != null) {
			
			KeyUsageExtension keyUsageExtension = (KeyUsageExtension) certImpl.getExtension(PKIXExtensions.KeyUsage_Id);
			
			if (keyUsageExtension != null) {
				
				Object signingObj = keyUsageExtension.get(KeyUsageExtension.KEY_CERTSIGN);
				
				if (signingObj != null) {
					return (Boolean) signingObj;
				}
			}
		}
		
		return false;
	}


	/**
	 * Returns an empty list when there are no extensions or no subject-alternative-name entry.
	 * Like getCertificateInfo it swallows failures, so for the names dns-a, an unsupported type
	 * and dns-b the result holds only dns-a.
	 */
	public static List<String> getAlternativeNames(X509Certificate certificate) throws CertificateException, IOException {
		
		List<String> alternativeNames = new LinkedList<String>();
		
		X509CertImpl certImpl = (X509CertImpl) certificate;
		X509CertInfo certInfo = (X509CertInfo) certImpl.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
		
		CertificateExtensions someExtensions = (CertificateExtensions) certInfo.get(X509CertInfo.EXTENSIONS);
		
		if (someExtensions != null) {
			
			try {
				
				SubjectAlternativeNameExtension subjectAlternativeNameExtension = (SubjectAlternativeNameExtension) someExtensions.get(SubjectAlternativeNameExtension.NAME);
				
				if (subjectAlternativeNameExtension != null) {
					
					GeneralNames generalNames = (GeneralNames) subjectAlternativeNameExtension.get(SubjectAlternativeNameExtension.SUBJECT_NAME);

					if (generalNames != null) {
						
						for (GeneralName generalName : generalNames.names()) {
							
							GeneralNameInterface generalNameInterface = generalName.getName();
						
							if (generalNameInterface instanceof RFC822Name) {
								alternativeNames.add(((RFC822Name) generalNameInterface).getName());
							}
							else if (generalNameInterface instanceof DNSName) {
								alternativeNames.add(((DNSName) generalNameInterface).getName());
							}
							else if (generalNameInterface instanceof X500Name) {
								alternativeNames.add(((X500Name) generalNameInterface).getRFC2253Name());
							}
							else if (generalNameInterface instanceof URIName) {
								alternativeNames.add(((URIName) generalNameInterface).getName());
							}
							else if (generalNameInterface instanceof IPAddressName) {
								alternativeNames.add(((IPAddressName) generalNameInterface).getName());
							}
							else if (generalNameInterface instanceof OIDName) {
								alternativeNames.add(((OIDName) generalNameInterface).getOID().toString());
							}
							else {
								throw new RuntimeException("Unsupported general name interface: " + generalNameInterface.getClass().getName());
							}
						}
					}
				}
			}
			catch (Exception ex) {
				 // ignore
			}
		}
		
		return alternativeNames;
	}
	

	/**
	 * Returns the subject distinguished name from either holder form; signCertificate uses it for
	 * both the subject and the signer, and isIssuedBy uses it for both certificates.
	 */
	public static X500Name getName(X509CertImpl certificate)  throws Exception {
		
		X500Name name;
		
		X509CertInfo certInfo = (X509CertInfo) certificate.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
		
		Object subjectObj = certInfo.get(X509CertInfo.SUBJECT);
		
		if (subjectObj instanceof X500Name) {
			name = (X500Name) subjectObj;
		}
		else if (subjectObj instanceof CertificateSubjectName) {
			CertificateSubjectName subjectName = (CertificateSubjectName) subjectObj;
			name = (X500Name) subjectName.get(CertificateSubjectName.DN_NAME);
		}
		else {
			throw new RuntimeException("Unsupported subject class: " + subjectObj.getClass().getName());
		}

		return name;
	}
	
	
	/**
	 * True when the candidate's subject is the certificate's issuer. With excludeSameSubject a
	 * candidate with the certificate's own subject is refused, so a self-signed root has no issuer.
	 */
	public static boolean isIssuedBy(X509CertImpl certificate, X509CertImpl candidate, boolean excludeSameSubject) throws Exception {
		
		X500Name candidateName = getName(candidate);
		
		if (excludeSameSubject && isNameEqual(getName(certificate), candidateName)) {
			return false;
		}
		
		// The issuer comes from the principal instead of the info block, and matching goes through
		// isNameEqual, so only its six attributes count; the decision rests on names alone and
		// checks no signature.
		return isNameEqual(X500Name.asX500Name(certificate.getIssuerX500Principal()), candidateName);
	}
	
	
	/**
	 * Compares country, state, locality, organization, unit and common name with case-sensitive
	 * String.equals and stops at the first difference, ignoring other attributes and their order.
	 * For example, CN=a, O=Example and O=Example, CN=a, DC=b are equal, while O=Example and
	 * O=example are not.
	 */
	public static boolean isNameEqual(X500Name name1, X500Name name2) throws Exception {
		
		if (!areStringsEqual(name1.getCountry(), name2.getCountry())) {
			return false;
		}
		
		if (!areStringsEqual(name1.getState(), name2.getState())) {
			return false;
		}
		
		if (!areStringsEqual(name1.getLocality(), name2.getLocality())) {
			return false;
		}
		
		if (!areStringsEqual(name1.getOrganization(), name2.getOrganization())) {
			return false;
		}
		
		if (!areStringsEqual(name1.getOrganizationalUnit(), name2.getOrganizationalUnit())) {
			return false;
		}
		
		if (!areStringsEqual(name1.getCommonName(), name2.getCommonName())) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Null-tolerant equality: two nulls match, and a null never matches a value.
	 */
	private static boolean areStringsEqual(String s1, String s2) {
		
		if ((s1 == null) && (s2 == null)) {
			return true;
		}
		if ((s1 == null) && (s2 != null)) {
			return false;
		}
		if ((s1 != null) && (s2 == null)) {
			return false;
		}
		
		return s1.equals(s2);
	}
}
