package cl.random.dte.mail;

public class EnvioEmailReceptor
{
	public static void postMail(String[] to, String subject, String body, String from, String xml) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
	public static void postMail(String[] to, String subject, String body, String from, String xml, String[] files) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
	public static void postMail(String setXml, String idPet) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
}
