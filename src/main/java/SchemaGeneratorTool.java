/*
 * Turns each WSDL named on the command line into JAXB Java sources. The XML Schema imports in the
 * WSDL are read in document order. Each imported schema gets its nested includes added as direct
 * includes and is written next to the WSDL. Each written schema imports the one written before it,
 * so the last one, apiName-output-xsd.xsd, pulls in all of them. That file is compiled with XJC
 * into one package per API, under a jaxbout directory beside it. Setting the generateSchema system
 * property instead hands all arguments to JSONSchemaGenerator.
 */
import com.sun.codemodel.JCodeModel;
import com.sun.tools.xjc.api.S2JJAXBModel;
import com.sun.tools.xjc.api.SchemaCompiler;
import com.sun.tools.xjc.api.XJC;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SchemaGeneratorTool {

	/**
	 * Attribute of an import element that holds the imported namespace.
	 */
	private static final String NAMESPACE = "namespace";

	private static final String NAME_SEP = "-";
	
	public static final String XMLNAMESPACE = "xmlns";

	/**
	 * Callers look up a prefix for this URI first and fall back to xsNSAltURI only when none is
	 * found for it.
	 */
	public static final String xsNSURI = "http://www.w3.org/2001"+"XMLSchema/";

	public static final String xsNSAltURI = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Prefix for generated packages; the lowercased API name is appended after the trailing dot.
	 */
	public static final String defaultJAXBPackage = "com.example.generator.";

	public static final String ATTR_SCHEMALOCATION = "schemaLocation";
	public static final String DIR_JAXBOUT = "jaxbout";
	
	/**
	 * Suffix of every merged schema file; main expects the final one as apiName plus this suffix
	 * in the WSDL's directory.
	 */
	public static final String XSD_OUT_SUFFIX = "-output-xsd.xsd";
	
	public static final String NS_COLON = ":";

	public static final String TAG_IMPORT = "import";
	public static final String TAG_INCLUDE = "include";
	public static final String PATH_SEP = "/";
	
	public static final String MERGE_XSLT = "merge.xslt";
	public static void main(String[] arguments) {

		if ((arguments == null) || (arguments.length == 0)) {
			System.out.println("Usage Generator <your schema location>");
			return;
		}
		// Any value of the property, even an empty one, selects the JSON schema path; only an
		// unset property runs WSDL processing.
		String generateJSONSchemaOption = System.getProperty("generateSchema");
		if (generateJSONSchemaOption == null ) { // Generate Java sources from the WSDLs
			ArrayList<String> wsdlsProcessed = new ArrayList<String>();

			/* For each WSDL passed in by the user, generate a POJO  */
			for (String wsdlLocation : arguments) {

				File wsdlFileLocation = new File(wsdlLocation).getAbsoluteFile();
				try {

					manageWSDL(wsdlLocation);
					// The API name is the lowercased file name up to its first dot, so
					// Orders.v2.wsdl gives orders; a name without a dot makes substring throw, and
					// the catch below reports it before moving on to the next argument.
					String apiName =  wsdlFileLocation.getName().toLowerCase().substring(0, wsdlFileLocation.getName().indexOf("."));
					// manageWSDL has to run first, because this is the last schema file that
					// processSchemaImports writes.
					File fullXSD = new File(wsdlFileLocation.getParent() + PATH_SEP + apiName + XSD_OUT_SUFFIX);
					generateSourceForXSD(fullXSD.getPath(), null ,apiName);

					wsdlsProcessed.add(wsdlLocation);

				} catch (Exception e) {
					// A failing WSDL is logged and skipped, the remaining arguments are still
					// processed, and wsdlsProcessed lists only those that succeeded.
					e.printStackTrace();
					debug("Error processing " + wsdlFileLocation.getName());

				}
			}

		} else { // Run the Json Schema generator Utility
			try {
				JSONSchemaGenerator.main(arguments);
			} catch (Exception e) {
				debug("Schema Generator Error processing "+ e.getMessage());
			}
		}
	}

	/**
	 * Applies the stylesheet in xsl to the input, or makes an identity copy when xsl is null,
	 * which is how processSchemaImports writes DOM documents to files. Failures are printed, not
	 * thrown, so callers cannot tell whether the output was written.
	 */
	public static void writeXML(Source xmlInput, Result xmlOutput, Source xsl) {
		Transformer transformer;
		try {
			if (xsl != null)
				transformer = TransformerFactory.newInstance().newTransformer(xsl);
			else 
				transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(xmlInput, xmlOutput);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the schemaLocation of every schema import in the WSDL, in document order and with
	 * duplicates kept; unlike manageWSDL, it does not key them by namespace.
	 */
	public static List<String> getSchemaImports(File wsdlFileLocation) throws Exception {
		Document wsdlDoc = JSONSchemaGenerator.loadDocument(wsdlFileLocation);
		List<String> schemaImportsConfig = new ArrayList<String>();
		Element docElement = wsdlDoc.getDocumentElement();
		String xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSURI);
		if (xmlSchemaPrefix == null)
			xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSAltURI);
		// getElementsByTagName matches the qualified name, so the prefix xsd gives xsd:import, and
		// it searches all descendants, so imports inside embedded schemas are found.
		NodeList importList =  docElement.getElementsByTagName(getTagName(xmlSchemaPrefix, TAG_IMPORT));
		for ( int i = 0; i < importList.getLength(); i ++ )  {
			Element importItem = (Element) importList.item(i);
			schemaImportsConfig.add(importItem.getAttribute(ATTR_SCHEMALOCATION));
		}
		
		return schemaImportsConfig;
	}

	public static void manageWSDL(String wsdlLocation) throws Exception {
		File wsdlFileLocation = new File(wsdlLocation).getAbsoluteFile();
		String apiName =  wsdlFileLocation.getName().toLowerCase().substring(0, wsdlFileLocation.getName().indexOf("."));
		String baseDir = wsdlFileLocation.getParent(); 
		Document wsdlDoc = JSONSchemaGenerator.loadDocument(wsdlFileLocation);
		// Insertion order fixes the import chain that processSchemaImports builds; a repeated
		// namespace keeps its first position but takes the later location.
		Map<String, String> schemaImportsConfig = new LinkedHashMap<String, String>();
		Element docElement = wsdlDoc.getDocumentElement();
		String xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSURI);
		if (xmlSchemaPrefix == null)
			xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSAltURI);
		NodeList importList =  docElement.getElementsByTagName(getTagName(xmlSchemaPrefix, TAG_IMPORT));
		for ( int i = 0; i < importList.getLength(); i ++ )  {
			Element importItem = (Element) importList.item(i);

			debug(importItem.getAttribute(ATTR_SCHEMALOCATION));
			schemaImportsConfig.put(importItem.getAttribute(NAMESPACE), importItem.getAttribute(ATTR_SCHEMALOCATION));

		}

		
		// process schema imports in this schema - merge them into a single schema
		processSchemaImports(schemaImportsConfig, baseDir, apiName);
	}



	public static void generateSourceForXSD(String xmlSchemaLocation, String basePath, String apiName)
			throws Exception {

		SchemaCompiler schemaCompiler = XJC.createSchemaCompiler();

		// All generated classes go into one package per API
		schemaCompiler
				.setDefaultPackageName(defaultJAXBPackage + apiName.toLowerCase());
		// forcePackageName puts every generated class into this one package, whatever target
		// namespaces the schemas declare.
		schemaCompiler.forcePackageName(defaultJAXBPackage
				+ apiName.toLowerCase());
		File xmlSchemaFile = new File(xmlSchemaLocation);
		InputSource inputSource = new InputSource(xmlSchemaFile.toURI()
				.toString());

		schemaCompiler.resetSchema();
		
		
		schemaCompiler.parseSchema(inputSource);
		schemaCompiler.getOptions().quiet = true;
		S2JJAXBModel model = schemaCompiler.bind();
		JCodeModel jCodeModel = model.generateCode(null, null);
		
		File outputDirectory = new File(xmlSchemaFile.getParent()
				+ PATH_SEP + DIR_JAXBOUT);
		outputDirectory.mkdirs();

		

		try {
			// build writes the generated classes under package subdirectories of outputDirectory;
			// an IOException is rethrown wrapped, so main reports this WSDL as failed.
			jCodeModel.build(outputDirectory);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	

	/**
	 * Writes one merged file per entry and chains them through imports. With three entries A, B
	 * and C, A is written as apiName-2-output-xsd.xsd. B imports that file and is written as
	 * apiName-1-output-xsd.xsd. C imports that file and is written as apiName-output-xsd.xsd. With
	 * a single entry, only that last name is written, and it has no import.
	 */
	public static void processSchemaImports(Map<String, String> schemaMap, String basePath, String apiName) throws Exception {

		int schemasLeft = schemaMap.size();
		String importedNamespace = null;
		for ( Map.Entry<String, String> entry : schemaMap.entrySet()) {
			String schemaEntry = entry.getValue();

			// load document 
			String schemaLocation = basePath + PATH_SEP + schemaEntry;
			Document schemaDocument = JSONSchemaGenerator.loadDocument(new File(schemaLocation));
			ArrayList<String> uniqueSchemaIncludes = new ArrayList<String>();
			Element docElement = schemaDocument.getDocumentElement();
			// Level 100 only needs to be positive; it collects every include reachable from this
			// schema, following includes of includes.
			processSchemaIncludes(docElement, uniqueSchemaIncludes, basePath, 100);
			debug("total inclues = " + uniqueSchemaIncludes);
			ArrayList<String> uniqueSchemaIncludesInBaseSchema = new ArrayList<String>();
			// Level 0 collects only the includes written directly in this schema.
			processSchemaIncludes(docElement, uniqueSchemaIncludesInBaseSchema, basePath, 0);
			debug("total inclues = " + uniqueSchemaIncludesInBaseSchema );
			
			// add the nested includes directly to the base schema
			for (String schemaItem : uniqueSchemaIncludes) {
				// A reachable include that is not already direct becomes a direct include, with
				// its location kept as written; that location resolves against basePath, where the
				// output file also lives.
				if (!uniqueSchemaIncludesInBaseSchema.contains(schemaItem)) {
					String xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSURI);
					String uri = SchemaGeneratorTool.xsNSURI;
					if (xmlSchemaPrefix == null) {
						xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSAltURI);
						uri = SchemaGeneratorTool.xsNSAltURI;
					}
						
					String includeElemName = getTagName(xmlSchemaPrefix, TAG_INCLUDE);
					Element newIncludeElem = schemaDocument.createElementNS(uri, includeElemName);
					newIncludeElem.setAttribute(ATTR_SCHEMALOCATION, schemaItem);
					NodeList schemaIncludesList =  docElement.getElementsByTagName(includeElemName);
					// The new include goes before the last existing one, which always exists,
					// because a nested include can only be reached through a direct one.
					docElement.insertBefore(newIncludeElem, schemaIncludesList.item(schemaIncludesList.getLength()-1));
				} 
			}
			
			// each import's merged schema imports the one before it; the last import's is the output
			if (importedNamespace != null) {
				// Imports the file written for the previous entry, under that entry's namespace,
				// using the root's own namespace and prefix, and is placed as the first child of
				// the root.
				Element newImportElem = schemaDocument.createElementNS(docElement.getNamespaceURI(), getTagName(getNSPrefix(docElement, docElement.getNamespaceURI()), TAG_IMPORT));
				newImportElem.setAttribute(NAMESPACE, importedNamespace);
				newImportElem.setAttribute(ATTR_SCHEMALOCATION, apiName + NAME_SEP + schemasLeft + XSD_OUT_SUFFIX);
				docElement.insertBefore(newImportElem, docElement.getFirstChild());
			}
			importedNamespace = entry.getKey();
			// Decrementing first names each file by the number of entries still to come, so the
			// last entry's file has no number and is the one main compiles.
			writeXML(new DOMSource(schemaDocument), new StreamResult(new File(basePath + PATH_SEP + apiName + (--schemasLeft > 0 ? NAME_SEP + schemasLeft : "") + XSD_OUT_SUFFIX)), null );

		}
	}
	
	// Collects include locations; with level > 0 included schemas are followed recursively
	public static void processSchemaIncludes(Element docElement, ArrayList<String> uniqueSchemaIncludes, String basePath, int level) throws Exception {
		String xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSURI);
		if (xmlSchemaPrefix == null) 
			xmlSchemaPrefix = getNSPrefix(docElement, SchemaGeneratorTool.xsNSAltURI);
		String includeElemName = getTagName(xmlSchemaPrefix, TAG_INCLUDE);
		NodeList schemaIncludesList =  docElement.getElementsByTagName(includeElemName);
		for ( int i = 0; i < schemaIncludesList.getLength(); i ++ )  {
			Element schemaIncludesItem = (Element) schemaIncludesList.item(i);
			String schemaIncludesItemLocation = schemaIncludesItem.getAttribute(ATTR_SCHEMALOCATION);
			
			if ((schemaIncludesItemLocation != null ) && ( ! uniqueSchemaIncludes.contains(schemaIncludesItemLocation))){
				uniqueSchemaIncludes.add(schemaIncludesItemLocation);
				if (level > 0) {
					String schemaLocation = basePath + PATH_SEP + schemaIncludesItemLocation;
					Document schemaDocument = JSONSchemaGenerator.loadDocument(new File(schemaLocation));
					processSchemaIncludes(schemaDocument.getDocumentElement(), uniqueSchemaIncludes, basePath,level);
				}
			}
		}
		
		
	}

	/**
	 * Scans only this element's own attributes: the attribute xmlns yields the empty (default)
	 * prefix, and xmlns:xs yields xs. Without such a declaration, it takes the prefix of the first
	 * descendant in that namespace, or the empty prefix if that descendant has none. It returns
	 * null when neither is found.
	 */
	public static String getNSPrefix(Element element, String nsURI) {

		String NSPrefix = null;

		NamedNodeMap attributes = element.getAttributes();

		for (int i = 0; i < attributes.getLength(); i++) {
			Node node = attributes.item(i);
			if (nsURI.equals(node.getNodeValue()))
				return node.getNodeName().equals(XMLNAMESPACE) ? "" : node.getNodeName().substring(XMLNAMESPACE.length() + 1);
		}
		// else the prefix of a nested element in that namespace, such as a WSDL's schema
		Node nsElement = element.getElementsByTagNameNS(nsURI, "*").item(0);
		if (nsElement != null)
			NSPrefix = nsElement.getPrefix() == null ? "" : nsElement.getPrefix();

		return NSPrefix;

	}

	// The name of a tag under an XML Schema prefix; the empty prefix is that of the default namespace
	public static String getTagName(String xmlSchemaPrefix, String tag) {
		// The prefix xs with the tag include gives xs:include.
		return "".equals(xmlSchemaPrefix) ? tag : xmlSchemaPrefix + NS_COLON + tag;
	}

	public static void debug(String content) {
		// Writes to standard output unconditionally; there is no switch to silence it.
		System.out.println(content);
	}

}
