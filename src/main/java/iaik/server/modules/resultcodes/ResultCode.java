package iaik.server.modules.resultcodes;

/**
 * A result code set on a signature's result in place of the one its reports give.
 */
public interface ResultCode {

	/** a signature of the PDF-AS text subfilter, which is not verified */
	String PDF_AS_SIGNATURE = "PDF_AS_SIGNATURE";
	/** a signature of an unknown subfilter whose CMS can't be read */
	String UNKNOWN_SUBFILTER = "UNKNOWN_SUBFILTER";

	/** one of the constants */
	String getCode();
}
