/*
 * Builds envelopes through Monitor.main and checks their XML: a signed boleta set of two
 * documents, a signed boleta libro, and a receipt reply that RespEnvio builds from received
 * documents. The helper procesa inserts a petition header and its detail rows, runs Monitor for
 * that petition, then reads back the saved envelope and checks it against SetDoc and the
 * resolution date. This leaves each test to state only what differs.
 */
import static org.junit.Assert.*;

import cl.random.dte.RespEnvio;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import org.junit.Test;

public class EnvelopeTest
{
	/**
	 * Runs a petition of the given type over FMAEPETD rows (col = IDDTE or IDLIBRO) and answers
	 * the envelope it saved.
	 */
	static String procesa(String conf, String tipo, String col, String... ids) throws Exception
	{
		// The resolution date goes in as 20140822 and must come out as 2014-08-22 in FchResol.
		TestSupport.sql("INSERT INTO FMAEPETE (KOPET,EMPRESA,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL) VALUES (?,'01',?,'11111111-1','60803000-K','20140822','0')", tipo, TestSupport.RUT);
		// MAX(IDPET) picks the row just inserted, which holds while nothing else adds petitions.
		String idPet = TestSupport.value("SELECT MAX(IDPET) FROM FMAEPETE");
		for(String id : ids)
			TestSupport.sql("INSERT INTO FMAEPETD (IDPET," + col + ") VALUES (?,?)", idPet, id);
		// The arguments are config folder, company, petition id and type, in that order.
		Monitor.main(new String[] {conf, "01", idPet, tipo});
		String xml = TestSupport.value("SELECT XML FROM FMAESOBE WHERE IDPET=?", idPet);
		assertTrue(TestSupport.valida(xml, "SetDoc"));
		assertEquals("2014-08-22", Util.get(xml, "FchResol"));
		return xml;
	}

	@Test
	public void setBoletaFirmadoConAmbosDocumentos() throws Exception
	{
		String conf = TestSupport.init();
		String caf = TestSupport.caf("39", 1, 50);
		// Replacing T39 with F1 and F2 gives the two documents distinct IDs, so the second can be
		// checked inside the envelope by its own ID.
		String a = TestSupport.firma(TestSupport.dte("boleta.xml", 1, caf).replace("T39", "F1"));
		String xml = procesa(conf, "12", "IDDTE", a, TestSupport.firma(TestSupport.dte("boleta.xml", 2, caf).replace("T39", "F2")));
		assertTrue(TestSupport.valida(xml, "F2"));
		assertTrue(xml.startsWith("<?xml") && xml.contains("<EnvioBOLETA"));
		// Both documents are present in order: the second DTE, index 1, holds folio 2, and the
		// subtotal counts two of type 39.
		assertEquals(2, Util.xml_getTotal(xml, "DTE"));
		assertEquals("2", Util.xml_get(xml, "Folio", 1));
		assertEquals("<TpoDTE>39</TpoDTE><NroDTE>2</NroDTE>", Util.get(xml, "SubTotDTE"));
	}

	@Test
	public void libroBoletaFirmado() throws Exception
	{
		String conf = TestSupport.init();
		// The libro takes its data from one FMAELIBRO row holding a single Detalle.
		TestSupport.sql("INSERT INTO FMAELIBRO (XML) VALUES ('<Detalle><TpoDoc>39</TpoDoc><FolioDoc>1</FolioDoc><MntTotal>10000</MntTotal></Detalle>')");
		String xml = procesa(conf, "21", "IDLIBRO", TestSupport.value("SELECT MAX(IDLIBRO) FROM FMAELIBRO"));
		assertTrue(xml.contains("<LibroBoleta"));
		assertEquals(TestSupport.RUT, Util.get(xml, "RutEmisorLibro"));
		// FolioDoc is read inside EnvioLibro, so the Detalle must end up within it.
		assertEquals("1", Util.get(Util.get(xml, "EnvioLibro"), "FolioDoc"));
		// 19 characters is a timestamp to the second, for example 2014-08-22T10:00:00.
		assertTrue(Util.get(xml, "TmstFirma").length() == 19);
	}

	@Test
	public void respuestaConElResultadoDeCadaDte() throws Exception
	{
		TestSupport.init();
		// The envelope XML is only a dash, so everything in the reply must come from the
		// FMAEDTEREC rows.
		TestSupport.sql("INSERT INTO FMAESOBEREC (XML) VALUES ('-')");
		String idSobre = TestSupport.value("SELECT MAX(IDSOBREREC) FROM FMAESOBEREC");
		for(int f = 1; f <= 2; f++)
			TestSupport.sql("INSERT INTO FMAEDTEREC (IDSOBREREC,XML,ESTADO,GLOSA) VALUES (?,?,?,?)", idSobre, "<?xml version=\"1.0\"?><DTE><Documento><IdDoc><TipoDTE>33</TipoDTE><Folio>" + f
				+ "</Folio><FchEmis>2026-01-02</FchEmis></IdDoc><RUTEmisor>77777777-7</RUTEmisor><RUTRecep>76000000-0</RUTRecep><MntTotal>100</MntTotal></Documento></DTE>", "" + (f - 1), f == 2 ? "Error" : "");
		RespEnvio re = new RespEnvio();
		re.generaRespuesta(Integer.parseInt(idSobre));
		String xml = re.toString();
		// The reply has no XML declaration, so one is prepended before it is signed on the last
		// line.
		assertFalse(xml.startsWith("<?xml"));
		assertEquals(TestSupport.RUT, Util.get(xml, "RutResponde"));
		assertEquals("77777777-7", Util.get(xml, "RutRecibe"));
		assertEquals("2", Util.get(xml, "NroDetalles"));
		// The second RecepcionDTE copies the document's identifying fields in order and appends
		// its state and glosa.
		assertEquals("<TipoDTE>33</TipoDTE><Folio>2</Folio><FchEmis>2026-01-02</FchEmis><RUTEmisor>77777777-7</RUTEmisor><RUTRecep>76000000-0</RUTRecep><MntTotal>100</MntTotal>"
			+ "<EstadoRecepDTE>1</EstadoRecepDTE><RecepDTEGlosa>Error</RecepDTEGlosa>", Util.xml_get(xml, "RecepcionDTE", 1));
		// Signing the Resultado element and filling TmstFirmaResp must yield a document that
		// passes valida.
		assertTrue(TestSupport.valida(XmldSig.sign("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + xml, "Resultado", "TmstFirmaResp"), null));
	}
}
