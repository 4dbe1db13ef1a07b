package cl.random.dte.dispatch;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * The tax service (SII): authentication, uploads and state queries. Addresses come from the
 * settings sii.server (SOAP services and uploads), sii.server.boleta.token (boleta seed, token and
 * state) and sii.server.boleta.envio (boleta upload).
 */
public class SII
{
	static Logger logger = Logger.getLogger(SII.class.getName());

	public String token;
	public String token_boleta;
	String server;
	String boleta;
	String boletaEnvio;
	/**
	 * HTTP status of the last call.
	 */
	int status;

	public void init()
	{
		server = Util.getParamConfig("sii.server");
	}

	public void initBoleta()
	{
		boleta = Util.getParamConfig("sii.server.boleta.token");
		boletaEnvio = Util.getParamConfig("sii.server.boleta.envio");
	}

	/**
	 * Seed, signed seed, token of the SOAP services; null on any failure.
	 */
	public String getToken(String s)
	{
		try
		{
			String semilla = Util.xml_get(soap(server + "/DTEWS/CrSeed.jws", "getSeed"), "SEMILLA");
			token = Util.xml_get(soap(server + "/DTEWS/GetTokenFromSeed.jws", "getToken", "pszXml", semilla(semilla)), "TOKEN");
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
			token = null;
		}
		return token;
	}

	/**
	 * Seed, signed seed, token of the boleta service; null on any failure.
	 */
	public String getTokenBoleta(String s)
	{
		try
		{
			String semilla = Util.xml_get(http(boleta + "/boleta.electronica.semilla", null, null, null), "SEMILLA");
			token_boleta = Util.xml_get(http(boleta + "/boleta.electronica.token", null, "application/xml", semilla(semilla).getBytes("UTF-8")), "TOKEN");
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
			token_boleta = null;
		}
		return token_boleta;
	}

	static String semilla(String semilla) throws Exception
	{
		if(semilla == null)
			throw new Exception("Sin semilla");
		return XmldSig.signDocument("<getToken><item><Semilla>" + semilla + "</Semilla></item></getToken>");
	}

	/**
	 * Uploads an envelope; the reply XML carries STATUS (5 = not authenticated) and TRACKID.
	 */
	public String uploadFile(String token, String xml, String fileName) throws Exception
	{
		String rut = Util.xml_get(xml, "RutEmisor");
		return upload(server + "/cgi_dte/UPL/DTEUpload", token, xml, fileName, rut != null ? rut : Util.xml_get(xml, "RutEmisorLibro"));
	}

	public String uploadFileAEC(String token, String xml, String fileName) throws Exception
	{
		return upload(server + "/cgi_rtc/RTC/RTCAnotEnvio.cgi", token, xml, fileName, Util.xml_get(xml, "RutCedente"));
	}

	/**
	 * Uploads a boleta envelope; the reply is JSON with estado, trackid and fecha_recepcion.
	 */
	public String uploadFileBoleta(String token, String xml, String fileName) throws Exception
	{
		String resp = upload(boletaEnvio, token, xml, fileName, Util.xml_get(xml, "RutEmisor"));
		// A refused token (HTTP 401) is answered as the other uploads answer it: estado 5.
		return status == 401 ? "{\"estado\":\"5\",\"trackid\":\"\",\"fecha_recepcion\":\"\"}" : resp;
	}

	/**
	 * multipart/form-data with the sender (RutEnvia), the company and the file.
	 */
	String upload(String url, String token, String xml, String fileName, String rutCompany) throws Exception
	{
		String rutSender = Util.xml_get(xml, "RutEnvia");
		// The AEC names no sender: the cedent sends it.
		if(rutSender == null)
			rutSender = rutCompany;
		String b = "----" + System.currentTimeMillis();
		StringBuilder body = new StringBuilder();
		String[] campos = {"rutSender", rutSender.split("-")[0], "dvSender", rutSender.split("-")[1], "rutCompany", rutCompany.split("-")[0], "dvCompany", rutCompany.split("-")[1]};
		for(int i = 0; i < campos.length; i += 2)
			body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"" + campos[i] + "\"\r\n\r\n" + campos[i + 1] + "\r\n");
		body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"" + fileName + "\"\r\nContent-Type: text/xml\r\n\r\n" + xml + "\r\n--" + b + "--\r\n");
		return http(url, token, "multipart/form-data; boundary=" + b, body.toString().getBytes("ISO-8859-1"));
	}

	/**
	 * The state as JSON; null when the token is refused, "" (no state) for an unknown track id
	 * (HTTP 404).
	 */
	public String getEstadoBoleta_Service(String token, String rut, String trackId) throws Exception
	{
		String resp = http(boleta + "/boleta.electronica.envio/" + rut + "-" + trackId, token, null, null);
		return status == 404 ? "" : resp;
	}

	/**
	 * State of one Detalle of a libro (TpoDoc, NroDoc, FchDoc, MntTotal, RUTDoc).
	 */
	public String getEstadoDTE(String token, String xml, String rutEmisor, String rutEnvia) throws Exception
	{
		return getEstDte(token, rutEnvia, rutEmisor, Util.xml_get(xml, "RUTDoc"), Util.xml_get(xml, "TpoDoc"), Util.xml_get(xml, "NroDoc"), Util.xml_get(xml, "FchDoc"), Util.xml_get(xml, "MntTotal"));
	}

	/**
	 * State of a DTE: ESTADO, GLOSA_ESTADO, ERR_CODE, GLOSA_ERR.
	 */
	public String getEstadoDTEReceptor(String token, String xml, String rutEmisor, String rutEnvia) throws Exception
	{
		return getEstDte(token, rutEnvia, rutEmisor, Util.xml_get(xml, "RUTRecep"), Util.xml_get(xml, "TipoDTE"), Util.xml_get(xml, "Folio"), Util.xml_get(xml, "FchEmis"), Util.xml_get(xml, "MntTotal"));
	}

	String getEstDte(String token, String rutEnvia, String rutEmisor, String rutReceptor, String tipo, String folio, String fecha, String monto) throws Exception
	{
		return soap(server + "/DTEWS/QueryEstDte.jws", "getEstDte", "RutConsultante", rutEnvia.split("-")[0], "DvConsultante", rutEnvia.split("-")[1],
			"RutCompania", rutEmisor.split("-")[0], "DvCompania", rutEmisor.split("-")[1], "RutReceptor", rutReceptor.split("-")[0], "DvReceptor", rutReceptor.split("-")[1],
			"TipoDte", tipo, "FolioDte", folio, "FechaEmisionDte", fecha(fecha), "MontoDte", monto, "Token", token);
	}

	/**
	 * Advanced state of a DTE, its signature value included: SII:ESTADO, ESTADO, GLOSA.
	 */
	public String getEstadoAdvDTEReceptor(String token, String xml, String rutEmisor, String rutEnvia) throws Exception
	{
		String receptor = Util.xml_get(xml, "RUTRecep");
		return soap(server + "/DTEWS/services/QueryEstDteAv", "getEstDteAv", "RutEmpresa", rutEmisor.split("-")[0], "DvEmpresa", rutEmisor.split("-")[1],
			"RutReceptor", receptor.split("-")[0], "DvReceptor", receptor.split("-")[1], "TipoDte", Util.xml_get(xml, "TipoDTE"), "FolioDte", Util.xml_get(xml, "Folio"),
			"FechaEmisionDte", fecha(Util.xml_get(xml, "FchEmis")), "MontoDte", Util.xml_get(xml, "MntTotal"), "FirmaDte", Util.xml_get(xml, "SignatureValue").replaceAll("\\s", ""), "Token", token);
	}

	/**
	 * Asks the SII to mail again its result of an envio: SII:ESTADO, SII:GLOSA.
	 */
	public String getDTECorreo(String token, String rutEmisor, String trackId) throws Exception
	{
		return soap(server + "/DTEWS/services/wsDTECorreo", "reenvioCorreo", "Token", token, "RutEmpresa", rutEmisor.split("-")[0], "DvEmpresa", rutEmisor.split("-")[1], "TrackId", trackId);
	}

	/**
	 * yyyy-MM-dd as ddMMyyyy.
	 */
	static String fecha(String f)
	{
		return f.substring(8, 10) + f.substring(5, 7) + f.substring(0, 4);
	}

	/**
	 * Calls a SOAP operation with the given name/value pairs and returns the text of its reply
	 * (the XML that the service sends inside the SOAP body), or null.
	 */
	String soap(String url, String metodo, String... params) throws Exception
	{
		StringBuilder sb = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + metodo + ">");
		for(int i = 0; i < params.length; i += 2)
			sb.append("<" + params[i] + ">" + params[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + params[i] + ">");
		sb.append("</" + metodo + "></soapenv:Body></soapenv:Envelope>");
		String resp = http(url, null, "text/xml; charset=UTF-8", sb.toString().getBytes("UTF-8"));
		if(resp == null)
			return null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(resp))).getElementsByTagNameNS("*", "Body").item(0).getTextContent().trim();
	}

	/**
	 * GET (body null) or POST with cookie TOKEN when given; the reply text, or null when the
	 * server answers with an error status.
	 */
	String http(String url, String token, String contentType, byte[] body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		if(token != null)
			con.setRequestProperty("Cookie", "TOKEN=" + token);
		if(body != null)
		{
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body);
			}
		}
		status = con.getResponseCode();
		if(status >= 300)
		{
			logger.error(url + ": HTTP " + status);
			return null;
		}
		ByteArrayOutputStream resp = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream())
		{
			in.transferTo(resp);
		}
		return resp.toString("UTF-8");
	}
}
