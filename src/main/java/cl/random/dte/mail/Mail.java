package cl.random.dte.mail;

public class Mail
{
	public static void main(String host, String user, String pass, String protocol, boolean test) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
}
