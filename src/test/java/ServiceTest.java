import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceTest
{
	HttpServer sii;
	String conf;

	@Before
	public void empresa() throws Exception
	{
		conf = TestSupport.init();
		sii = TestSupport.sii();
		TestSupport.caf("39", 1, 100);
		TestSupport.caf("61", 1, 100);
	}

	@After
	public void stop()
	{
		sii.stop(0);
	}

	@Test
	public void certificaBoletaUploadsTheSignedSet() throws Exception
	{
		CertificaBoleta.main(new String[] {conf, "01"});
		assertEquals("2", TestSupport.value("SELECT COUNT(*) FROM FMAEDTE"));
		assertNotNull(TestSupport.value("SELECT TRACKID FROM FMAESOBE S JOIN FMAEPETE P ON P.IDPET=S.IDPET WHERE P.EMPRESA='01' AND S.XML LIKE '%<EnvioBOLETA%'"));
		assertEquals("3", TestSupport.value("SELECT COUNT(*) FROM MEVENTO"));
		assertEquals("DTEDEVMER", TestSupport.value("SELECT KOCARAC FROM MEVENTO WHERE IDRSE=-1"));
	}

	@Test
	public void theServiceTakesAWaitingPetitionAndAPendingBoletaEnvio() throws Exception
	{
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP_IMAP);
		mail.setUser("sii@empresa.example", "sii@empresa.example", "sii");
		mail.setUser("intercambio@empresa.example", "intercambio@empresa.example", "intercambio");
		mail.start();
		try
		{
			int boleta = Integer.parseInt(TestSupport.firma(TestSupport.dte("boleta.xml", 1, TestSupport.caf("39", 1, 1))));
			String enviada = "" + CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "60803000-K", new int[] {boleta}, "01");
			Monitor.main(new String[] {conf, "01", enviada, "13"});
			String espera = "" + CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "60803000-K", new int[] {boleta}, "01");
			TestSupport.sql("UPDATE FMAEPETE SET KOPET='12' WHERE IDPET=?", espera);

			Monitor.main(new String[] {conf, "00"});
			for(int i = 0; i < 100 && TestSupport.value("SELECT IDSOBRE FROM FMAESOBE WHERE IDPET=?", espera) == null; i++)
				Thread.sleep(200);
			assertEquals("EPR - Envio Procesado", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE IDPET=?", enviada));
			assertNotNull(TestSupport.value("SELECT IDSOBRE FROM FMAESOBE WHERE IDPET=?", espera));

			Process otro = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Monitor", conf, "01")
				.redirectErrorStream(true).start();
			assertTrue(otro.waitFor(60, TimeUnit.SECONDS));
			assertTrue(new String(otro.getInputStream().readAllBytes()).contains("ERROR: ya hay otro runMonitor ejecutandose"));
		}
		finally
		{
			mail.stop();
		}
	}

	@Test
	public void statusWritesTheCertificateExpiry() throws Exception
	{
		File file = new File(conf, "x.properties");
		Status.main(new String[] {conf, "01", "-out", file.getPath()});
		assertTrue(new String(Files.readAllBytes(file.toPath())).matches("(?s).*\\d{4}-\\d\\d-\\d\\d.*"));
	}
}
