/*
 * Mutable holder for the values that describe a certificate: subject name parts, serial number,
 * alternative host names and IP address, signing and CA flags, path length, validity period,
 * public key, signing algorithm name, and the issuer's name in an IssuerData. Nothing is
 * validated, copied or initialised, so int fields start at 0, booleans at false and object fields
 * at null until a setter runs.
 */
package si.elmevo.common.certificate;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;
import java.util.Set;

public class CertificateData {

	/**
	 * A BigInteger, so serial numbers wider than a long still fit.
	 */
	private BigInteger serialNumber;
	private String country;
	private String state;
	private String city;
	private String organization;
	private String organizationUnit;
	private String commonName;
	private String domain;
	private String ipAddress;
	/**
	 * The setter stores the caller's set itself, so later changes to that set show up here.
	 */
	private Set<String> hostnames;
	private boolean usedForSigning;
	private boolean ca;
	/**
	 * Stays 0 unless it is set.
	 */
	private int certificationPathLength;
	/**
	 * Date is mutable and is held by reference, as is validUntil, so a caller that changes the
	 * Date it passed in changes this value too.
	 */
	private Date validFrom;
	private Date validUntil;
	private PublicKey publicKey;
	/**
	 * Kept as a plain name string; this class does not check it against any algorithm.
	 */
	private String signingAlgorithm;
	/**
	 * The issuer's name parts are held apart from the subject parts above; this is null until set.
	 */
	private IssuerData issuerData;

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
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

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Set<String> getHostnames() {
		return hostnames;
	}

	public void setHostnames(Set<String> hostnames) {
		this.hostnames = hostnames;
	}

	public boolean isUsedForSigning() {
		return usedForSigning;
	}

	public void setUsedForSigning(boolean usedForSigning) {
		this.usedForSigning = usedForSigning;
	}

	public boolean isCa() {
		return ca;
	}

	public void setCa(boolean ca) {
		this.ca = ca;
	}

	public int getCertificationPathLength() {
		return certificationPathLength;
	}

	public void setCertificationPathLength(int certificationPathLength) {
		this.certificationPathLength = certificationPathLength;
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

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public String getSigningAlgorithm() {
		return signingAlgorithm;
	}

	public void setSigningAlgorithm(String signingAlgorithm) {
		this.signingAlgorithm = signingAlgorithm;
	}

	public IssuerData getIssuerData() {
		return issuerData;
	}

	public void setIssuerData(IssuerData issuerData) {
		this.issuerData = issuerData;
	}

}
