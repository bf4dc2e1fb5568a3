// Stand-in for the AdES validation library's factory: a new ValidationObject per call for the
// validation kind, and the library configuration.
package iaik.esi.sva.validation;

import iaik.esi.sva.LibraryConfiguration;

public class ValidationFactory {
  /** basic signature validation, validation with time (signature time-stamps), long-term validation */
  public enum Validation { BASIC, ADEST, LONG_TERM }

  private static LibraryConfiguration configuration_;

  public static synchronized LibraryConfiguration getLibraryConfiguration() {
    return configuration_;
  }

  public static synchronized void setLibraryConfiguration(LibraryConfiguration configuration) {
    configuration_ = configuration;
  }

  public static ValidationObject getValidation(Validation validation) {
    return new ValidationObject(validation);
  }
}
