package iaik.xml.crypto.dsig;

/**
 * The XML signature; so far only the processing hooks that XSecProvider sets.
 */
public class XMLSignatureImpl {

  public static XMLSignatureProcessingHook PRE_SIGN_HOOK;
  public static XMLSignatureProcessingHook POST_SIGN_HOOK;
  public static XMLSignatureProcessingHook PRE_VERIFY_HOOK;
  public static XMLSignatureProcessingHook POST_VERIFY_HOOK;
}
