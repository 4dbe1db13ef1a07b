package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

/**
 * Mail to electronic receivers through the receptor.mail.* SMTP settings.
 */
public class EnvioEmailReceptor
{
	public static void postMail(String[] to, String subject, String body, String from, String xml) throws Exception
	{
		postMail(to, subject, body, from, xml, new String[0]);
	}

	/**
	 * The xml goes attached as DTE_<RutEmisor>_<TipoDTE>_<Folio>.xml, files (paths) as further
	 * attachments.
	 */
	public static void postMail(String[] to, String subject, String body, String from, String xml, String[] files) throws Exception
	{
		EnvioEmailEmisor.envia(to, subject, body, from, xml,
			Util.getParamConfig("receptor.mail.host"),
			Util.getParamConfig("receptor.mail.user"),
			Util.getParamConfig("receptor.mail.pass"),
			Util.getParamConfig("mail.host.starttls.port"),
			null, null, nombre(xml), "smtp",
			Util.getParamConfig("mail.host.starttls"),
			files);
	}

	/**
	 * Type 11: the signed set to the exchange address of the receiver named in its Caratula.
	 */
	public static void postMail(String setXml, String idPet) throws Exception
	{
		String rutReceptor = Util.xml_get(Util.xml_get(setXml, "Caratula"), "RutReceptor");
		String email = Database.getEmailEmpresa(rutReceptor);
		if(email == null || email.length() == 0)
			throw new Exception("No existe correo registrado para el receptor " + rutReceptor);
		String[] to = {email};
		postMail(to, Util.getParamConfig("receptor.mail.subject"), Util.getParamConfig("receptor.mail.content"), Util.getParamConfig("receptor.mail.from"), setXml);
	}

	/**
	 * Attachment name from the RutEmisor (or RUTEmisor), TipoDTE and Folio the xml carries.
	 */
	static String nombre(String xml)
	{
		String rut = Util.xml_get(xml, "RutEmisor");
		if(rut == null)
			rut = Util.xml_get(xml, "RUTEmisor");
		return "DTE_" + rut + "_" + Util.xml_get(xml, "TipoDTE") + "_" + Util.xml_get(xml, "Folio") + ".xml";
	}
}
