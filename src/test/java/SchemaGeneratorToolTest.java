/*
 * Drives SchemaGeneratorTool.main over WSDLs copied into a fresh temporary directory for each test
 * and captures what it prints. run resolves the given names against that directory and restores
 * System.out afterwards. The tests cover the usage text, the merged XSD and generated Java
 * sources, continuing after a missing WSDL, and, with the generateSchema property set, the exact
 * JSON Schema tree.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the jobs through SchemaGeneratorTool.main on a copy of examples/
public class SchemaGeneratorToolTest {

	@TempDir
	Path examples;

	@BeforeEach
	void copyExamples() throws Exception {
		// Files containing "-output-" are skipped so that outputs from earlier runs are not copied
		// and every assertion sees only files the test itself produced; subdirectories are not
		// copied.
		for (File example : new File("examples").listFiles())
			if (example.isFile() && !example.getName().contains("-output-"))
				Files.copy(example.toPath(), examples.resolve(example.getName()));
	}

	String run(String... wsdls) {
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush is on, and the finally block restores the original stream even if main throws,
		// so later tests still print normally.
		System.setOut(new PrintStream(output, true));
		try {
			// The caller's array is rewritten in place with absolute paths.
			for (int i = 0; i < wsdls.length; i++)
				wsdls[i] = examples.resolve(wsdls[i]).toString();
			SchemaGeneratorTool.main(wsdls);
		} finally {
			System.setOut(out);
		}
		return output.toString();
	}

	@Test
	void printsUsageWithoutArguments() {
		assertTrue(run().startsWith("Usage Generator <your schema location>"));
	}

	@Test
	void mergesNestedIncludeAndWritesJavaSources() throws Exception {
		run("orders.wsdl");
		assertTrue(Files.readString(examples.resolve("orders-output-xsd.xsd")).contains("include schemaLocation=\"common-types.xsd\""));
		assertTrue(Files.exists(examples.resolve("jaxbout/com/example/generator/orders/Order.java")));
		assertTrue(Files.exists(examples.resolve("jaxbout/com/example/generator/orders/Customer.java")));
	}

	@Test
	void reportsMissingWsdlAndGoesOn() {
		assertTrue(run("missing.wsdl", "orders.wsdl").contains("Error processing missing.wsdl"));
		assertTrue(Files.exists(examples.resolve("jaxbout/com/example/generator/orders/Order.java")));
	}

	@Test
	void writesJsonSchema() throws Exception {
		System.setProperty("generateSchema", "true");
		try {
			run("orders.wsdl");
			// With the property set, a missing WSDL is reported with this text, which differs from
			// the message checked in reportsMissingWsdlAndGoesOn.
			assertTrue(run("missing.wsdl").contains("Schema Generator Error processing"));
		} finally {
			// Cleared in finally so that the property cannot leak into the other tests.
			System.clearProperty("generateSchema");
		}
		ObjectMapper mapper = new ObjectMapper();
		// JsonNode equality ignores key order and formatting but not array order, so the required
		// lists must match the order in which addProperties adds names.
		assertEquals(mapper.readTree("""
				{"$schema": "http://json-schema.org/draft-07/schema#", "title": "orders", "type": "object",
				"properties": {"email": {"type": "string"}, "order": {"$ref": "#/definitions/Order"},
					"customer": {"type": "object", "properties": {"name": {"type": "string"},
						"email": {"type": "array", "items": {"$ref": "#/properties/email"}}}, "required": ["name", "email"]}},
				"definitions": {
					"Order": {"type": "object", "properties": {
						"id": {"type": "integer"},
						"placed": {"type": "string", "format": "date-time"},
						"note": {"type": "string"},
						"line": {"type": "array", "items": {"type": "object", "properties": {
							"sku": {"type": "string"}, "price": {"type": "number"}}, "required": ["sku", "price"]}},
						"status": {"$ref": "#/definitions/Status"}},
						"required": ["id", "placed", "line", "status"]},
					"Status": {"type": "string", "enum": ["open", "shipped"]}}}
				"""), mapper.readTree(examples.resolve("orders-output-schema.json").toFile()));
	}
}
