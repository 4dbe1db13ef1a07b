import cl.random.dte.mail.Mail;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

/**
 * Reads the SII mailbox of the company once: mail <conf> <empresa>.
 */
class mail
{
	public static void main(String[] args) throws Exception
	{
		Config.init(args[0], args[1]);
		Mail.main(Util.getParamConfig("mail.host"),
			Util.getParamConfig("mail.user"),
			Util.getParamConfig("mail.pass"),
			Util.getParamConfig("mail.store.protocol"),
			false);
	}
}
