package iaik.server.modules.cmsverify;

import iaik.cms.SecurityProvider;
import iaik.server.modules.crypto.CryptoModule;

import java.security.Provider;

/**
 * Lets the CMS library compute digests and check signatures with the crypto module.
 */
public class CMSSecurityProvider extends SecurityProvider {

	protected CryptoModule cryptoModule_;

	public CMSSecurityProvider(CryptoModule cryptoModule) {
		cryptoModule_ = cryptoModule;
	}

	public Provider getProvider() {
		// The crypto module is asked on every call. A null crypto module fails here, not in the
		// constructor.
		return cryptoModule_.getProvider();
	}
}
