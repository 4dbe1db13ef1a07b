package cl.random.dte.barcode;

public class Barcode
{
	public String toString() { throw new UnsupportedOperationException("GAPS §5"); }
}
