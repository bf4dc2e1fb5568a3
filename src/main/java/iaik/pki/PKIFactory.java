package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructorImpl;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.revocation.DefaultCertificateStatusChecker;
import iaik.pki.revocation.dbcrl.DBCrlUpdater;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The start of the PKI part: configured once with a PKIConfiguration (by default one writeable
 * memory cert store and chaining mode "pkix"), it hands out PKIModules for PKIProfiles.
 */
public class PKIFactory {

  /**
   * Created lazily by getInstance. That method is synchronized, so concurrent first calls get the
   * same instance.
   */
  protected static PKIFactory instance_;

  protected PKIConfiguration configuration_;
  protected CertInfoStore certInfoStore_;
  /** the revocation checker of the configuration; its store keeps fetched data */
  protected DefaultCertificateStatusChecker statusChecker_;

  protected PKIFactory() {
  }

  public static synchronized PKIFactory getInstance() {
    if (instance_ == null) {
      instance_ = new PKIFactory();
    }
    return instance_;
  }

  /**
   * Sets the configuration and creates the default cert stores it names; the CRLs of its CRL
   * database, if any, are imported.
   */
  public synchronized void configure(PKIConfiguration configuration, TransactionId transId) throws PKIException {
    if (configuration == null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    CertStoreParameters[] params = configuration.getCertStoreConfiguration().getParameters();
    CertStore[] stores = new CertStore[params.length];
    for (int i = 0; i < params.length; i++) {
      // If creating any store throws, the exception leaves configure before certInfoStore_ or
      // configuration_ is replaced.
      stores[i] = CertStoreFactory.getInstance(params[i], transId);
    }
    certInfoStore_ = CertInfoStoreFactory.getInstance(stores);
    statusChecker_ = new DefaultCertificateStatusChecker(configuration.getRevocationConfiguration());
    // Set after the stores and the checker are built. The database CRL import below runs after
    // this point, so an import failure still leaves this configuration in effect.
    configuration_ = configuration;
    DBCrlConfig dbCrls = configuration.getRevocationConfiguration().getDataBaseCRLConfig();
    if (dbCrls != null) {
      new DBCrlUpdater(dbCrls).update(transId);
    }
  }

  public synchronized PKIConfiguration getPKIConfiguration() throws PKIException {
    if (configuration_ == null) {
      // On first use without configure, a single writeable memory store named "default" is used,
      // with a null transaction id.
      configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters("default", false, "memory") }), null);
    }
    return configuration_;
  }

  /** the default CertInfoStore, over the configured cert stores */
  public synchronized CertInfoStore getCertInfoStore() throws PKIException {
    // Called for its side effect: it makes sure configure has run, so certInfoStore_ is set before
    // it is returned.
    getPKIConfiguration();
    return certInfoStore_;
  }

  /** finds certificates in the configured cert stores */
  public CertInfoStore getCertificateFinder() throws PKIException {
    return getCertInfoStore();
  }

  public PKIModule getPKIModule(PKIProfile profile) throws PKIException {
    PKIModuleImpl module = new PKIModuleImpl(profile);
    PKIConfiguration config = getPKIConfiguration();
    // statusChecker_ is read after getPKIConfiguration, which ensures configure has assigned it.
    module.setValidationFactory(new ValidationFactory(config.getValidationConfiguration(), statusChecker_));
    module.setPathConstructor(new CertPathConstructorImpl());
    module.setDefaultCertInfoStore(getCertInfoStore());
    return module;
  }
}
