package cl.random.dte;

import cl.random.dte.barcode.Barcode;

public class TED
{
	public String get(String tag) { throw new UnsupportedOperationException("GAPS §5"); }
	public void sign(String key) throws Exception { throw new UnsupportedOperationException("GAPS §5"); }
	public Barcode getBarcode() throws Exception { throw new UnsupportedOperationException("GAPS §5"); }
}
