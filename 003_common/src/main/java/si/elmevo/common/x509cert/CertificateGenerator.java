/*
 * Builds and signs a version 3 X.509 certificate from values set through chained with* setters,
 * each of which stores one field and returns the same generator. generate checks that the required
 * fields are present. It then assembles an X509CertInfo from the subject name, validity, public
 * key, optional key-usage extension and serial number. Finally it signs the result with the
 * issuer's private key or, for a self-signed certificate, with the subject's own. Fields stay set
 * after generate, so one instance can produce several certificates, each with a fresh random
 * serial when none was given.
 */
package si.elmevo.common.x509cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.Random;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class CertificateGenerator {

	
	/**
	 * Shared by every instance and used only to draw a serial number when none was set.
	 */
	private final static Random random = new Random();
	
	private CertificateData certificateData;
	private Date validFrom;
	private Date validUntil;
	private BigInteger serialNumber;
	/**
	 * Null and false both leave the key-usage extension out.
	 */
	private Boolean isUsedForSigning;
	private KeyPair keyPair;
	private SigningAlgorithm signingAlgorithm;
	
	/**
	 * Used only when issuerKeyPair is also set; either one alone yields a self-signed certificate.
	 */
	private CertificateData issuerCertificateData;
	private KeyPair issuerKeyPair;
	
	
	
	public CertificateGenerator withCertificateData(CertificateData certificateData) {
		
		this.certificateData = certificateData;
		return this;
	}

	
	public CertificateGenerator withValidPeriod(Date validFrom, Date validUntil) {
		
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		
		return this;
	}


	public CertificateGenerator withSerialNumber(BigInteger serialNumber) {

		this.serialNumber = serialNumber;
		
		return this;
	}


	public CertificateGenerator withIsUsedForSigning(Boolean isUsedForSigning) {

		this.isUsedForSigning = isUsedForSigning;
		
		return this;
	}


	public CertificateGenerator withKeyPair(KeyPair keyPair) {
		
		this.keyPair = keyPair;
		
		return this;
	}

	
	public CertificateGenerator withSigningAlgorithm(SigningAlgorithm signingAlgorithm) {
		
		this.signingAlgorithm = signingAlgorithm;
		
		return this;
	}


	public CertificateGenerator withIssuerCertificateData(CertificateData issuerCertificateData) {

		this.issuerCertificateData = issuerCertificateData;
		
		return this;
	}


	public CertificateGenerator withIssuerKeyPair(KeyPair issuerKeyPair) {

		this.issuerKeyPair = issuerKeyPair;
		
		return this;
	}


	/**
	 * Any failure, including a missing required field, reaches the caller as a RuntimeException
	 * wrapping the cause, because the IllegalArgumentExceptions thrown below are caught by the
	 * same handler.
	 */
	public X509CertImpl generate() {
		
		try {
			
			if (certificateData == null) {
				throw new IllegalArgumentException("CertificateData is not set");
			}
			
			if (validFrom == null) {
				throw new IllegalArgumentException("ValidFrom is not set");
			}
	
			if (validUntil == null) {
				throw new IllegalArgumentException("ValidUntil is not set");
			}
			
			if (keyPair == null) {
				throw new IllegalArgumentException("KeyPair is not set");
			}
	
			if (signingAlgorithm == null) {
				throw new IllegalArgumentException("SigningAlgorithm is not set");
			}
	
			X500Name name = new X500Name(
					certificateData.getCommonName(),         // CN
					certificateData.getOrganizationUnit(),   // OU
					certificateData.getOrganization(),       // O
					certificateData.getCity(),               // L
					certificateData.getState(),              // S
					certificateData.getCountry());           // C
			
			CertificateValidity validity = new CertificateValidity(validFrom, validUntil);
			
			// Always set on the certificate, even when it stays empty.
			CertificateExtensions someExtensions = new CertificateExtensions();
			
			if ((isUsedForSigning != null) && (isUsedForSigning == true)) {
			
				KeyUsageExtension keyUsageExtension = new KeyUsageExtension();
				// Only the certificate-signing bit is turned on; every other key-usage bit stays
				// off.
				keyUsageExtension.set(KeyUsageExtension.KEY_CERTSIGN, Boolean.TRUE);
				someExtensions.set(KeyUsageExtension.NAME, keyUsageExtension);
			}
	
			X509CertInfo certInfo = new X509CertInfo();
			certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
			
			if (serialNumber == null) {
				
				// Twenty random bytes give a value of at most 160 bits. BigInteger reads them as
				// two's complement, so a leading byte with its top bit set gives a negative
				// number, and abs makes it positive; for example, a single byte 0xFE would read as
				// -2 and become 2.
				byte[] randomBytes = new byte[20];
			    random.nextBytes(randomBytes);			    
			    BigInteger serialNumber = new BigInteger(randomBytes);
				certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(serialNumber.abs()));
			}
			else {
				certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(this.serialNumber));
			}
			
			certInfo.set(X509CertInfo.SUBJECT, name);
			certInfo.set(X509CertInfo.KEY, new CertificateX509Key(keyPair.getPublic()));
			certInfo.set(X509CertInfo.VALIDITY, validity);
			certInfo.set(X509CertInfo.EXTENSIONS, someExtensions);
	
			// The issuer branch needs both issuer values; with only one of them set, the subject
			// name is also written as the issuer.
			if ((issuerCertificateData != null) && (issuerKeyPair != null)) {			
					
				X500Name issuerName = new X500Name(
						issuerCertificateData.getCommonName(),         // CN
						issuerCertificateData.getOrganizationUnit(),   // OU
						issuerCertificateData.getOrganization(),       // O
						issuerCertificateData.getCity(),               // L
						issuerCertificateData.getState(),              // S
						issuerCertificateData.getCountry());           // C
			
				certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(signingAlgorithm.name())));
				certInfo.set(X509CertInfo.ISSUER, issuerName);
			}
			else {
				certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(signingAlgorithm.name())));
				certInfo.set(X509CertInfo.ISSUER, name);
			}
	
			X509CertImpl certificate = new X509CertImpl(certInfo);
			
			if ((issuerCertificateData != null) && (issuerKeyPair != null)) {			
				certificate.sign(issuerKeyPair.getPrivate(), signingAlgorithm.name());
				// verify throws when the public key does not match the private key just used to
				// sign, so a mismatched pair fails here instead of returning a certificate that
				// cannot be verified.
				certificate.verify(issuerKeyPair.getPublic());
			}
			else {
				certificate.sign(keyPair.getPrivate(), signingAlgorithm.name());
				certificate.verify(keyPair.getPublic());
			}
					
			return certificate;
		}
		catch (Exception ex) {
			throw new RuntimeException("Error creating certificate", ex);		
		}
	}
}
