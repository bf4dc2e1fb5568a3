package iaik.xml.crypto.utils;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helper class to simplify DOM element access. Dates are written using the
 * format YYYY-MM-DDTHH:MM:SS(+|-)HH:MM.
 */
public class DOMUtils {

  /**
   * The namesspace specific namespace.
   */
  public static final String NamespaceSpecNS = "http://www.w3.org/2000/xmlns/".intern();

  /**
   * The XML Schema namespace.
   */
  public static final String NS_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema".intern();

  /**
   * The DTD namespace.
   */
  public static final String NS_DTD = "http://www.w3.org/TR/REC-xml".intern();

  /**
   * XMLNS constant.
   */
  public final static String NamespaceSpecNSPrefix = "xmlns".intern();

  /**
   * Length of xmlns: constant.
   */
  public final static int NamespaceSpecNSPrefixLength = 6; // including the colon

  /**
   * Date delimiter.
   */
  protected static final String DATE_DELIMITER = "-";

  /**
   * Time delimiter.
   */
  protected static final String TIME_DELIMITER = ":";

  /**
   * Date time delimiter.
   */
  protected static final String DATE_TIME_DELIMITER = "T";

  /**
   * Time zone delimiter.
   */
  protected static final String TIME_ZONE_PREFIX = "+-Z";

  /**
   * White space delimiter.
   */
  protected static final String WHITESPACE_DELIMITER = " \t\r\n";

  /**
   * No delimiter.
   */
  protected static final String NO_DELIMITER = "";

  /**
   * System property name to set the class name of a xerces version class.
   * <p>
   * If this property is set, then the value will be used as class name
   * to retrieve the xerces version, where this class has to contain a static
   * public method named <code>getVersion()</code>.
   * </p>
   * <p>
   * The default is <code>org.apache.xerces.impl.Version</code>.
   * </p>
   */
  public static final String XERCES_VERSION_CLASS_PROPERTY =
    "iaik.xml.crypto.utils.DOMUtils.XERCES_VERSION_CLASS";

  /**
   * System property name to set the minimum Xerces version string. If the current
   * Xerces version is equal or higher than the given string, the parser will use
   * DOM Level 3 if it is supported.
   * <p>
   * The default minimum Xerces version is 2.7.0
   * </p>
   */
  public static final String DOM_LVL3_XERCES_MIN_VERSION_PROPERTY =
    "iaik.xml.crypto.utils.DOMUtils.DOM_LVL3_XERCES_MIN_VERSION";

  /**
   * The <code>DOMImplementationLS</code> instance reflecting the built-in parser.
   */
  static final DOMImplementationLS domImplementationLS;

  static {
    // Runs once per class load. domImplementationLS is final, and a null value makes parse and
    // serialize use the JAXP DocumentBuilder and TrAX paths for the whole lifetime of the class.
    DOMImplementationLS impl = null;
    String xercesVersion = DOMUtils.getXercesVersion();
    if (xercesVersion == null || xercesVersion.length() == 0) {
      // degrade gracefully
      Debug.topLevelLog("XSECT WARNING: No Version of Xerces found, please check your classpath, trying DOM LEVEL 3.");
    }
    // An unknown Xerces version does not block DOM Level 3. The LS implementation is still tried,
    // and only a known version below the minimum skips it.
    if (xercesVersion == null || xercesVersion == "" || DOMUtils.isXercesVersionAtLeast(xercesVersion, DOMUtils.DOM_LVL3_XERCES_MIN_VERSION())) {
      // first check for class DOMImplementationRegistry
      Class domImplementationRegistryClass = null;
      try {
        // The registry class is located reflectively, so a runtime without it only leads to the
        // JAXP fallback instead of a linkage failure.
        domImplementationRegistryClass = Class.forName("org.w3c.dom.bootstrap.DOMImplementationRegistry");
      } catch (ClassNotFoundException ex) {
        // well, no linkage possible for that parser
      }
      if (domImplementationRegistryClass != null) {
        DOMImplementationRegistry registry = null;
        try {
          Method newInstance = domImplementationRegistryClass.getMethod("newInstance", (Class[]) null);
          registry = (DOMImplementationRegistry) newInstance.invoke(null, (Object[]) null);
        } catch (Exception ex) {
        }
        if (registry != null) {
          try {
            // The registry may return an implementation that is not DOMImplementationLS. In that
            // case the cast fails and the JAXP fallback is chosen.
            impl = (DOMImplementationLS) registry.getDOMImplementation("LS 3.0");
          } catch (ClassCastException ex) {
            impl = null;
          }
        }
      }
    }
    domImplementationLS = impl;
    if (domImplementationLS == null) {
      Debug.topLevelLog("XSECT WARNING: Xerces does not support DOM Level 3 feature \"LS 3.0\", defaulting to JAXP 1.0 parsing using DocumentBuilder.");
    }
  }

  /**
   * Each node as a name in DOM.
   */
  public static final String[] nodeTypes = {
    "ELEMENT_NODE",
    "ATTRIBUTE_NODE",
    "TEXT_NODE",
    "CDATA_SECTION_NODE",
    "ENTITY_REFERENCE_NODE",
    "ENTITY_NODE",
    "PROCESSING_INSTRUCTION_NODE",
    "COMMENT_NODE",
    "DOCUMENT_NODE",
    "DOCUMENT_TYPE_NODE",
    "DOCUMENT_FRAGMENT_NODE",
    "NOTATION_NODE",
    "XPATH_NAMESPACE_NODE"
  };

  /**
   * Get the date represented by the given string value.
   * @param dateTime The date string.
   * @return The parsed <code>Date</code> object.
   */
  protected static Date parseDateTime(String dateTime) {
    StringTokenizer params = new StringTokenizer(dateTime);
    String year = params.nextToken(DATE_DELIMITER + WHITESPACE_DELIMITER);
    String month = params.nextToken(DATE_DELIMITER);
    String day = params.nextToken(DATE_DELIMITER + DATE_TIME_DELIMITER);
    String hour = params.nextToken(DATE_TIME_DELIMITER + TIME_DELIMITER);
    String minute = params.nextToken(TIME_DELIMITER);
    // The tokenizer's delimiter set changes with every call, so each field is cut at its own
    // separator. For "2005-03-07T12:30:45.123+01:30" the calls yield "2005", "03", "07", "12",
    // "30" and "45.123". The sign of the zone is left in the input because it is a delimiter of
    // the seconds token. Leading whitespace before the year is skipped.
    String second = params.nextToken(TIME_DELIMITER + TIME_ZONE_PREFIX +
        DATE_DELIMITER + WHITESPACE_DELIMITER);
    boolean plus = true;
    String timeZoneHours = null;
    String timeZoneMinutes = null;

    // is there another token
    if (params.hasMoreTokens()) {
      // An empty delimiter set returns the whole remainder from the current position. That
      // position still sits on the sign, so tmp is "+01:30" or "-05:00" and its first character
      // tells the direction.
      String tmp = params.nextToken(NO_DELIMITER);

      if (tmp.charAt(0) == 'Z') {
        timeZoneHours = null;
        timeZoneMinutes = null;
        plus = true;
      } else {

        if (tmp.charAt(0) == '+') {
          plus = true;
        } else {
          plus = false;
        }

        // The sign is a delimiter here, so "-05:00" yields "05" and "00". The direction is kept
        // only in plus.
        params = new StringTokenizer(tmp);
        timeZoneHours = params.nextToken(TIME_DELIMITER + TIME_ZONE_PREFIX);
        timeZoneMinutes = params.nextToken(TIME_DELIMITER + WHITESPACE_DELIMITER);
      }    // if (tmp.charAt(0) == 'Z')

    }    // if (params.hasMoreTokens())

    String milliSecond = null;
    int dot = second.indexOf('.');

    if (dot >= 0) {

      // Only the first three fraction digits are kept and taken as milliseconds. For example,
      // ".123456" becomes 123.
      String tmp = second.substring(dot + 1, second.length());

      if (tmp.length() > 3) {
        tmp = tmp.substring(0, 3);
      }
      while (tmp.length() < 3) tmp += "0"; // ".5" means 500 ms

      milliSecond = tmp;
      second = second.substring(0, dot);
    }

    Calendar date = new GregorianCalendar();

    // Calendar months are zero based, so "03" becomes index 2. Any missing token or non-numeric
    // field throws here as an unchecked exception.
    date.set(Integer.parseInt(year), Integer.parseInt(month) + Calendar.JANUARY - 1,
        Integer.parseInt(day), Integer.parseInt(hour),
        Integer.parseInt(minute), Integer.parseInt(second));

    if (milliSecond != null) {
      date.set(Calendar.MILLISECOND, Integer.parseInt(milliSecond));
    } else {
      date.set(Calendar.MILLISECOND, 0);
    }
    if ((timeZoneHours != null) && (timeZoneMinutes != null)) {

      // "+01:30" gives 1 * 3600000 + 30 * 60000 = 5400000 ms. "-05:00" gives 18000000 ms, which is
      // negated below.
      int timeZoneOffset = Integer.parseInt(timeZoneHours) * 3600000 +
          Integer.parseInt(timeZoneMinutes) * 60000;

      if (plus) {
        // ZONE_OFFSET and DST_OFFSET are set explicitly so the fields are read in the offset given
        // in the text rather than the default time zone. For example, 12:30+01:30 becomes 11:00
        // UTC. With no offset, or with "Z", the fields are read as UTC.
        date.set(Calendar.ZONE_OFFSET, timeZoneOffset);
      } else {
        date.set(Calendar.ZONE_OFFSET, -timeZoneOffset);
      }
    } else {
      date.set(Calendar.ZONE_OFFSET, 0);
    }
    date.set(Calendar.DST_OFFSET, 0); // don't add any more time zone in addition to the detected one

    return date.getTime();
  }    // parseDateTime

  /** Translates a BigInteger representing a positive number to a byte array value. This seems to be the only way to do
   * this, since BigInteger.toByteArray yields a signed, two's complement byte array value.
   *
   * This could solve the problem in some cases:
   * <pre>
   *   byte [] bytes            = bigI.toByteArray();
   *   byte [] positiveMagnitude = bytes[0] == 0?
   *     byte [bytes.length - 1]
   *   :
   *     bytes;
   *
   *   if(bytes[0] == 0) {
   *     System.arraycopy(bytes, 1, positiveMagnitude, 0, bytes.length - 1);
   *   }
   *
   *   return positiveMagnitude;
   * </pre>
   * @param bigPositiveInt   The BigInteger representing a positive number.
   * @return                  The byte[] representing the magnitude.
   * @exception               NullPointerException
   * @exception               IllegalArgumentException When bigPositiveInt is not positive.
   **/
  public static byte[] bigInteger2byteArray(BigInteger bigPositiveInt) {
    if (bigPositiveInt == null) {
      throw new NullPointerException("Argument 'bigPositiveInt' must not be null");
    }
    // Zero is rejected here as well as negative values, since its signum is 0.
    if (bigPositiveInt.signum() != 1) {
      throw new IllegalArgumentException("Argument 'bigPositiveInt' must not be negative");
    }
    byte[] bytes = bigPositiveInt.toByteArray();
    // toByteArray adds a leading zero byte when the top bit of the magnitude is set. For example,
    // 255 gives {0x00, 0xFF}, which is trimmed to {0xFF}, while 127 stays {0x7F}.
    if (bytes[0] == 0) {
      byte[] tmp = bytes;
      bytes = new byte[tmp.length - 1];
      System.arraycopy(tmp, 1, bytes, 0, tmp.length - 1);
    }
    return bytes;
  }

  /**
   * Return all Text of a element.
   * @param element The element supposed to have text content.
   * @return The content text values of the given element.
   */
  public static String getAllTextFromChildren(Element element) {
    NodeList list = element.getChildNodes();
    int length = list.getLength();
    // Only direct TEXT_NODE children are joined. Text inside child elements is not included, and
    // CDATA section nodes report their own node type, so they are not collected. An element
    // without children yields "".
    if (length < 1) {
      return "";
    } else if (length == 1 && list.item(0).getNodeType() == Node.TEXT_NODE) {
      return ((Text) list.item(0)).getData();
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < length; i++) {
      Node child = list.item(i);
      if (child.getNodeType() == Node.TEXT_NODE) {
        buffer.append(((Text) child).getData());
      }
    }
    return buffer.toString();
  }    // getAllTextFromChildren

  /** Get the binary data from the given <code>element</code>.
   * @param element     The element to extract the binary data from.
   * @return            The bytes contained within the element.
   **/
  public static byte[] getBytesFromElementChildrens(Element element)
      throws IOException {
    String content = getAllTextFromChildren(element);
    // The Base64 text is read as ASCII bytes and decoded in 1024-byte chunks.
    ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes("ASCII"));
    Base64InputStream bis = new Base64InputStream(bais, true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] tmp = new byte[1024];
    int got = 0;
    while ((got = bis.read(tmp)) != -1) {
      baos.write(tmp, 0, got);
    }
    baos.flush();
    bis.close();
    return baos.toByteArray();
  }    // getBytesFromElementChildrens

  /**
   * Get the binary data from the given <code>element</code>
   * by the means of input steam.
   * @param element The element to extract the binary data from.
   * @return The bytes stream contained within the element.
   */
  public static InputStream getBytesFromElementChildrensStream(Element element)
      throws IOException {
    String content = getAllTextFromChildren(element);
    ByteArrayInputStream bais = new ByteArrayInputStream(
        content.getBytes("ASCII"));
    // The returned stream decodes lazily from the element text. It reports no mark support, and
    // available() is always 0, so callers must read until -1 rather than size a buffer from
    // available().
    InputStream bis = new Base64InputStream(bais, true) {

      public boolean markSupported() {
        return false;
      }

      public int available() throws IOException {
        return 0;
      }

      public synchronized void mark(int readAheadLimit) {}

      public synchronized void reset() throws IOException {
        throw new IOException("cannot reset");
      }
    };
    return bis;
  }    // getBytesFromElementChildrensStream

  /** Get the date from the given <code>element</code>.
   * @param element     The element to extract the date from.
   * @return            The extracted date.
   * @exception         ParseException If no date is present.
   **/
  public static Date getDateTimeFromElementChildren(Element element)
      throws ParseException {
    String content = getAllTextFromChildren(element);
    content.trim();
    Date date = null;
    try {
      date = parseDateTime(content);
    } catch (Exception ex) {
      // Any failure in parsing, whether a missing token or a non-numeric field, becomes a
      // ParseException at offset 0.
      throw new ParseException("xsd:DateTime format error", 0);
    }
    return date;
  }    // getDateTimeFromElementChildren

  /**
   * Get a big integer value from the given element.
   * @param element The element to extract the big integer from.
   * @return The extracted <code>BigInteger</code> value.
   * @exception NumberFormatException If the extract value is no valid <code>BigInteger</code>.
   */
  public static BigInteger getBigIntegerFromElementChildrens(Element element)
      throws NumberFormatException {
    String content = getAllTextFromChildren(element);
    // The text is not trimmed, so surrounding whitespace or line breaks make the BigInteger
    // constructor throw NumberFormatException.
    return new BigInteger(content);
  }    // getBigIntegerFromElementChildrens

  /**
   * Add a new line to the given <code>node</code>.
   * @param element The element to add the new line to.
   */
  public static void addReturnToElement(Element element) {
    Text text = element.getOwnerDocument().createTextNode("\n");
    element.appendChild(text);
  }    // addReturnToElement

  /**
   * Add the given <code>text</code> to the given <code>element</code>.
   * @param element The element to add the text to.
   * @param text The text to bind to the element.
   */
  public static void addTextToElement(Element element, String text) {
    Text tmp = element.getOwnerDocument().createTextNode(text);
    element.appendChild(tmp);
  }    // addTextToElement

  /**
   * Add a date value to the given <code>element</code>.
   * @param element The element to add the date to.
   * @param date The date value to add to the element (if <code>null</code>
   *             the current date will be added.
   */
  public static void addDateTimeToElement(Element element, Date date) {
    StringBuffer buffer = new StringBuffer();

    // The default time zone is used both for the formatted fields and for the offset, so both
    // describe the same local time.
    Calendar calendar = Calendar.getInstance();
    if (date == null) {
      calendar.setTime(new Date());
    } else {
      calendar.setTime(date);
    }

    // format date and time value
    buffer.append(
        (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(calendar.getTime()));



    // set time zone offset;
    int timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET) +
        calendar.get(Calendar.DST_OFFSET);

    if (timeZoneOffset < 0) {
      buffer.append("-");
      // The offset is made positive first, so the division and remainder below give non-negative
      // parts. For example, -18000000 ms is written as "-05:00", and 5400000 ms is written as
      // "+01:30": 5400000 / 3600000 = 1 and (5400000 % 3600000) / 60000 = 30.
      timeZoneOffset = -timeZoneOffset;
    } else {
      buffer.append("+");
    }

    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);

    if (nf instanceof DecimalFormat) {
      ((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(false);
    }
    nf.setMinimumFractionDigits(0);
    nf.setMaximumFractionDigits(0);
    // Exactly two integer digits, so 1 becomes "01".
    nf.setMinimumIntegerDigits(2);
    nf.setMaximumIntegerDigits(2);
    buffer.append(nf.format(timeZoneOffset / 3600000));
    buffer.append(":");
    buffer.append(nf.format((timeZoneOffset % 3600000) / 60000));

    addTextToElement(element, buffer.toString());
  }    // addDateTimeToElement

  /**
   * Add a big integer value to the given <code>element</code>.
   * @param element The element to add the big integer to.
   * @param integer The integer to set for the element.
   */
  public static void addBigIntegerToElement(Element element, BigInteger integer) {
    addTextToElement(element, integer.toString());
  }

  /**
   * Add the base64 encoded value of the given <code>bytes</code> to the
   * given <code>element</code>.
   * @param element The element to add the bytes to.
   * @param bytes The bytes to stroke the base64 encoded value into the
   *               given <code>element</code>.
   * @exception IOException Exceptions while writing.
   */
  public static void addBytesToElement(Element element, byte[] bytes)
      throws IOException {
    // An empty line delimiter is passed here rather than null, so the "\n" default of
    // bytesToBase64String does not apply. The InputStream variant below passes null and gets "\n".
    addBytesToElement(element, bytes, new byte[0]);
  }

  /**
   * Base64 encodes the given <code>bytes</code>.
   * @param bytes The bytes to encode.
   * @param newline The line delimiter; if <code>null</code> "\n" is used.
   * @return The base64 encoded string.
   * @exception IOException Exceptions while writing.
   */
  public static String bytesToBase64String(byte[] bytes, byte[] newline) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Base64OutputStream b64os = null;

    if (newline == null) b64os = new Base64OutputStream(baos, "\n".getBytes("ASCII"));
    else {
      // The delimiter is copied before being handed to the stream.
      byte[] newLine64 = new byte[newline.length];

      System.arraycopy(newline, 0, newLine64, 0, newline.length);
      b64os = new Base64OutputStream(baos, newLine64);
    }

    b64os.write(bytes);
    b64os.flush();

    return baos.toString("ASCII");
  }

  /**
   * Add the base64 encoded value of the given <code>bytes</code> to the
   * given <code>element</code>.
   * @param element The element to add the bytes to.
   * @param bytes The bytes to stroke the base64 encoded value into the
   *               given <code>element</code>.
   * @param newline The line delimiter.
   * @exception IOException Exceptions while writing.
   */
  public static void addBytesToElement(Element element, byte[] bytes, byte[] newline)
      throws IOException {

    String tmp = bytesToBase64String(bytes, newline);

    addTextToElement(element, tmp);
  }

  /**
   * Add the base64 encoded value of the given <code>bytes</code> to the
   * given <code>element</code> by the means of input steam.
   * @param element The element to add the bytes to.
   * @param bytes The stream bytes to stroke the base64 encoded value into the
   *               given <code>element</code>.
   * @exception IOException Exceptions while writing.
   */
  public static void addBytesToElement(Element element, InputStream bytes)
      throws IOException {

    addBytesToElement(element, bytes, null);
  }

  /** Add the base64 encoded value of the given <code>bytes</code> to the
   *  given <code>element</code> by the means of input steam.
   */
  public static void addBytesToElement(Element element, InputStream bytes, byte[] newline)
      throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Base64OutputStream b64os = null;

    if (newline != null) {
      byte[] newLine64 = new byte[newline.length];

      System.arraycopy(newline, 0, newLine64, 0, newline.length);
      b64os = new Base64OutputStream(baos, newLine64);
    } else {
      b64os = new Base64OutputStream(baos, "\n".getBytes("ASCII"));
    }

    byte[] tmp = new byte[1024];
    int got = 0;

    // The stream is read to its end but not closed here. Closing remains the caller's job.
    while ((got = bytes.read(tmp)) != -1) {
      b64os.write(tmp, 0, got);
    }

    b64os.flush();
    String str64 = baos.toString("ASCII");

    addTextToElement(element, str64);
  }

  /**
   * Converts the localName to the QName used within the context.
   * @param localName The local name.
   * @param nsURI The namespace URI to be inserted.
   * @param context The DOMSignContext holding namespace definitions.
   * @return The qualified name.
   */
  public static String getQualifiedName(String localName, String nsURI,
      DOMSignContext context) {

    // Null or empty prefix means the default namespace, so the local name is returned unqualified.
    String prefix = context.getNamespacePrefix(nsURI, null);
    if (prefix == null || prefix.length() == 0) {
      return localName;
    }
    return prefix + ":" + localName;
  }

  /**
   * Create an element including contexts namespace declarations.
   * @param doc The DOM document.
   * @param localName The local name of the element.
   * @param nsURI The namespace URI.
   * @param context The DOMSignContext holding namespace definitions.
   * @return A new element with correct QName.
   */
  public static Element createElementPNS(Document doc,
                                         String localName,
                                         String nsURI,
                                         DOMSignContext context) {

    String prefix = context.getNamespacePrefix(nsURI, null);
    Element el;
    // An unprefixed element gets its own xmlns declaration for nsURI. A prefixed element gets
    // none, so its prefix must be declared elsewhere.
    if (prefix == null || prefix.length() == 0) {
      el = doc.createElementNS(nsURI, localName);
      addNSDeclAttribute(el, nsURI, prefix);
    } else {
      el = doc.createElementNS(nsURI, prefix + ":" + localName);
    }
    return el;
  }

  /**
   * Insert a new namespace definition into the given element.
   * @param el The element to add the namespace to.
   * @param nsURI The namespace URI for the declaration.
   * @param prefix The namespace prefix to use.
   */
  public static void addNSDeclAttribute(Element el, String nsURI, String prefix) {

    String attrNM = "xmlns";
    // A null or empty prefix produces the default declaration "xmlns". Otherwise it produces
    // "xmlns:prefix".
    if (prefix != null && prefix.length() > 0) {
      attrNM += ":" + prefix;
    }
    el.setAttributeNS(NamespaceSpecNS, attrNM, nsURI);
  }

  /**
   * Get the owner document of the given node.
   * @param node the node to get the owner document for.
   * @return the given node's owner document.
   */
  public static Document getOwnerDocument(Node node) {
    // A Document's own getOwnerDocument returns null, so documents are returned as themselves.
    if (node.getNodeType() == Node.DOCUMENT_NODE) {
      return (Document) node;
    }
    return node.getOwnerDocument();
  }    // getOwnerDocument

  /**
   * Get the parent of this crypto context.
   * @param context crypto context to get the node from.
   * @return the parent of the given crypto context.
   */
  public static Node getParentFromDOMCryptoContext(DOMCryptoContext context) {
    Node contextNode = null;
    // Sign and encrypt contexts give their parent node, validate gives the node to validate, and
    // decrypt gives the EncryptedData node. The result may be null if the context holds none.
    if (context instanceof DOMSignContext) {
      contextNode = ((DOMSignContext) context).getParent();
    } else if (context instanceof DOMValidateContext) {
      contextNode = ((DOMValidateContext) context).getNode();
    } else if (context instanceof DOMEncryptContext) {
      contextNode = ((DOMEncryptContext) context).getParent();
    } else if (context instanceof DOMDecryptContext) {
      contextNode = ((DOMDecryptContext) context).getEncryptedData();
    } else {
      throw new IllegalArgumentException(
          "Argument 'context' type must be one of '"
          + DOMSignContext.class.getName()
          + "', '"
          + DOMValidateContext.class.getName()
          + "', '"
          + DOMEncryptContext.class.getName()
          + "', '"
          + DOMDecryptContext.class.getName()
          + "'");
    }
    return contextNode;
  }    // getParentFromDOMCryptoContext

  public static Document getDocFromDOMCryptoContext(DOMCryptoContext context) {
    Node contextNode = getParentFromDOMCryptoContext(context);
    Document doc = null;
    // A null context node yields a null document rather than an exception.
    if (contextNode != null) {
      doc = getOwnerDocument(contextNode);
    }
    return doc;
  }

  /** Yields a <code>Map</code> with all namespace declarations in scope for the given <code>element</code>.
   * All entries are of the form [prefix, nsDecl], whereby the prefix can be an empty string (for the default namespace).
   *
   * <p />The declarations of the element itself and of all its element ancestors are collected, declarations
   * nearer to the element overriding those further up.
   *
   * @param element      The element to be examined.
   * @return             The set of all namespace (xmlns) declarations.
   **/
  public static Map getInScopeNSDecls(Element element) {
    // Collects element and its element ancestors up to the first non-element parent, normally the
    // Document. The stack pops the outermost first, so inner declarations overwrite outer ones.
    // For example, root xmlns:a="u1" with child xmlns:a="u2" gives {"a" = "u2"}.
    Stack allElems = new Stack(); // of org.w3c.dom.Element-s being in scope (i.e. parent aside ancestors)
    Node nd = element;
    do {
      allElems.push(nd);
    } while ((nd = nd.getParentNode()) != null && nd.getNodeType() == Node.ELEMENT_NODE);
    Map nsDecls = new HashMap();
    Element elem;
    while (!allElems.isEmpty()) {
      elem = (Element) allElems.pop();
      NamedNodeMap attributes = elem.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attr = (Attr) attributes.item(i);
        if (NamespaceSpecNS.equals(attr.getNamespaceURI())) { // xmlns
          // The attribute "xmlns" itself has local name "xmlns" and is stored under "" as the
          // default namespace. "xmlns:p" is stored under "p".
          nsDecls.put(NamespaceSpecNSPrefix.equals(attr.getLocalName())? "" : attr.getLocalName(), attr.getValue());
        }
      }
    }
    return nsDecls;
  }    // getInScopeNSDecls

  /**
   * Adds a namespace declaration to the given node.
   *
   * @param context the DOM crypto context to be used for defaultNamespacePrefix
   * @param node    the node to add the NS decl to
   * @param nsURI   the namespace to be added to the node as NS decl
   */
  public static void createNSDeclAttribute(DOMCryptoContext context, Element node, String nsURI) throws MarshalException {
    // The context's default prefix is the fallback when nsURI has no prefix mapped. An empty
    // result declares the default namespace.
    String prefix = context.getNamespacePrefix(nsURI, context.getDefaultNamespacePrefix());
    if (prefix == null
        || prefix.length() < 1) prefix = "xmlns";
    else prefix = "xmlns:" + prefix;
    Attr a = getOwnerDocument(node).createAttributeNS(NamespaceSpecNS, prefix);
    a.setValue(nsURI);
    node.setAttributeNodeNS(a);
  }    // createNSDeclAttribute

  /** Reverts the effect of <code>distributeNSDeclarations</code> called with the given list of <code>addedNSDecls</code>.
   * @param element      The passed document element must match the argument of the previous call to
   * <code>distributeNSDeclarations</code>.
   * @param addedNsDecls Must be same argument as used for <code>distributeNSDeclarations</code>.
   **/
  public static void withdrawDistributedNSDeclarations(Element element, List addedNsDecls) {
    if (element == null) {
      throw new NullPointerException("Argument 'element' can not be null");
    }
    if (addedNsDecls == null) {
      throw new NullPointerException("Argument 'addedNSDecls' can not be null");
    }
    // Each attribute is removed from the element it was attached to. The list is cleared
    // afterwards, so a second call with the same list removes nothing.
    for (ListIterator li = addedNsDecls.listIterator(); li.hasNext();) {
      Attr nsd = (Attr) li.next();
      nsd.getOwnerElement().removeAttributeNode(nsd);
    }
    addedNsDecls.clear();
  } // withdrawDistributedNSDeclarations

  /** Distributes all namespace declarations in scope for the passed element to all dominated descendants within the
   * document context. Those declarations can be reverted with <code>withdrawDistributedNSDeclarations(Element element,
   * List nsDeclsList)</code>.
   *
   * @param element           The context node.
   * @return                   The list of all distributed namespace declarations.
   **/
  public static List distributeNSDeclarations(Element element) {
    List nsDeclsList = new ArrayList(); // of org.w3c.dom.Attr (xmlns)
    Element curElem;
    NodeIterator ni = createDocumentNodeIterator(element);
    // the traversal must start at the document element
    if (ni.nextNode() == element.getOwnerDocument().getDocumentElement()) {
      curElem = (Element) ni.nextNode();
      while (curElem != null) { // document order traversal
        // Every element after the document element has an element parent, so this cast holds.
        Element parent = (Element) curElem.getParentNode();
        NamedNodeMap attributes = parent.getAttributes();
        int attributesLength = attributes.getLength();
        for(int i = 0; i<attributesLength; i++) {
          Attr attr = (Attr)attributes.item(i);
          String nsUri = attr.getNamespaceURI();

          // A declaration the child already has for the same name wins over the parent's one. The
          // check covers any attribute of that name, while only xmlns attributes are copied below.
          if(curElem.getAttributeNodeNS(nsUri, attr.getLocalName())==null) { // keep declarations of the element itself
            String name = attr.getName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) { // only namespace declarations
              Attr a = curElem.getOwnerDocument().createAttributeNS(nsUri, name);
              a.setNodeValue(attr.getValue());
              curElem.setAttributeNodeNS(a);
              // Only attributes created here are recorded, so withdrawDistributedNSDeclarations
              // removes exactly these and never the document's own declarations.
              nsDeclsList.add(a);
            }
          }
        }
        curElem = (Element) ni.nextNode();
      }
    } else {
      throw new DOMUtilsException("Internal error, please contact IAIK");
    }
    return nsDeclsList;
  }    // distributeNSDeclartions

  /** A helper method to create an element iterator over the whole document the given
   * <code>element</code> is inserted into.
   * @param element     An element inserted into a document.
   **/
  private static NodeIterator createDocumentNodeIterator(Element element) {
    Document doc = null;
    Node nd = element.getParentNode();
    // Walks up to check that element is attached to its owner document. A detached element or
    // subtree fails with DOMUtilsException.
    while (nd != null && nd != element.getOwnerDocument()) {
      nd = nd.getParentNode();
    }
    doc = (Document) nd;
    if (doc == null) {
      throw new DOMUtilsException(element + " is not inserted into a Document. " +
                                  "Use appendChild or a similar DOM " +
                                  "Mechanism to assure that all nodes " +
                                  "are inserted.");
    }
    DocumentTraversal traversal;
    try {
      traversal = (DocumentTraversal) doc;
    } catch(ClassCastException x) {
      throw new DOMUtilsException("DOM implementation does not support DocumentTraversal.");
    }
    // Shows only elements over the entire document, with entity references expanded.
    return traversal.createNodeIterator(doc, NodeFilter.SHOW_ELEMENT, null, true);
  } // createDocumentNodeIterator

  private static DocumentBuilder createDocumentBuilder(Boolean namespaceAware, Boolean ignoringElementContentWhitespace,
      Boolean expandEntityReferences, String schemaLocation)
      throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    if (namespaceAware != null) {
      factory.setNamespaceAware(namespaceAware.booleanValue());
    }
    if (ignoringElementContentWhitespace != null) {
      factory.setIgnoringElementContentWhitespace(ignoringElementContentWhitespace.booleanValue());
    }
    if (expandEntityReferences != null) {
      factory.setExpandEntityReferences(expandEntityReferences.booleanValue());
    }
    if (schemaLocation != null) {
      // Any schemaLocation selects XML Schema as the language on this path, whatever its
      // extension.
      factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", DOMUtils.NS_XMLSCHEMA);
      factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemaLocation);
    }
    // Unsupported features are skipped silently, so the same call works across JAXP
    // implementations.
    disableFactoryFeature(factory, "http://xml.org/sax/features/external-general-entities");
    disableFactoryFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
    disableFactoryFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
    return factory.newDocumentBuilder();
  }

  private static void disableFactoryFeature(DocumentBuilderFactory factory, String feature) {
    try {
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException ex) {
      // feature not supported by this parser implementation
    }
  }

  private static void disableConfigParameter(DOMConfiguration domConfig, String name) {
    if (domConfig.canSetParameter(name, Boolean.FALSE)) {
      domConfig.setParameter(name, Boolean.FALSE);
    }
  }

  public static String XERCES_VERSION_CLASS() {
    return XSecProvider.getSysProperty(
        XERCES_VERSION_CLASS_PROPERTY,
        "org.apache.xerces.impl.Version");
  }

  public static String DOM_LVL3_XERCES_MIN_VERSION() {
    return XSecProvider.getSysProperty(
        DOM_LVL3_XERCES_MIN_VERSION_PROPERTY,
        "2.7.0");
  }

  private static String getXercesVersion() {
    String version = null;
    try {
      Class impl = XSecProvider.classForName(XERCES_VERSION_CLASS());
      Method method = impl.getMethod("getVersion", (Class[]) null);
      // Strips the "Xerces-J " prefix, 9 characters, so "Xerces-J 2.9.1" becomes "2.9.1". Any
      // failure, including a missing class or method, yields null.
      version = ((String) method.invoke(null, (Object[]) null)).substring("Xerces-J ".length());
    } catch (Exception ex) {
    }
    return version;
  }

  /**
   * Compares dot-separated numeric parts from the left, recursing on the remainders when the heads
   * are equal. ("2.9.1", "2.7.0") is true, ("2.6.2", "2.7.0") is false, and ("2.7.0", "2.7") is
   * true because v2 runs out first. Null is treated as "". A non-numeric part throws
   * NumberFormatException.
   */
  public static boolean isAtLeastVersion(String v1, String v2) {
    if (v1 == null) {
      v1 = "";
    }
    if (v2 == null) {
      v2 = "";
    }
    int firstdot = v1.indexOf('.');
    int firstdot2 = v2.indexOf('.');
    // v1 exhausted while v2 still has further parts
    if (v1.length() == 0 && firstdot2 != -1) {
      return false;
    }
    // v2 exhausted
    if (v2.length() == 0) {
      return true;
    }
    if (v1.length() == 0) return false;
    int v1head;
    int v2head;
    if (firstdot == -1) {
      v1head = Integer.valueOf(v1).intValue();
    } else {
      v1head = Integer.valueOf(v1.substring(0, firstdot)).intValue();
    }
    if (firstdot2 == -1) {
      v2head = Integer.valueOf(v2).intValue();
    } else {
      v2head = Integer.valueOf(v2.substring(0, firstdot2)).intValue();
    }
    if (v1head > v2head) {
      return true;
    }
    if (v1head == v2head) {
      return isAtLeastVersion((firstdot == -1) ? "" : v1.substring(firstdot + 1), (firstdot2 == -1) ? "" : v2.substring(firstdot2 + 1));
    }
    // as v1head < v2head
    return false;
  }

  /**
   * Any exception from the comparison, such as a non-numeric version part, is logged and treated
   * as success, so DOM Level 3 is still attempted.
   */
  private static boolean isXercesVersionAtLeast(String xercesVersion, String minVersion) {
    try {
      return isAtLeastVersion(xercesVersion, minVersion);
    } catch (Exception ex) {
      // Degrade gracefully: rather return true than false
      Debug.topLevelLog("XSECT WARNING: Xerces returns no proper version string, \"" + xercesVersion +
                        "\" please check your Xerces implementation.");
      Debug.topLevelLog("Trying DOM LEVEL 3 \"LS 3.0\", you may ignore this warning if you know your implementation supports it or you are fine with JAXP 1.0.");
    }
    return true;
  }

  public static DOMImplementationLS getDOMImplementationLS() {
    return domImplementationLS;
  }

  /** Parses the given input stream, using a DOM Level 3 LSParser if available and a JAXP
   * DocumentBuilder otherwise. All arguments except <code>is</code> may be <code>null</code>.
   *
   * @param is the input stream.
   * @param systemId the system Id the input stream is referenced with (or may be given through the stream).
   * @param publicId the public Id the input stream is referenced with (or may be given through the stream).
   * @param baseUri the base URI.
   * @param namespaceAware "namespaces" is set to this value if defined.
   * @param ignoringElementContentWhitespace
   *                "element-content-whitespace" is set to the negated value if
   *                defined. Note, that if this parameter equals false or is
   *                null then the resulting document may have elements with
   *                values consisting of white spaces only.
   * @param expandEntityReferences "entities" is set to the negated value if
   *                defined
   * @param schemaType Sets the "schema-type" to this value if defined.
   * @param schemaLocation If defined then this one is set as value to the
   *                "schema-location" parameter.
   * @param resourceResolver the resolver used to resolve external resources.
   *
   * @return the parsed <code>Document</code> instance.
   *
   * @exception ParserConfigurationException
   * @exception SAXException
   * @exception IOException
   */
  public static Document parse(InputStream     is,
                               String          systemId,
                               String          publicId,
                               String          baseUri,
                               Boolean         namespaceAware,
                               Boolean         ignoringElementContentWhitespace,
                               Boolean         expandEntityReferences,
                               String          schemaType,
                               String          schemaLocation,
                               Object resourceResolver)
      throws ParserConfigurationException, SAXException, IOException {
    return parse(is, systemId, publicId, baseUri, namespaceAware,
        ignoringElementContentWhitespace, expandEntityReferences, schemaType,
        schemaLocation, resourceResolver, null);
  }


  /** Parses the given input stream, using a DOM Level 3 LSParser if available and a JAXP
   * DocumentBuilder otherwise. All arguments except <code>is</code> may be <code>null</code>.
   *
   * @param is the input stream.
   * @param systemId the system Id the input stream is referenced with (or may be given through the stream).
   * @param publicId the public Id the input stream is referenced with (or may be given through the stream).
   * @param baseUri the base URI.
   * @param namespaceAware "namespaces" is set to this value if defined.
   * @param ignoringElementContentWhitespace
   *                "element-content-whitespace" is set to the negated value if
   *                defined. Note, that if this parameter equals false or is
   *                null then the resulting document may have elements with
   *                values consisting of white spaces only.
   * @param expandEntityReferences "entities" is set to the negated value if
   *                defined
   * @param schemaType Sets the "schema-type" to this value if defined.
   * @param schemaLocation If defined then this one is set as value to the
   *                "schema-location" parameter.
   * @param resourceResolver the resolver used to resolve external resources.
   * @param errorHandler an SAX ErrorHandler instance to handle
   *                errors (will be set as dom config parameter
   *                "error-handler")
   *
   * @return the parsed <code>Document</code> instance.
   *
   * @exception ParserConfigurationException
   * @exception SAXException
   * @exception IOException
   */
  public static Document parse(InputStream is,
                               String systemId,
                               String publicId,
                               String baseUri,
                               Boolean namespaceAware,
                               Boolean ignoringElementContentWhitespace,
                               Boolean expandEntityReferences,
                               String schemaType,
                               String schemaLocation,
                               Object resourceResolver,
                               Object errorHandler)
      throws ParserConfigurationException, SAXException, IOException {
    return parse(is, systemId, publicId, baseUri, namespaceAware,
        ignoringElementContentWhitespace, expandEntityReferences, schemaType,
        schemaLocation, resourceResolver, errorHandler, null);
  }


  /** Parses the given input stream, using a DOM Level 3 LSParser if available and a JAXP
   * DocumentBuilder otherwise. All arguments except <code>is</code> may be <code>null</code>.
   *
   * @param is the input stream.
   * @param systemId the system Id the input stream is referenced with (or may be given through the stream).
   * @param publicId the public Id the input stream is referenced with (or may be given through the stream).
   * @param baseUri the base URI.
   * @param namespaceAware "namespaces" is set to this value if defined.
   * @param ignoringElementContentWhitespace
   *                "element-content-whitespace" is set to the negated value if
   *                defined. Note, that if this parameter equals false or is
   *                null then the resulting document may have elements with
   *                values consisting of white spaces only.
   * @param expandEntityReferences "entities" is set to the negated value if
   *                defined
   * @param schemaType Sets the "schema-type" to this value if defined.
   * @param schemaLocation If defined then this one is set as value to the
   *                "schema-location" parameter.
   * @param resourceResolver the resolver used to resolve external resources.
   * @param errorHandler an SAX ErrorHandler instance to handle
   *                errors (will be set as dom config parameter
   *                "error-handler")
   * @param securityManager an instance of a XML security manager which
   *                will set to the DOMConfiguration parameter
   *                "http://apache.org/xml/properties/security-manager"
   *
   * @return the parsed <code>Document</code> instance.
   *
   * @exception ParserConfigurationException
   * @exception SAXException
   * @exception IOException
   */
  public static Document parse(InputStream is,
                               String systemId,
                               String publicId,
                               String baseUri,
                               Boolean namespaceAware,
                               Boolean ignoringElementContentWhitespace,
                               Boolean expandEntityReferences,
                               String schemaType,
                               String schemaLocation,
                               Object resourceResolver,
                               Object errorHandler,
                               Object securityManager)
      throws ParserConfigurationException, SAXException, IOException {
    // LS path. The options arrive as DOM configuration parameters, and the two whitespace and
    // entity options are negated to match the parameter meaning. For example,
    // expandEntityReferences TRUE sets "entities" to FALSE.
    if (domImplementationLS != null) {
      LSInput domInput = domImplementationLS.createLSInput();
      if (is != null) domInput.setByteStream(is);
      if (baseUri != null) domInput.setBaseURI(baseUri);
      if (systemId != null) domInput.setSystemId(systemId);
      if (publicId != null) domInput.setPublicId(publicId);

      LSParser parser = domImplementationLS.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);

      DOMConfiguration domConfig = parser.getDomConfig();

      if (namespaceAware != null) domConfig.setParameter("namespaces", namespaceAware);
      if (ignoringElementContentWhitespace != null) domConfig.setParameter("element-content-whitespace", new Boolean(!ignoringElementContentWhitespace.booleanValue()));
      if (expandEntityReferences != null) domConfig.setParameter("entities", new Boolean(!expandEntityReferences.booleanValue()));
      // External entities and external DTD loading are turned off only where the configuration
      // accepts the value. Parsers that do not know a parameter keep their default without an
      // error.
      disableConfigParameter(domConfig, "http://xml.org/sax/features/external-general-entities");
      disableConfigParameter(domConfig, "http://xml.org/sax/features/external-parameter-entities");
      disableConfigParameter(domConfig, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
      if (resourceResolver != null) {
        // The current resolver of the configuration is passed in, so the new resolver can delegate
        // to it.
        domConfig.setParameter("resource-resolver", DOMUtilsLS.getLSResourceResolverProvider().getLSResourceResolver(expandEntityReferences, resourceResolver, (LSResourceResolver) domConfig.getParameter("resource-resolver")));
      }
      if (schemaType != null) domConfig.setParameter("schema-type", schemaType);
      if (schemaLocation != null) domConfig.setParameter("schema-location", schemaLocation);

      // Turned off so character data and typed values stay as they appear in the input.
      domConfig.setParameter("normalize-characters", Boolean.FALSE);
      domConfig.setParameter("datatype-normalization", Boolean.FALSE);

      if (errorHandler instanceof ErrorHandler) {
        // The configuration takes a DOMErrorHandler only; it hands each error on to the SAX handler.
        final ErrorHandler saxErrorHandler = (ErrorHandler) errorHandler;
        errorHandler = new DOMErrorHandler() {
          public boolean handleError(DOMError error) {
            DOMLocator l = error.getLocation();
            SAXParseException e = new SAXParseException(error.getMessage(), null, l.getUri(), l.getLineNumber(), l.getColumnNumber());
            try {
              if (error.getSeverity() == DOMError.SEVERITY_WARNING) saxErrorHandler.warning(e);
              else if (error.getSeverity() == DOMError.SEVERITY_ERROR) saxErrorHandler.error(e);
              else saxErrorHandler.fatalError(e);
              return true;
            } catch (SAXException ex) {
              return false;
            }
          }
        };
      }
      if (errorHandler != null) domConfig.setParameter("error-handler", errorHandler);

      if (securityManager != null) {
        try {
          domConfig.setParameter("http://apache.org/xml/properties/security-manager", securityManager);
        } catch (Exception e) {
          // A parser that rejects the security manager causes the whole parse to fail rather than
          // continue without it.
          throw new ParserConfigurationException("Error while setting security manager: " + e.getMessage());
        }
      }

      try {
        return parser.parse(domInput);
      } catch (DOMUtilsException | LSException ex) {
        // A failure of LS parsing (the parser's LSException included) reaches callers as
        // SAXException, the same type the JAXP path throws.
        throw new SAXException(ex);
      }
    }

    // JAXP path, used when no LS implementation was found. schemaType is not applied on this path;
    // only schemaLocation reaches the factory.
    InputSource is2 = new InputSource(is);
    if (is != null)
      is2.setByteStream(is);

    if (systemId != null) {
      try {
        URI uri = new URI(systemId);
        // A relative systemId is joined with baseUri before it is set. Without baseUri it is
        // passed on unchanged. A malformed URI ends as IOException with the original exception as
        // cause.
        if (!uri.isAbsolute() && baseUri != null) {
          URI baseJURI = new URI(baseUri);
          systemId = baseJURI.joinUriReference(uri).toString();
        }
      } catch (URIException ex) {
        throw new IOException(ex.getMessage()) {
          public Throwable getCause() {
            return ex;
          }
        };
      }
      is2.setSystemId(systemId);
    }

    if (publicId != null)
      is2.setPublicId(publicId);

    DocumentBuilder parser = createDocumentBuilder(
      namespaceAware, ignoringElementContentWhitespace, expandEntityReferences, schemaLocation);
    // The entity resolver is derived from the same resourceResolver argument as on the LS path.
    // errorHandler must be a SAX ErrorHandler here, or the cast fails.
    EntityResolver jaxpEntityResolver = DOMUtilsLS.getEntityResolverProvider().getEntityResolver(expandEntityReferences, resourceResolver);
    if (jaxpEntityResolver != null)
      parser.setEntityResolver(jaxpEntityResolver);
    if (errorHandler != null)
      parser.setErrorHandler((ErrorHandler) errorHandler);

    return parser.parse(is2);
  }    // parse(InputStream, String, String, String, Boolean, Boolean, Boolean, String, String, Object, Object, Object)

  public static Document parse(InputStream inputStream,
      String systemId,
      String publicId,
      XMLCryptoContext ctx) throws ParserConfigurationException, SAXException, IOException {
    if (ctx == null) {
      ctx = new iaik.xml.crypto.dom.DOMCryptoContext();
    }
    // Namespace awareness is always on here. Whitespace and entity handling come from context
    // properties keyed by this class name plus ".parse.…", and a missing property leaves the
    // parser default. The context itself serves as resource resolver, and its security manager
    // property is passed on.
    return parse(inputStream, systemId, publicId, ctx.getBaseURI(), Boolean.TRUE, (Boolean) ctx.getProperty(DOMUtils.class.getName() + "." + "parse.ignoringElementContentWhitespace"), (Boolean) ctx.getProperty(DOMUtils.class.getName() + "." + "parse.expandEntityReferences"), null, null, ctx, null, ctx.getProperty(iaik.xml.crypto.dom.DOMCryptoContext.XERCES_SECURITY_MANAGER));
  }

  /** Parses the given input stream, using a DOM Level 3 LSParser if available and a JAXP
   * DocumentBuilder otherwise. All arguments except <code>is</code> may be <code>null</code>.
   * @param is the input stream.
   * @param systemId the system Id the input stream is referenced with (or may be given through the stream).
   * @param publicId the public Id the input stream is referenced with (or may be given through the stream).
   * @param baseUri the base URI.
   * @param namespaceAware "namespaces" is set to this value if defined.
   * @param ignoringElementContentWhitespace
   *                "element-content-whitespace" is set to the negated value if
   *                defined. Note, that if this parameter equals false or is
   *                null then the resulting document may have elements with
   *                values consisting of white spaces only.
   * @param expandEntityReferences "entities" is set to the negated value if
   *                defined
   * @param schemaType Sets the "schema-type" to this value if defined.
   * @param schemaLocation If defined then this one is set as value to the
   *                "schema-location" parameter.
   * @return the parsed <code>Document</code> instance.
   * @exception ParserConfigurationException
   * @exception SAXException
   * @exception IOException
   */
  public static Document parse(InputStream is,
      String systemId,
      String publicId,
      String baseUri,
      Boolean namespaceAware,
      Boolean ignoringElementContentWhitespace,
      Boolean expandEntityReferences,
      String schemaType,
      String schemaLocation)
      throws ParserConfigurationException, SAXException, IOException {
    return parse(is, systemId, publicId, baseUri, namespaceAware, ignoringElementContentWhitespace, expandEntityReferences, schemaType, schemaLocation, null);
  }    // parse(InputStream, String, String, String, Boolean, Boolean, Boolean, String, String)

  /**
   * Parses the given input stream namespace aware, not ignoring element content
   * whitespace and expanding entity references.
   * @param is the input stream.
   * @return The parsed document object.
   * @exception ParserConfigurationException Only thrown in JAXP mode.
   * @exception SAXException Normal parsing errors.
   * @exception IOException IO errors.
   */
  public static Document parse(InputStream is)
      throws ParserConfigurationException, SAXException, IOException {
    // Namespace aware, keeps element content whitespace, expands entity references, and uses no
    // schema.
    return DOMUtils.parse(is, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null, null);
  }    // parse(InputStream)

  private static String getSchemaNamespace(String schemaLocation) {
    String schemaNamespace = null;
    // A null location yields null, so no schema parameters are set. ".dtd" selects the DTD
    // namespace, and any other name selects XML Schema.
    if (schemaLocation == null) {
    } else if (schemaLocation != null && schemaLocation.endsWith(".dtd")) {
      schemaNamespace = NS_DTD;
    } else if (schemaLocation != null && schemaLocation.endsWith(".xsd")) {
      schemaNamespace = NS_XMLSCHEMA;
    } else {
      schemaNamespace = NS_XMLSCHEMA;
    }
    return schemaNamespace;
  }

  /**
   * Parse the given <code>input</code> using the default configuration.
   * @param is The input stream.
   * @param namespaceAware Sets "namespaces" parameter.
   * @param ignoringElementContentWhitespace
   *                "element-content-whitespace" is set to the negated value
   *                if defined. Note, that if this parameter equals false or
   *                is null then the resulting document may have elements
   *                having with values consisting of white spaces only.
   * @param expandEntityReferences "entities" is set to the negated value if
   *                defined
   * @param schemaLocation Can be defined if schema aware parsing should be
   *        used.
   * @return The parsed document object.
   * @exception ParserConfigurationException
   * @exception SAXException
   * @exception IOException
   */
  public static Document parse(InputStream is,
                               Boolean namespaceAware,
                               Boolean ignoringElementContentWhitespace,
                               Boolean expandEntityReferences,
                               String schemaLocation)
      throws ParserConfigurationException, SAXException, IOException {
    String schemaNamespace = getSchemaNamespace(schemaLocation);
    return parse(is, namespaceAware, ignoringElementContentWhitespace, expandEntityReferences, schemaNamespace, schemaLocation);
  }    // parse(InputStream, Boolean, Boolean, Boolean, String)

  public static Document parse(InputStream is,
                               Boolean namespaceAware,
                               Boolean ignoringElementContentWhitespace,
                               Boolean expandEntityReferences,
                               String schemaLanguage,
                               String schemaLocation)
      throws ParserConfigurationException, SAXException, IOException {
    return parse(is, null, null, null, namespaceAware, ignoringElementContentWhitespace, expandEntityReferences, schemaLanguage, schemaLocation, null);
  }    // parse(InputStream, Boolean, Boolean, Boolean, String, String)

  /** Parses the given input stream; the schema type is derived from the extension of
   * <code>schemaSource</code>.
   *
   * @param is the input stream.
   * @param systemId the system Id the input stream is referenced with (or may be given through the stream).
   * @param publicId the public Id the input stream is referenced with (or may be given through the stream).
   * @param baseUri the base URI.
   * @param schemaSource If defined then this one is used as schema location.
   * @return the parsed <code>Document</code> instance.
   *
   * @exception ParserConfigurationException
   * @exception SAXException
   * @exception IOException
   */
  public static Document parse(InputStream is,
                               String systemId,
                               String publicId,
                               String baseUri,
                               String schemaSource)
      throws ParserConfigurationException, SAXException, IOException {
    String schemaLanguage = getSchemaNamespace(schemaSource);

    return parse(is, systemId, publicId, baseUri, null, null, null, schemaLanguage, schemaSource);

  }

  /**
   * Create a new document.
   * @param namespaceAware Sets namespace awareness if defined.
   * @param ignoringElementContentWhitespace Sets ignoring of element
   *                content whitespace if defined.
   * @param expandEntityReferences Sets expansion of entity references if defined.
   * @return The new document instance.
   * @exception ParserConfigurationException Thrown by a JAXP parser.
   */
  public static Document newDocument(Boolean namespaceAware,
                                     Boolean ignoringElementContentWhitespace,
                                     Boolean expandEntityReferences)
      throws ParserConfigurationException {
    DocumentBuilder builder = createDocumentBuilder(namespaceAware,
        ignoringElementContentWhitespace, expandEntityReferences, null);
    return builder.newDocument();
  }    // newDocument

  /** @return true if Document is XML 1.1, false otherwise.
   *  If the DOM implementation has no <code>getXmlVersion</code> method false is returned.
   **/
  public static boolean isXML11(Node node) {
    Document doc = getOwnerDocument(node);
    try {
      // Called reflectively so DOM implementations without getXmlVersion still work. A missing
      // method means XML 1.0 is assumed, and any other failure is printed and also yields false.
      return doc.getClass().getMethod("getXmlVersion", (Class[]) null).invoke(doc, (Object[]) null).equals("1.1");
    } catch(NoSuchMethodException x) { // no DOM L3 support
      return false;
    } catch(Throwable x) {
      x.printStackTrace();
      return false;
    }
  } // isXML11

  /**
   * Serialize the XML in the given document to the stream.
   * @param doc The document to serialze.
   * @param os The stream to put the serialized document.
   * @exception TransformerException Thrown by the transformation API.
   */
  public static void serialize(Document doc, OutputStream os)
      throws TransformerException {
    // The output path follows the parser choice made at class load: the LS serializer when LS 3.0
    // was found, TrAX otherwise.
    if (domImplementationLS != null) {
      // Serializing takes place using the DOM L3 LSSerializer, otherwise using TrAX.
      LSOutput domOutput = domImplementationLS.createLSOutput();
      LSSerializer domSerializer = domImplementationLS.createLSSerializer();
      domOutput.setByteStream(os);
      domSerializer.write(doc, domOutput);
    } else {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.transform(new DOMSource(doc), new StreamResult(os));
    }
  }    // serialize

  /**
   * Return a string representation of the given <code>node</code>.
   * @param node The node to create the string representation of.
   * @return The string representation.
   */
  public static String nodeToString(Node node) {
    String value = "";
    if (node.getNodeValue() != null) {
      value = " = " + node.getNodeValue() + "";
    }
    String prefix = "";
    if (node.getPrefix() != null) {
      prefix = node.getPrefix() + ":";
    }
    String localName = "";
    if (node.getLocalName() != null) {
      localName = node.getLocalName();
    }
    String name = prefix + localName;
    // nodeTypes is indexed by node type minus one, so ELEMENT_NODE (1) maps to index 0. Only types
    // 1 to 13 have a name in the table.
    return "[" + nodeTypes[node.getNodeType() - 1] + " " + name + value + "]";
  }    // nodeToString

}
