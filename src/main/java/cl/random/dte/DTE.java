package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

/**
 * One tax document: its TED is stamped with the CAF key and the Documento signed with the company
 * certificate.
 */
public class DTE
{
	String xml;

	public DTE(String xml)
	{
		this.xml = xml;
	}

	public TED getTED()
	{
		return new TED(Util.getXml(xml, "<TED", "</TED>"));
	}

	public void setTED(TED ted)
	{
		xml = Util.setXml(xml, "<TED", "</TED>", ted.toString());
	}

	/**
	 * The envelopes declare xsi on their root, so it is declared on DTE too: the inclusive C14N of
	 * Documento then gives the same text alone and inside an envelope.
	 */
	public void sign() throws Exception
	{
		if(xml.indexOf("xmlns:xsi") < 0)
			xml = xml.replaceFirst("<DTE ", "<DTE xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		xml = Sobre.HEAD + XmldSig.sign(xml, "Documento", "TmstFirma");
	}

	public String toString()
	{
		return xml;
	}
}
