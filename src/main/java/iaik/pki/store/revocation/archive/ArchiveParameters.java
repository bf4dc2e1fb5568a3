package iaik.pki.store.revocation.archive;

/**
 * Marker for the parameters of a revocation information archive.
 */
public interface ArchiveParameters {
}
