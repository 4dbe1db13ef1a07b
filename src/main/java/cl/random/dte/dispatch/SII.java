package cl.random.dte.dispatch;

public class SII
{
	public String token;
	public String token_boleta;

	public void init() { throw new UnsupportedOperationException("GAPS §7"); }
	public void initBoleta() { throw new UnsupportedOperationException("GAPS §7"); }
	public String getToken(String s) { throw new UnsupportedOperationException("GAPS §7"); }
	public String getTokenBoleta(String s) { throw new UnsupportedOperationException("GAPS §7"); }
	public String uploadFile(String token, String xml, String fileName) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String uploadFileAEC(String token, String xml, String fileName) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String uploadFileBoleta(String token, String xml, String fileName) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String getEstadoBoleta_Service(String token, String rut, String trackId) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String getEstadoDTE(String token, String xml, String rutEmisor, String rutEnvia) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String getEstadoDTEReceptor(String token, String xml, String rutEmisor, String rutEnvia) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String getEstadoAdvDTEReceptor(String token, String xml, String rutEmisor, String rutEnvia) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
	public String getDTECorreo(String token, String rutEmisor, String trackId) throws Exception { throw new UnsupportedOperationException("GAPS §7"); }
}
