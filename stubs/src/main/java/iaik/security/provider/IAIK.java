/*
 * Builds a JCA provider named IAIK whose entries are copied from a new BouncyCastleProvider, then
 * adds three RSASSA-PSS signatures that run BouncyCastle's lightweight PSSSigner with a fixed
 * digest; getInstance keeps one shared instance, which addAsProvider and addAsJDK14Provider both
 * append through Security.addProvider.
 */
package iaik.security.provider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the IAIK JCE provider: hands every algorithm on to BouncyCastle's provider,
 * whose registrations it copies.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  /** Version number compared by callers. */
  public static final double version = 3.1;

  private static IAIK instance;

  public IAIK() {
    super("IAIK", version, "Stand-in handing on to BouncyCastle");
    putAll(new BouncyCastleProvider());
    // PSS forms BouncyCastle's provider lacks
    put("Signature.MD2withRSAandMGF1", MD2PSS.class.getName());
    put("Signature.MD5withRSAandMGF1", MD5PSS.class.getName());
    put("Signature.WHIRLPOOLwithRSAandMGF1", WhirlpoolPSS.class.getName());
  }

  /** RSASSA-PSS (MGF1 with the same digest, salt of the digest length) over BouncyCastle's PSSSigner */
  public static class PSS extends SignatureSpi {
    private final PSSSigner signer_;

    protected PSS(Digest digest) {
      signer_ = new PSSSigner(new RSABlindedEngine(), digest, digest.getDigestSize());
    }

    private void init(boolean forSigning, Key key) throws InvalidKeyException {
      try {
        signer_.init(forSigning, forSigning ? PrivateKeyFactory.createKey(key.getEncoded())
          : PublicKeyFactory.createKey(key.getEncoded()));
      } catch (IOException | RuntimeException e) {
        throw new InvalidKeyException("Not an RSA key: " + e.getMessage(), e);
      }
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      init(false, key);
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      init(true, key);
    }

    protected void engineUpdate(byte b) {
      signer_.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
      signer_.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
      try {
        return signer_.generateSignature();
      } catch (CryptoException e) {
        throw new SignatureException(e.getMessage(), e);
      }
    }

    protected boolean engineVerify(byte[] sig) {
      return signer_.verifySignature(sig);
    }

    protected void engineSetParameter(String param, Object value) {
      throw new UnsupportedOperationException();
    }

    protected Object engineGetParameter(String param) {
      throw new UnsupportedOperationException();
    }
  }

  public static class MD2PSS extends PSS {
    public MD2PSS() {
      super(new MD2Digest());
    }
  }

  public static class MD5PSS extends PSS {
    public MD5PSS() {
      super(new MD5Digest());
    }
  }

  public static class WhirlpoolPSS extends PSS {
    public WhirlpoolPSS() {
      super(new WhirlpoolDigest());
    }
  }

  public static synchronized Provider getInstance() {
    if (instance == null) instance = new IAIK();
    return instance;
  }

  /** Appends the provider unless one of its name is installed. */
  public static void addAsProvider(boolean verbose) {
    int pos = Security.addProvider(getInstance());
    if (verbose) System.out.println("Provider " + getInstance().getName() + " registered at position " + pos);
  }

  public static void addAsJDK14Provider(boolean verbose) {
    addAsProvider(verbose);
  }
}
