/*
 * Runs envios, token handling and state queries against a stub SII server started and stopped
 * around each test. pet inserts a petition and its detail rows, and procesa runs it through
 * Monitor and reads the stored track id. libro and detalle build libro rows dated today, and
 * estado reads a document's state. Together they let tests chain issuing, sending and querying in
 * one database.
 */
import static org.junit.Assert.*;

import cl.random.dte.Database;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SiiTest
{
	String conf;
	HttpServer sii;

	@Before
	public void inicio() throws Exception
	{
		conf = TestSupport.init();
		sii = TestSupport.sii();
	}

	@After
	public void fin()
	{
		sii.stop(0);
	}

	/**
	 * A petition of that type over FMAEPETD rows (col = IDDTE or IDLIBRO).
	 */
	static String pet(String tipo, String col, String... ids) throws Exception
	{
		// The column name is joined into the SQL text, so callers pass only IDDTE or IDLIBRO.
		TestSupport.sql("INSERT INTO FMAEPETE (KOPET,EMPRESA,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL) VALUES (?,'01',?,'11111111-1','60803000-K','20140822','0')", tipo, TestSupport.RUT);
		String idPet = TestSupport.value("SELECT MAX(IDPET) FROM FMAEPETE");
		for(String id : ids)
			TestSupport.sql("INSERT INTO FMAEPETD (IDPET," + col + ") VALUES (?,?)", idPet, id);
		return idPet;
	}

	/**
	 * Runs the petition through Monitor and answers the track id stored on its envelope.
	 */
	String procesa(String tipo, String col, String... ids) throws Exception
	{
		String idPet = pet(tipo, col, ids);
		Monitor.main(new String[] {conf, "01", idPet, tipo});
		return TestSupport.value("SELECT TRACKID FROM FMAESOBE WHERE IDPET=?", idPet);
	}

	static String libro(String body) throws Exception
	{
		TestSupport.sql("INSERT INTO FMAELIBRO (XML) VALUES (?)", body);
		return TestSupport.value("SELECT MAX(IDLIBRO) FROM FMAELIBRO");
	}

	static String detalle(int folio)
	{
		// The first ten characters of Now's current date give today's date for FchDoc.
		return "<Detalle><TpoDoc>39</TpoDoc><NroDoc>" + folio + "</NroDoc><FchDoc>" + new Now().getCurrentDate().substring(0, 10)
			+ "</FchDoc><RUTDoc>66666666-6</RUTDoc><MntTotal>10000</MntTotal></Detalle>";
	}

	static String estado(String idDte) throws Exception
	{
		return TestSupport.value("SELECT ESTADO FROM FMAEDTE WHERE IDDTE=?", idDte);
	}

	@Test
	public void autenticacionYTokenRechazado() throws Exception
	{
		assertEquals("OK", Status.testSII());
		assertEquals("OK", Status.testSIIBoleta());
		String idPet = pet("10", "IDDTE", TestSupport.firma(TestSupport.dte("nota_credito.xml", 1, TestSupport.caf("61", 1, 50))));
		Monitor m = new Monitor();
		// An expired token makes the upload fail: one attempt is counted, no track id is saved,
		// and the token is cleared.
		m.token = "VENCIDO";
		m.procesaPeticion(idPet, "10", null);
		assertEquals("1", TestSupport.value("SELECT INTENTOS FROM FREINTENTO WHERE IDPET=?", idPet));
		assertNull(TestSupport.value("SELECT TRACKID FROM FMAESOBE WHERE IDPET=?", idPet));
		assertNull(m.token);

		// boletas: a refused token is taken again, for the upload and for the state
		String boleta = pet("13", "IDDTE", TestSupport.firma(TestSupport.dte("boleta.xml", 1, TestSupport.caf("39", 1, 50))));
		// For boletas the refused token is taken again and the upload still yields a track id.
		m.token_boleta = "VENCIDO";
		m.procesaPeticion(boleta, "13", null);
		String trackId = TestSupport.value("SELECT TRACKID FROM FMAESOBE WHERE IDPET=?", boleta);
		assertNotNull(trackId);
		m.token_boleta = "VENCIDO";
		// The state query also replaces the refused token, while ESTADOSII stays unset.
		m.procesaPeticionEstadoBoleta(trackId);
		assertNull(TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE TRACKID=?", trackId));
		assertNotEquals("VENCIDO", m.token_boleta);
	}

	@Test
	public void enviosGuardanTrackId() throws Exception
	{
		String nc = TestSupport.firma(TestSupport.dte("nota_credito.xml", 1, TestSupport.caf("61", 1, 50)));
		long t10 = Long.parseLong(procesa("10", "IDDTE", nc));
		long t13 = Long.parseLong(procesa("13", "IDDTE", TestSupport.firma(TestSupport.dte("boleta.xml", 1, TestSupport.caf("39", 1, 50)))));
		long t20 = Long.parseLong(procesa("20", "IDLIBRO", libro(detalle(1))));
		long t22 = Long.parseLong(procesa("22", "IDLIBRO", libro("<Resumen><TipoDocumento>39</TipoDocumento></Resumen>")));
		long t23 = Long.parseLong(procesa("23", "IDLIBRO", libro(detalle(2))));
		long t24 = Long.parseLong(procesa("24", "IDLIBRO", libro("<Cesiones></Cesiones>")));
		// Track ids increase in send order, so each envio got its own upload.
		assertTrue(t10 < t13 && t13 < t20 && t20 < t22 && t22 < t23 && t23 < t24);
	}

	@Test
	public void consultasDeEstado() throws Exception
	{
		String caf = TestSupport.caf("39", 1, 50);
		String enviada = TestSupport.firma(TestSupport.dte("boleta.xml", 1, caf));
		String otra = TestSupport.firma(TestSupport.dte("boleta.xml", 2, caf));
		String trackId = procesa("13", "IDDTE", enviada);

		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try
		{
			GetEstadoBoleta.main(new String[] {conf, "01", trackId});
			GetEstadoBoleta.main(new String[] {conf, "01", "9"});
		}
		finally
		{
			System.setOut(out);
		}
		// The known track id prints its state, and 9 prints the read error.
		assertTrue(b.toString().contains("ESTADO=1, 39, 0, "));
		assertTrue(b.toString().contains("Error en lectura"));

		// pending envios one after the other; SII does not know track id 9
		TestSupport.sql("INSERT INTO FMAESOBE (IDPET,TRACKID,XML,FECHA) SELECT IDPET,'9',XML,FECHA FROM FMAESOBE WHERE TRACKID=?", trackId);
		for(String t : new String[] {trackId, "9"})
		{
			// The pending query answers trackId first, then the copy once the first has a state,
			// and null when none is left.
			assertEquals(t, Database.getIdEnvioBoletaPendiente("01", Util.getFechaMinEstadoBoletas()));
			new Monitor().procesaPeticionEstadoBoleta(t);
		}
		assertEquals("EPR - Envio Procesado", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE TRACKID=?", trackId));
		assertEquals("SII - TrackID No Existe", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE TRACKID='9'"));
		assertNull(Database.getIdEnvioBoletaPendiente("01", Util.getFechaMinEstadoBoletas()));
		// The boleta's own state becomes 0.
		assertEquals("0", estado(enviada));

		// libro: each Detalle's state on its FMAEDTE row
		procesa("50", "IDLIBRO", libro(detalle(1) + detalle(2)));
		// Folio 1 gets DOK and folio 2, never sent, gets FAU.
		assertEquals("DOK", estado(enviada));
		assertEquals("FAU", estado(otra));

		// advanced check of the issued document, recorded on the envelope linked to the petition
		String p = pet("81", "IDDTE", enviada);
		// Links the petition to the sent envelope, whose IDSOBRE must then be recorded as the
		// REINTENTO_SII_UPLOAD response id.
		TestSupport.sql("UPDATE FMAEPETD SET IDSOBRE=(SELECT IDSOBRE FROM FMAESOBE WHERE TRACKID=?) WHERE IDPET=?", trackId, p);
		Monitor.main(new String[] {conf, "01", p, "81"});
		assertEquals("0", TestSupport.value("SELECT ESTADO FROM FMAEPETE WHERE IDPET=?", p));
		assertEquals(TestSupport.value("SELECT IDSOBRE FROM FMAESOBE WHERE TRACKID=?", trackId), TestSupport.value("SELECT ID FROM FRESPUESTA WHERE TIPO='REINTENTO_SII_UPLOAD'"));
		assertTrue(TestSupport.value("SELECT GLOSA FROM FMAEPETE WHERE IDPET=?", p).startsWith("Documento Recibido por el SII. Datos Coinciden"));

		// mail resend by track id
		p = pet("80", "IDDTE");
		// Type 80 finds the envio through IDENVIO holding the track id, which then appears in its
		// GLOSA.
		TestSupport.sql("UPDATE FMAEPETE SET IDENVIO=? WHERE IDPET=?", trackId, p);
		Monitor.main(new String[] {conf, "01", p, "80"});
		assertEquals("0", TestSupport.value("SELECT ESTADO FROM FMAEPETE WHERE IDPET=?", p));
		assertTrue(TestSupport.value("SELECT GLOSA FROM FMAEPETE WHERE IDPET=?", p).contains(trackId));

		// received document: its result, then the reply queued as 71
		String xml = TestSupport.value("SELECT XML FROM FMAEDTE WHERE IDDTE=?", enviada);
		// The issued XML is saved again as a received envelope and document so it can be queried
		// as received.
		int idRec = Database.saveDTERec(Database.saveSobreRec(xml), xml);
		p = pet("70", "IDDTE", "" + idRec);
		Monitor.main(new String[] {conf, "01", p, "70"});
		assertEquals("0", TestSupport.value("SELECT ESTADO FROM FMAEDTEREC WHERE IDDTEREC=?", idRec));
		// run by hand, it is not run again by the service
		assertEquals("P", TestSupport.value("SELECT ESTADO FROM FMAEPETE WHERE IDPET=?", p));
		// Finishing the 70 petition queues a 71 petition pointing at a mail row.
		assertNotNull(TestSupport.value("SELECT IDPET FROM FMAEPETE WHERE KOPET='71' AND IDCORREO IS NOT NULL"));
	}
}
