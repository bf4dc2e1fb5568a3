// Stand-in for the AdES level library's result: the target level, the highest level the signature
// meets up to it, a result code (PASSED if the target is met, FAILED if not, ERROR if it could not
// be checked), why not, the crypto check flag and the PKI results.
package iaik.validation.results;

public class AdESLevelValidationResult {
  public static final String PASSED = "PASSED";
  public static final String FAILED = "FAILED";
  public static final String ERROR = "ERROR";

  private final String level_;
  private final PKIResultsContainer pkiResults_;
  private String levelFound_;
  private String resultCode_;
  private String message_;
  private boolean cryptoValid_ = true;

  public AdESLevelValidationResult(String level, PKIResultsContainer pkiResults) {
    level_ = level;
    pkiResults_ = pkiResults;
  }

  public static AdESLevelValidationResult createErrorReport(String level) {
    AdESLevelValidationResult result = new AdESLevelValidationResult(level, new PKIResultsContainer());
    result.setResultCode(ERROR);
    return result;
  }

  public String getLevel() {
    return level_;
  }

  public PKIResultsContainer getAdESPKIResults() {
    return pkiResults_;
  }

  /** null if not even the first level is met */
  public String getLevelFound() {
    return levelFound_;
  }

  public void setLevelFound(String levelFound) {
    levelFound_ = levelFound;
  }

  public String getResultCode() {
    return resultCode_;
  }

  public void setResultCode(String resultCode) {
    resultCode_ = resultCode;
  }

  public String getMessage() {
    return message_;
  }

  public void setMessage(String message) {
    message_ = message;
  }

  public boolean getCryptoValidationResult() {
    return cryptoValid_;
  }

  public void setCrypoValidationResult(boolean cryptoValid) {
    cryptoValid_ = cryptoValid;
  }
}
