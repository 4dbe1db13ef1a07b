package cl.random.dte;

import java.util.Vector;

public class LibroGuia extends Sobre
{
	public LibroGuia(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}
}
