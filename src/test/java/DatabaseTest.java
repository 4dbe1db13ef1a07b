import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cl.random.dte.Database;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class DatabaseTest
{
	@Before
	public void empresa() throws Exception
	{
		TestSupport.init();
	}

	@Test
	public void givenInsertsReturnTheirNewIds() throws Exception
	{
		assertEquals(1, CertificaBoleta.insertPASODT("<a/>"));
		assertEquals(2, TestEnvioMail.insertPASODT("<b/>"));
		int idPet = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "60803000-K", new int[] {4, 5}, "01");
		assertEquals(1, idPet);
		assertEquals("20140822", TestSupport.value("SELECT FRESOL FROM FMAEPETE WHERE IDPET=1"));
		assertEquals("2", TestSupport.value("SELECT COUNT(*) FROM FMAEPETD WHERE IDPET=1"));
		assertEquals(1, CertificaBoleta.insertMEVENTO(0, "ADM", "20261217", "DTE CASO", "CASO 1", "", 0));
	}

	@Test
	public void aPetitionIsHandedOutOnce() throws Exception
	{
		int uno = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "1-9", new int[0], "01");
		int dos = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "1-9", new int[0], "01");
		Database.saveSetDTE("" + uno, "<EnvioDTE/>");
		assertArrayEquals(new String[] {"" + dos, "10", null}, Database.getNextPeticion());
		assertArrayEquals(new String[3], Database.getNextPeticion());
	}

	@Test
	public void aRetryCountsUpToItsLimitAndIsThenNoLongerDue() throws Exception
	{
		TestSupport.set("retry.intentos", "2");
		int idPet = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "1-9", new int[0], "01");
		Database.getNextPeticion();
		assertFalse(Database.saveReintento(null, "" + idPet, "-1"));
		String[] retry = Database.getNextPeticion();
		assertEquals("" + idPet, retry[0]);
		assertArrayEquals(new String[3], Database.getNextPeticion());
		assertTrue(Database.saveReintento(retry[2], "" + idPet, "-1"));
		assertArrayEquals(new String[3], Database.getNextPeticion());

		Database.saveReintento(null, "" + idPet, "-1");
		Database.saveReintento(Database.getNextPeticion()[2], "" + idPet, "0");
		assertArrayEquals(new String[3], Database.getNextPeticion());
	}

	@Test
	public void aMailboxIsReadByOneInstanceAtATime() throws Exception
	{
		Database.checkTableMail("01", "SII");
		Database.checkTableMail("01", "SII");
		assertTrue(Database.readMail("01", "a", "SII"));
		assertFalse(Database.readMail("01", "b", "SII"));
		Database.freeMail("01", "a", "SII");
		assertTrue(Database.readMail("01", "b", "SII"));
	}

	@Test
	public void siiStatesGoToTheirDocuments() throws Exception
	{
		for(String dte : new String[] {"39,1", "39,2", "61,1"})
			TestSupport.sql("INSERT INTO FMAEDTE (TIPODTE,FOLIO) VALUES (" + dte + ")");
		TestSupport.sql("INSERT INTO FMAESOBE (IDPET,TRACKID) VALUES (1,'77')");
		Vector<String[]> dtes = new Vector<String[]>();
		dtes.add(new String[] {"2", "39", "RCH", "mal"});
		dtes.add(new String[] {"1", "61", "0", "ok"});
		Database.saveRespSii("77", "EPR", dtes, "DTE", "<x/>", "SII_REV");
		assertEquals("EPR", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE TRACKID='77'"));
		assertNull(TestSupport.value("SELECT ESTADO FROM FMAEDTE WHERE IDDTE=1"));
		assertEquals("RCH", TestSupport.value("SELECT ESTADO FROM FMAEDTE WHERE IDDTE=2"));
		assertEquals("0", TestSupport.value("SELECT ESTADO FROM FMAEDTE WHERE IDDTE=3"));
	}
}
