// Stand-in for the AdES validation library's configuration: the stand-in needs no settings, so a
// new one is configured as it is.
package iaik.esi.sva;

public class LibraryConfiguration {
  public boolean isConfigured() {
    return true;
  }
}
