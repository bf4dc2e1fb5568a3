// Stand-in for the ASN.1 library's distinguished name; wraps BouncyCastle's X500Name.
package iaik.asn1.structures;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

public class Name implements Principal {
  private final X500Name name;

  public Name(X500Name name) {
    this.name = name;
  }

  public Name(byte[] der) {
    this(X500Name.getInstance(der));
  }

  public byte[] getEncoded() {
    try {
      return name.getEncoded();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public X500Name toX500Name() {
    return name;
  }

  public String getName() {
    return new X500Principal(getEncoded()).getName(X500Principal.RFC2253);
  }

  public String getRFC2253String() throws iaik.utils.RFC2253NameParserException {
    return getName();
  }

  public boolean equals(Object o) {
    return o instanceof Name && ((Name)o).name.equals(name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return getName();
  }
}
