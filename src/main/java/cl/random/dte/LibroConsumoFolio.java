/*
 * Builds the ConsumoFolios envelope: the constructor only swaps Sobre's root, schema and set
 * element, and the inherited timestamp tag TmstFirmaEnv matches the empty tag this Caratula leaves
 * for signing.
 */
package cl.random.dte;

import java.util.Vector;

/**
 * ConsumoFolios: DocumentoConsumoFolios with its Caratula and the bodies prepared upstream
 * (Resumen...).
 */
public class LibroConsumoFolio extends Sobre
{
	public LibroConsumoFolio(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
		raiz = "ConsumoFolios";
		esquema = "ConsumoFolio_v10.xsd";
		set = "DocumentoConsumoFolios";
	}

	String caratula()
	{
		// FchResol passes through fecha(), so a yyyyMMdd value gets its dashes; unlike EnvioDTE
		// there is no RutReceptor or SubTotDTE.
		return "<Caratula version=\"1.0\"><RutEmisor>" + rutEmisor + "</RutEmisor><RutEnvia>" + rutEnvia + "</RutEnvia><FchResol>" + fecha() + "</FchResol><NroResol>" + nroResol
			+ "</NroResol><TmstFirmaEnv></TmstFirmaEnv></Caratula>";
	}
}
