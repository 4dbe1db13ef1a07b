/*
 * Checks the Database helpers on the database that TestSupport.init prepares before each test. The
 * areas covered are the ids that inserts answer, the petition queue that getNextPeticion serves,
 * retry bookkeeping through saveReintento, the per-company mailbox lock, and the routing of SII
 * states to FMAEDTE rows. Several assertions expect the first id of a table to be 1, so every test
 * relies on starting from empty tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// Runs before every test, so the first-insert-answers-1 assertions below rely on this
		// setup giving each test empty tables.
		TestSupport.init();
	}

	@Test
	public void givenInsertsReturnTheirNewIds() throws Exception
	{
		// Both helper classes draw insertPASODT ids from one count, so the second call answers 2
		// although another class makes it.
		assertEquals(1, CertificaBoleta.insertPASODT("<a/>"));
		assertEquals(2, TestEnvioMail.insertPASODT("<b/>"));
		// The two ids in the array become two detail rows, as the FMAEPETD count checks; no
		// resolution date is passed, yet the header must carry 20140822.
		int idPet = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "60803000-K", new int[] {4, 5}, "01");
		assertEquals(1, idPet);
		assertEquals("20140822", TestSupport.value("SELECT FRESOL FROM FMAEPETE WHERE IDPET=1"));
		assertEquals("2", TestSupport.value("SELECT COUNT(*) FROM FMAEPETD WHERE IDPET=1"));
		// MEVENTO keeps its own count, so its first row is also 1.
		assertEquals(1, CertificaBoleta.insertMEVENTO(0, "ADM", "20261217", "DTE CASO", "CASO 1", "", 0));
	}

	@Test
	public void aPetitionIsHandedOutOnce() throws Exception
	{
		int uno = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "1-9", new int[0], "01");
		int dos = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "1-9", new int[0], "01");
		// Saving a set for the first petition takes it off the queue.
		Database.saveSetDTE("" + uno, "<EnvioDTE/>");
		// Only the second petition is handed out, and its third element is null; an empty queue
		// answers an array of three nulls rather than null.
		assertArrayEquals(new String[] {"" + dos, "10", null}, Database.getNextPeticion());
		assertArrayEquals(new String[3], Database.getNextPeticion());
	}

	@Test
	public void aRetryCountsUpToItsLimitAndIsThenNoLongerDue() throws Exception
	{
		// Caps the attempts at 2.
		TestSupport.set("retry.intentos", "2");
		int idPet = CertificaBoleta.insertFMAEPETE(TestSupport.RUT, "1-9", new int[0], "01");
		// Takes the petition off the queue so that only a retry can bring it back.
		Database.getNextPeticion();
		// A first failure, with no earlier retry and hence null, records a retry and answers false
		// while the limit is not reached.
		assertFalse(Database.saveReintento(null, "" + idPet, "-1"));
		String[] retry = Database.getNextPeticion();
		assertEquals("" + idPet, retry[0]);
		// The retry is handed out once; nothing is due again until it is recorded.
		assertArrayEquals(new String[3], Database.getNextPeticion());
		// Passing back the third element of the retry row counts the second attempt; at the limit
		// this answers true and the petition is no longer due.
		assertTrue(Database.saveReintento(retry[2], "" + idPet, "-1"));
		assertArrayEquals(new String[3], Database.getNextPeticion());

		// A new round started with null makes a retry due again; recording it with 0 instead of -1
		// leaves nothing more due.
		Database.saveReintento(null, "" + idPet, "-1");
		Database.saveReintento(Database.getNextPeticion()[2], "" + idPet, "0");
		assertArrayEquals(new String[3], Database.getNextPeticion());
	}

	@Test
	public void aMailboxIsReadByOneInstanceAtATime() throws Exception
	{
		Database.checkTableMail("01", "SII");
		// A second check of the same company and mailbox must not fail on the duplicate.
		Database.checkTableMail("01", "SII");
		// The first reader gets true, and b gets false until a frees the mailbox.
		assertTrue(Database.readMail("01", "a", "SII"));
		assertFalse(Database.readMail("01", "b", "SII"));
		Database.freeMail("01", "a", "SII");
		assertTrue(Database.readMail("01", "b", "SII"));
		// b ended without freeing it: the next start, holding the company's lock, takes it over
		Database.checkTableMail("01", "SII");
		// c gets the mailbox although b never freed it, because checkTableMail ran in between.
		assertTrue(Database.readMail("01", "c", "SII"));
	}

	@Test
	public void siiStatesGoToTheDocumentsOfTheirIssuer() throws Exception
	{
		// folio 1 of type 39 of this company and of another, and type 61 of the other
		for(String dte : new String[] {"39,1," + TestSupport.RUT, "39,1,77777777-7", "61,1,77777777-7"})
			TestSupport.sql("INSERT INTO FMAEDTE (TIPODTE,FOLIO,XML) VALUES (?,?,?)", dte.split(",")[0], dte.split(",")[1], "<RUTEmisor>" + dte.split(",")[2] + "</RUTEmisor>");
		// The envelope for track id 77 names the other issuer in RutEmisor.
		TestSupport.sql("INSERT INTO FMAESOBE (IDPET,TRACKID,XML) VALUES (1,'77','<RutEmisor>77777777-7</RutEmisor>')");
		Vector<String[]> dtes = new Vector<String[]>();
		dtes.add(new String[] {"1", "39", "RCH", "mal"});
		Database.saveRespSii("77", "EPR", dtes, "DTE", "<x/>", "SII_REV");
		assertEquals("EPR", TestSupport.value("SELECT ESTADOSII FROM FMAESOBE WHERE TRACKID='77'"));
		// Only the other issuer's type 39 folio 1 takes RCH; the company's own folio 1 and the
		// type 61 row stay null, so both issuer and type must match.
		assertEquals("null RCH null", TestSupport.col("SELECT ESTADO FROM FMAEDTE ORDER BY IDDTE"));
		// the libro check (track id 0) is of the company being processed
		dtes.set(0, new String[] {"1", "39", "DOK", ""});
		Database.saveRespSii("0", "0", dtes, "DTE", "", "SII_REV");
		// DOK lands on the company's own folio 1, and the RCH already on the other issuer's row
		// stays.
		assertEquals("DOK RCH null", TestSupport.col("SELECT ESTADO FROM FMAEDTE ORDER BY IDDTE"));
	}
}
