package cl.random.dte.mail;

public class EnvioEmail
{
	public static void postMail(String xml) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
}
