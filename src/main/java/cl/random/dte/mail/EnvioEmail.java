package cl.random.dte.mail;

import cl.random.dte.util.Util;

/**
 * Warning to the company's own address when an envelope could not be sent after every retry.
 */
public class EnvioEmail
{
	public static void postMail(String xml) throws Exception
	{
		String from = Util.getParamConfig("receptor.mail.from");
		String[] to = {from};
		EnvioEmailReceptor.postMail(to, "Aviso: envio no recibido por el SII",
			"Se agotaron los reintentos de envio al SII. Se adjunta el sobre.", from, xml);
	}
}
