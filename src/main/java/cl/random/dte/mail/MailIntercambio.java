package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the exchange mailbox: envelopes of DTE that other companies issued to this one.
 */
public class MailIntercambio
{
	static final Pattern DTE = Pattern.compile("<DTE[\\s>].*?</DTE>", Pattern.DOTALL);

	/**
	 * test: only connects and closes. Otherwise each EnvioDTE attachment is stored with its DTE
	 * (each as it stands, signature included) and one type-70 petition per DTE is queued.
	 */
	public static void main(String host, String user, String pass, String protocol, boolean test) throws Exception
	{
		Mail.lee(host, user, pass, protocol, test, "mail.intercambio.host", xml ->
		{
			if(xml.indexOf("<EnvioDTE") < 0)
				return false;
			int idSobreRec = Database.saveSobreRec(xml);
			Matcher dte = DTE.matcher(xml);
			while(dte.find())
			{
				int idDteRec = Database.saveDTERec(idSobreRec, dte.group());
				Database.savePeticion(70, idDteRec, Config.empresa, 0, idSobreRec, 0, Util.xml_get(dte.group(), "RUTEmisor"));
			}
			return true;
		});
	}
}
