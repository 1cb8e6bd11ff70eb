/*
 * Turns the XML schemas that WSDL files import into one draft-07 JSON Schema per WSDL. main asks
 * SchemaGeneratorTool for each WSDL's schema imports and their includes, loads each one, and
 * passes its root to addSchema, which fills the properties and definitions objects shared by that
 * WSDL's document. elementSchema, typeSchema, addProperties and namedTypeSchema call one another
 * recursively to map elements, attributes, groups and types to JSON Schema nodes. The finished
 * tree is pretty-printed next to the WSDL.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Loads XML documents for SchemaGeneratorTool, and writes the schemas each WSDL imports as one JSON Schema (draft-07)
public class JSONSchemaGenerator {

	public static final String JSON_OUT_SUFFIX = "-output-schema.json";
	public static final String JSON_SCHEMA_DRAFT = "http://json-schema.org/draft-07/schema#";
	public static final String DEFINITIONS_REF = "#/definitions/";
	public static final String PROPERTIES_REF = "#/properties/";

	public static final String TAG_ELEMENT = "element";
	public static final String TAG_ATTRIBUTE = "attribute";
	public static final String TAG_COMPLEXTYPE = "complexType";
	public static final String TAG_SIMPLETYPE = "simpleType";
	public static final String TAG_RESTRICTION = "restriction";
	public static final String TAG_ENUMERATION = "enumeration";
	/**
	 * addProperties recurses into these groups and puts their members into the same properties
	 * object, so any nesting of groups is flattened.
	 */
	public static final List<String> TAG_GROUPS = List.of("sequence", "choice", "all");

	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_REF = "ref";

	/**
	 * Local names only; namedTypeSchema consults these lists only after confirming that the type
	 * carries the XML Schema prefix.
	 */
	public static final List<String> INTEGER_TYPES = List.of("int", "integer", "long", "short", "byte",
			"unsignedInt", "unsignedLong", "unsignedShort", "unsignedByte",
			"positiveInteger", "negativeInteger", "nonPositiveInteger", "nonNegativeInteger");
	public static final List<String> NUMBER_TYPES = List.of("decimal", "float", "double");

	public static Document loadDocument(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null, and none of the tag comparisons
		// in this class would match.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	public static void main(String[] arguments) throws Exception {
		for (String wsdl : arguments) {
			File wsdlFileLocation = new File(wsdl).getAbsoluteFile();
			// The file name is lowercased and cut at its first dot, so "Orders.v2.wsdl" gives
			// "orders"; a name without a dot makes substring throw.
			String apiName =  wsdlFileLocation.getName().toLowerCase().substring(0, wsdlFileLocation.getName().indexOf("."));
			String baseDir = wsdlFileLocation.getParent();
			ObjectNode jsonSchema = JsonNodeFactory.instance.objectNode();
			jsonSchema.put("$schema", JSON_SCHEMA_DRAFT).put("title", apiName).put("type", "object");
			ObjectNode properties = jsonSchema.putObject("properties");
			ObjectNode definitions = jsonSchema.putObject("definitions");

			// Each import's own top-level entries are added before its includes; because set
			// replaces, a later schema that declares the same name overwrites the earlier entry.
			for (String schemaImport : SchemaGeneratorTool.getSchemaImports(wsdlFileLocation)) {
				Element docElement = loadDocument(new File(baseDir + SchemaGeneratorTool.PATH_SEP + schemaImport)).getDocumentElement();
				ArrayList<String> schemaIncludes = new ArrayList<String>();
				SchemaGeneratorTool.processSchemaIncludes(docElement, schemaIncludes, baseDir, 1);
				addSchema(docElement, properties, definitions);
				for (String schemaInclude : schemaIncludes)
					addSchema(loadDocument(new File(baseDir + SchemaGeneratorTool.PATH_SEP + schemaInclude)).getDocumentElement(), properties, definitions);
			}

			// For "orders.wsdl" this is baseDir, PATH_SEP and "orders-output-schema.json".
			File jsonSchemaFile = new File(baseDir + SchemaGeneratorTool.PATH_SEP + apiName + JSON_OUT_SUFFIX);
			new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(jsonSchemaFile, jsonSchema);
			SchemaGeneratorTool.debug(jsonSchemaFile.getPath());
		}
	}

	// Global elements become properties, named types become definitions
	public static void addSchema(Element docElement, ObjectNode properties, ObjectNode definitions) {
		// The prefix is looked up on the schema root, first for the usual XML Schema namespace URI
		// and then for the alternative one.
		String xmlSchemaPrefix = SchemaGeneratorTool.getNSPrefix(docElement, SchemaGeneratorTool.xsNSURI);
		if (xmlSchemaPrefix == null)
			xmlSchemaPrefix = SchemaGeneratorTool.getNSPrefix(docElement, SchemaGeneratorTool.xsNSAltURI);
		for (Element child : children(docElement)) {
			// Only direct children of the schema root are read, and global elements are keyed by
			// their name attribute.
			if (TAG_ELEMENT.equals(child.getLocalName()))
				properties.set(child.getAttribute(ATTR_NAME), elementSchema(child, xmlSchemaPrefix));
			else if (TAG_COMPLEXTYPE.equals(child.getLocalName()) || TAG_SIMPLETYPE.equals(child.getLocalName()))
				definitions.set(child.getAttribute(ATTR_NAME), typeSchema(child, xmlSchemaPrefix));
		}
	}

	// An element or attribute: its named or inline type, or the global element it refers to, as an array when it may occur more than once
	public static ObjectNode elementSchema(Element element, String xmlSchemaPrefix) {
		ObjectNode schema = JsonNodeFactory.instance.objectNode();
		// Order matters: a type attribute sets the base, a ref then adds $ref to that same node,
		// and an inline type child replaces everything set before it.
		if (element.hasAttribute(ATTR_TYPE))
			schema = namedTypeSchema(element.getAttribute(ATTR_TYPE), xmlSchemaPrefix);
		if (TAG_ELEMENT.equals(element.getLocalName()) && element.hasAttribute(ATTR_REF))
			schema.put("$ref", PROPERTIES_REF + propertyName(element));
		for (Element child : children(element))
			if (TAG_COMPLEXTYPE.equals(child.getLocalName()) || TAG_SIMPLETYPE.equals(child.getLocalName()))
				schema = typeSchema(child, xmlSchemaPrefix);
		String maxOccurs = element.getAttribute("maxOccurs");
		// An absent maxOccurs means a single occurrence, and "1" also stays plain; "unbounded" or
		// a number above 1 wraps the schema, so ref="tns:email" with maxOccurs="unbounded" gives
		// an array whose items are {"$ref": "#/properties/email"}. Any other non-numeric value
		// throws NumberFormatException.
		if (maxOccurs.equals("unbounded") || (!maxOccurs.isEmpty() && Integer.parseInt(maxOccurs) > 1)) {
			ObjectNode arraySchema = JsonNodeFactory.instance.objectNode().put("type", "array");
			arraySchema.set("items", schema);
			return arraySchema;
		}
		return schema;
	}

	public static ObjectNode typeSchema(Element type, String xmlSchemaPrefix) {
		ObjectNode schema = JsonNodeFactory.instance.objectNode();
		if (TAG_COMPLEXTYPE.equals(type.getLocalName())) {
			ArrayNode required = JsonNodeFactory.instance.arrayNode();
			schema.put("type", "object");
			addProperties(type, schema.putObject("properties"), required, xmlSchemaPrefix);
			// An empty required array is left out rather than written as [].
			if (!required.isEmpty())
				schema.set("required", required);
			return schema;
		}
		// A simpleType takes its schema from the restriction base; a simpleType without a
		// restriction child yields an empty object.
		for (Element restriction : children(type))
			if (TAG_RESTRICTION.equals(restriction.getLocalName())) {
				schema = namedTypeSchema(restriction.getAttribute("base"), xmlSchemaPrefix);
				for (Element facet : children(restriction))
					if (TAG_ENUMERATION.equals(facet.getLocalName()))
						schema.withArrayProperty("enum").add(facet.getAttribute("value"));
			}
		return schema;
	}

	// Elements of the sequence, choice and all groups, and attributes, with those that must be present
	public static void addProperties(Element parent, ObjectNode properties, ArrayNode required, String xmlSchemaPrefix) {
		for (Element child : children(parent)) {
			String tag = child.getLocalName();
			if (TAG_GROUPS.contains(tag))
				addProperties(child, properties, required, xmlSchemaPrefix);
			else if (TAG_ELEMENT.equals(tag) || TAG_ATTRIBUTE.equals(tag)) {
				properties.set(propertyName(child), elementSchema(child, xmlSchemaPrefix));
				// An element is required unless minOccurs is exactly "0", so a missing minOccurs
				// counts as required; an attribute is required only with use="required".
				if (TAG_ELEMENT.equals(tag) ? !"0".equals(child.getAttribute("minOccurs")) : "required".equals(child.getAttribute("use")))
					required.add(propertyName(child));
			}
		}
	}

	// A type named in the schemas becomes a $ref, a built-in XML Schema type its JSON type
	public static ObjectNode namedTypeSchema(String type, String xmlSchemaPrefix) {
		ObjectNode schema = JsonNodeFactory.instance.objectNode();
		// Everything after NS_COLON is kept, so "xs:int" gives "int"; with no colon, indexOf
		// returns -1 and the whole string is kept.
		String name = type.substring(type.indexOf(SchemaGeneratorTool.NS_COLON) + 1);
		// Any type whose prefix is not the XML Schema one becomes a reference by local name, so
		// "tns:Order" gives "#/definitions/Order".
		if (!type.equals(SchemaGeneratorTool.getTagName(xmlSchemaPrefix, name)))
			return schema.put("$ref", DEFINITIONS_REF + name);
		if (INTEGER_TYPES.contains(name))
			return schema.put("type", "integer");
		if (NUMBER_TYPES.contains(name))
			return schema.put("type", "number");
		if (name.equals("boolean"))
			return schema.put("type", "boolean");
		// Every other built-in type falls back to string, and only date and dateTime also get a
		// format.
		schema.put("type", "string");
		if (name.equals("date"))
			schema.put("format", "date");
		if (name.equals("dateTime"))
			schema.put("format", "date-time");
		return schema;
	}

	// Its name, or for one by reference that of the one it refers to
	public static String propertyName(Element element) {
		String ref = element.getAttribute(ATTR_REF);
		// "tns:email" gives "email"; without a ref, the name attribute is used as it stands.
		return ref.isEmpty() ? element.getAttribute(ATTR_NAME) : ref.substring(ref.indexOf(SchemaGeneratorTool.NS_COLON) + 1);
	}

	/**
	 * Only Element nodes are returned, so whitespace text and comments between tags are skipped.
	 */
	public static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				children.add((Element) nodes.item(i));
		return children;
	}
}
