package si.elmevo.common.x509cert;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

/**
 * Flattened contents of a certificate (see CertificateUtil and BcCertificateUtil getCertificateInfo).
 */
public class CertificateInformation {

	private BigInteger serialNumber;
	private int version;
	private Date validFrom;
	private Date validUntil;
	private String country;
	private String state;
	private String city;
	private String organization;
	private String organizationUnit;
	private String commonName;
	private String domain;
	private String ip;
	private List<String> alternativeNames;
	private String signatureAlgorithm;
	private boolean isUsedForSigning;
	private boolean isCa;
	private int certificationPathLength;
	private String md5fingerprint;
	private String sha1fingerprint;
	private String sha256fingerprint;
	private int keySize;
	private String keyAlgorithm;
	private String issuerCountry;
	private String issuerState;
	private String issuerCity;
	private String issuerOrganization;
	private String issuerOrganizationUnit;
	private String issuerCommonName;

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public List<String> getAlternativeNames() {
		return alternativeNames;
	}

	public void setAlternativeNames(List<String> alternativeNames) {
		this.alternativeNames = alternativeNames;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public boolean getIsUsedForSigning() {
		return isUsedForSigning;
	}

	public void setIsUsedForSigning(boolean isUsedForSigning) {
		this.isUsedForSigning = isUsedForSigning;
	}

	public boolean getIsCa() {
		return isCa;
	}

	public void setIsCa(boolean isCa) {
		this.isCa = isCa;
	}

	public int getCertificationPathLength() {
		return certificationPathLength;
	}

	public void setCertificationPathLength(int certificationPathLength) {
		this.certificationPathLength = certificationPathLength;
	}

	public String getMd5fingerprint() {
		return md5fingerprint;
	}

	public void setMd5fingerprint(String md5fingerprint) {
		this.md5fingerprint = md5fingerprint;
	}

	public String getSha1fingerprint() {
		return sha1fingerprint;
	}

	public void setSha1fingerprint(String sha1fingerprint) {
		this.sha1fingerprint = sha1fingerprint;
	}

	public String getSha256fingerprint() {
		return sha256fingerprint;
	}

	public void setSha256fingerprint(String sha256fingerprint) {
		this.sha256fingerprint = sha256fingerprint;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public String getIssuerCountry() {
		return issuerCountry;
	}

	public void setIssuerCountry(String issuerCountry) {
		this.issuerCountry = issuerCountry;
	}

	public String getIssuerState() {
		return issuerState;
	}

	public void setIssuerState(String issuerState) {
		this.issuerState = issuerState;
	}

	public String getIssuerCity() {
		return issuerCity;
	}

	public void setIssuerCity(String issuerCity) {
		this.issuerCity = issuerCity;
	}

	public String getIssuerOrganization() {
		return issuerOrganization;
	}

	public void setIssuerOrganization(String issuerOrganization) {
		this.issuerOrganization = issuerOrganization;
	}

	public String getIssuerOrganizationUnit() {
		return issuerOrganizationUnit;
	}

	public void setIssuerOrganizationUnit(String issuerOrganizationUnit) {
		this.issuerOrganizationUnit = issuerOrganizationUnit;
	}

	public String getIssuerCommonName() {
		return issuerCommonName;
	}

	public void setIssuerCommonName(String issuerCommonName) {
		this.issuerCommonName = issuerCommonName;
	}
}
