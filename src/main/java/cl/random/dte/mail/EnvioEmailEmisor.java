package cl.random.dte.mail;

import cl.random.dte.util.Util;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Mail to electronic issuers: the signed replies (acuse, resultado, recibos) of their envelopes.
 */
public class EnvioEmailEmisor
{
	/**
	 * Sends with exactly the given server values. type is the transport protocol (smtp, smtps);
	 * empty cc or bcc are left out.
	 */
	public static void postMail(String[] to, String subject, String body, String from, String xml, String host, String user, String pass, String port, String cc, String bcc, String fileName, String type, String starttls) throws Exception
	{
		envia(to, subject, body, from, xml, host, user, pass, port, cc, bcc, fileName, type, starttls, new String[0]);
	}

	/**
	 * The signed reply to the issuer's exchange address, with the subject and text of its kind.
	 */
	public static void postMail(String xmlFirmado, String idPet, String email, String nombre) throws Exception
	{
		String clase = "recibo";
		if(xmlFirmado.indexOf("<RecepcionEnvio") >= 0)
			clase = "acuse";
		else if(xmlFirmado.indexOf("<ResultadoDTE") >= 0)
			clase = "rev";
		String[] to = {new InternetAddress(email, nombre).toString()};
		postMail(to,
			Util.getParamConfig("emisor.mail." + clase + ".subject"),
			Util.getParamConfig("emisor.mail." + clase + ".content"),
			Util.getParamConfig("emisor.mail.from"),
			xmlFirmado,
			Util.getParamConfig("emisor.mail.host"),
			Util.getParamConfig("emisor.mail.user"),
			Util.getParamConfig("emisor.mail.pass"),
			Util.getParamConfig("emisor.mail.host.starttls.port"),
			Util.getParamConfig("emisor.mail.cc"),
			Util.getParamConfig("emisor.mail.bcc"),
			clase + "_" + idPet + ".xml",
			Util.getParamConfig("emisor.mail.host.type"),
			Util.getParamConfig("emisor.mail.host.starttls"));
	}

	/**
	 * Builds and sends one message: the body, the xml attached as fileName and each file of files.
	 * Authenticates only when user is set.
	 */
	static void envia(String[] to, String subject, String body, String from, String xml, String host, String user, String pass, String port, String cc, String bcc, String fileName, String type, String starttls, String[] files) throws Exception
	{
		boolean auth = user != null && user.length() > 0;
		Properties props = new Properties();
		props.put("mail." + type + ".auth", "" + auth);
		props.put("mail." + type + ".starttls.enable", "" + "true".equals(starttls));
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		for(String t : to)
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(t));
		if(cc != null && cc.length() > 0)
			msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		if(bcc != null && bcc.length() > 0)
			msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		msg.setSubject(subject);

		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText(body);
		mp.addBodyPart(texto);
		MimeBodyPart adjunto = new MimeBodyPart();
		adjunto.setDataHandler(new DataHandler(new ByteArrayDataSource(xml, "text/xml; charset=ISO-8859-1")));
		// base64 keeps the signed text byte for byte (no line ending changes on the way)
		adjunto.setHeader("Content-Transfer-Encoding", "base64");
		adjunto.setFileName(fileName);
		mp.addBodyPart(adjunto);
		for(String file : files)
		{
			MimeBodyPart parte = new MimeBodyPart();
			parte.attachFile(file);
			mp.addBodyPart(parte);
		}
		msg.setContent(mp);

		Transport transport = session.getTransport(type);
		try
		{
			transport.connect(host, Integer.parseInt(port), auth ? user : null, auth ? pass : null);
			transport.sendMessage(msg, msg.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}
}
