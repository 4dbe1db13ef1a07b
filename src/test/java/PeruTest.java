/*
 * Runs the test program with app.pais set to PERU on one FPASODT row and checks the reply stored
 * in RESPPE. One test goes through a local Acepta stub, and the other writes the XML into a
 * folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.acepta.AceptaServer;

public class PeruTest
{
	static final String FACTURA = "<Invoice xmlns:cbc=\"urn:cbc\"><cbc:ID>F001-7</cbc:ID></Invoice>";

	/**
	 * Runs the test program under app.pais=PERU on one FPASODT row and answers the stored reply.
	 */
	static String peru(String ip, String folder, String xml, String... flujo) throws Exception
	{
		// Each call prepares the database anew, so the inserted row is read back as IDDT 1.
		String conf = TestSupport.init();
		TestSupport.set("app.pais", "PERU");
		TestSupport.set("app.acepta.ip", ip);
		TestSupport.set("app.folder.xml", folder);
		TestSupport.sql("INSERT INTO FPASODT (XML) VALUES (?)", xml);
		// A flow is passed as the fourth argument only when one is given.
		test.main(flujo.length == 0 ? new String[] {conf, "01", "1"} : new String[] {conf, "01", "1", flujo[0]});
		return TestSupport.value("SELECT RESPPE FROM FPASODT WHERE IDDT=1");
	}

	@Test
	public void storesTheAceptaReply() throws Exception
	{
		HttpServer acepta = AceptaServer.start(0);
		String ip = "127.0.0.1:" + acepta.getAddress().getPort();
		try
		{
			assertEquals("OK|Invoice|F001-7|", peru(ip, null, FACTURA, "F1"));
			// Malformed XML must give a reply starting with ERROR|.
			assertTrue(peru(ip, null, "<Invoice><cbc:ID>").startsWith("ERROR|"));
		}
		finally
		{
			acepta.stop(0);
		}
	}

	@Test
	public void writesTheFileInTheFolder() throws Exception
	{
		File folder = Files.createTempDirectory("xml").toFile();
		assertTrue(peru(null, folder.getPath(), FACTURA).startsWith("OK|"));
		// The file is named after the row id and holds the XML unchanged.
		assertEquals(FACTURA, new String(Files.readAllBytes(new File(folder, "1.xml").toPath())));
		// A folder that does not exist gives ERROR|.
		assertTrue(peru(null, new File(folder, "falta").getPath(), FACTURA).startsWith("ERROR|"));
	}
}
