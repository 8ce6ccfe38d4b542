/*
 * Converts X.509 certificates between the JCA Certificate, the Bouncy Castle ASN.1 Certificate and
 * the TLS certificate forms by passing each one's encoded bytes to a parser. It also reads
 * certificates from PEM or DER bytes and writes them as DER or as PEM text. Most queries work on
 * the ASN.1 form, so the JCA and TLS overloads convert first and then delegate. getCertificateData
 * gathers subject, issuer, alternative names, key usage, basic constraints, validity, public key
 * and signature algorithm into one CertificateData, relying on getStringValue and
 * getSignatureAlgorithmText for text fields. verifyCertificate checks RSA signatures over the TBS
 * part against an issuer certificate or a raw public key, and the class keeps no state.
 */
package si.elmevo.common.certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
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
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.StreamUtil;
import si.elmevo.common.utils.StringUtil;

public final class CertificateUtil {
	
	/**
	 * Private so the class of static helpers cannot be instantiated.
	 */
	private CertificateUtil() {
	}
	
	/**
	 * Re-parses the JCA certificate's encoding into the ASN.1 form so that all three overloads
	 * share one extraction path.
	 */
	public static CertificateData getCertificateData(Certificate certificate) throws CertificateEncodingException, IOException {
		return getCertificateData(convertToX509Certificate(certificate));
	}

	public static CertificateData getCertificateData(TlsCertificate certificate) throws IOException {
		return getCertificateData(convertToX509Certificate(certificate));
	}
	
	/**
	 * Builds a CertificateData in one pass. Only the first attribute of each RDN is examined, and
	 * when a type appears in several RDNs the last one wins because each match calls the setter
	 * again. Values in string types that getStringValue does not handle end up as null.
	 */
	public static CertificateData getCertificateData(org.bouncycastle.asn1.x509.Certificate certificate) {
        CertificateData certificateData = new CertificateData();
        certificateData.setSerialNumber(certificate.getSerialNumber().getValue());
        X500Name subject = certificate.getSubject();
        for (RDN rdn : subject.getRDNs()) {
            AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
            if (RFC4519Style.c.getId().equals(attributeTypeAndValue.getType().getId())) {
                certificateData.setCountry(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.st.getId().equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setState(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.l.getId().equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setCity(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.o.getId().equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setOrganization(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.ou.getId().equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setOrganizationUnit(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setCommonName(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.uid.getId().equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setDomain(getStringValue(attributeTypeAndValue.getValue()));
            } else if ("1.3.6.1.4.1.42.2.11.2.1".equals(attributeTypeAndValue.getType().getId())) {
            	certificateData.setIpAddress(getStringValue(attributeTypeAndValue.getValue()));
            }
        }
        
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        // Hostnames, the signing flag and the CA fields are set only when the certificate has an
        // extensions block; without one they keep whatever defaults CertificateData has.
        if (extensions != null) {
            // add hostnames
            certificateData.setHostnames(new LinkedHashSet<String>());
        	ASN1Encodable subjectAlternativeName = extensions.getExtensionParsedValue(Extension.subjectAlternativeName);
            // A missing or non-sequence alternative-name extension leaves the new hostname set
            // empty.
            if (subjectAlternativeName instanceof ASN1Sequence subjectAlternativeNameSequence) {
                Enumeration<?> en = subjectAlternativeNameSequence.getObjects();
    	        while (en.hasMoreElements()) {
    	        	GeneralName generalName = GeneralName.getInstance(en.nextElement());
                    String value = null;
                    // DNS, e-mail and URI names are IA5 strings, which getStringValue returns as
                    // text.
                    if (generalName.getTagNo() == GeneralName.dNSName || generalName.getTagNo() == GeneralName.rfc822Name || generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        value = getStringValue(generalName.getName());
                        
                    } else if (generalName.getTagNo() == GeneralName.iPAddress) {
                		byte[] ipBytes = DEROctetString.getInstance(generalName.getName()).getOctets();
                		try {
                			value = InetAddress.getByAddress(ipBytes).getHostAddress();
                		} catch (Exception ignore) {}
                		
                	} else if (generalName.getTagNo() == GeneralName.registeredID) {
                		// Registered IDs are kept in dotted identifier form.
                		value = ASN1ObjectIdentifier.getInstance(generalName.getName()).getId();
                	} 
                    
    	        	// Null or empty values are dropped, so other name kinds such as directory
    	        	// names, which leave value null, never reach the set.
    	        	if (StringUtil.isNotEmpty(value)) {
    	        		certificateData.getHostnames().add(value);
    	        	}
    	        }
            }

            // add usedForSigning
            KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
            if (keyUsage != null) {
            	// keyCertSign is bit value 4 within the first byte of the key-usage bit string, so
            	// only that byte is read; for example 0x86 & 4 = 4 sets the flag to true.
            	int bits = keyUsage.getBytes()[0] & 0xff;
            	certificateData.setUsedForSigning((bits & KeyUsage.keyCertSign) > 0);
            }

            // add isCa
            BasicConstraints basicConstraints = BasicConstraints.fromExtensions(extensions);
            if (basicConstraints != null) {
            	certificateData.setCa(basicConstraints.isCA());
            	// The path length is optional even for CAs, so it is copied only when present.
            	if (basicConstraints.getPathLenConstraint() != null) {
            		certificateData.setCertificationPathLength(basicConstraints.getPathLenConstraint().intValue());
            	}
            }

        }
        
        certificateData.setValidFrom(certificate.getStartDate().getDate());
        certificateData.setValidUntil(certificate.getEndDate().getDate());
        
        // add public key
        try {
			// An unreadable key leaves the public key unset instead of failing the whole
			// extraction.
			certificateData.setPublicKey(KeyUtil.loadPublicKey(certificate.getSubjectPublicKeyInfo().getEncoded()));
		} catch (IOException ignore) {}

        // Null when the identifier is not one of the RSA ones that getSignatureAlgorithmText
        // knows.
        certificateData.setSigningAlgorithm(getSignatureAlgorithmText(certificate.getSignatureAlgorithm()));
        
        // The issuer name is read with the same first-attribute rule as the subject, but only
        // country, state, city, organization, unit and common name are kept.
        IssuerData issuerData = new IssuerData();
        X500Name issuer = certificate.getIssuer();
        for (RDN rdn : issuer.getRDNs()) {
            AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
            if (RFC4519Style.c.getId().equals(attributeTypeAndValue.getType().getId())) {
            	issuerData.setCountry(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.st.getId().equals(attributeTypeAndValue.getType().getId())) {
            	issuerData.setState(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.l.getId().equals(attributeTypeAndValue.getType().getId())) {
            	issuerData.setCity(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.o.getId().equals(attributeTypeAndValue.getType().getId())) {
            	issuerData.setOrganization(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.ou.getId().equals(attributeTypeAndValue.getType().getId())) {
            	issuerData.setOrganizationUnit(getStringValue(attributeTypeAndValue.getValue()));
            } else if (RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
            	issuerData.setCommonName(getStringValue(attributeTypeAndValue.getValue()));
            }
        }
        certificateData.setIssuerData(issuerData);
        
		return certificateData;
	}

	/**
	 * Parses the bytes through the JCA X.509 factory, which accepts both DER and PEM text, and
	 * returns the platform Certificate type.
	 */
	public static Certificate loadCertificate(byte[] data) throws CertificateException {
		return loadCertificate(new ByteArrayInputStream(data));
	}
	
	/**
	 * Reads one certificate from the stream and leaves the stream open for the caller.
	 */
	public static Certificate loadCertificate(InputStream inputStream) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		return certificateFactory.generateCertificate(inputStream);
	}

	/**
	 * Tries PEM first; readPemObject returns null when the text has no BEGIN line, and the bytes
	 * are then taken as DER. A PEM block whose type ends in CERTIFICATE, such as CERTIFICATE or
	 * X509 CERTIFICATE, is decoded, while any other type, for example PRIVATE KEY, raises
	 * IOException.
	 */
	public static org.bouncycastle.asn1.x509.Certificate loadX509Certificate(byte[] data) throws IOException {
		PemObject pemObject = readPemObject(new ByteArrayInputStream(data));
		if (pemObject == null) {
			return org.bouncycastle.asn1.x509.Certificate.getInstance(data);
		}
		if (pemObject.getType().endsWith("CERTIFICATE")) {
			return org.bouncycastle.asn1.x509.Certificate.getInstance(pemObject.getContent());
		}
		throw new IOException("Invalid object type: " + pemObject.getType());
	}
    
    /**
     * Returns only the first PEM object in the stream. Closing the reader in the finally block
     * also closes the underlying stream.
     */
    public static PemObject readPemObject(InputStream inputStream) throws IOException {
    	PemReader pemReader = null;
		try {
	    	pemReader = new PemReader(new InputStreamReader(inputStream));
			return pemReader.readPemObject();
		} finally {
			try {
				pemReader.close();
			} catch (Exception ignore) {}
		}
	}

	/**
	 * Reads the whole stream into memory first, because both the PEM attempt and the DER fallback
	 * need the full byte array.
	 */
	public static org.bouncycastle.asn1.x509.Certificate loadX509Certificate(InputStream inputStream) throws IOException {
		return loadX509Certificate(StreamUtil.readData(inputStream));
	}

	/**
	 * Writes the raw DER bytes; the stream is neither flushed nor closed.
	 */
	public static void saveCertificate(Certificate certificate, OutputStream outputStream) throws IOException, CertificateEncodingException {
		outputStream.write(certificate.getEncoded());
	}

	public static void saveX509Certificate(org.bouncycastle.asn1.x509.Certificate certificate, OutputStream outputStream) throws IOException {
		outputStream.write(certificate.getEncoded());
	}

	/**
	 * Writes a PEM block, with BEGIN and END CERTIFICATE lines around the Base64 of the DER
	 * encoding. Any failure is rethrown unchecked, unlike saveCertificate, which declares checked
	 * exceptions.
	 */
	public static void saveCertificateAsBase64(Certificate certificate, OutputStream outputStream) {
		try {
			String base64 = ByteUtil.toBase64String(certificate.getEncoded());
			outputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes("ASCII"));
			outputStream.write(base64.getBytes("ASCII"));
			outputStream.write("\n-----END CERTIFICATE-----\n".getBytes("ASCII"));
		} catch (Exception e) {
			throw new RuntimeException("Error saving certificate", e);
		}
	}

	/**
	 * Produces the same PEM output as saveCertificateAsBase64, for the ASN.1 certificate form.
	 */
	public static void saveX509CertificateAsBase64(org.bouncycastle.asn1.x509.Certificate certificate, OutputStream outputStream) {
		try {
			String base64 = ByteUtil.toBase64String(certificate.getEncoded());
			outputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes("ASCII"));
			outputStream.write(base64.getBytes("ASCII"));
			outputStream.write("\n-----END CERTIFICATE-----\n".getBytes("ASCII"));
		} catch (Exception e) {
			throw new RuntimeException("Error saving certificate", e);
		}
	}

	/**
	 * Converts by round-tripping through the DER encoding, so the result is a separate object
	 * parsed by the JCA factory.
	 */
	public static Certificate convertToCertificate(org.bouncycastle.asn1.x509.Certificate certificate) throws CertificateException, IOException {
		return loadCertificate(certificate.getEncoded());
	}

	public static org.bouncycastle.asn1.x509.Certificate convertToX509Certificate(Certificate certificate) throws CertificateEncodingException, IOException {
		return loadX509Certificate(certificate.getEncoded());
	}

	public static org.bouncycastle.asn1.x509.Certificate convertToX509Certificate(TlsCertificate tlsCertificate) throws IOException {
		return loadX509Certificate(tlsCertificate.getEncoded());
	}

	public static TlsCertificate convertToTlsCertificate(Certificate certificate) throws IOException, CertificateEncodingException {
    	// A new BcTlsCrypto with its own SecureRandom is created on each call.
    	return new BcTlsCertificate(new BcTlsCrypto(new SecureRandom()), certificate.getEncoded());
	}

	/**
	 * Returns the first common name in RDN order, or null when there is none or its string type is
	 * not one that getStringValue handles.
	 */
	public static String getCommonName(org.bouncycastle.asn1.x509.Certificate certificate) {
        X500Name subject = certificate.getSubject();
        for (RDN rdn : subject.getRDNs()) {
            AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
            if (RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
            	return getStringValue(attributeTypeAndValue.getValue());
            }
        }
        return null;
	}

	/**
	 * Runs the same search as getCommonName, over the issuer name instead of the subject.
	 */
	public static String getIssuerCommonName(org.bouncycastle.asn1.x509.Certificate certificate) {
        X500Name issuer = certificate.getIssuer();
        for (RDN rdn : issuer.getRDNs()) {
            AttributeTypeAndValue attributeTypeAndValue = rdn.getFirst();
            if (RFC4519Style.cn.getId().equals(attributeTypeAndValue.getType().getId())) {
            	return getStringValue(attributeTypeAndValue.getValue());
            }
        }
        return null;
	}

	/**
	 * True only when a key-usage extension exists and sets keyCertSign; a certificate with no
	 * extensions or no key usage gives false.
	 */
	public static boolean isUsedForSigning(org.bouncycastle.asn1.x509.Certificate certificate) {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        if (extensions != null) {
	        KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
	        if (keyUsage != null) {
	        	int bits = keyUsage.getBytes()[0] & 0xff;
	        	return (bits & KeyUsage.keyCertSign) > 0;
	        }
        }
		return false;
	}

	/**
	 * Returns false when basic constraints are absent, the same as an encoded non-CA.
	 */
	public static boolean isCa(org.bouncycastle.asn1.x509.Certificate certificate) {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        if (extensions != null) {
	        BasicConstraints basicConstraints = BasicConstraints.fromExtensions(extensions);
	        if (basicConstraints != null) {
	        	return basicConstraints.isCA();
	        }
        }
		return false;
	}

	/**
	 * Null means no limit was encoded, because either basic constraints or its path length field
	 * is missing.
	 */
	public static Integer getPathLenConstraint(org.bouncycastle.asn1.x509.Certificate certificate) {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        if (extensions != null) {
	        BasicConstraints basicConstraints = BasicConstraints.fromExtensions(extensions);
	        if (basicConstraints != null) {
	        	if (basicConstraints.getPathLenConstraint() != null) {
	        		return basicConstraints.getPathLenConstraint().intValue();
	        	}
	        }
        }
		return null;
	}

	/**
	 * Checks against the current system time.
	 */
	public static void checkCertificateDate(org.bouncycastle.asn1.x509.Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException {
		checkCertificateDate(certificate, Calendar.getInstance().getTime());
	}

	/**
	 * Both bounds are inclusive, so a date equal to the start or end time passes. Not-yet-valid is
	 * checked first, so a certificate whose start lies after both the date and its own end reports
	 * that instead of expiry.
	 */
	public static void checkCertificateDate(org.bouncycastle.asn1.x509.Certificate certificate, Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		if (certificate.getStartDate().getDate().after(date)) {
			throw new CertificateNotYetValidException();
		}
		if (certificate.getEndDate().getDate().before(date)) {
			throw new CertificateExpiredException();
		}
	}

	/**
	 * Uses the subject public key of validateWith as the verifying key; no name matching or CA
	 * check is made between the two certificates.
	 */
	public static void verifyCertificate(org.bouncycastle.asn1.x509.Certificate certificate, org.bouncycastle.asn1.x509.Certificate validateWith) throws CertificateException, InvalidKeyException, SignatureException, IOException {
		SubjectPublicKeyInfo subjectPublicKeyInfo = validateWith.getTBSCertificate().getSubjectPublicKeyInfo();
		AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(subjectPublicKeyInfo);
		verifyCertificate(certificate, publicKey);
	}
	
	/**
	 * The signature covers the DER encoding of the TBS part. It is hashed with the digest chosen
	 * from the outer signature algorithm and checked as an RSA signature by RSADigestSigner.
	 */
	public static void verifyCertificate(org.bouncycastle.asn1.x509.Certificate certificate, AsymmetricKeyParameter publicKey) throws CertificateException, InvalidKeyException, SignatureException, IOException {
		byte[] certificateBytes = certificate.getTBSCertificate().getEncoded();
		byte[] signatureBytes = certificate.getSignature().getBytes();
		AlgorithmIdentifier signatureAlgorithmIdentifier = certificate.getSignatureAlgorithm();

		Digest digest;
		// Only the five SHA-based RSA identifiers are accepted; the MD2 and MD5 identifiers that
		// getSignatureAlgorithmText names fall to the unsupported branch.
		if ("1.2.840.113549.1.1.5".equals(signatureAlgorithmIdentifier.getAlgorithm().getId())) {
			digest = new SHA1Digest();
			
		} else if ("1.2.840.113549.1.1.11".equals(signatureAlgorithmIdentifier.getAlgorithm().getId())) {
			digest = new SHA256Digest();

		} else if ("1.2.840.113549.1.1.12".equals(signatureAlgorithmIdentifier.getAlgorithm().getId())) {
			digest = new SHA384Digest();

		} else if ("1.2.840.113549.1.1.13".equals(signatureAlgorithmIdentifier.getAlgorithm().getId())) {
			digest = new SHA512Digest();

		} else if ("1.2.840.113549.1.1.14".equals(signatureAlgorithmIdentifier.getAlgorithm().getId())) {
			digest = new SHA224Digest();

		} else {
			// The algorithm is checked before the key type, so a non-RSA key with an unknown
			// algorithm gets SignatureException rather than InvalidKeyException.
			throw new SignatureException("Unsupported signature algorithm");
		}

		RSADigestSigner signer = new RSADigestSigner(digest);

		if (publicKey instanceof RSAKeyParameters rsaKeyParameters) {
			// false puts the signer in verification mode.
			signer.init(false, rsaKeyParameters);
			signer.update(certificateBytes, 0, certificateBytes.length);
			// A mismatch is reported as CertificateException, which callers can tell apart from
			// the SignatureException and InvalidKeyException used for unsupported inputs.
			if (!signer.verifySignature(signatureBytes)) {
				throw new CertificateException("Invalid signature");
			}
			
		} else {
			throw new InvalidKeyException("Public key is not of type RSA");
		}
	}
	
	/**
	 * Handles the three string types read from names and alternative names. Any other type, such
	 * as a BMP or teletex string, or a null input, yields null.
	 */
	public static String getStringValue(ASN1Encodable asn1Encodable) {
		if (asn1Encodable instanceof DERPrintableString) {
			return ((DERPrintableString) asn1Encodable).getString();
		} else if (asn1Encodable instanceof DERUTF8String) {
			return ((DERUTF8String) asn1Encodable).getString();
		} else if (asn1Encodable instanceof DERIA5String) {
			return ((DERIA5String) asn1Encodable).getString();
		}
		return null;
	}
	
	/**
	 * Maps RSA signature algorithm identifiers to JCA-style names. Anything else, including DSA or
	 * ECDSA identifiers, returns null.
	 */
	public static String getSignatureAlgorithmText(AlgorithmIdentifier algorithmIdentifier) {
		if ("1.2.840.113549.1.1.1".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "RSA";
			
		} else if ("1.2.840.113549.1.1.2".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "MD2withRSA";
		
		} else if ("1.2.840.113549.1.1.4".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "MD5withRSA";

		} else if ("1.2.840.113549.1.1.5".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "SHA1withRSA";
			
		} else if ("1.2.840.113549.1.1.11".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "SHA256withRSA";

		} else if ("1.2.840.113549.1.1.12".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "SHA384withRSA";

		} else if ("1.2.840.113549.1.1.13".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "SHA512withRSA";

		} else if ("1.2.840.113549.1.1.14".equals(algorithmIdentifier.getAlgorithm().getId())) {
			return "SHA224withRSA";
		}
		return null;
	}
	
	/**
	 * Collects subject alternative names with the same per-tag rules as getCertificateData, but
	 * keeps empty strings and duplicates, in certificate order. Any exception stops collection
	 * silently and returns the names gathered so far.
	 */
	public static List<String> getAlternativeNames(org.bouncycastle.asn1.x509.Certificate certificate) {
		List<String> alternativeNames = new LinkedList<>();
		try {
	        Extensions extensions = certificate.getTBSCertificate().getExtensions();
	        if (extensions != null) {
	        	ASN1Encodable subjectAlternativeName = extensions.getExtensionParsedValue(Extension.subjectAlternativeName);
	            if (subjectAlternativeName instanceof ASN1Sequence subjectAlternativeNameSequence) {
	                Enumeration<?> en = subjectAlternativeNameSequence.getObjects();
	    	        while (en.hasMoreElements()) {
	    	        	GeneralName generalName = GeneralName.getInstance(en.nextElement());
	                    String value = null;
	                    if (generalName.getTagNo() == GeneralName.dNSName || generalName.getTagNo() == GeneralName.rfc822Name || generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
	                        value = getStringValue(generalName.getName());
	                        
	                    } else if (generalName.getTagNo() == GeneralName.iPAddress) {
	                		byte[] ipBytes = DEROctetString.getInstance(generalName.getName()).getOctets();
	                		try {
	                			value = InetAddress.getByAddress(ipBytes).getHostAddress();
	                		} catch (Exception ignore) {}
	                		
	                	} else if (generalName.getTagNo() == GeneralName.registeredID) {
	                		value = ASN1ObjectIdentifier.getInstance(generalName.getName()).getId();
	                	} 
	                    
	    	        	if (value != null) {
	    	        		alternativeNames.add(value);
	    	        	}
	    	        }
	            }
	        }
		} catch (Exception ignore) {}
        return alternativeNames;
	}

}
