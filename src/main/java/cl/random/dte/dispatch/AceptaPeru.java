package cl.random.dte.dispatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends Peruvian documents to the Acepta service at ip (host:port).
 */
public class AceptaPeru
{
	String ip;

	public AceptaPeru(String ip)
	{
		this.ip = ip;
	}

	/**
	 * Posts the XML, with flujo as a parameter when given, and returns the reply text
	 * (OK|... or ERROR|...).
	 */
	public String uploadFile(String xml, String flujo) throws Exception
	{
		String url = "http://" + ip + "/" + (flujo == null ? "" : "?flujo=" + URLEncoder.encode(flujo, "UTF-8"));
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(xml.getBytes("UTF-8"));
		}
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream resp = new ByteArrayOutputStream();
		in.transferTo(resp);
		return resp.toString("UTF-8");
	}
}
