package cl.random.dte;

import java.util.Vector;

public class Sobre
{
	public Sobre(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs) { throw new UnsupportedOperationException("GAPS §6"); }
	public void sign() throws Exception { throw new UnsupportedOperationException("GAPS §6"); }
	public String toString() { throw new UnsupportedOperationException("GAPS §6"); }
}
