package cl.random.dte.sign;

public class XmldSig
{
	public static String sign(String xml, String elemento, String tmst) throws Exception { throw new UnsupportedOperationException("GAPS §5"); }
}
