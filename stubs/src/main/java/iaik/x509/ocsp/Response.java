// Stand-in for the toolkit's OCSP Response type (the responseBytes content of an OCSPResponse).
package iaik.x509.ocsp;

public interface Response {
}
