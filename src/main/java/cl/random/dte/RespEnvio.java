/*
 * Builds the RespuestaDTE text for one received envelope from the rows that Database.getDTERec
 * returns. generaRespuesta must run before toString, which otherwise returns null.
 */
package cl.random.dte;

import cl.random.dte.util.Util;

import java.util.Vector;

/**
 * RespuestaDTE to the issuer of a received envelope: one RecepcionDTE per received DTE with its
 * stored result. Signed later on Resultado / TmstFirmaResp.
 */
public class RespEnvio
{
	String xml;

	public void generaRespuesta(int idSobreRec) throws Exception
	{
		// Rows come as {XML, ESTADO, GLOSA} in IDDTEREC order; with no rows, dtes.get(0) below
		// throws, so the envelope needs at least one DTE.
		Vector<String[]> dtes = Database.getDTERec(idSobreRec);
		String recepcion = "";
		for(String[] d : dtes)
		{
			recepcion += "<RecepcionDTE>";
			for(String tag : new String[] {"TipoDTE", "Folio", "FchEmis", "RUTEmisor", "RUTRecep", "MntTotal"})
				recepcion += "<" + tag + ">" + Util.xml_get(d[0], tag) + "</" + tag + ">";
			// A null GLOSA becomes an empty RecepDTEGlosa element.
			recepcion += "<EstadoRecepDTE>" + d[1] + "</EstadoRecepDTE><RecepDTEGlosa>" + (d[2] == null ? "" : d[2]) + "</RecepDTEGlosa></RecepcionDTE>\n";
		}
		// RutRecibe is the issuer of the first DTE, and idSobreRec serves as both IdRespuesta and
		// the Resultado ID, so 42 gives ID="Resp42". NroDetalles is the row count.
		xml = "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sii.cl/SiiDte RespuestaEnvioDTE_v10.xsd\" version=\"1.0\">\n"
			+ "<Resultado ID=\"Resp" + idSobreRec + "\">\n<Caratula version=\"1.0\"><RutResponde>" + Database.getConfigP().get("RUT") + "</RutResponde><RutRecibe>"
			+ Util.xml_get(dtes.get(0)[0], "RUTEmisor") + "</RutRecibe><IdRespuesta>" + idSobreRec + "</IdRespuesta><NroDetalles>" + dtes.size()
			+ "</NroDetalles><TmstFirmaResp></TmstFirmaResp></Caratula>\n<RecepcionEnvio>\n" + recepcion
			+ "</RecepcionEnvio>\n</Resultado>\n</RespuestaDTE>\n";
	}

	public String toString()
	{
		return xml;
	}
}
