package cl.random.dte;

import java.util.Vector;

public class LibroBoleta extends Sobre
{
	public LibroBoleta(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}
}
