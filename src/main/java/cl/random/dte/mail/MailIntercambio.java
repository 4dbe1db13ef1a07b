package cl.random.dte.mail;

public class MailIntercambio
{
	public static void main(String host, String user, String pass, String protocol, boolean test) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
}
