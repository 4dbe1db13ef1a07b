package cl.random.dte;

import java.util.Vector;

public class LibroConsumoFolio extends Sobre
{
	public LibroConsumoFolio(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}
}
