package cl.random.dte.dispatch;

import cl.random.dte.util.Util;

import java.util.Vector;

/**
 * The boleta service's state reply, once turned from JSON into XML: one detalle_rep_rech element
 * per document.
 */
public class RespuestaSIIBoleta
{
	String xml;

	public RespuestaSIIBoleta(String xml, String tipo)
	{
		this.xml = xml;
	}

	/**
	 * {folio, tipo, estado, glosa} of each document listed.
	 */
	public Vector getAllDte()
	{
		Vector dtes = new Vector();
		for(int i = 0; i < Util.xml_getTotal(xml, "detalle_rep_rech"); i++)
		{
			String d = Util.xml_get(xml, "detalle_rep_rech", i);
			String glosa = Util.xml_get(d, "descripcion");
			dtes.add(new String[] {Util.xml_get(d, "folio"), Util.xml_get(d, "tipo"), Util.xml_get(d, "estado"), glosa == null ? "" : glosa});
		}
		return dtes;
	}
}
