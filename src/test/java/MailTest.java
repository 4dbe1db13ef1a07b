/*
 * Runs the mail paths against an in-process GreenMail server from TestSupport.mail. The paths
 * covered are the test mail program, reading SII results over POP3 and IMAP, queuing received DTE
 * envelopes, the status check, and mailing sets, replies and warnings through Monitor. setUp looks
 * up the company's two mailboxes and builds an SMTP setup on the server's port. tearDown stops the
 * server, so each test starts with empty inboxes. The helpers recibidos, unseen and run inject
 * petitions and inspect what was delivered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cl.random.dte.util.Util;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailTest
{
	/**
	 * Mail server started for each test and stopped after it.
	 */
	GreenMail g;
	/**
	 * The company's SII results mailbox and its exchange mailbox, which already exist on the
	 * server.
	 */
	GreenMailUser sii, rec;
	/**
	 * SMTP endpoint used to inject test mail.
	 */
	ServerSetup smtp;
	String conf;

	@Before
	public void setUp() throws Exception
	{
		conf = TestSupport.init();
		g = TestSupport.mail();
		sii = g.getManagers().getUserManager().getUser("sii@empresa.example");
		rec = g.getManagers().getUserManager().getUser("intercambio@empresa.example");
		// Reuses the port the server chose, on loopback.
		smtp = new ServerSetup(g.getSmtp().getPort(), "127.0.0.1", "smtp");
	}

	@After
	public void tearDown()
	{
		g.stop();
	}

	/**
	 * {subject, attachment name, attachment} of each message received by that address.
	 */
	Vector<String[]> recibidos(String to) throws Exception
	{
		Vector<String[]> v = new Vector<String[]>();
		for(MimeMessage m : g.getReceivedMessages())
			if(m.getAllRecipients()[0].toString().contains(to))
			{
				// Body part 1 is taken as the attachment, so every message read here must have a
				// body followed by one attachment.
				BodyPart p = ((MimeMultipart)m.getContent()).getBodyPart(1);
				// Decoding as ISO-8859-1 lets the attachment be compared byte for byte with the
				// stored XML.
				v.add(new String[] {m.getSubject(), p.getFileName(), new String(p.getInputStream().readAllBytes(), "ISO-8859-1")});
			}
		return v;
	}

	int unseen(GreenMailUser u) throws Exception
	{
		// Counts messages without the IMAP seen flag.
		return g.getManagers().getImapHostManager().getInbox(u).getUnseenCount();
	}

	/**
	 * Runs a new petition of the company through Monitor, linked to document idDte or mail
	 * idCorreo.
	 */
	void run(String tipo, String idDte, Object idCorreo) throws Exception
	{
		// tipo becomes KOPET, and idCorreo may be null when the petition is not about a mail.
		TestSupport.sql("INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA,IDCORREO) VALUES (?,?,'11111111-1','77777777-7','20140822','0','01',?)", tipo, TestSupport.RUT, idCorreo);
		String id = TestSupport.value("SELECT MAX(IDPET) FROM FMAEPETE");
		// IDLIBRO is set to 0 and idDte may be null, so one helper serves both document and mail
		// petitions.
		TestSupport.sql("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO) VALUES (?,?,0)", id, idDte);
		Monitor.main(new String[] {conf, "01", id, tipo});
	}

	static String boleta() throws Exception
	{
		// A signed boleta of folio 1 from a range of 1 to 50, answered as its FMAEDTE id.
		return TestSupport.firma(TestSupport.dte("boleta.xml", 1, TestSupport.caf("39", 1, 50)));
	}

	@Test
	public void testEnvioMailAttachesTheXml() throws Exception
	{
		TestEnvioMail.main(new String[] {conf, "01"});
		Vector<String[]> v = recibidos("usuario@correo.example");
		// Exactly one message is sent, named DTE_1-9_1_1.xml.
		assertEquals(1, g.getReceivedMessages().length);
		assertEquals("DTE_1-9_1_1.xml", v.get(0)[1]);
		assertTrue(v.get(0)[2].startsWith("<nada><Folio>1</Folio>"));
	}

	@Test
	public void mailStoresTheSiiResultOnce() throws Exception
	{
		String emisor = "<RUTEmisor>" + TestSupport.RUT + "</RUTEmisor>";
		// Replacing RUT with Rut gives the envelope RutEmisor while the documents keep RUTEmisor.
		TestSupport.sql("INSERT INTO FMAESOBE (TRACKID,XML) VALUES ('4711',?)", emisor.replace("RUT", "Rut"));
		TestSupport.sql("INSERT INTO FMAEDTE (TIPODTE,FOLIO,XML) VALUES (33,5,?),(33,6,?)", emisor, emisor);
		// Track id 4711 gives folio 5 a rejection with a detail and folio 6 an acceptance without
		// one.
		String xml = "<RESULTADO_ENVIO><IDENTIFICACION><TRACKID>4711</TRACKID><ESTADO>EPR - Envio Procesado</ESTADO></IDENTIFICACION>"
			+ "<REVISIONENVIO><REVISIONDTE><FOLIO>5</FOLIO><TIPODTE>33</TIPODTE><ESTADO>RCH - DTE Rechazado</ESTADO><DETALLE>Monto</DETALLE></REVISIONDTE>"
			+ "<REVISIONDTE><FOLIO>6</FOLIO><TIPODTE>33</TIPODTE><ESTADO>DOK - Aceptado</ESTADO></REVISIONDTE></REVISIONENVIO></RESULTADO_ENVIO>";
		// POP3 keeps no read mark, IMAP does: over each, a result is stored once
		for(String protocolo : new String[] {"pop3", "imap"})
		{
			// A foreign mail arrives first, so the reader must skip it.
			GreenMailUtil.sendTextEmail("sii@empresa.example", "otro@x.example", "otro", "hola", smtp);
			TestSupport.set("mail.store.protocol", protocolo);
			// The port follows the protocol set just above.
			TestSupport.set("mail.host.ssl.port", "" + (protocolo.equals("imap") ? g.getImap() : g.getPop3()).getPort());
			GreenMailUtil.sendAttachmentEmail("sii@empresa.example", "sii@sii.example", "Resultado", "", xml.getBytes(), "text/xml", "r.xml", "", smtp);
			mail.main(new String[] {conf, "01"});
			// The second run must not store the same result again.
			mail.main(new String[] {conf, "01"});
		}
		// Two rounds, one per protocol, give two SII_MAIL rows and not four.
		assertEquals("2", TestSupport.value("SELECT COUNT(*) FROM FRESPUESTA WHERE TIPO='SII_MAIL'"));
		assertEquals("EPR - Envio Procesado", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE"));
		Vector<String[]> dtes = TestSupport.sql("SELECT ESTADO,GLOSA FROM FMAEDTE ORDER BY FOLIO");
		// DETALLE is stored as GLOSA; folio 6 has none, so its GLOSA stays null.
		assertEquals("RCH - DTE Rechazado|Monto", dtes.get(0)[0] + "|" + dtes.get(0)[1]);
		assertEquals("DOK - Aceptado|null", dtes.get(1)[0] + "|" + dtes.get(1)[1]);
		// IMAP leaves the other mail unread; POP3 deletes only the result it took
		assertEquals(1, unseen(sii));
		// Three of the four sent remain: both foreign mails and the IMAP result, the POP3 result
		// being gone.
		assertEquals(3, g.getManagers().getImapHostManager().getInbox(sii).getMessageCount());
	}

	@Test
	public void mailIntercambioQueuesEachReceivedDte() throws Exception
	{
		String[] dte = new String[2];
		for(int i = 0; i < 2; i++)
			dte[i] = "<DTE version=\"1.0\"><Documento ID=\"D" + i + "\"><Encabezado><IdDoc><TipoDTE>33</TipoDTE><Folio>" + i
				+ "</Folio></IdDoc><Emisor><RUTEmisor>77777777-7</RUTEmisor></Emisor></Encabezado></Documento><Signature>s" + i + "</Signature></DTE>";
		// Both DTEs sit in one SetDTE, so one envelope must yield two queued documents.
		String xml = "<EnvioDTE version=\"1.0\"><SetDTE ID=\"S\"><Caratula><RutEmisor>77777777-7</RutEmisor></Caratula>" + dte[0] + dte[1] + "</SetDTE></EnvioDTE>";
		GreenMailUtil.sendAttachmentEmail("intercambio@empresa.example", "dte@otra.example", "Envio", "", xml.getBytes(), "application/xml", "e.xml", "", smtp);
		mailIntercambio.main(new String[] {conf, "01"});
		// The envelope is stored verbatim as the first FMAESOBEREC row.
		assertEquals(xml, TestSupport.value("SELECT XML FROM FMAESOBEREC WHERE IDSOBREREC=1"));
		// Joins each received DTE to the petition detail that points at it and to its header,
		// ordered by folio.
		Vector<String[]> rows = TestSupport.sql("SELECT R.XML,R.FOLIO,P.KOPET,P.RUTEMI,P.EMPRESA,D.IDSOBRE FROM FMAEDTEREC R JOIN FMAEPETD D ON D.IDDTE=R.IDDTEREC JOIN FMAEPETE P ON P.IDPET=D.IDPET ORDER BY R.FOLIO");
		assertEquals(2, rows.size());
		for(int i = 0; i < 2; i++)
			assertEquals(dte[i] + "|" + i + "|70|77777777-7|01|1", String.join("|", rows.get(i)));
		// The exchange mail is marked read once it is taken.
		assertEquals(0, unseen(rec));
	}

	@Test
	public void statusSendsAndReadsMail() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Status.v is static, so it is emptied before the run.
		Status.v.clear();
		// Standard output is captured, and finally restores it even if Status throws.
		System.setOut(new PrintStream(b));
		try
		{
			Status.main(new String[] {conf, "01"});
		}
		finally
		{
			System.setOut(out);
		}
		// Three pieces from split mean the line appears twice with text after the last one.
		assertEquals(3, b.toString().split("TEST ENVIO CORREO\\?: SI").length);
		assertEquals(3, b.toString().split("TEST LECTURA CORREO\\?: SI").length);
		// Two mails are delivered, one for each send check.
		assertEquals(2, g.getReceivedMessages().length);
	}

	@Test
	public void tipo11MailsTheSetToTheReceiver() throws Exception
	{
		String idDte = boleta();
		// No CONTRIBUYENTES row exists yet, so this run mails nothing.
		run("11", idDte, null);
		TestSupport.sql("INSERT INTO CONTRIBUYENTES (RUT,NOMBRE,EMAIL) VALUES ('77777777-7','OTRA','dte@otra.example')");
		// With the receiver's address present, the second run mails the set.
		run("11", idDte, null);
		// The envelope without an address gets ESTADO -1 and the mailed one gets 0.
		assertEquals("-1 0", TestSupport.col("SELECT ESTADO FROM FMAESOBE ORDER BY IDSOBRE"));
		Vector<String[]> v = recibidos("dte@otra.example");
		assertEquals(1, g.getReceivedMessages().length);
		assertEquals("Envio de DTE", v.get(0)[0]);
		// The attachment is the envelope stored with ESTADO 0.
		assertEquals(TestSupport.value("SELECT XML FROM FMAESOBE WHERE ESTADO='0'"), v.get(0)[2]);
	}

	@Test
	public void replies71To73AreSignedAndMailed() throws Exception
	{
		TestSupport.sql("INSERT INTO CONTRIBUYENTES (RUT,NOMBRE,EMAIL) VALUES ('77777777-7','OTRA','dte@otra.example')");
		String car = "<Caratula version=\"1.0\"><RutResponde>76000000-0</RutResponde><RutRecibe>77777777-7</RutRecibe><TmstFirmaResp/></Caratula>";
		String r71 = "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Resultado ID=\"R\">" + car + "<RecepcionEnvio/></Resultado></RespuestaDTE>";
		// Each case holds the petition type, the reply XML and the key part of its mail subject;
		// the last case names a receiver with no contact row and so has no subject.
		String[][] casos = {
			{"71", r71, "acuse"},
			{"72", "<Resultado ID=\"R\">" + car + "<ResultadoDTE/></Resultado>", "rev"},
			{"73", "<EnvioRecibos xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><SetRecibos ID=\"R\">" + car.replace("Resp/", "Env/")
				+ "<Recibo xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><DocumentoRecibo ID=\"D\"><TmstFirmaRecibo/></DocumentoRecibo></Recibo></SetRecibos></EnvioRecibos>", "recibo"},
			{"71", r71.replace("77777777-7", "99999999-9"), null}};
		for(String[] c : casos)
		{
			TestSupport.sql("INSERT INTO FMAECORREO (XML) VALUES (?)", c[1]);
			// The reply is stored in FMAECORREO, and the petition points at it through IDCORREO.
			run(c[0], null, TestSupport.value("SELECT MAX(IDCORREO) FROM FMAECORREO"));
		}
		// Known receivers end 0 and the unknown one ends -1.
		assertEquals("0 0 0 -1", TestSupport.col("SELECT ESTADO FROM FMAECORREO ORDER BY IDCORREO"));
		// Every petition still ends P.
		assertEquals("P P P P", TestSupport.col("SELECT ESTADO FROM FMAEPETE ORDER BY IDPET"));
		Vector<String[]> v = recibidos("dte@otra.example");
		assertEquals(3, g.getReceivedMessages().length);
		for(int i = 0; i < 3; i++)
		{
			// Mails arrive in case order, each with the subject from emisor.mail.<kind>.subject.
			assertEquals(Util.getParamConfig("emisor.mail." + casos[i][2] + ".subject"), v.get(i)[0]);
			assertTrue(TestSupport.valida(v.get(i)[2], "R"));
		}
		// The recibo must also validate for its inner DocumentoRecibo with ID D.
		assertTrue(TestSupport.valida(v.get(2)[2], "D"));
	}

	@Test
	public void warningMailWhenRetriesRunOut() throws Exception
	{
		// An unreachable SII address makes the upload fail, and one allowed attempt uses up the
		// retries at the first failure.
		TestSupport.set("sii.server", "http://127.0.0.1:1");
		TestSupport.set("retry.intentos", "1");
		run("10", boleta(), null);
		Vector<String[]> v = recibidos("intercambio@empresa.example");
		assertEquals(1, g.getReceivedMessages().length);
		// The warning goes to the exchange mailbox with the stored envelope attached.
		assertEquals(TestSupport.value("SELECT XML FROM FMAESOBE"), v.get(0)[2]);
	}
}
