package cl.random.dte;

import cl.random.dte.util.Util;

import java.util.Vector;

/**
 * AEC: DocumentoAEC with its Caratula (cedente, cesionario, contact mail from setting cesion.mail)
 * and the cessions prepared upstream.
 */
public class Cesion extends Sobre
{
	public Cesion(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
		raiz = "AEC";
		esquema = "AEC_v10.xsd";
		set = "DocumentoAEC";
		tmst = "TmstFirmaEnvio";
	}

	String caratula()
	{
		return "<Caratula version=\"1.0\"><RutCedente>" + rutEmisor + "</RutCedente><RutCesionario>" + rutReceptor + "</RutCesionario><MailContacto>"
			+ Util.getParamConfig("cesion.mail") + "</MailContacto><TmstFirmaEnvio></TmstFirmaEnvio></Caratula>";
	}
}
