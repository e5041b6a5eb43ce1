package com.google.appengine.repackaged.com.google.common.flags;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class contains support routines for reading and writing
 * flags to and from XML.  All of the methods in this class are
 * package private.
 *
 */
class XmlSupport {

  private XmlSupport() {
    // should not be instantiated
  }

  /**
   * This helper class provides a lazy holder of the singleton XMLReader.
   *
   */
  private static class XMLParserHolder {
    /**
     * Holder idiom: the parser is built when this class is first used, and class initialization
     * guarantees this happens once.
     */
    public static final XMLReader xmlParser = createXMLParser();

    private static XMLReader createXMLParser() {
      try {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        disableExternalEntities(reader);
        return reader;
      } catch (SAXException e) {
        throw new AssertionError(e);  // No configuration. Should not happen.
      }
    }

    // Keeps the parser from resolving external entities and DTDs; unsupported features are skipped.
    private static void disableExternalEntities(XMLReader reader) {
      // These are applied before the reader is handed out, so every parse runs with them.
      String[] features = {
          "http://xml.org/sax/features/external-general-entities",
          "http://xml.org/sax/features/external-parameter-entities",
          "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
      for (String feature : features) {
        try {
          reader.setFeature(feature, false);
        } catch (SAXException e) {
          // feature not supported by this parser
        }
      }
    }
  }

  /**
   * XMLize in the form:
   * &lt;flag&gt;
   *   &lt;element&gt;
   *     content
   *   &lt;/element&gt;
   * &lt;/flag&gt;
   *
   * This method will parse and add a collection of flag descriptions to the
   * supplied map; which will be modified.
   * @param in an InputStream; must not be null, and the caller is responsible
   *    for opening and closing the stream.
   * @param flagDescriptions map to modify, must not be null
   */
  static void fromXml(InputStream in, Map<String, FlagDescription> flagDescriptions) {
    FlagDescription.checkNotNull(flagDescriptions);
    FlagDescriptionHandler flagHandler = new FlagDescriptionHandler(flagDescriptions);
    // One shared XMLReader serves every call. The class lock keeps two parses from swapping each
    // other's handlers mid-document.
    synchronized (XmlSupport.class) {
      XMLReader xmlParser = XMLParserHolder.xmlParser;
      xmlParser.setContentHandler(flagHandler);
      xmlParser.setErrorHandler(flagHandler);
      try {
        xmlParser.parse(new InputSource(in));
      } catch (SAXException e) {
        throw new MalformedFlagDescriptionException(e);
      } catch (IOException e) {
        // Read failures on the caller's stream surface as AssertionError rather than a checked
        // exception.
        throw new AssertionError(e);
      } finally {
        // Detached after every parse so the shared reader holds no reference to the caller's map.
        xmlParser.setContentHandler(null);
        xmlParser.setErrorHandler(null);
      }
    }
  }

  /**
   * Implements the state machine for parsing flag values from xml.  A SAX
   * parser knows to call [start|end]Element() as the document is read, but may not
   * call them for each element individually.  For example, when the parser is reading
   * the &lt;doc&gt; node, startElement("doc") may get passed in, followed by multiple
   * calls to characters() with ever-increasing chunks of the document data (in all, the
   * entire textual body of the node; but the implementor has no simple way of knowing
   * how many times characters() will be called with each chunk.  The only thing guaranteed
   * is that appending all the data together from the characters() calls will be the text of
   * the node, and that endElement("doc") will be called after all characters() calls.
   *
   * The &lt;flagcontainer&gt; element is a special case: it names a class whose
   * {@link FlagSpec}-annotated fields are discovered by reflection.
   */
  private enum ParseState { FLAGS, FLAG, FLAG_CHILD, FLAG_CONTAINER }

  /**
   * Container class for the "official" words used to describe a &lt;flag&gt;, according to
   * the XML schema.
   */
  private static class FlagElementName {
    private static final String NAME = "name";
    private static final String SHORTNAME = "shortname";
    private static final String ALTNAME = "altname";
    private static final String TYPE = "type";
    private static final String DOC = "doc";
    private static final String DOCLEVEL = "doclevel";
  }

  /**
   * Even though the DefaultHandler knows where in the document it is when it calls startElement,
   * it does not give the programmer a tree of parents.  To make sure the elements are nested properly,
   * this parser subclass tracks its position with a parse state.
   *
   */
  private static class FlagDescriptionHandler extends DefaultHandler {
    private Map<String, FlagDescription> flagDescriptions;
    private List<String> flagContainers = new ArrayList<String>();
    private ParseState parseState;
    private StringBuilder nodeData;

    // an array of the text names that may appear under a <flag>
    private final String[] flagNodeChildren = new String[]{
        FlagElementName.NAME,
        FlagElementName.SHORTNAME,
        FlagElementName.DOC,
        FlagElementName.DOCLEVEL,
        FlagElementName.ALTNAME,
        FlagElementName.TYPE };
    // a map to store the data as it is being parsed
    private Map<String, String> flagFields;

    public FlagDescriptionHandler(Map<String, FlagDescription> flagDescriptions) {
      this.parseState = ParseState.FLAGS;
      this.nodeData = new StringBuilder();
      this.flagFields = new HashMap<String, String>();
      this.flagDescriptions = flagDescriptions;
      clearFlagFields();
    }

    private void clearFlagFields() {
      for (String elementName : flagNodeChildren) {
        flagFields.put(elementName, null);
      }
    }

    @Override
    public void startElement(
        String namespaceURI, String localName, String qName, Attributes attrs) {
      // Nesting is FLAGS -> FLAG -> FLAG_CHILD or FLAGS -> FLAG_CONTAINER. Other tags seen in
      // FLAGS, such as the root, leave the state unchanged. Any start tag inside a child or
      // container throws, so deeper nesting is rejected.
      switch (parseState) {
      case FLAGS:
        // accept only either a <flag> or a <flagcontainer> element
        if ("flag".equals(qName)) {
          parseState = ParseState.FLAG  ;
        } else if ("flagcontainer".equals(qName)) {
          parseState = ParseState.FLAG_CONTAINER;
        }
        break;
      case FLAG:
        // accept only flag children
        if (flagFields.get(qName) != null) {  // only happens if the field has already been set
          throw new MalformedFlagDescriptionException(
              "Duplicate element encountered while parsing flag " + currentFlagName() + ": " + qName);
        }
        parseState = ParseState.FLAG_CHILD;
        break;
      default:
        throw new MalformedFlagDescriptionException("Unexpected parse state");
      }
    }

    private String currentFlagName() {
      String flagName = flagFields.get(FlagElementName.NAME);
      return (flagName == null) ? "<unknown>" : flagName;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // Whitespace between top-level elements is dropped. Text between flag children does
      // accumulate, which is why values are trimmed.
      if (parseState == ParseState.FLAGS) return;
      nodeData.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      switch (parseState) {
      // No text is collected in FLAGS, so nodeData is already empty and need not be cleared.
      case FLAGS:
        return;
      case FLAG_CONTAINER:
        flagContainers.add(nodeData.toString().trim());
        parseState = ParseState.FLAGS;
        break;
      case FLAG_CHILD:
        if (!flagFields.containsKey(qName)) {
          throw new MalformedFlagDescriptionException(
              "Unknown element encountered while parsing flag named " + currentFlagName() + ": " + qName);
        }
        flagFields.put(qName, nodeData.toString().trim());
        parseState = ParseState.FLAG;
        break;
      case FLAG:
        FlagDescription d = makeFlagDescription();
        // The first description for a long name wins. Entries already in the map, or earlier in
        // the stream, are never replaced.
        if (!flagDescriptions.containsKey(d.getLongFlagName())) {
          flagDescriptions.put(d.getLongFlagName(), d);
        }
        // Resetting to null lets the next <flag> reuse the duplicate check.
        clearFlagFields();
        parseState = ParseState.FLAGS;
        break;
      default:
        throw new MalformedFlagDescriptionException("Unhandled element: " + qName);
      }
      nodeData.setLength(0);
    }

    private FlagDescription makeFlagDescription() {
      String fullyQualifiedFieldName = flagFields.get(FlagElementName.NAME);
      if (fullyQualifiedFieldName == null) {
        throw new MalformedFlagDescriptionException("name missing");
      }

      DocLevel docLevel;
      String level = flagFields.get(FlagElementName.DOCLEVEL);
      if (level == null) {
        throw new MalformedFlagDescriptionException("doclevel missing for flag " + fullyQualifiedFieldName);
      } else {
        try {
          // The trimmed text must match a DocLevel constant name exactly, including case.
          docLevel = Enum.valueOf(DocLevel.class, level);
        } catch (IllegalArgumentException e) {
          throw new MalformedFlagDescriptionException("Illegal doclevel for flag " + fullyQualifiedFieldName + ": " + level);
        }
      }

      String doc = flagFields.get(FlagElementName.DOC);
      if (doc == null) {
        throw new MalformedFlagDescriptionException("doc missing for flag " + fullyQualifiedFieldName);
      }

      String type = flagFields.get(FlagElementName.TYPE);
      if (type == null) {
        throw new MalformedFlagDescriptionException("type missing for flag " + fullyQualifiedFieldName);
      }

      // Empty <shortname> or <altname> content becomes null, the same as omitting the element. A
      // name without a dot throws IllegalArgumentException, not MalformedFlagDescriptionException.
      return FlagDescription.createFlagFromField(fullyQualifiedFieldName)
          .shortFlagName(flagFields.get(FlagElementName.SHORTNAME))
          .doc(doc).altName(flagFields.get(FlagElementName.ALTNAME))
          .docLevel(docLevel)
          .type(type).build();
    }

    @Override
    public void endDocument() {
      // Specially process the <flagcontainer> tags by discovering the actual FlagSpecs
      for (String className : flagContainers) {
        Set<FlagDescription> flags = discoverFlags(FlagDescription.checkStateNotNull(className));
        for (FlagDescription d : flags) {
          if (!flagDescriptions.containsKey(d.getLongFlagName())) {
            flagDescriptions.put(d.getLongFlagName(), d);
          }
        }
      }
    }
  }

  /**
   * A RegExp that is used to discover and remove the Flag part of the variable type.
   */
  final static Pattern TYPENAME_RE = Pattern.compile("com.google.appengine.repackaged.com.google.common.flags.Flag<(.*)>");

  /**
   * Discover the FlagSpecs in the specified class.  If it can't be found, an empty
   * Set is returned.
   */
  static Set<FlagDescription> discoverFlags(String className) {
    Set<FlagDescription> flags = new HashSet<FlagDescription>();
    Class<?> cl;
    try {
      // Class.forName with one argument initializes the class, running its static initializers.
      cl = Class.forName(className);
    } catch (ClassNotFoundException e) {
      return flags;
    }
    // Declared fields include private ones but not inherited ones.
    for (Field f : cl.getDeclaredFields()) {
      FlagSpec spec = f.getAnnotation(FlagSpec.class);
      if (spec != null) {
        // When the type string matches, only the type argument is kept, e.g. "java.lang.Integer".
        // Otherwise the full generic type string is used.
        String type = f.getGenericType().toString();
        Matcher m = TYPENAME_RE.matcher(type);
        if (m.matches()) {
          type = FlagDescription.checkStateNotNull(m.group(1));
        }
        // For a nested class this gives "Outer$Inner.FIELD", so the container becomes
        // "Outer$Inner".
        String flagName = f.getDeclaringClass().getName() + "." + f.getName();
        flags.add(FlagDescription.createFlagFromField(flagName)
            .shortFlagName(spec.name())
            .doc(spec.help())
            .altName(spec.altName())
            .docLevel(spec.docLevel())
            .type(type)
            .build());
      }
    }
    return flags;
  }

  ////////////////// Serialization to XML Methods

  /**
   * XMLize in the form:
   * &lt;flag&gt;
   *   &lt;element&gt;
   *     content
   *   &lt;/element&gt;
   * &lt;/flag&gt;
   */
  static String serializeOneFlag(FlagDescription desc) {
    StringBuilder b = new StringBuilder();
    b.append("<flag>");
    // Throws UnsupportedOperationException for manually registered flags, which have no field.
    b.append(toXmlElement(FlagElementName.NAME, desc.getFullyQualifiedFieldName()));
    // Only an explicit short name is written. A derived one is re-derived from <name> when read
    // back.
    if (desc.isShortFlagNameSpecified()) {
      b.append(toXmlElement(FlagElementName.SHORTNAME, desc.getShortFlagName()));
    }
    b.append(toXmlElement(FlagElementName.DOC, desc.getDoc()));
    b.append(toXmlElement(FlagElementName.DOCLEVEL, desc.getDocLevel().toString()));
    String altName = desc.getAltName();
    if (altName != null) {
      b.append(toXmlElement(FlagElementName.ALTNAME, altName));
    }
    b.append(toXmlElement(FlagElementName.TYPE, desc.getType()));
    b.append("</flag>\n");
    return b.toString();
  }

  static String toXml(Collection<FlagDescription> flags) {
    StringBuilder b = new StringBuilder();
    b.append("<flags>");
    for (FlagDescription d : flags) {
      b.append(serializeOneFlag(FlagDescription.checkStateNotNull(d)));
    }
    b.append("</flags>");
    return b.toString();
  }

  /**
   * Only the content is escaped. Element names come from the FlagElementName constants.
   */
  static String toXmlElement(String name, String content) {
    return "<" + name + ">" + xmlEscape(content) + "</" + name + ">";
  }

  static String xmlEscape(String s) {
    // Order is important so & is done first
    s = s.replaceAll("&", "&amp;");
    // For example, "a<b" becomes "a&lt;b". Escaping & afterwards would corrupt it to "a&amp;lt;b".
    s = s.replaceAll("<", "&lt;");
    s = s.replaceAll(">", "&gt;");
    s = s.replaceAll("\"", "&quot;");
    return s;
  }
}
