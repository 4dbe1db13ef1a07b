package cl.random.dte;

import java.util.Vector;

/**
 * LibroGuia: the Libro shape under its own root.
 */
public class LibroGuia extends Libro
{
	public LibroGuia(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
		raiz = "LibroGuia";
		esquema = "LibroGuia_v10.xsd";
	}
}
