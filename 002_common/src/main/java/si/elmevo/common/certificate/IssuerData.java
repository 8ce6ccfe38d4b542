/*
 * Mutable holder for a certificate issuer's name, made of the same six name parts that
 * CertificateData holds for its subject. With only the default constructor, every field starts
 * null and is filled only through its setter; nothing is validated or copied.
 */
package si.elmevo.common.certificate;

public class IssuerData {

	private String country;
	private String state;
	private String city;
	private String organization;
	private String organizationUnit;
	private String commonName;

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

}
