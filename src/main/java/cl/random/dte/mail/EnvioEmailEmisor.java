package cl.random.dte.mail;

public class EnvioEmailEmisor
{
	public static void postMail(String[] to, String subject, String body, String from, String xml, String host, String user, String pass, String port, String cc, String bcc, String fileName, String type, String starttls) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
	public static void postMail(String xmlFirmado, String idPet, String email, String nombre) throws Exception { throw new UnsupportedOperationException("GAPS §8"); }
}
