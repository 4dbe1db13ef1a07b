package cl.random.dte;

public class DTE
{
	public DTE(String xml) { throw new UnsupportedOperationException("GAPS §5"); }
	public TED getTED() { throw new UnsupportedOperationException("GAPS §5"); }
	public void setTED(TED ted) { throw new UnsupportedOperationException("GAPS §5"); }
	public void sign() throws Exception { throw new UnsupportedOperationException("GAPS §5"); }
	public String toString() { throw new UnsupportedOperationException("GAPS §5"); }
}
