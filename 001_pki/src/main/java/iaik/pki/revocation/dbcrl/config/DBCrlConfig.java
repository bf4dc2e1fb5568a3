package iaik.pki.revocation.dbcrl.config;

/**
 * The CRLs kept in a database; its members come with the database CRL store.
 */
public class DBCrlConfig {
}
