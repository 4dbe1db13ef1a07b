package cl.random.dte;

import java.util.Vector;

/**
 * LibroBoleta: the Libro shape under its own root.
 */
public class LibroBoleta extends Libro
{
	public LibroBoleta(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
		raiz = "LibroBoleta";
		esquema = "LibroBOLETA_v10.xsd";
	}
}
