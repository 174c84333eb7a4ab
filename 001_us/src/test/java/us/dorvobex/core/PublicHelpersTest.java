/*
 * Checks two helpers directly, without Android: Encryptor round-trips a short string through
 * encrypt and decrypt, and ResponseHandler, run as a SAX handler, collects the text of a return
 * element.
 */
package us.dorvobex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/** Public helpers that callers use directly. */
public class PublicHelpersTest {

	@Test
	public void encryptorDecryptsWhatItEncrypted() throws Exception {
		Encryptor encryptor = new Encryptor("test-key-of-24-bytes-abc", "iv-8byte");
		String sealed = encryptor.encrypt("8842");
		// Output that differs from the input shows that encrypt transformed the text rather than
		// passing it through.
		assertNotEquals("8842", sealed);
		assertEquals("8842", encryptor.decrypt(sealed));
	}

	@Test
	public void responseHandlerKeepsTheWholeTextOfReturn() throws Exception {
		// A SAX parser may deliver "A ", "&" and " B" in separate characters callbacks, so the
		// handler must join them; the newline after the return element must not be included.
		String xml = "<Envelope><LoginResponse><return>A &amp; B</return>\n</LoginResponse></Envelope>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		ResponseHandler handler = new ResponseHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		assertEquals("A & B", handler.response);
	}
}
