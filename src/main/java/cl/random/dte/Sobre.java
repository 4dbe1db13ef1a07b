package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the envelopes: root element, signed set element with its Caratula and the documents,
 * signed with the company certificate. Each subclass gives its root, schema, set element,
 * timestamp tag and Caratula; the defaults are those of EnvioDTE.
 */
public class Sobre
{
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";

	String rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol;
	Vector docs;
	String raiz = "EnvioDTE", esquema = "EnvioDTE_v10.xsd", set = "SetDTE", tmst = "TmstFirmaEnv";
	String xml;

	public Sobre(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		this.rutEmisor = rutEmisor;
		this.rutEnvia = rutEnvia;
		this.rutReceptor = rutReceptor;
		this.fchResol = fchResol;
		this.nroResol = nroResol;
		this.docs = docs;
	}

	public void sign() throws Exception
	{
		xml = XmldSig.sign(HEAD + "<" + raiz + " xmlns=\"http://www.sii.cl/SiiDte\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sii.cl/SiiDte "
			+ esquema + "\" version=\"1.0\">\n<" + set + " ID=\"SetDoc\">\n" + caratula() + "\n" + documentos() + "</" + set + ">\n</" + raiz + ">\n", set, tmst);
	}

	public String toString()
	{
		return HEAD + xml;
	}

	/**
	 * EnvioDTE Caratula, with SubTotDTE per TipoDTE.
	 */
	String caratula()
	{
		Map<String, Integer> tot = new LinkedHashMap<String, Integer>();
		for(Object d : docs)
			tot.merge(Util.get((String)d, "TipoDTE"), 1, Integer::sum);
		String c = "<Caratula version=\"1.0\"><RutEmisor>" + rutEmisor + "</RutEmisor><RutEnvia>" + rutEnvia + "</RutEnvia><RutReceptor>" + rutReceptor
			+ "</RutReceptor><FchResol>" + fecha() + "</FchResol><NroResol>" + nroResol + "</NroResol><TmstFirmaEnv></TmstFirmaEnv>";
		for(Map.Entry<String, Integer> e : tot.entrySet())
			c += "<SubTotDTE><TpoDTE>" + e.getKey() + "</TpoDTE><NroDTE>" + e.getValue() + "</NroDTE></SubTotDTE>";
		return c + "</Caratula>";
	}

	/**
	 * The documents one after the other, without their <?xml?> line.
	 */
	String documentos()
	{
		String s = "";
		for(Object d : docs)
			s += ((String)d).replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", "") + "\n";
		return s;
	}

	/**
	 * FchResol as yyyy-MM-dd; the petition gives it as yyyyMMdd.
	 */
	String fecha()
	{
		return fchResol.length() == 8 ? fchResol.substring(0, 4) + "-" + fchResol.substring(4, 6) + "-" + fchResol.substring(6) : fchResol.substring(0, 10);
	}
}
