package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

/**
 * Reads the SII mailbox: the results of the envelopes sent to the SII.
 */
public class Mail
{
	/**
	 * test: only connects and closes. Otherwise each unread result mail is stored and marked
	 * read.
	 */
	public static void main(String host, String user, String pass, String protocol, boolean test) throws Exception
	{
		lee(host, user, pass, protocol, test, "mail.host", xml ->
		{
			String identificacion = Util.xml_get(xml, "IDENTIFICACION");
			if(xml.indexOf("<RESULTADO_ENVIO") < 0 || identificacion == null)
				return false;
			Vector dtes = new Vector();
			for(int i = 0; i < Util.xml_getTotal(xml, "REVISIONDTE"); i++)
			{
				String rev = Util.xml_get(xml, "REVISIONDTE", i);
				dtes.add(new String[] {Util.xml_get(rev, "FOLIO"), Util.xml_get(rev, "TIPODTE"), Util.xml_get(rev, "ESTADO"), Util.xml_get(rev, "DETALLE")});
			}
			Database.saveRespSii(Util.xml_get(identificacion, "TRACKID"), Util.xml_get(identificacion, "ESTADO"), dtes, "DTE", xml, "SII_MAIL");
			return true;
		});
	}

	/**
	 * Opens INBOX (SSL and port from the settings <prefijo>.ssl and <prefijo>.ssl.port) and hands
	 * the text of every part of each unread message to lector; a message is marked read when
	 * lector took one of its parts. POP3 keeps no read mark: there a taken message is deleted.
	 */
	static void lee(String host, String user, String pass, String protocol, boolean test, String prefijo, Predicate<String> lector) throws Exception
	{
		Properties props = new Properties();
		props.put("mail." + protocol + ".ssl.enable", "" + "true".equals(Util.getParamConfig(prefijo + ".ssl")));
		props.put("mail." + protocol + ".peek", "true");
		Store store = Session.getInstance(props).getStore(protocol);
		store.connect(host, Integer.parseInt(Util.getParamConfig(prefijo + ".ssl.port")), user, pass);
		try
		{
			if(test)
				return;
			boolean pop3 = protocol.startsWith("pop3");
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			for(Message m : inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)))
			{
				boolean leido = false;
				for(String texto : partes(m, new Vector<String>()))
					leido |= lector.test(texto);
				if(leido)
					m.setFlag(pop3 ? Flags.Flag.DELETED : Flags.Flag.SEEN, true);
			}
			inbox.close(pop3);
		}
		finally
		{
			store.close();
		}
	}

	/**
	 * Text of the body and of every attachment, read byte for byte (ISO-8859-1).
	 */
	static Vector<String> partes(Part p, Vector<String> textos) throws Exception
	{
		if(p.isMimeType("multipart/*"))
		{
			Multipart mp = (Multipart)p.getContent();
			for(int i = 0; i < mp.getCount(); i++)
				partes(mp.getBodyPart(i), textos);
		}
		else
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			p.getDataHandler().writeTo(out);
			textos.add(out.toString("ISO-8859-1"));
		}
		return textos;
	}
}
