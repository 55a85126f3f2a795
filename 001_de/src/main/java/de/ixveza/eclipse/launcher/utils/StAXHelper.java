/*
 * Binds slash-separated element paths to ContentParser callbacks and runs a StAX event reader that
 * hands matching XML elements to them, building a result object tree bottom-up. addContentBinding
 * turns each path into a chain of NodeBinding nodes, reusing nodes whose name and condition
 * already exist. parse feeds the document through NodeBindingFilter, which tracks the binding of
 * the current element and drops each element subtree no binding matches. For the delivered events
 * parse keeps a model stack: startElement pushes, endElement pops, and the popped result goes to
 * the parent parser's processChild. Bindings must be registered before parse is called.
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.EventFilter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class StAXHelper {

    /**
     * "*" matches any single element; "**" matches at any depth, because its binding is registered
     * under "*" of its parent and under "*" of itself.
     */
    private static final String ANY_ELEMENT = "*";
    private static final String ANY_PATH = "**";

    /**
     * Callbacks for one bound element: startElement creates the model pushed on the model stack,
     * content receives text and other non-element events while that model is on top, endElement
     * may replace the model before it goes upward, and processChild receives each finished model
     * of a bound descendant whose nearest bound ancestor is this element. Only startElement must
     * be implemented.
     */
    public static abstract class ContentParser<T> {

        public abstract T startElement(StartElement startElement);

        public void content(T currentElement, XMLEvent event) {
        }

        /**
         * Returning null keeps the model from reaching the parent's processChild; for the document
         * element the returned value becomes the result of parse.
         */
        public T endElement(T currentElement, EndElement endElement) {
            return currentElement;
        }

        public void processChild(T currentElement, QName childElement, Object child) {
        }
    }

    public static interface NodeBindingCondition {

        boolean matches(StartElement element);
    }

    /**
     * Matches elements whose named attribute, which may carry a namespace prefix, equals a literal
     * string or fully matches a regular expression; an absent attribute never matches.
     */
    public static class AttributeEqualsCondition implements NodeBindingCondition {

        private static final Pattern ATTRIBUTE_PATTERN = Pattern
                .compile("^@((?:\\w+:)*\\w+)\\s*=\\s*(.*)$");

        private final String attribute;
        private final Object value;
        private final boolean regex;

        public AttributeEqualsCondition(String attribute, Pattern pattern) {
            this.attribute = attribute;
            this.value = pattern;
            this.regex = true;
        }

        public AttributeEqualsCondition(String attribute, String value, boolean regex) {
            this.attribute = attribute;
            // The regex flag decides whether value holds a compiled Pattern or the raw string;
            // valueMatches relies on it for its cast.
            this.value = regex ? Pattern.compile(value) : value;
            this.regex = regex;
        }

        public String getAttribute() {
            return attribute;
        }

        /**
         * Resolves a prefixed attribute name to a namespace URI through the given context; an
         * unprefixed name yields a QName without namespace.
         */
        public QName getAttribute(NamespaceContext context) {
            return StAXHelper.qnameFor(context, attribute);
        }

        /**
         * For regex conditions this returns the pattern source through Pattern.toString.
         */
        public String getValue() {
            return value.toString();
        }

        public boolean isRegex() {
            return regex;
        }

        public boolean valueMatches(String compareValue) {
            // Regex mode needs the whole value to match, so pattern "a" rejects "abc".
            return compareValue != null && (regex ? ((Pattern) value).matcher(compareValue)
                    .matches() : value.equals(compareValue));
        }

        protected String getAttributeValue(StartElement startElement) {
            return StAXHelper.attribute(startElement, attribute);
        }

        @Override
        public boolean matches(StartElement startElement) {
            String attributeValue = getAttributeValue(startElement);
            if (attributeValue == null) return false;
            return valueMatches(attributeValue);
        }

        /**
         * Equality on attribute, regex flag and value lets addNodeBinding reuse a binding when the
         * same condition appears in two paths. Pattern does not override equals, so two regex
         * conditions compare equal only when they share one Pattern instance.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((attribute == null) ? 0 : attribute.hashCode());
            result = prime * result + (regex ? 1231 : 1237);
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            AttributeEqualsCondition other = (AttributeEqualsCondition) obj;
            if (attribute == null) {
                if (other.attribute != null) return false;
            } else if (!attribute.equals(other.attribute)) return false;
            if (regex != other.regex) return false;
            if (value == null) {
                if (other.value != null) return false;
            } else if (!value.equals(other.value)) return false;
            return true;
        }

        public static AttributeEqualsCondition parse(String conditionSpec) {
            Matcher matcher = ATTRIBUTE_PATTERN.matcher(conditionSpec);
            if (!matcher.matches()) return null;
            String attribute = matcher.group(1);
            String value= matcher.group(2);
            // Quotes are removed only when the same quote character opens and closes the value;
            // unquoted values are kept as written, inner spaces included.
            if((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\""))) {
                value = value.substring(1, value.length() - 1);
            }
            return new AttributeEqualsCondition(attribute, value, false);
        }

    }

    /**
     * One node of the binding tree: the parent's children map sends an element name to a list of
     * bindings tried in insertion order, each with an optional condition and an optional parser.
     * Bindings without a parser still let the filter descend through their element.
     */
    public static class NodeBinding {

        /**
         * Not final because an intermediate binding created without a parser can receive one when
         * a later path ends at it.
         */
        private ContentParser<?> parser;
        private final NodeBindingCondition condition;
        private final Map<String, List<NodeBinding>> children = new HashMap<String, List<NodeBinding>>();

        NodeBinding(NodeBindingCondition condition, ContentParser<?> parser) {
            this.condition = condition;
            this.parser = parser;
        }

        public NodeBindingCondition getCondition() {
            return condition;
        }

        public ContentParser<?> getParser() {
            return parser;
        }

        void setParser(ContentParser<?> parser) {
            this.parser = parser;
        }

        public Map<String, List<NodeBinding>> getChildren() {
            return children;
        }

        void addChild(String element, NodeBinding child) {
            List<NodeBinding> childrenForElement = getChildren().get(element);
            if (childrenForElement == null) {
                childrenForElement = new ArrayList<NodeBinding>(1);
                getChildren().put(element, childrenForElement);
            }
            childrenForElement.add(child);
        }

        /**
         * Walks the path from this node, creating or reusing one binding per segment; only the
         * last segment receives the parser. Example: adding "a/b" and then "a/c" shares one
         * binding for "a" with two children.
         */
        public NodeBinding addContentBinding(String path, ContentParser<?> parser) {
            String pathSegments[] = splitPath(path);
            NodeBinding context = this;
            for (int i = 0; i < pathSegments.length - 1; i++) {
                context = addNodeBinding(context, pathSegments[i], null);
            }
            return addNodeBinding(context, pathSegments[pathSegments.length - 1], parser);
        }

        private static String[] splitPath(String path) {
            String encodedConditionsPath = encodeConditions(path);
            String pathSegments[] = encodedConditionsPath.split("/");
            decodeConditions(pathSegments);
            return pathSegments;
        }

        private static void decodeConditions(String[] pathSegments) {
            for (int i = 0; i < pathSegments.length; i++) {
                pathSegments[i] = HttpUtils.urlDecode(pathSegments[i]);
            }
        }

        /**
         * Encodes bracketed conditions so that slashes inside them do not split the path.
         */
        private static String encodeConditions(String path) {
            StringBuilder safePath = new StringBuilder();
            // Conditions cannot nest: the pattern ends a condition at the first ']'.
            Matcher matcher = Pattern.compile("\\[[^\\]]*\\]").matcher(path);
            int pos = 0;
            while (matcher.find()) {
                safePath.append(path.substring(pos, matcher.start()));
                safePath.append(HttpUtils.urlEncode(matcher.group()));
                pos = matcher.end();
            }
            // Appends the remainder after the last condition, or the whole path when there is
            // none.
            safePath.append(path.substring(pos, path.length()));
            return safePath.toString();
        }

        /**
         * A segment is name or name[condition]; the condition is taken between the first '[' and
         * the last ']', and both parts are trimmed.
         */
        private static NodeBinding addNodeBinding(NodeBinding context, String pathSegment,
                ContentParser<?> parser) {
            NodeBindingCondition condition = null;
            int startCondition = pathSegment.indexOf('[');
            String elementName = pathSegment;
            if (startCondition != -1) {
                String conditionSpec = pathSegment.substring(
                        startCondition + 1,
                        pathSegment.lastIndexOf(']')).trim();
                condition = parseCondition(conditionSpec);
                elementName = pathSegment.substring(0, startCondition).trim();
            }
            // An existing binding with the same name and an equal condition is reused; its parser
            // can be filled in once, registering a different parser instance for it throws, and
            // the same instance again is accepted.
            NodeBinding nodeBinding = context.matchChild(elementName, condition);
            if (nodeBinding != null) {
                if (parser != null) {
                    ContentParser<?> existingParser = nodeBinding.getParser();
                    if (existingParser == null) {
                        nodeBinding.setParser(parser);
                    } else if (existingParser != parser) {
                        throw new IllegalArgumentException("Parser for " + elementName
                                + " already set");
                    }
                }
                return nodeBinding;
            }
            nodeBinding = new NodeBinding(condition, parser);
            // Listing the "**" binding as its own "*" child makes it match elements at any depth
            // below the parent, unless a named child of it matches first.
            if (ANY_PATH.equals(elementName)) {
                context.addChild(ANY_ELEMENT, nodeBinding);
                nodeBinding.addChild(ANY_ELEMENT, nodeBinding);
            } else {
                context.addChild(elementName, nodeBinding);
            }
            return nodeBinding;
        }

        /**
         * Empty brackets mean no condition; any other text must parse as an attribute condition or
         * the path is rejected.
         */
        private static NodeBindingCondition parseCondition(String conditionSpec) {
            if(conditionSpec != null && !conditionSpec.isEmpty()) {
                NodeBindingCondition condition = AttributeEqualsCondition.parse(conditionSpec);
                if(condition == null) {
                    throw new IllegalArgumentException("Malformed filter expression: "+conditionSpec);
                }
                return condition;
            }
            return null;
        }

        /**
         * Lookup order is the prefixed name (an unprefixed element gives ":local"), then the bare
         * local name, then "*". Only the first list found is checked, so when a list exists for
         * the name but none of its conditions match, "*" bindings are not tried and null is
         * returned.
         */
        public NodeBinding matchChild(StartElement element) {
            QName name = element.getName();
            String localName = name.getLocalPart();
            String nsName = name.getPrefix() + ":" + localName;
            List<NodeBinding> childBinding = getChildren().get(nsName);
            if (childBinding == null) {
                // try without namespace
                childBinding = getChildren().get(localName);
            }
            if (childBinding == null) {
                // try children bound to "any"
                childBinding = getChildren().get(ANY_ELEMENT);
            }
            if (childBinding != null) {
                // The first binding whose condition is absent or matches wins, so registration
                // order decides between overlapping conditions.
                for (NodeBinding nodeBinding : childBinding) {
                    final boolean hasCondition = nodeBinding.getCondition() != null;
                    if (!hasCondition || nodeBinding.getCondition().matches(element)) {
                        return nodeBinding;
                    }
                }
            }
            return null;
        }

        /**
         * Structural lookup for building paths: compares conditions with equals instead of
         * evaluating them, and does not fall back to other names.
         */
        NodeBinding matchChild(String element, NodeBindingCondition condition) {
            List<NodeBinding> childBinding = getChildren().get(element);
            if (childBinding != null) {
                for (NodeBinding nodeBinding : childBinding) {
                    if (condition == null && nodeBinding.getCondition() == null) return nodeBinding;
                    if (condition != null && condition.equals(nodeBinding.getCondition())) return nodeBinding;
                }
            }
            return null;
        }

    }

    /**
     * Mirrors element nesting: bindingStack holds the bindings of the open bound elements, and
     * ignoredDepth counts how deep the reader is inside an unmatched subtree. parse reads the
     * state left after each accepted event through getCurrent.
     */
    private static class NodeBindingFilter implements EventFilter {

        private XMLEvent lastEvent;
        private boolean lastResult;
        private final NodeBinding documentRoot;
        private NodeBinding current = null;
        private final Deque<NodeBinding> bindingStack = new ArrayDeque<NodeBinding>(10);
        private int ignoredDepth = 0;

        NodeBindingFilter(NodeBinding documentRoot) {
            this.documentRoot = documentRoot;
        }

        public NodeBinding getCurrent() {
            return ignoredDepth > 0 ? null : current;
        }

        public NodeBinding getDocumentRoot() {
            return documentRoot;
        }

        @Override
        public final boolean accept(XMLEvent event) {
            // Returns the cached answer when the reader asks about the same event again, so push,
            // pop and depth changes happen once per event.
            if (event == lastEvent) return lastResult;
            boolean accept = doAccept(event);
            lastEvent = event;
            lastResult = accept;
            return accept;
        }

        protected boolean doAccept(XMLEvent event) {
            if (event.isStartDocument() || event.isEndDocument()) return true;

            if (event.isStartElement()) return acceptStartElement(event);

            if (event.isEndElement()) return acceptEndElement();

            // Text, comments and other events pass only outside ignored subtrees.
            if (ignoredDepth == 0) return true;

            return false;
        }

        /**
         * Example with only "a" bound and <a><x><y/></x></a>: the start tags of x and y raise
         * ignoredDepth to 2, their end tags lower it back to 0, and only the end of a reaches the
         * pop. After the document element is popped, peek returns null, which parse uses to detect
         * that element closing.
         */
        private boolean acceptEndElement() {
            if (ignoredDepth > 0) {
                ignoredDepth--;
                return false;
            }
            bindingStack.pop();
            current = bindingStack.peek();
            return true;
        }

        private boolean acceptStartElement(XMLEvent event) {
            if (ignoredDepth > 0) {
                ignoredDepth++;
                return false;
            }
            StartElement startElement = event.asStartElement();
            // With no open bound element the lookup starts at the root binding, whose children are
            // the first segments of all registered paths.
            NodeBinding context = current == null ? documentRoot : current;
            NodeBinding childBinding = context.matchChild(startElement);
            if (childBinding == null) {
                // ignore unknown elements
                ignoredDepth++;
                return false;
            }
            bindingStack.push(childBinding);
            current = childBinding;
            return true;
        }

    }

    /**
     * Root of the binding tree, created by the first addContentBinding call; it has no condition
     * or parser and is never matched against an element itself.
     */
    private NodeBinding documentRoot;

    /**
     * Returns the endElement result of the document element's parser, or null when that element
     * has no parser or no end-document event arrives. oldBinding is the binding seen after the
     * previous delivered event; on an end tag it is the binding of the element being closed, whose
     * parser owns the model on top of the stack.
     */
    public Object parse(InputStream is) throws IOException, XMLStreamException {
        NodeBindingFilter filter = new NodeBindingFilter(documentRoot);
        XMLEventReader eventReader = initEventReader(filter, is);

        Deque<Object> modelStack = new LinkedList<Object>();
        Object lastModel = null;
        NodeBinding oldBinding = null;
        while (eventReader.hasNext()) {
            ContentParser<?> oldParser = oldBinding == null ? null : oldBinding.getParser();
            XMLEvent evt = eventReader.nextEvent();
            if (evt.isStartDocument()) continue;
            if (evt.isEndDocument()) return lastModel;

            // The filter has already processed evt, so this is the binding after it: the new
            // element's on a start tag, the enclosing element's on an end tag.
            NodeBinding nodeBinding = filter.getCurrent();
            ContentParser<?> parser = nodeBinding == null ? null : nodeBinding.getParser();
            Object model = null;

            if (evt.isEndElement() && nodeBinding == null && oldParser != null) {
                // The document element closed: keep its endElement result as the parse result.
                lastModel = endElement(oldParser, evt.asEndElement(), modelStack.pop());
            } else {
                handleEvent(evt, parser, oldParser, model, modelStack);
            }
            oldBinding = nodeBinding;
        }
        return null;
    }

    /**
     * model is always null as called from parse and is what goes upward when the closing element
     * has no parser. Non-end events are dropped when the current binding has no parser, so nothing
     * is pushed for parser-less elements and the stack stays aligned with oldParser.
     */
    private static void handleEvent(XMLEvent evt, ContentParser<?> parser,
            ContentParser<?> oldParser, Object model, Deque<Object> modelStack) {
        if (evt.isEndElement()) {
            EndElement endElement = evt.asEndElement();
            endElement(endElement, parser, oldParser, model, modelStack);
        } else if (parser != null) {
            if (evt.isStartElement()) {
                startElement(evt, parser, modelStack);
            } else {
                content(evt, parser, modelStack);
            }
        }
    }

    private static void content(XMLEvent evt, ContentParser<?> parser, Deque<Object> modelStack) {
        Object model;
        // The top model belongs to the current element, since its parser pushed it at the start
        // tag.
        model = modelStack.peek();
        content(parser, evt, model);
    }

    private static void startElement(XMLEvent evt, ContentParser<?> parser,
            Deque<Object> modelStack) {
        Object model;
        model = parser.startElement(evt.asStartElement());
        modelStack.push(model);
    }

    /**
     * Pops the closing element's model and finishes it with that element's parser (oldParser),
     * then, if the enclosing binding has a parser and the result is non-null, hands it over with
     * the parent model now on top. A child model under a parser-less parent is finished but
     * dropped.
     */
    private static void endElement(EndElement endElement, ContentParser<?> parser,
            ContentParser<?> oldParser, Object model, Deque<Object> modelStack) {
        Object modelForParent = model;
        if (oldParser != null) {
            modelForParent = modelStack.pop();
            modelForParent = endElement(oldParser, endElement, modelForParent);
        }
        if (parser != null && modelForParent != null) {
            Object parent = modelStack.peek();
            QName name = endElement.getName();
            processChild(parser, name, parent, modelForParent);
        }
    }

    private static XMLEventReader initEventReader(NodeBindingFilter filter, InputStream is)
            throws FactoryConfigurationError, XMLStreamException {
        // Entity references are expanded inline, external entities are not loaded, names carry
        // namespace URIs, and coalescing delivers each run of adjacent text and CDATA as one
        // characters event to content.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        return factory.createFilteredReader(
                factory.createXMLEventReader(is),
                filter);
    }

    private static <T> void processChild(ContentParser<T> parser, QName childName, Object parent,
            Object child) {
        parser.processChild(castModel(parser, parent), childName, child);
    }

    private static <T> void content(ContentParser<T> parser, XMLEvent evt, Object model) {
        parser.content(castModel(parser, model), evt);
    }

    private static <T> T endElement(ContentParser<T> parser, EndElement evt, Object model) {
        return parser.endElement(castModel(parser, model), evt);
    }

    /**
     * Returns null when the attribute is absent.
     */
    public static String attribute(StartElement startElement, QName attributeName) {
        Attribute attributeByName = startElement.getAttributeByName(attributeName);
        if (attributeByName == null) return null;
        return attributeByName.getValue();
    }

    public static String attribute(StartElement startElement, String attributeName) {
        return attribute(startElement, qnameFor(startElement, attributeName));
    }

    private static QName qnameFor(StartElement startElement, String attributeName) {
        return qnameFor(startElement.getNamespaceContext(), attributeName);
    }

    /**
     * Example: "xlink:href" resolves the prefix "xlink" through the namespace context; a name
     * without a colon goes through QName.valueOf, which also accepts the "{uri}local" form.
     */
    private static QName qnameFor(NamespaceContext namespaceContext, String attributeName) {
        int sep = attributeName.indexOf(":");
        if (sep == -1) return QName.valueOf(attributeName);
        String prefix = attributeName.substring(0, sep);
        String localName = attributeName.substring(sep + 1);
        String nsUri = namespaceContext.getNamespaceURI(prefix);
        return new QName(nsUri, localName, prefix);
    }

    /**
     * Bridges the wildcard parser types to their model type; nothing is checked here, so a model
     * of the wrong type fails only where the parser uses it.
     */
    @SuppressWarnings({ "unchecked" })
    private static <T> T castModel(ContentParser<T> parser, Object model) {
        return (T) model;
    }

    /**
     * Call once per path before parse; the bindings added here apply to every later parse call on
     * this helper.
     */
    public NodeBinding addContentBinding(String path, ContentParser<?> parser) {
        if (documentRoot == null) {
            documentRoot = new NodeBinding(null, null);
        }
        return documentRoot.addContentBinding(path, parser);
    }
}
