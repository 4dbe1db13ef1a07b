import cl.random.dte.mail.MailIntercambio;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

/**
 * Reads the exchange mailbox of the company once: mailIntercambio <conf> <empresa>.
 */
class mailIntercambio
{
	public static void main(String[] args) throws Exception
	{
		Config.init(args[0], args[1]);
		MailIntercambio.main(Util.getParamConfig("mail.intercambio.host"),
			Util.getParamConfig("mail.intercambio.user"),
			Util.getParamConfig("mail.intercambio.pass"),
			Util.getParamConfig("mail.intercambio.store.protocol"),
			false);
	}
}
