package cl.random.dte;

import cl.random.dte.barcode.Barcode;
import cl.random.dte.util.Util;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * The electronic stamp of a document: DD (document data and CAF) and FRMT, its signature with the
 * CAF key.
 */
public class TED
{
	String xml;

	TED(String xml)
	{
		this.xml = xml;
	}

	/**
	 * Text of the first tag inside DD.
	 */
	public String get(String tag)
	{
		return Util.xml_get(Util.getXml(xml, "<DD>", "</DD>"), tag);
	}

	/**
	 * key is the CAF's RSASK (PEM). Sets TSTED to now and FRMT = SHA1withRSA over the DD without the
	 * white space between its tags, which is the DD the TED keeps.
	 */
	public void sign(String key) throws Exception
	{
		if(key == null)
			throw new Exception("No hay CAF para el folio " + get("F") + " del tipo " + get("TD"));
		Object pem = new PEMParser(new StringReader(key.trim())).readObject();
		PrivateKeyInfo info = pem instanceof PEMKeyPair ? ((PEMKeyPair)pem).getPrivateKeyInfo() : (PrivateKeyInfo)pem;
		PrivateKey pk = new JcaPEMKeyConverter().getPrivateKey(info);
		String dd = Util.getXml(xml, "<DD>", "</DD>").replaceAll(">\\s+<", "><");
		dd = Util.setXml(dd, "<TSTED>", "</TSTED>", "<TSTED>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "</TSTED>");
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(pk);
		s.update(dd.getBytes("ISO-8859-1"));
		xml = Util.setXml(xml, "<DD>", "</DD>", dd);
		xml = Util.setXml(xml, "<FRMT", "</FRMT>", "<FRMT algoritmo=\"SHA1withRSA\">" + Base64.getEncoder().encodeToString(s.sign()) + "</FRMT>");
	}

	public Barcode getBarcode() throws Exception
	{
		return new Barcode(xml);
	}

	public String toString()
	{
		return xml;
	}
}
