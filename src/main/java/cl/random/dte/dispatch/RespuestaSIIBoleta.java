package cl.random.dte.dispatch;

import java.util.Vector;

public class RespuestaSIIBoleta
{
	public RespuestaSIIBoleta(String xml, String tipo) { throw new UnsupportedOperationException("GAPS §7"); }
	public Vector getAllDte() { throw new UnsupportedOperationException("GAPS §7"); }
}
