/*
 * Verifies the approval signatures of one PDF document and returns a list of per-signature
 * results. Call setLog before init, because init's failure paths write to the log. init opens the
 * document and stores the profile; verifySignature or verifyPAdESSignature then walk the
 * signatures; closeModule closes the document. In the plain mode each signature gets a value
 * check, an algorithm name and a certificate check. In the PAdES mode the document timestamps and
 * DSS are collected once and shared, and each signature goes through
 * PDFExtendedSignatureValidator. When a verify call returns normally, every approval signature has
 * added exactly one entry, whether it is a result, a skipped entry or an error entry.
 */
package iaik.server.modules.pdfverify;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.validation.ValidationReport;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.server.cmspdfverify.BasicSignatureVerificationResult;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.server.modules.AdESFormVerificationResult;
import iaik.server.modules.AdESFormVerificationResultImplementation;
import iaik.server.modules.resultcodes.ResultCode;
import iaik.server.modules.resultcodes.ResultCodeSkippedImplementation;
import iaik.utils.Util;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.x509.X509Certificate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

class SecurityLayerVerificationModule implements PDFSignatureVerificationModule {

	/**
	 * Stored in lower case because subfilters read from the PDF are lower-cased and trimmed before
	 * they are compared.
	 */
	private static final String ETSI_CADES_DETACHED = "ETSI.CAdES.detached".toLowerCase();
	private static final String ETSI_DOCUMENTSTAMP = "ETSI.RFC3161".toLowerCase();
	private static final String ADBE_PKCS7_DETACHED = "adbe.pkcs7.detached".toLowerCase();
	private static final String ADBE_PKCS7_SHA1 = "adbe.pkcs7.sha1".toLowerCase();
	/**
	 * Matched with contains rather than equality, so any subfilter that includes this string is
	 * treated as this signature kind.
	 */
	private static final String PDF_AS_URN = "urn:pdfsigfilter:bka.gv.at:text".toLowerCase();
	
	/**
	 * The known subfilters. Any other subfilter is only logged as unknown; parsing is still
	 * attempted, and the flag decides how a parse failure is reported.
	 */
	private static final List SUB_FILTERS = new ArrayList();
	
	static {
		SUB_FILTERS.add(ETSI_CADES_DETACHED);
		SUB_FILTERS.add(ETSI_DOCUMENTSTAMP);
		SUB_FILTERS.add(ADBE_PKCS7_DETACHED);
		SUB_FILTERS.add(ADBE_PKCS7_SHA1);
	}
	
	private boolean initiated_;
	private Log log_;
	private TransactionId transactionId_;
	private PdfSignatureInstance signatureInstance_;
	/**
	 * Maps a two-element list of digest and signature AlgorithmID to a normalized name; the lookup
	 * in internVerifySignature builds a list in that same order.
	 */
	private static Hashtable algorithmNamesMap_ = CMSVerifyUtils.getAlgorithmNamesMap();
	private PDFSignatureVerificationProfile profile_;
	
	public void setLog(Log log) {
		log_ = log;
	}
		
	public Log getLog() {
		return log_;
	}
	
	private void initWithFile(InputStream pdfDocument, TransactionId transactionId) throws InitException {
		String tmpDir = System.getProperty("moa.sp.server.tmp.directory");
		if (tmpDir == null) {
			String message = "No tmp file specified";
			log_.warn(transactionId, message, null);
			throw new InitException("No tmp file specified", null, this.getClass().getName());
		} else {
			//translate to file
			File targetDirectory = new File(tmpDir);
			if (targetDirectory.isDirectory() == false) {
				String message = "Not a directory";
				log_.warn(transactionId, message, null);
				throw new InitException("Not a directory", null, this.getClass().getName());
			}
			try {
				File pdfSig = File.createTempFile("pdf", ".pdf", targetDirectory);
				pdfSig.deleteOnExit();
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pdfSig))) {

					byte[] buffer = Util.readStream(pdfDocument);

					bos.write(buffer);
				}
				
				signatureInstance_ = PdfSignatureEngine.getInstance();
				signatureInstance_.initVerify(pdfSig.getAbsolutePath(), null);
				transactionId_ = transactionId;
				initiated_ = true;
			} catch (IOException e) {
				String message = "Error while initiating PDF instance";
				log_.warn(transactionId, message, null);
				throw new InitException(message, e, this.getClass().getName());
			}
		}
	}

	/**
	 * A null profile fails before any PDF instance is created. On success the module is marked
	 * initialized and profile_ is set, which buildErrorResult and the extended path later read.
	 */
	public void init(InputStream pdfDocument, PDFSignatureVerificationProfile profile, TransactionId transactionId)  throws PDFIOException {
		
		if (profile==null) {
			String message = "No profile provided";
			log_.warn(transactionId, message, null);
			throw new InitException("No profile provided", null, this.getClass().getName());
		} else {
			try {
				signatureInstance_ = PdfSignatureEngine.getInstance();
				signatureInstance_.initVerify(pdfDocument, null);
	
			} catch (IOException e) {
				String message = "Error while initiating PDF instance";
				log_.warn(transactionId, message, null);
				throw new InitException(message, e, this.getClass().getName());
			}
		}
		
		transactionId_ = transactionId;
		initiated_ = true;
		profile_ = profile;
		
	}

	
	/**
	 * Reads all signature entries once and sets up the shared extended inputs. It then produces
	 * exactly one list entry per approval signature, with the mode picking the plain or wrapped
	 * form. The ':1' to ':3' suffixes tell the failure sites apart in the exception ids.
	 */
	private List internVerifySignature(Date providedValidationTime, boolean extendedSignatureValidation) 
			throws PDFIOException, PDFSignatureVerificationException {
		if (initiated_ == false) {
			String message = "Module is not intialized. Call init() before verfiy!";
			log_.warn(transactionId_, message, null);
			throw new InitException(message, null, this.getClass().getName()+":1");
		} else {
			PdfSignatureDetails[] signatures = null;
			try {
				signatures = signatureInstance_.getSignatures();
			} catch (PdfSignatureException e) {
				String message = "Unexpected Error";
				log_.warn(transactionId_, message, null);
				throw new InitException(message, null, this.getClass().getName()+":2");
			} catch (IOException e) {
				String message = "The document can't be read";
				log_.warn(transactionId_, message, null);
				throw new PDFIOException(message, e, this.getClass().getName()+":3");
			}
			// Sized by all signature entries, including document timestamps, which never add
			// entries themselves.
			List retVal = new ArrayList(signatures.length);
			
			List documentTimeStamps = null;
			PadesLTVParameters dssDictionary = null;
			// Timestamps and the DSS are gathered before the loop because every approval signature
			// is validated against the same set.
			if (extendedSignatureValidation) {
				//get extended objects
				documentTimeStamps = new ArrayList();
				for (int i = 0; i < signatures.length; i++) {
					PdfSignatureDetails currentSignature = signatures[i];
					if (currentSignature instanceof DocumentTimestamp) {
						documentTimeStamps.add(currentSignature);
					}
				}
				
				// A missing or unreadable DSS leaves dssDictionary null, and validation goes on
				// without it.
				try {
					dssDictionary = signatureInstance_.getDocumentSecurityStore();
				} catch (PdfSignatureException e) {
					//no DSS
				} catch (IOException e) {
					//no DSS
				}
				
			}
			
			
			// Only approval signatures produce results; document timestamps are used only as
			// inputs to the extended validation.
			for (int i = 0; i < signatures.length; i++) {
				PdfSignatureDetails currentSignature = signatures[i];
				if (currentSignature instanceof ApprovalSignature) {
					ApprovalSignature appSig = (ApprovalSignature) currentSignature;
					CadesSignature cadesSig = null;
					
					PDFSignatureVerificationResult result = new DefaultPDFSignatureVerificationResult();
					
					// A signature without a subfilter counts as one of an unknown subfilter.
					String subFilter = appSig.getSubfilter() == null ? "" : appSig.getSubfilter().toLowerCase().trim();
					
					boolean unknownSubfilter = false;
					// PDF-AS signatures are not checked at all. They are marked as an unknown
					// signature type, and in extended mode they are also marked skipped with the
					// PDF_AS_SIGNATURE code.
					if (subFilter.contains(PDF_AS_URN)) {
						result.setSignatureValueVerificationCode(BasicSignatureVerificationResult.CODE_UNKOWN_SIGNATURE_TYPE);
						if (extendedSignatureValidation) {
							ExtendedPDFSignatureVerificationResult extendedResult =
									new ExtendedPDFSignatureVerificationResultImplementation(
											result, null, null);
							extendedResult.setExplicitResultCode(
									new ResultCodeSkippedImplementation(
											ResultCode.PDF_AS_SIGNATURE));
							retVal.add(extendedResult);
						} else {
							retVal.add(result);
						}
						
					} else {
						if (!SUB_FILTERS.contains(subFilter)) {
							log_.debug(transactionId_, "Unknown Subfilter: " + subFilter, null);
							unknownSubfilter = true;
						}
						try {
							cadesSig = appSig.getCMSSignature();
							// A null CMS signature is handled like a parse failure. With an
							// unknown subfilter it becomes a skipped entry; otherwise it becomes
							// an error entry.
							if (cadesSig == null) {
								if (unknownSubfilter) {
									buildUnknownSubFilterResult(
											extendedSignatureValidation, retVal, result);
								} else {
									String message = "The CMS signature could not be parsed!"; 
									log_.warn(transactionId_, message, null);
									buildErrorResult(
											extendedSignatureValidation, retVal,
											message, result);
								}
								continue;
							}
						} catch (IOException e) {
							String message = "The document can't be read";
							log_.warn(transactionId_, message, null);
							buildErrorResult(extendedSignatureValidation,
									retVal, message, result);
							continue;
						} catch (PdfSignatureException e) {
							if (unknownSubfilter) {
								result.setSignatureValueVerificationCode(BasicSignatureVerificationResult.CODE_UNKOWN_SIGNATURE_TYPE);
								buildUnknownSubFilterResult(
										extendedSignatureValidation, retVal, result);
							} else {
								String message = "The CMS signature could not be parsed!";
								log_.warn(transactionId_, message, null);
								buildErrorResult(
										extendedSignatureValidation, retVal,
										message, result);
							}
							continue;
						}
						
						// Only the first signer info is checked, and the same one is used in the
						// extended validation.
						SignerInfo signerInfo = cadesSig.getSignedDataObject().getSignerInfos()[0];
						
						
						
						//set signature algorithms
						AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
						AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();
						List digestSignatureAlgorithmPair = new ArrayList(2);
						digestSignatureAlgorithmPair.add(digestAlgorithm);
						digestSignatureAlgorithmPair.add(signatureAlgorithm);
						// For example, a SHA-256 digest paired with an RSA signature ID is looked
						// up as the list [digest, signature]. A pair with no entry yields null,
						// and the signature gets an error entry with no value or certificate
						// checks.
						String normAlgName = (String) algorithmNamesMap_.get(digestSignatureAlgorithmPair);
						if (normAlgName == null) {
							String message = "Algorithm is unsupported: " + digestAlgorithm + " with " + signatureAlgorithm;
							log_.warn(transactionId_, message, null);
							buildErrorResult(extendedSignatureValidation, retVal, message, result);
						} else {
							result.setSignatureAlgorithmName(normAlgName);
							
							X509Certificate signerCert = null;
							try {
								signerCert = appSig.getSignerCertificate();
							} catch (CmsCadesException e) {
								String message ="No signing certificate in the signature!"; 
								log_.warn(transactionId_, message, null);
								buildErrorResult(extendedSignatureValidation, retVal, message, result);
								continue;
							} catch (PdfSignatureException e) {
								String message ="The CMS signature could not be parsed!"; 
								log_.warn(transactionId_, message, null);
								buildErrorResult(extendedSignatureValidation, retVal, message, result);
								continue;
							}
							
							
							//perform signature validation
							Integer sigValueCode = BasicSignatureVerificationResult.CODE_SIGNATURE_VALID;
							try {
								appSig.verifySignatureValue();
							} catch (CmsCadesException e) {
								sigValueCode = BasicSignatureVerificationResult.CODE_SIGNATURE_INVALID;
							} catch (CMSSignatureException e) {
								sigValueCode = BasicSignatureVerificationResult.CODE_SIGNATURE_INVALID;
							} catch (PdfSignatureException e) {
								sigValueCode = BasicSignatureVerificationResult.CODE_SIGNATURE_INVALID;
							}
							result.setSignatureValueVerificationCode(sigValueCode);
							
							//get signingTime
							Date signingTime;
							// If no signing time is available (the call chain throws
							// NullPointerException), the current time is used and stored as the
							// signing time.
							try {
								signingTime = appSig.getSigningTime().getTime();
							} catch (NullPointerException e) {
								signingTime = new Date();
							}
							
							
							result.setSigningTime(signingTime);
							// For example, with no provided time and a signing time of 10:00,
							// certificates are validated as of 10:00; a provided time always takes
							// precedence.
							Date validationTime =  providedValidationTime==null?signingTime:providedValidationTime;
							
							
							
							//get certificate chain
							
							X509Certificate[] additionalCertificates = null;
							// The chain is only used by CMSVerifyUtils.verifyCertificate; the
							// extended validator is given just the signer certificate.
							try {
								additionalCertificates = appSig.getCertificateChain(cadesSig);
							} catch (CmsCadesException e) {
								String message ="No certificate chain in the signature!"; 
								log_.warn(transactionId_, message, null);
								buildErrorResult(extendedSignatureValidation, retVal, message, result);
								continue;
							} catch (PdfSignatureException e) {
								String message ="The CMS signature could not be parsed!"; 
								log_.warn(transactionId_, message, null);
								buildErrorResult(extendedSignatureValidation, retVal, message,result);
								continue;
							}
							
							// The wrapper returned by the validator holds this same result object,
							// so setting the certificate result after adding the wrapper still
							// shows in the list entry. That fallback check runs only when neither
							// validation stage produced a PKI result.
							if (extendedSignatureValidation) {
								
								ExtendedPDFSignatureVerificationResult newResult =
										PDFExtendedSignatureValidator.validateSignature(
												appSig, cadesSig, signerCert,
												validationTime, profile_.getTargetLevel(),
												profile_.getCertificateValidationProfile(),
												dssDictionary, documentTimeStamps, 
												result, log_, transactionId_, sigValueCode);
								retVal.add(newResult);
								if (newResult.getPDFSignatureVerificationResult().
										getCertificateValidationResult()==null) {
									//check certificates
									result.setCertificateValidationResult(CMSVerifyUtils.verifyCertificate(
											signerCert, additionalCertificates,
											validationTime,profile_.getCertificateValidationProfile(),
											log_, transactionId_));
								}
							} else {
								//check certificates
								CertificateValidationResult certValResult = CMSVerifyUtils.verifyCertificate(
										signerCert, additionalCertificates,
										validationTime,profile_.getCertificateValidationProfile(),
										log_, transactionId_);
								result.setCertificateValidationResult(certValResult);
								retVal.add(result);
							}
						}	
					}
				}
			}
					
			return retVal;
		}
	}

	/**
	 * Overwrites the signature value code with unknown type. In extended mode the entry carries no
	 * reports, only the skipped code UNKNOWN_SUBFILTER.
	 */
	private void buildUnknownSubFilterResult(boolean extendedValidation,
			List retVal, PDFSignatureVerificationResult result) {
		result.setSignatureValueVerificationCode(BasicSignatureVerificationResult.CODE_UNKOWN_SIGNATURE_TYPE);
		if (extendedValidation) {
			ExtendedPDFSignatureVerificationResult extendedResult =
					new ExtendedPDFSignatureVerificationResultImplementation(
							result, null, null);
			extendedResult.setExplicitResultCode(
					new ResultCodeSkippedImplementation(
							ResultCode.UNKNOWN_SUBFILTER));
			retVal.add(extendedResult);
		} else {
			retVal.add(result);
		}
	}

	/**
	 * Records the message on the plain result. In extended mode it also attaches an error
	 * validation report and an error form result for the profile's target level, so it needs init
	 * to have set profile_.
	 */
	private void buildErrorResult(boolean extendedValidation, List retVal,
			String message, PDFSignatureVerificationResult result) {
		result.setError(message);
		if (extendedValidation) {
			ValidationReport extendedError = new ValidationReport("error while handling the signature");
			extendedError.setStatus(SVAConstants.Status.ERROR);
			extendedError.setSubStatus(SVAConstants.SubStatus.ERROR);
			AdESFormVerificationResult formError= new AdESFormVerificationResultImplementation(
					AdESLevelValidationResult.createErrorReport(profile_.getTargetLevel()));
			retVal.add(new ExtendedPDFSignatureVerificationResultImplementation(
					result, extendedError, formError));
		} else {
			retVal.add(result);
		}
	}

	/**
	 * Does nothing if init never created a PDF instance.
	 */
	public void closeModule() {
		if (signatureInstance_!=null) {
			signatureInstance_.closeDocument();
		}
	}

	/**
	 * Plain mode: value, algorithm and certificate checks, with no PAdES level validation.
	 */
	public List verifySignature(Date validationTime) throws PDFSignatureVerificationException {
		return internVerifySignature(validationTime, false);
	}

	/**
	 * Extended mode: the same checks, with each approval signature also validated by
	 * PDFExtendedSignatureValidator against the profile's target level.
	 */
	public List verifyPAdESSignature(Date validationTime) throws PDFSignatureVerificationException {
		return internVerifySignature(validationTime, true);
	}

}
