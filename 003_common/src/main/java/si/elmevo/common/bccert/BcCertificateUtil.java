/*
 * Reads, writes and inspects X.509 certificates held as Bouncy Castle ASN.1 Certificate objects.
 * loadCertificate parses a PEM block from a stream, and the save methods write the DER bytes raw
 * or wrapped in CERTIFICATE markers. getCertificateInfo gathers subject and issuer name parts, key
 * type and size, extension flags, alternative names and three fingerprints into one
 * CertificateInformation; the smaller getters repeat single parts of that work. verifyCertificate
 * checks an RSA signature with the issuer's public key, and checkCertificateDate compares the
 * validity window with a date. All members are static and keep no shared state.
 */
package si.elmevo.common.bccert;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.HashUtil;
import si.elmevo.common.x509cert.CertificateInformation;

/**
 * Utility for handling X509 certificates.
 */
public class BcCertificateUtil {
	
	/**
	 * Extract information from certificate that is encoded in Bouncy castle format.
	 * @param certificate Certificate
	 * @return Certificate information
	 * @throws RuntimeException
	 */
	public static CertificateInformation getCertificateInfo(Certificate certificate) {
		// Every checked or unchecked failure inside this block, except those swallowed around the
		// extensions, reaches the caller as one RuntimeException whose cause is the original
		// error.
		try {
			CertificateInformation certificateInfo = new CertificateInformation();
			// subject info
			String country = null;
			String state = null;
			String city = null;
			String organization = null;
			String organizationalUnit = null;
			String commonName = null;
			String domain = null;
			String ip = null;
			
			// Only the first attribute of each RDN is read, so extra values in a multi-valued RDN
			// are ignored. A type seen twice (two OU entries, say) keeps the last value because
			// each match overwrites the variable.
			X500Name name = certificate.getSubject();
			for(RDN rdn : name.getRDNs()) {
				AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
				if(RFC4519Style.c.getId().equals(attributeTypeAndValue.getType().getId())) {
					country = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.st.getId().equals(attributeTypeAndValue.getType().getId())) {
					state = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.l.getId().equals(attributeTypeAndValue.getType().getId())) {
					city = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.o.getId().equals(attributeTypeAndValue.getType().getId())) {
					organization = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.ou.getId().equals(attributeTypeAndValue.getType().getId())) {
					organizationalUnit = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
					commonName = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.uid.getId().equals(attributeTypeAndValue.getType().getId())) {
					domain = getStringValue(attributeTypeAndValue.getValue());
				} else if("1.3.6.1.4.1.42.2.11.2.1".equals(attributeTypeAndValue.getType().getId())) {
					// The attribute with this dotted identifier fills the ip field, but only when
					// its value is one of the three string types getStringValue reads; otherwise
					// ip stays null.
					ip = getStringValue(attributeTypeAndValue.getValue());
				}
			}
			
			// get key info
			SubjectPublicKeyInfo subjectPublicKeyInfo = certificate.getTBSCertificate().getSubjectPublicKeyInfo();
			// Key size comes from the RSA modulus, the DSA prime p or the EC group order n, as a
			// bit length. For a 2048-bit RSA modulus this gives 2048. Any other key type leaves
			// size 0 and algorithm null.
			AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(subjectPublicKeyInfo);
			int keySize = 0;
			String keyAlgorithm = null;
			if(publicKey instanceof RSAKeyParameters) {
				keySize = ((RSAKeyParameters)publicKey).getModulus().bitLength();
				keyAlgorithm = "RSA";
			} else if(publicKey instanceof DSAKeyParameters) {
				keySize = ((DSAKeyParameters)publicKey).getParameters().getP().bitLength();
				keyAlgorithm = "DSA";
			} else if(publicKey instanceof ECKeyParameters) {
				keySize = ((ECKeyParameters)publicKey).getParameters().getN().bitLength();
				keyAlgorithm = "EC";
			}
			
			boolean signing = false;
			boolean ca = false;
			// -1 marks "no path length limit given", because pathLenConstraint is optional inside
			// BasicConstraints.
			int certificationPathLength = -1;
			
			List<String> alternativeNames = new LinkedList<String>();
			// Errors while reading extensions are swallowed so the rest of the information can
			// still be built. Flags set before the failure keep their values, and alternativeNames
			// keeps the entries added so far.
			try {
				Extensions extensions = certificate.getTBSCertificate().getExtensions();
				if(extensions != null) {
					KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
					if(keyUsage != null) {
						// Tests the 0x04 bit of the first key-usage byte. For example, a first
						// byte of 0x86 gives 0x86 & 0x04 = 0x04, so signing is true; 0x80 gives 0,
						// so false.
						int bits = keyUsage.getBytes()[0] & 0xFF;
						signing = (bits & 0x04) > 0;
					}
					
					BasicConstraints basicConstraints = BasicConstraints.fromExtensions(extensions);
					if(basicConstraints != null) {
						ca = basicConstraints.isCA();
						BigInteger pathLenConstraint = basicConstraints.getPathLenConstraint();
						if(pathLenConstraint != null) {
							// intValue keeps only the low 32 bits, which covers any realistic path
							// length.
							certificationPathLength = pathLenConstraint.intValue();
						}
					}
				
					// A missing subjectAlternativeName extension yields a value that is not an
					// ASN1Sequence, so the list stays empty.
					ASN1Encodable subjectAlternativeName = extensions.getExtensionParsedValue(Extension.subjectAlternativeName);
					if(subjectAlternativeName instanceof ASN1Sequence) {
						ASN1Sequence subjectAlternativeNameSequence = (ASN1Sequence)subjectAlternativeName;
						Enumeration<?> elements = subjectAlternativeNameSequence.getObjects();
						while(elements.hasMoreElements()) {
							GeneralName generalName = GeneralName.getInstance(elements.nextElement());
							
							String value = null;
							// The tags are GeneralName choices: 1 rfc822Name, 2 dNSName and 6 URI
							// are strings; 7 is iPAddress and 8 is registeredID. Other choices,
							// such as directoryName, add nothing.
							if(generalName.getTagNo() == 1 || generalName.getTagNo() == 2 || generalName.getTagNo() == 6) {
								value = getStringValue(generalName.getName());
							} else if(generalName.getTagNo() == 7) {
								byte[] ipBytes = DEROctetString.getInstance(generalName.getName()).getOctets();
								try {
									value = InetAddress.getByAddress(ipBytes).getHostAddress();
								} catch(Exception e) {
								}
							} else if(generalName.getTagNo() == 8) {
								value = ASN1ObjectIdentifier.getInstance(generalName.getName()).getId();
							}
							
							if(value != null) {
								alternativeNames.add(value);
							}
						}
					}
				}
			} catch(Exception e) {
			}
		
			// issuer info
			X500Name issuerName = certificate.getIssuer();
			String issuerCountry = null;
			String issuerState = null;
			String issuerCity = null;
			String issuerOrganization = null;
			String issuerOrganizationalUnit = null;
			String issuerCommonName = null;
		
			// Issuer names follow the same first-attribute and last-wins rules as the subject loop
			// but have no uid or ip fields.
			for(RDN rdn : issuerName.getRDNs()) {
				AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
				if(RFC4519Style.c.getId().equals(attributeTypeAndValue.getType().getId())) {
					issuerCountry = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.st.getId().equals(attributeTypeAndValue.getType().getId())) {
					issuerState = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.l.getId().equals(attributeTypeAndValue.getType().getId())) {
					issuerCity = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.o.getId().equals(attributeTypeAndValue.getType().getId())) {
					issuerOrganization = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.ou.getId().equals(attributeTypeAndValue.getType().getId())) {
					issuerOrganizationalUnit = getStringValue(attributeTypeAndValue.getValue());
				} else if(RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
					issuerCommonName = getStringValue(attributeTypeAndValue.getValue());
				}
			}
		
			// The serial number is the raw BigInteger value. Validity dates are decoded by the
			// ASN.1 time objects and may throw, which is wrapped below.
			certificateInfo.setSerialNumber(certificate.getSerialNumber().getValue());
			certificateInfo.setVersion(certificate.getVersionNumber());
			certificateInfo.setValidFrom(certificate.getStartDate().getDate());
			certificateInfo.setValidUntil(certificate.getEndDate().getDate());
			certificateInfo.setCountry(country);
			certificateInfo.setState(state);
			certificateInfo.setCity(city);
			certificateInfo.setOrganization(organization);
			certificateInfo.setOrganizationUnit(organizationalUnit);
			certificateInfo.setCommonName(commonName);
			certificateInfo.setDomain(domain);
			certificateInfo.setIp(ip);
			certificateInfo.setAlternativeNames(alternativeNames);
			certificateInfo.setSignatureAlgorithm(getSignatureAlgorithmText(certificate.getSignatureAlgorithm()));
			certificateInfo.setIsUsedForSigning(signing);
			certificateInfo.setIsCa(ca);
			certificateInfo.setCertificationPathLength(certificationPathLength);
			// Each fingerprint re-encodes the certificate and hashes it. The bytes are stored as
			// hex text produced by ByteUtil.
			certificateInfo.setMd5fingerprint(ByteUtil.toHexString(getMD5Fingerprint(certificate)));
			certificateInfo.setSha1fingerprint(ByteUtil.toHexString(getSHA1Fingerprint(certificate)));
			certificateInfo.setSha256fingerprint(ByteUtil.toHexString(getSHA256Fingerprint(certificate)));
			certificateInfo.setKeySize(keySize);
			certificateInfo.setKeyAlgorithm(keyAlgorithm);
			
			certificateInfo.setIssuerCountry(issuerCountry);
			certificateInfo.setIssuerState(issuerState);
			certificateInfo.setIssuerCity(issuerCity);
			certificateInfo.setIssuerOrganization(issuerOrganization);
			certificateInfo.setIssuerOrganizationUnit(issuerOrganizationalUnit);
			certificateInfo.setIssuerCommonName(issuerCommonName);
			
			return certificateInfo;
		} catch(Exception e) {
			// Callers see a single unchecked exception type for any parse, key or hashing error.
			throw new RuntimeException("Error extracting certificate information", e);
		}
	}
	
	/**
	 * Load certificate from stream.
	 * @param inputStream Certificate stream
	 * @return Certificate
	 * @throws RuntimeException
	 */
	public static Certificate loadCertificate(InputStream inputStream) {
		try {
			// The reader closes the given stream when it is done, so the caller must not rely on
			// reading from it afterwards.
			PemObject pemObject = readPemObject(inputStream);
			// A suffix test accepts labels such as "CERTIFICATE" or "X509 CERTIFICATE" but rejects
			// "CERTIFICATE REQUEST". If no PEM block is found and the reader returns null, getType
			// throws, and that error is wrapped too.
			if(!pemObject.getType().endsWith("CERTIFICATE")) {
				throw new IOException("Invalid object type: "+pemObject.getType());
			}
			
			// The PEM body is the DER encoding that Certificate.getInstance parses; malformed
			// content throws and is wrapped below.
			return Certificate.getInstance(pemObject.getContent());
		} catch(Exception e) {
			throw new RuntimeException("Error loading certificate", e);
		}
	}
	
	/**
	 * Save certificate to stream.
	 * @param certificate Certificate
	 * @param outputStream Stream to save certificate to
	 * @throws RuntimeException
	 */
	public static void saveCertificate(Certificate certificate, OutputStream outputStream) {
		try {
			// Writes plain DER with no PEM markers. The stream is neither flushed nor closed, so
			// it stays owned by the caller.
			outputStream.write(certificate.getEncoded());
		} catch(Exception e) {
			throw new RuntimeException("Error saving certificate", e);
		}
	}
	
	/**
	 * Save certificate to stream encoded as base64.
	 * @param certificate Certificate
	 * @param outputStream Stream to save certificate to
	 * @throws RuntimeException
	 */
	public static void saveCertificateAsBase64(Certificate certificate, OutputStream outputStream) {
		try {
			String base64 = ByteUtil.toBase64String(certificate.getEncoded());
			// The CERTIFICATE label passes loadCertificate's suffix check, so this output can be
			// read back with it. The stream is left open for the caller.
			outputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes("ASCII"));
			outputStream.write(base64.getBytes("ASCII"));
			outputStream.write("\n-----END CERTIFICATE-----\n".getBytes("ASCII"));
		} catch(Exception e) {
			throw new RuntimeException("Error saving certificate", e);
		}
	}
	
	/**
	 * Get MD5 fingerprint of certificate.
	 * @param certificate Certificate
	 * @return MD5 fingerprint
	 * @throws RuntimeException
	 */
	public static byte[] getMD5Fingerprint(Certificate certificate) {
		try {
			// The hash covers the whole DER encoding, signature included, so two certificates that
			// differ only in their signature get different fingerprints.
			return HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.MD5);
		} catch(Exception e) {
			throw new RuntimeException("Error calculating certificate MD5 fingerprint", e);
		}
	}
	
	/**
	 * Get SHA1 fingerprint of certificate.
	 * @param certificate Certificate
	 * @return SHA1 fingerprint
	 * @throws RuntimeException
	 */
	public static byte[] getSHA1Fingerprint(Certificate certificate) {
		try {
			return HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
		} catch(Exception e) {
			throw new RuntimeException("Error calculating certificate SHA1 fingerprint", e);
		}
	}
	
	/**
	 * Get SHA256 fingerprint of certificate.
	 * @param certificate Certificate
	 * @return SHA256 fingerprint
	 * @throws RuntimeException
	 */
	public static byte[] getSHA256Fingerprint(Certificate certificate) {
		try {
			return HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
		} catch(Exception e) {
			throw new RuntimeException("Error calculating certificate SHA256 fingerprint", e);
		}
	}
	
	/**
	 * Check if certificate is used for signing.
	 * @param certificate Certificate
	 * @return True if certificate is used for signing
	 */
	public static boolean isUsedForSigning(Certificate certificate) {
		Extensions extensions = certificate.getTBSCertificate().getExtensions();
		if(extensions != null) {
			KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
			if(keyUsage != null) {
				// Same 0x04 test as in getCertificateInfo, but here there is no try block, so
				// errors from parsing the extensions reach the caller.
				int bits = keyUsage.getBytes()[0] & 0xFF;
				return (bits & 0x04) > 0;
			}
		}
		return false;
	}
	
	/**
	 * Get certificate key algorithm.
	 * @param certificate Certificate
	 * @return Certificate key algorithm
	 * @throws RuntimeException
	 */
	public static String getKeyAlgorithm(Certificate certificate) {
		try {
			SubjectPublicKeyInfo subjectPublicKeyInfo = certificate.getTBSCertificate().getSubjectPublicKeyInfo();
			// Parsing failures are rethrown wrapped, unlike getAlternativeNames, which swallows
			// them.
			AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(subjectPublicKeyInfo);
			if(publicKey instanceof RSAKeyParameters) {
				return "RSA";
			} else if(publicKey instanceof DSAKeyParameters) {
				return "DSA";
			} else if(publicKey instanceof ECKeyParameters) {
				return "EC";
			}
		} catch(Exception e) {
			throw new RuntimeException("Error extracting key type", e);
		}
		
		// Null means the key parsed but is not RSA, DSA or EC.
		return null;
	}
	
	/**
	 * Get alternative names inside certificate.
	 * @param certificate Certificate
	 * @return List of alternative names
	 */
	public static List<String> getAlternativeNames(Certificate certificate) {
		// The returned list is never null; with no extension, or on any parse error, it is empty
		// or holds the entries read before the error.
		List<String> alternativeNames = new LinkedList<String>();
		
		try {
			Extensions extensions = certificate.getTBSCertificate().getExtensions();
			if(extensions != null) {
				ASN1Encodable subjectAlternativeName = extensions.getExtensionParsedValue(Extension.subjectAlternativeName);
				if(subjectAlternativeName instanceof ASN1Sequence) {
					ASN1Sequence subjectAlternativeNameSequence = (ASN1Sequence)subjectAlternativeName;
					Enumeration<?> elements = subjectAlternativeNameSequence.getObjects();
					while(elements.hasMoreElements()) {
						GeneralName generalName = GeneralName.getInstance(elements.nextElement());
						
						String value = null;
						if(generalName.getTagNo() == 1 || generalName.getTagNo() == 2 || generalName.getTagNo() == 6) {
							value = getStringValue(generalName.getName());
						} else if(generalName.getTagNo() == 7) {
							byte[] ipBytes = DEROctetString.getInstance(generalName.getName()).getOctets();
							try {
								value = InetAddress.getByAddress(ipBytes).getHostAddress();
							} catch(Exception e) {
							}
						} else if(generalName.getTagNo() == 8) {
							value = ASN1ObjectIdentifier.getInstance(generalName.getName()).getId();
						}
						
						if(value != null) {
							alternativeNames.add(value);
						}
					}
				}
			}
		} catch(Exception e) {
		}
		
		// Entries keep the order of the extension sequence, and duplicates are kept.
		return alternativeNames;
	}
	
	/**
	 * Get certificate subject commonName.
	 * @param certificate Certificate
	 * @return Common name
	 */
	public static String getCommonName(Certificate certificate) {
		X500Name name = certificate.getSubject();
		// Returns the first CN found, whereas getCertificateInfo keeps the last, so the two can
		// differ when the subject has several CN entries.
		for(RDN rdn : name.getRDNs()) {
			AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
			if(RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
				return getStringValue(attributeTypeAndValue.getValue());
			}
		}

		return null;
	}
	
	/**
	 * Check certificate dates agains current system date.
	 * @param certificate Certificate
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public static void checkCertificateDate(Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException {
		// Uses the current time in the default time zone, via Calendar.
		checkCertificateDate(certificate, Calendar.getInstance().getTime());
	}
	
	/**
	 * Check certificate dates agains specified date.
	 * @param certificate Certificate
	 * @param date Date to compare with
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public static void checkCertificateDate(Certificate certificate, Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		// Both bounds count as valid: a date equal to the start or end passes, since after and
		// before are strict. The start is checked first, so an empty window reports not-yet-valid.
		if(certificate.getStartDate().getDate().after(date)) {
			throw new CertificateNotYetValidException();
		}
		if(certificate.getEndDate().getDate().before(date)) {
			throw new CertificateExpiredException();
		}
	}
	
	/**
	 * Verify certificate with parent certificate signature
	 * @param certificate Certificate
	 * @param validateWith Certificate to use public key to validate
	 * @throws CertificateException 
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws IOException 
	 */
	public static void verifyCertificate(Certificate certificate, Certificate validateWith) throws CertificateException, InvalidKeyException, SignatureException, IOException
	{
		// Only the public key of validateWith is used; its name, dates and CA flag are not
		// compared with the certificate.
		SubjectPublicKeyInfo subjectPublicKeyInfo = validateWith.getTBSCertificate().getSubjectPublicKeyInfo();
		AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(subjectPublicKeyInfo);
		verifyCertificate(certificate, publicKey);
	}
	
	/**
	 * Verify certificate with parent signature using public key
	 * @param certificate Certificate
	 * @param publicKey Public key of parent to use for validation
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws IOException
	 */
	public static void verifyCertificate(Certificate certificate, AsymmetricKeyParameter publicKey) throws CertificateException, InvalidKeyException, SignatureException, IOException
	{
		// The signature covers the DER bytes of the TBS part only, not the outer structure.
		byte[] certificateBytes = certificate.getTBSCertificate().getEncoded();
		byte[] signatureBytes = certificate.getSignature().getBytes();
		
		AlgorithmIdentifier signatureAlgorithmIdentifier = certificate.getSignatureAlgorithm();
		Digest digest = null;
		// Only RSA signatures with SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512 are accepted. MD2
		// and MD5 are rejected before the general fallback, and any other algorithm, including
		// ECDSA, also throws SignatureException.
		if(PKCSObjectIdentifiers.md2WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			throw new SignatureException("Unsupported signature algorithm");
		} else if(PKCSObjectIdentifiers.md5WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			throw new SignatureException("Unsupported signature algorithm");
		} else if(PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			digest = new SHA1Digest();
		} else if(PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			digest = new SHA256Digest();
		} else if(PKCSObjectIdentifiers.sha384WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			digest = new SHA384Digest();
		} else if(PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			digest = new SHA512Digest();
		} else if(PKCSObjectIdentifiers.sha224WithRSAEncryption.equals(signatureAlgorithmIdentifier.getAlgorithm())) {
			digest = new SHA224Digest();
		} else {
			throw new SignatureException("Unsupported sinature algorithm");
		}
		
		
		// The digest chosen above must match the one in the signature's DigestInfo. init(false,
		// ...) puts the signer in verify mode, so it needs only the public key.
		RSADigestSigner signer = new RSADigestSigner(digest);
		if(publicKey instanceof RSAKeyParameters) {
			RSAKeyParameters rsaKeyParameters = (RSAKeyParameters)publicKey;
			signer.init(false, rsaKeyParameters);
		} else {
			throw new InvalidKeyException("Public key is not of type RSA");
		}
		
		signer.update(certificateBytes, 0, certificateBytes.length);
		
		// A bad signature, for example one made with a key other than validateWith's, ends here as
		// CertificateException rather than a false return.
		if(!signer.verifySignature(signatureBytes)) {
			throw new CertificateException("Invalid signature");
		}
	}
	
	
	private static PemObject readPemObject(InputStream inputStream) throws IOException {
		PemReader pemReader = null;
		try {
			// InputStreamReader uses the platform default charset, which is fine for the ASCII
			// text of PEM. Closing the PemReader also closes the wrapped stream.
			pemReader = new PemReader(new InputStreamReader(inputStream));
			return pemReader.readPemObject();
		} finally {
			try {
				// If the constructor threw, pemReader is still null; the NullPointerException is
				// caught here, so the original exception is the one that propagates.
				pemReader.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Only PrintableString, UTF8String and IA5String are decoded. Other string types, such as
	 * BMPString or TeletexString, give null, and the matching field is then left empty.
	 */
	private static String getStringValue(ASN1Encodable asn1Encodable) {
		if(asn1Encodable instanceof DERPrintableString) {
			return ((DERPrintableString)asn1Encodable).getString();
		} else if(asn1Encodable instanceof DERUTF8String) {
			return ((DERUTF8String)asn1Encodable).getString();
		} else if(asn1Encodable instanceof DERIA5String) {
			return ((DERIA5String)asn1Encodable).getString();
		}
		
		return null;
	}
	
	/**
	 * Maps the RSA PKCS#1 identifiers to "XwithRSA" text; bare rsaEncryption maps to "RSA". Any
	 * other algorithm, such as ECDSA or DSA, returns null.
	 */
	private static String getSignatureAlgorithmText(AlgorithmIdentifier algorithmIdentifier) {
		if(PKCSObjectIdentifiers.rsaEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "RSA";
		} else if(PKCSObjectIdentifiers.md2WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "MD2withRSA";
		} else if(PKCSObjectIdentifiers.md5WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "MD5withRSA";
		} else if(PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "SHA1withRSA";
		} else if(PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "SHA256withRSA";
		} else if(PKCSObjectIdentifiers.sha384WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "SHA384withRSA";
		} else if(PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "SHA512withRSA";
		} else if(PKCSObjectIdentifiers.sha224WithRSAEncryption.equals(algorithmIdentifier.getAlgorithm())) {
			return "SHA224withRSA";
		}
		
		return null;
	}
}
