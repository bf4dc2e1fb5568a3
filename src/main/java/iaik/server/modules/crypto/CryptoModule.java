package iaik.server.modules.crypto;

import java.security.Provider;

/**
 * Where the modules compute digests and check signatures: a JCA provider (software or one that
 * reaches a hardware module).
 */
public interface CryptoModule {

	/**
	 * Passed to CMSSecurityProvider for every CMS object parsed in init.
	 */
	Provider getProvider();
}
