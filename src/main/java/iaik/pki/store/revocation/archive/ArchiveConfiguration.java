package iaik.pki.store.revocation.archive;

/**
 * Where revocation information is archived.
 */
public interface ArchiveConfiguration {
  /**
   * The archive kind; its parameters are typed only by the ArchiveParameters marker.
   */
  String getType();
  ArchiveParameters getArchiveParameters();
}
