package si.elmevo.common.certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.RandomGenerator;
import si.elmevo.common.utils.RandomUtil;
import si.elmevo.common.utils.StringUtil;

public class CertificateGenerator
{

	/**
	 * Shared by all generators. Used only for serial numbers when none is supplied.
	 */
	private static final RandomGenerator RANDOM_GENERATOR;

	private String country;
	private String state;
	private String city;
	private String organization;
	private String organizationUnit;
	private String commonName;
	private String domain;
	private String ipAddress;
	private Set<String> hostnames;
	private Date validFrom;
	private Date validUntil;
	private BigInteger serialNumber;
	private boolean isUsedForSigning = false;
	private boolean isCa = false;
	/**
	 * Values below 0 produce a CA constraint with no path length.
	 */
	private int certificationPathLength = -1;
	private PublicKey publicKey;
	private SigningAlgorithm signingAlgorithm = SigningAlgorithm.SHA256withRSA;
	private PrivateKey issuerPrivateKey;
	private IssuerData issuerData;

	/**
	 * Registers the Bouncy Castle provider once, when the class loads.
	 */
	static
	{
		Security.addProvider(new BouncyCastleProvider());
		RANDOM_GENERATOR = RandomUtil.getRandomGenerator();
	}

	/**
	 * Creates a certificate generator with supplied certificate data
	 * @param certificateData certificate data
	 * @return generator with applied certificate data
	 */
	public CertificateGenerator withCertificateData(CertificateData certificateData)
	{

		// Copies every field except the issuer private key, which must still be set separately.
		this.country = certificateData.getCountry();
		this.state = certificateData.getState();
		this.city = certificateData.getCity();
		this.organization = certificateData.getOrganization();
		this.organizationUnit = certificateData.getOrganizationUnit();
		this.commonName = certificateData.getCommonName();
		this.domain = certificateData.getDomain();
		this.ipAddress = certificateData.getIpAddress();
		// Takes the same set instance, so a later withHostnames adds to the set that
		// certificateData returned.
		this.hostnames = certificateData.getHostnames();
		this.validFrom = certificateData.getValidFrom();
		this.validUntil = certificateData.getValidUntil();
		this.serialNumber = certificateData.getSerialNumber();
		this.isUsedForSigning = certificateData.isUsedForSigning();
		this.isCa = certificateData.isCa();
		// CertificateData holds 0 both by default and for a CA read without a length limit, so 0
		// stays "no path length" here; withIsCa(isCa, 0) writes a limit of 0.
		this.certificationPathLength = certificateData.getCertificationPathLength() > 0 ? certificateData.getCertificationPathLength() : -1;
		this.publicKey = certificateData.getPublicKey();
		// Throws IllegalArgumentException if the stored name is not a SigningAlgorithm constant,
		// and NullPointerException if it is null.
		this.signingAlgorithm = SigningAlgorithm.valueOf(certificateData.getSigningAlgorithm());
		this.issuerData = certificateData.getIssuerData();

		return this;
	}

	/**
	 * Certificate country
	 * @param country country
	 * @return generator
	 */
	public CertificateGenerator withCountry(String country)
	{

		this.country = country;

		return this;
	}

	/**
	 * Certificate state
	 * @param state state
	 * @return generator
	 */
	public CertificateGenerator withState(String state)
	{

		this.state = state;

		return this;
	}

	/**
	 * Certificate city
	 * @param city city
	 * @return generator
	 */
	public CertificateGenerator withCity(String city)
	{

		this.city = city;

		return this;
	}

	/**
	 * Certificate organization
	 * @param organization organization
	 * @return generator
	 */
	public CertificateGenerator withOrganization(String organization)
	{

		this.organization = organization;

		return this;
	}

	/**
	 * Certificate organization unit
	 * @param organizationUnit organization unit
	 * @return generator
	 */
	public CertificateGenerator withOrganizationUnit(String organizationUnit)
	{

		this.organizationUnit = organizationUnit;

		return this;
	}

	/**
	 * Certificate common name
	 * @param commonName common name
	 * @return generator
	 */
	public CertificateGenerator withCommonName(String commonName)
	{

		this.commonName = commonName;

		return this;
	}

	/**
	 * Certificate domain
	 * @param domain domain
	 * @return generator
	 */
	public CertificateGenerator withDomain(String domain)
	{

		this.domain = domain;

		return this;
	}

	/**
	 * Certificate ip address
	 * @param ipAddress ip address
	 * @return generator
	 */
	public CertificateGenerator withIpAddress(String ipAddress)
	{

		this.ipAddress = ipAddress;

		return this;
	}

	/**
	 * Certificate hostnames
	 * @param hostnames hostname
	 * @return generator
	 */
	public CertificateGenerator withHostnames(Collection<String> hostnames)
	{

		// Calls accumulate: hostnames from earlier calls are kept. The LinkedHashSet keeps
		// insertion order and drops duplicates.
		if (this.hostnames == null)
		{
			this.hostnames = new LinkedHashSet<>();
		}
		this.hostnames.addAll(hostnames);

		return this;
	}

	/**
	 * Certificate hostnames
	 * @param hostnames hostname
	 * @return generator
	 */
	public CertificateGenerator withHostnames(String... hostnames)
	{

		if (this.hostnames == null)
		{
			this.hostnames = new LinkedHashSet<>();
		}
		this.hostnames.addAll(Arrays.asList(hostnames));

		return this;
	}

	/**
	 * Certificate valid period (from - until)
	 * @param validFrom valid from date
	 * @param validUntil valid until date
	 * @return generator
	 */
	public CertificateGenerator withValidPeriod(Date validFrom, Date validUntil)
	{

		this.validFrom = validFrom;
		this.validUntil = validUntil;

		return this;
	}

	/**
	 * Certificate valid period (from - until)
	 * @param validFrom valid from date
	 * @param validUntil valid until date
	 * @return generator
	 */
	public CertificateGenerator withValidPeriod(Calendar validFrom, Calendar validUntil)
	{

		this.validFrom = validFrom.getTime();
		this.validUntil = validUntil.getTime();

		return this;
	}

	/**
	 * Certificate valid period (from - until)
	 * @param validFrom valid from date
	 * @param validUntil valid until date
	 * @return generator
	 */
	public CertificateGenerator withValidPeriod(Instant validFrom, Instant validUntil)
	{

		this.validFrom = new Date(validFrom.toEpochMilli());
		this.validUntil = new Date(validUntil.toEpochMilli());

		return this;
	}

	/**
	 * Certificate serial number
	 * @param serialNumber serial number
	 * @return generator
	 */
	public CertificateGenerator withSerialNumber(BigInteger serialNumber)
	{

		this.serialNumber = serialNumber;

		return this;
	}

	/**
	 * Specifying that certificate is used for signing
	 * @param isUsedForSigning is used for signing
	 * @return generator
	 */
	public CertificateGenerator withIsUsedForSigning(boolean isUsedForSigning)
	{

		this.isUsedForSigning = isUsedForSigning;

		return this;
	}

	/**
	 * Certificate is CA
	 * @param isCa is CA
	 * @return generator
	 */
	public CertificateGenerator withIsCa(boolean isCa)
	{

		this.isCa = isCa;

		return this;
	}

	/**
	 * Certificate is CA
	 * @param isCa is CA
	 * @param certificationPathLength certification path length (number of sub certificates that can follow this certificate)
	 * @return generator
	 */
	public CertificateGenerator withIsCa(boolean isCa, int certificationPathLength)
	{

		this.isCa = isCa;
		this.certificationPathLength = certificationPathLength;

		return this;
	}

	/**
	 * Certificate public key
	 * @param publicKey public key
	 * @return generator
	 */
	public CertificateGenerator withPublicKey(PublicKey publicKey)
	{

		this.publicKey = publicKey;

		return this;
	}

	/**
	 * Certificate signing algorithm
	 * @param signingAlgorithm signing algorithm
	 * @return generator
	 */
	public CertificateGenerator withSigningAlgorithm(SigningAlgorithm signingAlgorithm)
	{

		this.signingAlgorithm = signingAlgorithm;

		return this;
	}

	/**
	 * Issuer's private key that is used for signing certificate
	 * @param issuerPrivateKey issuer private key
	 * @return generator
	 */
	public CertificateGenerator withIssuerPrivateKey(PrivateKey issuerPrivateKey)
	{

		this.issuerPrivateKey = issuerPrivateKey;

		return this;
	}

	/**
	 * Certificate issuer information. If that value is not set generator will
	 * use certificate info to generate issuer data.
	 * @param issuerData issuer data
	 * @return generator
	 */
	public CertificateGenerator withIssuerData(IssuerData issuerData)
	{

		this.issuerData = issuerData;

		return this;
	}

	/**
	 * Generates certificate with supplied properties
	 */
	public Certificate generate()
	{
		// Required fields are checked in this order, and the first missing one is reported.
		// Domain, IP address, hostnames, serial number and issuer data are optional.
		if (StringUtil.isEmpty(country))
		{
			throw new CertificateGenerationException("Country is not set");
		}
		if (StringUtil.isEmpty(state))
		{
			throw new CertificateGenerationException("State is not set");
		}
		if (StringUtil.isEmpty(city))
		{
			throw new CertificateGenerationException("City is not set");
		}
		if (StringUtil.isEmpty(organization))
		{
			throw new CertificateGenerationException("Organization is not set");
		}
		if (StringUtil.isEmpty(organizationUnit))
		{
			throw new CertificateGenerationException("Organization unit is not set");
		}
		if (StringUtil.isEmpty(commonName))
		{
			throw new CertificateGenerationException("Common name is not set");
		}
		if (validFrom == null)
		{
			throw new CertificateGenerationException("ValidFrom is not set");
		}
		if (validUntil == null)
		{
			throw new CertificateGenerationException("ValidUntil is not set");
		}
		if (publicKey == null)
		{
			throw new CertificateGenerationException("Public key is not set");
		}
		if (signingAlgorithm == null)
		{
			throw new CertificateGenerationException("SigningAlgorithm is not set");
		}
		if (issuerPrivateKey == null)
		{
			throw new CertificateGenerationException("Issuer private key key is not set");
		}

		try
		{
			X500NameBuilder subjectBuilder = new X500NameBuilder();
			// The subject name is built in the fixed order C, ST, L, O, OU, CN, then the optional
			// entries.
			subjectBuilder.addRDN(new ASN1ObjectIdentifier(RFC4519Style.c.getId()), country)
					.addRDN(new ASN1ObjectIdentifier(RFC4519Style.st.getId()), state)
					.addRDN(new ASN1ObjectIdentifier(RFC4519Style.l.getId()), city)
					.addRDN(new ASN1ObjectIdentifier(RFC4519Style.o.getId()), organization)
					.addRDN(new ASN1ObjectIdentifier(RFC4519Style.ou.getId()), organizationUnit)
					.addRDN(new ASN1ObjectIdentifier(RFC4519Style.cn.getId()), commonName);
			if (StringUtil.isNotEmpty(domain))
			{
				subjectBuilder.addRDN(new ASN1ObjectIdentifier(RFC4519Style.uid.getId()), domain);
			}
			if (StringUtil.isNotEmpty(ipAddress))
			{
				subjectBuilder.addRDN(new ASN1ObjectIdentifier("1.3.6.1.4.1.42.2.11.2.1"), ipAddress);
			}

			X500Name subject = subjectBuilder.build();

			BigInteger sn;
			if (this.serialNumber == null)
			{
				// A 20-byte value read as signed two's complement can be negative, so abs() makes
				// it non-negative. For example, a first byte of 0xFF gives a negative number, and
				// abs() flips it positive.
				byte[] randomBytes = RANDOM_GENERATOR.generateByteArray(20);
				BigInteger serialNumber = new BigInteger(randomBytes);
				sn = serialNumber.abs();
			}
			else
			{
				sn = this.serialNumber;
			}

			SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

			X500Name issuer;

			if (issuerData != null)
			{
				X500NameBuilder issuerBuilder = new X500NameBuilder();
				issuerBuilder.addRDN(new ASN1ObjectIdentifier(RFC4519Style.c.getId()), issuerData.getCountry())
						.addRDN(new ASN1ObjectIdentifier(RFC4519Style.st.getId()), issuerData.getState())
						.addRDN(new ASN1ObjectIdentifier(RFC4519Style.l.getId()), issuerData.getCity())
						.addRDN(new ASN1ObjectIdentifier(RFC4519Style.o.getId()), issuerData.getOrganization())
						.addRDN(new ASN1ObjectIdentifier(RFC4519Style.ou.getId()), issuerData.getOrganizationUnit())
						.addRDN(new ASN1ObjectIdentifier(RFC4519Style.cn.getId()), issuerData.getCommonName());
				issuer = issuerBuilder.build();
			}
			else
			{
				// Without issuer data, issuer equals subject, so the certificate names itself as
				// issuer.
				issuer = subject;
			}

			X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(issuer, sn, validFrom, validUntil, subject, subjectPublicKeyInfo);

			if (CollectionUtil.isNotEmpty(hostnames))
			{
				GeneralName[] generalNames = new GeneralName[hostnames.size()];
				int n = 0;
				for (String hostname : hostnames)
				{
					generalNames[n++] = new GeneralName(GeneralName.dNSName, hostname);
				}
				// Every hostname goes in as a DNS name, and the extension is marked critical.
				certificateBuilder.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(generalNames));
			}
			if (isUsedForSigning)
			{
				// Key usage and basic constraints are added only for signing certificates. Setting
				// isCa without isUsedForSigning adds neither.
				certificateBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
				if (isCa)
				{
					if (certificationPathLength >= 0)
					{
						certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(certificationPathLength));
					}
					else
					{
						certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
					}
				}
			}

			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signingAlgorithm.getValue());
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

			// The signer is built for RSA, so the issuer key must convert to an RSA key parameter.
			ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(KeyUtil.convertToAsymmetricKeyParameter(issuerPrivateKey));

			X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);

			return CertificateUtil.loadCertificate(certificateHolder.getEncoded());
		}
		catch (Exception e)
		{
			// Any build or encoding failure is rethrown wrapped, with the cause kept.
			throw new CertificateGenerationException("Error generating certificate", e);
		}
	}

}
