/*
 * Exercises long-running paths against a stub SII server started before each test, with CAF ranges
 * for types 39 and 61. The paths are CertificaBoleta's certification run, and Monitor as a service
 * that takes waiting petitions and pending boleta states and refuses a second instance. It also
 * covers Status writing the certificate expiry and the build version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Properties;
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
		// Stops the stub after every test so its port is freed.
		sii.stop(0);
	}

	@Test
	public void certificaBoletaUploadsTheSignedSet() throws Exception
	{
		CertificaBoleta.main(new String[] {conf, "01"});
		assertEquals("2", TestSupport.value("SELECT COUNT(*) FROM FMAEDTE"));
		assertNotNull(TestSupport.value("SELECT TRACKID FROM FMAESOBE S JOIN FMAEPETE P ON P.IDPET=S.IDPET WHERE P.EMPRESA='01' AND S.XML LIKE '%<EnvioBOLETA%'"));
		// Three events are written, and the one with IDRSE -1 carries DTEDEVMER.
		assertEquals("3", TestSupport.value("SELECT COUNT(*) FROM MEVENTO"));
		assertEquals("DTEDEVMER", TestSupport.value("SELECT KOCARAC FROM MEVENTO WHERE IDRSE=-1"));
	}

	@Test
	public void theServiceTakesAWaitingPetitionAndAPendingBoletaEnvio() throws Exception
	{
		GreenMail mail = TestSupport.mail();
		try
		{
			// A range of one folio is enough for the single boleta, whose FMAEDTE id becomes the
			// detail of both petitions.
			int boleta = Integer.parseInt(TestSupport.firma(TestSupport.dte("boleta.xml", 1, TestSupport.caf("39", 1, 1))));
			String enviada = "" + CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "60803000-K", new int[] {boleta}, "01");
			// Run directly, this petition is uploaded, and its SII state is later stored by the
			// service.
			Monitor.main(new String[] {conf, "01", enviada, "13"});
			// a petition with no resolution throws as it is signed; the service goes on to the next
			TestSupport.sql("INSERT INTO FMAEPETE (KOPET,EMPRESA) VALUES ('12','01')");
			String espera = "" + CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "60803000-K", new int[] {boleta}, "01");
			// The second petition is switched to type 12 to wait for the service.
			TestSupport.sql("UPDATE FMAEPETE SET KOPET='12' WHERE IDPET=?", espera);

			// Called with only a company, Monitor starts the service and returns, so the loop
			// polls up to 100 times at 200 ms, about 20 seconds, for the envelope.
			Monitor.main(new String[] {conf, "00"});
			for(int i = 0; i < 100 && TestSupport.value("SELECT IDSOBRE FROM FMAESOBE WHERE IDPET=?", espera) == null; i++)
				Thread.sleep(200);
			assertEquals("EPR - Envio Procesado", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE IDPET=?", enviada));
			assertNotNull(TestSupport.value("SELECT IDSOBRE FROM FMAESOBE WHERE IDPET=?", espera));

			// A second JVM running Monitor for the same company must refuse to start while this
			// service runs.
			Process otro = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Monitor", conf, "01")
				.redirectErrorStream(true).start();
			// The wait is bounded at 60 seconds.
			assertTrue(otro.waitFor(60, TimeUnit.SECONDS));
			assertTrue(new String(otro.getInputStream().readAllBytes()).contains("ERROR: ya hay otro runMonitor ejecutandose"));
		}
		finally
		{
			// ends the service's thread: a sleep that is interrupted ends its loop
			for(Thread t : Thread.getAllStackTraces().keySet())
				for(StackTraceElement e : t.getStackTrace())
					while(e.getClassName().equals("Monitor") && e.getMethodName().equals("procesa") && t.isAlive())
					{
						// Interrupt and a one-second join repeat until the thread is no longer
						// alive.
						t.interrupt();
						t.join(1000);
					}
			mail.stop();
		}
	}

	@Test
	public void statusWritesTheCertificateExpiry() throws Exception
	{
		File file = new File(conf, "x.properties");
		Status.main(new String[] {conf, "01", "-out", file.getPath()});
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(new File(conf, "dtekeystore.jks")), "changeit".toCharArray());
		Properties p = new Properties();
		p.load(new FileInputStream(file));
		// The expiry of the dte certificate must be written as yyyy-MM-dd HH:mm:ss.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((X509Certificate)ks.getCertificate("dte")).getNotAfter()), p.getProperty("cert.expiracion"));

		File build = new File(ClassLoader.getSystemResource("buildnumber.properties").toURI());
		File hidden = new File(build.getPath() + ".x");
		// With buildnumber.properties renamed away, getVersion answers null.null; finally renames
		// it back so later tests still find it.
		assertTrue(build.renameTo(hidden));
		try
		{
			assertEquals("null.null", Status.getVersion());
		}
		finally
		{
			hidden.renameTo(build);
		}
	}
}
