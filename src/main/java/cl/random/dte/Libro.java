package cl.random.dte;

import java.util.Vector;

/**
 * LibroCompraVenta: EnvioLibro with the libro's Caratula, the bodies prepared upstream (Detalle...)
 * and TmstFirma at the end.
 */
public class Libro extends Sobre
{
	public Libro(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
		raiz = "LibroCompraVenta";
		esquema = "LibroCV_v10.xsd";
		set = "EnvioLibro";
		tmst = "TmstFirma";
	}

	String caratula()
	{
		return "<Caratula><RutEmisorLibro>" + rutEmisor + "</RutEmisorLibro><RutEnvia>" + rutEnvia + "</RutEnvia><FchResol>" + fecha() + "</FchResol><NroResol>" + nroResol
			+ "</NroResol></Caratula>";
	}

	String documentos()
	{
		return super.documentos() + "<TmstFirma></TmstFirma>\n";
	}
}
