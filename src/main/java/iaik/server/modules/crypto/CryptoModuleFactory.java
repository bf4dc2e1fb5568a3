package iaik.server.modules.crypto;

import iaik.logging.TransactionId;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Hands out the crypto module; the default one is BouncyCastle's JCA provider.
 */
public class CryptoModuleFactory {

	private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

	private static final CryptoModule DEFAULT_MODULE = new CryptoModule() {
		public Provider getProvider() {
			return DEFAULT_PROVIDER;
		}
	};

	/**
	 * The transaction id is ignored, and every call returns the same module and provider instance.
	 */
	public static CryptoModule getInstance(TransactionId transactionId) {
		return DEFAULT_MODULE;
	}
}
