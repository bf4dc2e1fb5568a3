/*
 * Holds one HMACParameterSpec and converts it to and from a DER INTEGER that encodes the output
 * length; every format is treated as that same encoding.
 */
package iaik.xml.crypto.alg.mac;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * The HMACOutputLength parameter (HMACParameterSpec) of the HMAC URIs; encoded as DER INTEGER.
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi {

  /**
   * Null until one of the init methods runs, so init must come before any query or encoding.
   */
  private HMACParameterSpec spec_;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof HMACParameterSpec)) {
      throw new InvalidParameterSpecException("HMACParameterSpec expected");
    }
    spec_ = (HMACParameterSpec) paramSpec;
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      // intValueExact rejects values outside the int range, and any parse or range error becomes
      // an IOException; for example, an INTEGER of value 160 gives an output length of 160.
      spec_ = new HMACParameterSpec(ASN1Integer.getInstance(params).intValueExact());
    } catch (RuntimeException e) {
      throw new IOException("Invalid HMACOutputLength encoding", e);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
    throws InvalidParameterSpecException {
    // Only a class that the stored spec is an instance of, such as HMACParameterSpec or one of its
    // supertypes, is answered.
    if (!paramSpec.isInstance(spec_)) {
      throw new InvalidParameterSpecException("HMACParameterSpec only");
    }
    return paramSpec.cast(spec_);
  }

  protected byte[] engineGetEncoded() throws IOException {
    return new ASN1Integer(spec_.getOutputLength()).getEncoded();
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "HMACOutputLength: " + spec_.getOutputLength();
  }

}
