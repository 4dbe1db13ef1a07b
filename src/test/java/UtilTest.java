/*
 * Pins down how Util's string-based XML helpers match tags. xml_get counts matches from zero and
 * gives null past the last match, for an absent tag or for null input. A plain name skips the
 * SII:-prefixed element, and a prefixed name finds it. setXml with an index rewrites only that
 * occurrence, and getXml returns the span with its tags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cl.random.dte.util.Util;

import org.junit.Test;

public class UtilTest
{
	static final String XML = "<Set><Detalle><QtyItem>2</QtyItem></Detalle><DetalleX>9</DetalleX><Detalle a=\"1\"><QtyItem>5</QtyItem></Detalle><SII:ESTADO>0</SII:ESTADO><ESTADO>DOK</ESTADO></Set>";

	@Test
	public void readsTheNthElementZeroBased()
	{
		// The count is 2, not 3. DetalleX is not counted as Detalle, while the Detalle that
		// carries an attribute is.
		assertEquals(2, Util.xml_getTotal(XML, "Detalle"));
		assertEquals("2", Util.xml_get(XML, "QtyItem", 0));
		assertEquals("5", Util.xml_get(XML, "QtyItem", 1));
		assertEquals("<QtyItem>5</QtyItem>", Util.xml_get(XML, "Detalle", 1));
		// This gives "DOK" rather than "0", because ESTADO does not match SII:ESTADO.
		assertEquals("DOK", Util.get(XML, "ESTADO"));
		assertEquals("0", Util.xml_get(XML, "SII:ESTADO"));
		assertNull(Util.xml_get(XML, "QtyItem", 2));
		assertNull(Util.xml_get(XML, "MntTotal"));
		assertNull(Util.xml_get(null, "MntTotal"));
	}

	@Test
	public void replacesTheNthSpanAndReadsItIncluded()
	{
		String ref = "<R><FolioRef>0</FolioRef></R><R><FolioRef>0</FolioRef></R>";
		// Index 1 picks the second FolioRef, so the first one keeps its 0.
		assertEquals("<R><FolioRef>0</FolioRef></R><R><FolioRef>7</FolioRef></R>", Util.setXml(ref, "<FolioRef>", "</FolioRef>", "<FolioRef>7</FolioRef>", 1));
		assertEquals("<FolioRef>0</FolioRef>", Util.getXml(ref, "<FolioRef>", "</FolioRef>"));
		assertNull(Util.getXml(ref, "<CAF ", "</CAF>"));
	}
}
