/*
 * Validates a certificate chain ordered from leaf upward, set up by with* methods that each store
 * an option and return this. Inputs of several types are turned into Bouncy Castle Certificate
 * objects by convertCertificate, which drops nulls and entries that fail to convert. check tests
 * dates and revocation, then each adjacent pair, then anchors the top certificate to a CA matched
 * by issuer common name. It tries the shared cache, then the repository, then the explicit list,
 * and records each successful CA in the cache. isValid turns check into a boolean.
 */
package si.elmevo.common.certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.tls.RevokedCertificateChecker;
import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.StringUtil;

public class CertificateChainVerifier {
  private static final Logger LOGGER = LoggerFactory.getLogger(CertificateChainVerifier.class);

  /**
   * Used only in checkCa, and only for a chain of exactly one certificate.
   */
  private boolean allowSelfSign = false;

  private boolean checkDate = true;
  private boolean checkSigningFlag = true;
  private boolean checkCaSignature = true;

  /**
   * The default date is taken when the verifier is created, not when check runs.
   */
  private Date[] dates = new Date[]{Calendar.getInstance().getTime()};

  /**
   * Kept in the order given, so callers must pass the leaf first and each issuer after the
   * certificate it signs.
   */
  private List<Certificate> certificateChain;
  private RevokedCertificateChecker revokedCertificateChecker = null;
  private List<Certificate> certificateAuthorities = new LinkedList<>();
  private CertificateRepository certificateRepository;
  /**
   * Map from CA common name to CAs that have passed checkCa. check locks the map object for each
   * access, so other code sharing it should lock the same object.
   */
  private Map<String, List<Certificate>> certificateAuthorityCache = null;
  private CertificateDataCache certificateDataCache;

  public CertificateChainVerifier withAllowSelfSign(boolean allowSelfSign) {
    this.allowSelfSign = allowSelfSign;
    return this;
  }

  public CertificateChainVerifier withCheckDate(boolean checkDate) {
    this.checkDate = checkDate;
    return this;
  }

  public CertificateChainVerifier withCheckSigningFlag(boolean checkSigningFlag) {
    this.checkSigningFlag = checkSigningFlag;
    return this;
  }

  public CertificateChainVerifier withCheckCaSignature(boolean checkCaSignature) {
    this.checkCaSignature = checkCaSignature;
    return this;
  }

  public CertificateChainVerifier withDates(Date[] dates) {
    this.dates = dates;
    return this;
  }

  public CertificateChainVerifier withDates(List<Date> dates) {
    this.dates = dates.toArray(new Date[dates.size()]);
    return this;
  }

  public CertificateChainVerifier withDate(Date date) {
    this.dates = new Date[]{date};
    return this;
  }

  public CertificateChainVerifier withCalendars(Calendar[] dates) {
    this.dates = new Date[dates.length];
    for (int i = 0; i < dates.length; i++) {
      this.dates[i] = dates[i].getTime();
    }
    return this;
  }

  public CertificateChainVerifier withCalendars(List<Calendar> dates) {
    return this.withCalendars(dates.toArray(new Calendar[dates.size()]));
  }

  public CertificateChainVerifier withCalendar(Calendar date) {
    this.dates = new Date[]{date.getTime()};
    return this;
  }

  public CertificateChainVerifier withCertificates(Collection<?> certificates) {
    // Replaces any earlier chain. Nulls and entries that fail conversion are left out, which can
    // shorten the chain.
    this.certificateChain = new LinkedList<>();
    for (Object cert : certificates) {
      if (cert == null) continue;
      Certificate certificate = this.convertCertificate(cert);
      if (certificate != null) this.certificateChain.add(certificate);
    }
    return this;
  }

  public CertificateChainVerifier withCertificate(Object ... certificate) {
    this.certificateChain = new LinkedList<>();
    for (Object cert : certificate) {
      if (cert == null) continue;
      Certificate c = this.convertCertificate(cert);
      if (c != null) this.certificateChain.add(c);
    }
    return this;
  }

  public CertificateChainVerifier withRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
    this.revokedCertificateChecker = revokedCertificateChecker;
    return this;
  }

  public CertificateChainVerifier withCertificateAuthorities(Collection<?> certificateAuthorities) {
    // Replaces the default empty list; nulls and entries that fail conversion are left out.
    this.certificateAuthorities = new LinkedList<>();
    for (Object cert : certificateAuthorities) {
      if (cert == null) continue;
      Certificate c = this.convertCertificate(cert);
      if (c != null) this.certificateAuthorities.add(c);
    }
    return this;
  }

  public CertificateChainVerifier withCertificateAuthority(Object ... certificateAuthority) {
    this.certificateAuthorities = new LinkedList<>();
    for (Object cert : certificateAuthority) {
      if (cert == null) continue;
      Certificate c = this.convertCertificate(cert);
      if (c != null) this.certificateAuthorities.add(c);
    }
    return this;
  }

  public CertificateChainVerifier withCertificateRepository(CertificateRepository certificateRepository) {
    this.certificateRepository = certificateRepository;
    return this;
  }

  public CertificateChainVerifier withCertificateAuthorityCache(Map<String, List<Certificate>> certificateAuthorityCache) {
    this.certificateAuthorityCache = certificateAuthorityCache;
    return this;
  }

  public CertificateChainVerifier withCertificateDataCache(CertificateDataCache certificateDataCache) {
    this.certificateDataCache = certificateDataCache;
    return this;
  }

  protected Certificate convertCertificate(Object certificate) {
    if (certificate == null) return null;

    Certificate cert = null;
    // Chooses the conversion by runtime type. JCA and TLS certificates go through
    // certificateDataCache when it is set, while byte arrays are always parsed directly. A
    // conversion failure is logged and returns null, which the callers drop, and any other type
    // throws IllegalArgumentException.
    if (certificate instanceof Certificate) {
      cert = (Certificate) certificate;
    } else if (certificate instanceof java.security.cert.Certificate) {
      if (this.certificateDataCache == null) {
        try {
          cert = CertificateUtil.convertToX509Certificate((java.security.cert.Certificate) certificate);
        } catch (Exception e) {
          LOGGER.error("Error converting certificate", e);
        }
      } else {
        cert = this.certificateDataCache.getX509Certificate((java.security.cert.Certificate) certificate);
      }
    } else if (certificate instanceof TlsCertificate) {
      if (this.certificateDataCache == null) {
        try {
          cert = CertificateUtil.convertToX509Certificate((TlsCertificate) certificate);
        } catch (Exception e) {
          LOGGER.error("Error converting certificate", e);
        }
      } else {
        cert = this.certificateDataCache.getX509Certificate((TlsCertificate) certificate);
      }
    } else if (certificate instanceof byte[]) {
      try {
        cert = CertificateUtil.loadX509Certificate((byte[]) certificate);
      } catch (Exception e) {
        LOGGER.error("Error loading certificate", e);
      }
    } else
      throw new IllegalArgumentException("Unsupported certificate type " + certificate.getClass().getName());
    return cert;
  }

  public void check() throws CertificateException {
    // Rejects a chain left empty, including one where every entry was null or failed to convert.
    if (CollectionUtil.isEmpty(this.certificateChain)) throw new CertificateException("Certificate chain empty");

    if (this.checkDate) {
      for (Certificate certificate : this.certificateChain) {
        // Every certificate must be valid at every configured date; the first failure is thrown as
        // a CertificateExpiredException or CertificateNotYetValidException.
        for (Date date : this.dates) this.checkCertificateDate(certificate, date);
      }
    }

    // Skipped entirely when no revocation checker is set.
    for (Certificate certificate : this.certificateChain) this.checkRevoked(certificate);

    try {
      // Pairs neighbours: entry i must be signed by entry i+1, which must allow signing and be a
      // CA whose path length covers the intermediates below it.
      for(int i = 0; i < this.certificateChain.size() - 1; i++) {
        if (this.checkSigningFlag && !CertificateUtil.isUsedForSigning(this.certificateChain.get(i + 1)))
          throw new CertificateException("Certificate is not verified for signing");

        if (!CertificateUtil.isCa(this.certificateChain.get(i + 1)))
          throw new CertificateException("Certificate CA flag is not set");

        Integer issuerPathLength = CertificateUtil.getPathLenConstraint(this.certificateChain.get(i + 1));
        // Here i is the number of intermediates below the issuer. At i = 0 the issuer signs the
        // leaf directly; at i = 2 two intermediates lie below it, so a path length of 1 fails
        // because 2 > 1.
        if (issuerPathLength != null && i > issuerPathLength)
          throw new CertificateException("Certificate path too long");

        this.verifyCertificate(this.certificateChain.get(i), this.certificateChain.get(i + 1));
      }
    } catch (CertificateException e) {
      // A CertificateException keeps its own message; other failures, such as key or signature
      // errors from verifyCertificate, are wrapped.
      throw e;
    } catch (Exception e) {
      throw new CertificateException("Certificate chain is not valid", e);
    }

    // if ca signature should not be validated, finish
    if (!this.checkCaSignature) return;

    // got top certificate, validate with CA
    Certificate topCertificate = this.certificateChain.get(this.certificateChain.size() - 1);
    // CAs are matched only on this common name, not on the full issuer name.
    String issuerCommonName = CertificateUtil.getIssuerCommonName(topCertificate);
    if (StringUtil.isEmpty(issuerCommonName)) throw new CertificateException("Certificate issuer is empty");

    // first look in cache
    if (this.certificateAuthorityCache != null) {
      try {
        List<Certificate> caList;
        // Only the lookup is locked. The first cached CA that passes checkCa ends the check
        // successfully, and any failure in this step falls through to the repository.
        synchronized (this.certificateAuthorityCache) {
          caList = this.certificateAuthorityCache.get(issuerCommonName);
        }
        if (CollectionUtil.isNotEmpty(caList)) {
          for (Certificate ca : caList) {
            try {
              this.checkCa(ca, topCertificate);
              return;
            } catch (Exception ignored) {
            }
          }
        }
      } catch (Exception ignored) {
      }
    }

    if (this.certificateRepository != null) {
      try {
        // Each alias whose certificate has a different common name is skipped, and an exception
        // for one alias only skips that alias. A failure to list aliases is logged at trace level,
        // and the check moves on to the explicit list.
        for (String alias : this.certificateRepository.getAliases()) {
          try {
            Certificate ca = this.certificateRepository.getX509Certificate(alias);
            String caCommonName = CertificateUtil.getCommonName(ca);
            if (!issuerCommonName.equals(caCommonName)) continue;

            this.checkCa(ca, topCertificate);

            // successfully validated, save in cache
            if (this.certificateAuthorityCache != null) {
              synchronized (this.certificateAuthorityCache) {
                // Appends the CA under its name without looking for an equal entry already in the
                // list.
                List<Certificate> caList = this.certificateAuthorityCache.get(caCommonName);
                if (caList == null) {
                  caList = new LinkedList<>();
                  this.certificateAuthorityCache.put(caCommonName, caList);
                }
                caList.add(ca);
              }
            }

            return;
          } catch (Exception ignored) {
          }
        }
      } catch (Exception e) {
        LOGGER.trace("Error checking system CA keystore", e);
      }
    }

    // Last source, handled with the same matching, skipping and caching rules as the repository.
    for (Certificate ca : this.certificateAuthorities) {
      try {
        String caCommonName = CertificateUtil.getCommonName(ca);
        if (!issuerCommonName.equals(caCommonName)) continue;

        this.checkCa(ca, topCertificate);

        // successfully validated, save in cache
        if (this.certificateAuthorityCache != null) {
          synchronized (this.certificateAuthorityCache) {
            List<Certificate> caList = this.certificateAuthorityCache.get(caCommonName);
            if (caList == null) {
              caList = new LinkedList<>();
              this.certificateAuthorityCache.put(caCommonName, caList);
            }
            caList.add(ca);
          }
        }

        return;
      } catch (Exception ignored) {
      }
    }

    // Reached when no source gives a CA with a matching name that passes checkCa.
    throw new CertificateException("Certificate is not trust worthy");
  }

  protected void checkRevoked(Certificate certificate) throws CertificateException {
    // A chain certificate or candidate CA fails only when a checker is set and reports it revoked.
    if (this.revokedCertificateChecker != null && this.revokedCertificateChecker.isCertificateRevoked(certificate))
      throw new CertificateException("Certificate revoked");
  }

  protected void checkCertificateDate(Certificate certificate, Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    CertificateUtil.checkCertificateDate(certificate, date);
  }

  protected void verifyCertificate(Certificate certificate, Certificate validateWith) throws CertificateException, InvalidKeyException, SignatureException, IOException {
    CertificateUtil.verifyCertificate(certificate, validateWith);
  }

  protected void checkCa(Certificate ca, Certificate certificate) throws CertificateException, InvalidKeyException, SignatureException, IOException {
    // The candidate CA must itself be valid at every date and not revoked before its signature is
    // used.
    if (this.checkDate) {
      for (Date date : this.dates) this.checkCertificateDate(ca, date);
    }

    this.checkRevoked(ca);

    // Self-signed shortcut: for a one-certificate chain whose issuer name equals the candidate's
    // name, only the signature is verified, and the CA flag and path length are not checked.
    if (this.allowSelfSign && this.certificateChain.size() == 1) {
      String caCommonName = CertificateUtil.getCommonName(ca);
      String issuerCommonName = CertificateUtil.getIssuerCommonName(certificate);
      if (Objects.equals(caCommonName, issuerCommonName)) {
        this.verifyCertificate(certificate, ca);
        return;
      }
    }

    if (!CertificateUtil.isCa(ca))
      throw new CertificateException("Certificate CA flag is not set");

    Integer pathLength = CertificateUtil.getPathLenConstraint(ca);
    // The path limit counts intermediates between the leaf and this CA, not counting a self-issued
    // top certificate.
    if (pathLength != null && this.countIntermediateCertificates() > pathLength)
      throw new CertificateException("Certificate path too long");

    this.verifyCertificate(certificate, ca);
  }

  private int countIntermediateCertificates() {
    // For leaf, intermediate and self-issued root this gives 2 - 1 = 1. For leaf and intermediate
    // it gives 1, and a lone certificate gives 0.
    int intermediates = this.certificateChain.size() - 1;
    Certificate last = this.certificateChain.get(this.certificateChain.size() - 1);
    if (intermediates > 0 && Objects.equals(CertificateUtil.getCommonName(last), CertificateUtil.getIssuerCommonName(last)))
      intermediates--;
    return intermediates;
  }

  public boolean isValid() {
    // Any exception, runtime ones included, counts as invalid, and its cause is discarded.
    try {
      this.check();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
