package de.ixveza.eclipse.launcher.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XmlHelper helps reading of XML documents using XPath expressions
 *
 */
public class XmlHelper {

	/**
	 * Parsed once in the constructor; every query and save works on this same DOM, so changes made
	 * through getDocument are what save writes.
	 */
	private Document document;

	/**
	 * Built lazily on the first query and reused, so its namespace context always comes from the
	 * document element, whatever root a later query passes.
	 */
	private XPath xpath;

	public XmlHelper(File file) throws Exception {
		super();
		document = parse(file);
	}

	/**
	 * The parser first runs namespace-aware and, on any exception, parses again without
	 * namespaces, so callers may receive either kind of DOM.
	 */
	public static Document parse(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(true);
		// external entities and DTDs are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			return documentBuilder.parse(getInputStream(file));
		} catch (Exception ex) {
			// namespace aware does not work with all XML files
			dbf.setNamespaceAware(false);
			// A new stream is opened because the first attempt may already have read part of the
			// file.
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			return documentBuilder.parse(getInputStream(file));
		}
	}

	/**
	 * The file suffix picks the encoding: ".gz" is gzipped, ".zip" gets a single entry, anything
	 * else is plain XML.
	 */
	public void save(File file) throws Exception {
		Source source = new DOMSource(document);
		OutputStream os = getOutputStream(file);
		try {
			Result result = new StreamResult(os);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(source, result);
		} finally {
			// Closing is what writes the gzip trailer or finishes the zip entry, so it must happen
			// even when the transform fails.
			os.close();
		}
	}

	public List<Node> query(String query) throws Exception {
		return query(document.getDocumentElement(), query);
	}

	public Node queryAny(String query) throws Exception {
		return queryAny(document.getDocumentElement(), query);
	}

	public Node queryOne(String query) throws Exception {
		return queryOne(document.getDocumentElement(), query);
	}

	/**
	 * @param root
	 *            the root node
	 * @param query
	 *            the query to use
	 * @return the list of matching nodes
	 */
	public List<Node> query(Node root, String query) throws Exception {
		if (xpath == null) {
			xpath = createXpath(document.getDocumentElement());
		}
		return query(xpath, root, query);
	}

	/**
	 * @param root
	 *            the root node
	 * @param query
	 *            the query to use
	 * @return any (first) matching node
	 */
	public Node queryAny(Node root, String query) throws Exception {
		List<Node> results = query(root, query);
		return getAny(results);
	}

	/**
	 * @param root
	 *            the root node
	 * @param query
	 *            the query to use
	 * @return a single matching node. Expects exactly one matching node!
	 */
	public Node queryOne(Node root, String query) throws Exception {
		// Throws AssertionError, an Error rather than an Exception, for zero matches as well as
		// for more than one.
		List<Node> results = query(root, query);
		return assertOne(results);
	}

	public List<String> queryValues(String query) throws Exception {
		return queryValues(document.getDocumentElement(), query);
	}

	public String queryAnyValue(String query) throws Exception {
		return queryAnyValue(document.getDocumentElement(), query);
	}

	public String queryValue(String query) throws Exception {
		return queryValue(document.getDocumentElement(), query);
	}

	/**
	 * Values come from getNodeValue, which is null for element nodes, so queries should select
	 * attributes or text nodes.
	 */
	public List<String> queryValues(Node root, String query) throws Exception {
		if (xpath == null) {
			xpath = createXpath(document.getDocumentElement());
		}
		return queryValues(xpath, root, query);
	}

	public String queryAnyValue(Node root, String query) throws Exception {
		List<String> values = queryValues(root, query);
		return getAny(values);
	}

	public String queryValue(Node root, String query) throws Exception {
		List<String> values = queryValues(root, query);
		return assertOne(values);
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * @return the root
	 */
	public Element getRoot() {
		return document.getDocumentElement();
	}

	/**
	 * Suffix checks are case-sensitive. For ".zip" only the first non-directory entry is read, and
	 * null is returned when the archive has none.
	 */
	public static InputStream getInputStream(File file) throws IOException {
		return getInputStream(file.getName(), new BufferedInputStream(new FileInputStream(file)));
	}

	/**
	 * Unpacks the stream by the suffix of fileName, as for files: ".gz" is gunzipped, ".zip" and
	 * ".jar" (e.g. a p2 content.jar) give their first file entry or null, anything else is returned
	 * as is.
	 */
	public static InputStream getInputStream(String fileName, InputStream is) throws IOException {
		if (fileName.endsWith(".gz")) {
			is = new GZIPInputStream(is);
		} else if (fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry nextEntry = zis.getNextEntry();
			while (nextEntry != null && nextEntry.isDirectory()) {
				zis.closeEntry();
				nextEntry = zis.getNextEntry();
			}
			if (nextEntry == null) {
				zis.close();
				return null;
			}
			is = zis;
		}
		return is;
	}

	/**
	 * Splits UTF-8 XML text at '&lt;' and '&gt;' (with the white space around them), so each token
	 * is either the inside of one tag, e.g. "unit id='a' version='1.0.0'" or "/units", or the text
	 * between two tags. This is a light scan for large p2 files, not an XML parser.
	 */
	public static Scanner tagScanner(InputStream in) {
		return new Scanner(in, "UTF-8").useDelimiter("\\s*(?:[<>]\\s*)+");
	}

	/**
	 * Matcher on input for a tagScanner token that is the tag tagName (a regular expression; its
	 * own groups keep their numbers), e.g. "unit" matches "unit id='a'" and "unit/" but not
	 * "units". With closingTag only the end tag "/unit" matches, otherwise only the start tag.
	 */
	public static Matcher tagMatcher(String tagName, String input, boolean closingTag) {
		return Pattern.compile("^" + (closingTag ? "/" : "") + "(?:" + tagName + ")(?=[\\s/]|$)").matcher(input);
	}

	/**
	 * Matcher on input whose group 1 is the value of the attribute attributeName in single or
	 * double quotes, e.g. "id" finds "a" in "unit id='a'". The value is not unescaped.
	 */
	public static Matcher attributeMatcher(String attributeName, String input) {
		return Pattern.compile("(?:^|\\s)" + attributeName + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(input);
	}

	private static OutputStream getOutputStream(File file) throws Exception {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		if (file.getName().endsWith(".gz")) {
			os = new GZIPOutputStream(os);
		} else if (file.getName().endsWith(".zip")) {
			String entryName = file.getName();
			// Swaps the last three characters for "xml", e.g. "model.zip" gets the entry
			// "model.xml". The entry stays open until the stream is closed.
			entryName = entryName.substring(0, entryName.length() - 3) + "xml";
			ZipOutputStream zos = new ZipOutputStream(os);
			zos.putNextEntry(new ZipEntry(entryName));
			os = zos;
		}
		return os;
	}

	/**
	 * Returns null when the attribute is absent. The node must be an element, since other node
	 * types have no attribute map.
	 */
	public static String attribute(Node node, String attrName) {
		Node attr = node.getAttributes().getNamedItem(attrName);
		return attr == null ? null : attr.getNodeValue();
	}

	private static List<Node> query(XPath xpath, Node root, String query) throws XPathExpressionException {
		// The expression must select nodes; one that yields a string or number fails with
		// XPathExpressionException.
		NodeList nodeList = (NodeList) xpath.evaluate(query, root, XPathConstants.NODESET);
		return toList(nodeList);
	}

	/**
	 * Creates the XPath object used to parse
	 *
	 * @param root
	 *            the root node of the document
	 * @return the created xpath
	 */
	protected XPath createXpath(Node root) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NamespaceContext ctx = createNsContext(root);
		xpath.setNamespaceContext(ctx);
		return xpath;
	}

	private static List<String> queryValues(XPath xpath, Node root, String query) throws XPathExpressionException {
		NodeList nodeList = (NodeList) xpath.evaluate(query, root, XPathConstants.NODESET);
		return toValuesList(nodeList);
	}

	private <T> T getAny(List<T> results) {
		// First match in document order, or null when nothing matches.
		return results.isEmpty() ? null : results.get(0);
	}

	private <T> T assertOne(List<T> results) throws AssertionError {
		if (results.size() != 1) {
			throw new AssertionError("Expected exactly one result, got " + results.size());
		}
		return results.get(0);
	}

	/**
	 * A read-only live view over the NodeList, not a copy; its size and items follow the NodeList.
	 */
	public static List<Node> toList(final NodeList nodeList) {
		return new AbstractList<Node>() {
			@Override
			public Node get(int index) {
				return getValid(nodeList, index);
			}

			@Override
			public int size() {
				return nodeList.getLength();
			}
		};
	}

	/**
	 * Both maps act as caches seeded from registerDefaultNamespaces. Misses are resolved against
	 * the document element, then the owner document, and the result is cached even when it is
	 * null.
	 */
	private NamespaceContext createNsContext(Node root) {
		final Map<String, String> prefixToNs = new HashMap<String, String>();
		Map<String, String> nsToPrefix = new HashMap<String, String>();
		registerDefaultNamespaces(prefixToNs);
		for (Map.Entry<String, String> entry : prefixToNs.entrySet()) {
			nsToPrefix.put(entry.getValue(), entry.getKey());
		}
		final Document doc = root.getOwnerDocument();
		NamespaceContext ctx = new NamespaceContext() {

			@Override
			public String getNamespaceURI(String prefix) {
				String ns = prefixToNs.get(prefix);
				if (ns == null) {
					// A cached null is told apart from an unseen prefix by containsKey, so a
					// failed lookup is not repeated.
					if (prefixToNs.containsKey(prefix)) {
						// we know that there's no ns for the specified prefix
						return null;
					}
					ns = root.lookupNamespaceURI(prefix);
					if (ns == null) {
						// fall back to the owner document
						ns = doc.lookupNamespaceURI(prefix);
					}
					prefixToNs.put(prefix, ns);
					if (ns != null) {
						// The first prefix recorded for a namespace wins, which keeps getPrefix
						// stable across calls.
						String old = nsToPrefix.put(ns, prefix);
						if (old != null) {
							// keep the old prefix
							nsToPrefix.put(ns, old);
						}
					}
				}
				return ns;
			}

			@Override
			public String getPrefix(String uri) {
				String prefix = nsToPrefix.get(uri);
				if (prefix == null) {
					if (nsToPrefix.containsKey(uri)) {
						// we know that there's no prefix for the specified ns
						return null;
					}
					prefix = root.lookupPrefix(uri);
					if (prefix == null) {
						// fall back to the owner document
						prefix = doc.lookupPrefix(uri);
					}
					nsToPrefix.put(uri, prefix);
					if (prefix != null) {
						String old = prefixToNs.put(prefix, uri);
						if (old != null) {
							// keep the old ns
							prefixToNs.put(prefix, old);
						}
					}
				}
				return prefix;
			}

			@Override
			public Iterator<String> getPrefixes(String uri) {
				// At most one prefix is ever reported per namespace.
				String prefix = getPrefix(uri);
				return prefix == null
						? Collections.emptyIterator() : Collections.singleton(prefix).iterator();
			}
		};
		return ctx;
	}

	/**
	 * These bindings are consulted before the document's own declarations, so they take precedence
	 * over any different URI the document binds to the same prefix.
	 */
	protected void registerDefaultNamespaces(Map<String, String> prefixToNs) {
		prefixToNs.put("xmi", "http://www.omg.org/XMI");
		prefixToNs.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		prefixToNs.put("ecore", "http://www.eclipse.org/emf/2002/Ecore");
	}

	/**
	 * Never returns null: an out-of-range index or a null item both throw
	 * IndexOutOfBoundsException.
	 */
	private static Node getValid(NodeList nodeList, int index) {
		if (index >= 0 && index < nodeList.getLength()) {
			Node node = nodeList.item(index);
			if (node == null) {
				throw new IndexOutOfBoundsException(String.valueOf(index));
			}
			return node;
		}
		throw new IndexOutOfBoundsException(String.valueOf(index));
	}

	public static List<String> toValuesList(final NodeList nodeList) {
		return new AbstractList<String>() {
			@Override
			public String get(int index) {
				Node node = getValid(nodeList, index);
				return node == null ? null : node.getNodeValue();
			}

			@Override
			public int size() {
				return nodeList.getLength();
			}
		};
	}

	/**
	 * Copies eagerly, unlike toValuesList, so the result does not follow later changes.
	 */
	public static List<String> nodeValues(List<Node> nodes) {
		List<String> values = new ArrayList<String>();
		for (Node node : nodes) {
			String value = node.getNodeValue();
			values.add(value);
		}
		return values;
	}

	/**
	 * Creates a query for any element with the specified value in xsi:type
	 *
	 * @param xsiType
	 *            the xsi type to use
	 */
	public static String anyOfType(String xsiType) {
		// Relies on the default "xsi" binding. The value is inserted between single quotes as is,
		// so it must not contain one.
		return "//*[@xsi:type='" + xsiType + "']";
	}

	/**
	 * Adds in the specified xpath condition to the last path element, e.g.
	 * <code>/children/2 -> /children/2[condition]</code> or
	 * <code>/children/2[cond1] -> /children/2[cond1 and condition]</code>. If
	 * the last path element is an attribute, the condition is appended to the
	 * preceding path element, (i.e. <code>/child[1]/@id -> /child[1][condition]/@id</code>
	 * ).
	 *
	 * @param query the query
	 * @param condition the condition to use
	 *
	 * @return the new query with the condition added
	 */
	protected static String addNodeCondition(String query, String condition) {
		// The split is at the last '/', including one inside a predicate. Example: "/a/b/@id" with
		// "x" becomes "/a/b[x]/@id". Without any '/', the whole query is the segment.
		int separator = query.lastIndexOf('/');
		String prefix = "";
		String postfix = "";
		String segment = query.substring(separator + 1);
		if (segment.startsWith("@")) {
			// there's an attribute at the end of the expression, we have to consider the preceding segment
			postfix = query.substring(separator);
			int segmentEnd = separator;
			separator = query.lastIndexOf('/', separator - 1);
			segment = query.substring(separator + 1, segmentEnd);
		}
		prefix = query.substring(0, separator + 1);
		if (segment.endsWith("]")) {
			segment = segment.substring(0, segment.length() - 1) + " and " + condition + "]";
		} else {
			segment = segment + "[" + condition + "]";
		}
		return prefix + segment + postfix;
	}
}
