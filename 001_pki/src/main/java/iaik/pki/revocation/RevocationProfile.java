package iaik.pki.revocation;

/**
 * Revocation checking settings of a PKIProfile; its members come with revocation checking.
 */
public interface RevocationProfile {
}
