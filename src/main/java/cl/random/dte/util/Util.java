package cl.random.dte.util;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of the running company folder and the plain text XML helpers the programs use.
 */
public class Util
{
	static Logger logger = Logger.getLogger(Util.class.getName());

	/**
	 * Reads <random_conf>/dte.properties on every call. Returns null for a missing key or file.
	 */
	public static String getParamConfig(String key)
	{
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(Config.random_conf + "/dte.properties"))
		{
			properties.load(in);
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
			return null;
		}
		return properties.getProperty(key);
	}

	public static String get(String xml, String tag)
	{
		return xml_get(xml, tag, 0);
	}

	public static String xml_get(String xml, String tag)
	{
		return xml_get(xml, tag, 0);
	}

	/**
	 * Text of the i-th (zero-based) <tag> or <tag ...> element, or null when there is none.
	 */
	public static String xml_get(String xml, String tag, int i)
	{
		int inicio = find(xml, "<" + tag, i);
		if(inicio < 0)
			return null;
		int cierre = xml.indexOf(">", inicio);
		if(xml.charAt(cierre - 1) == '/')
			return "";
		int fin = xml.indexOf("</" + tag + ">", cierre);
		return fin < 0 ? null : xml.substring(cierre + 1, fin);
	}

	public static int xml_getTotal(String xml, String tag)
	{
		int total = 0;
		while(find(xml, "<" + tag, total) >= 0)
			total++;
		return total;
	}

	/**
	 * Position of the n-th open tag, followed by '>', '/' or white space so that a longer name
	 * with the same start does not count.
	 */
	static int find(String xml, String open, int n)
	{
		if(xml == null)
			return -1;
		int pos = -1;
		for(int k = 0; k <= n; k++)
		{
			do
			{
				pos = xml.indexOf(open, pos + 1);
			}
			while(pos >= 0 && pos + open.length() < xml.length() && "> \t\r\n/".indexOf(xml.charAt(pos + open.length())) < 0);
			if(pos < 0)
				return -1;
		}
		return pos;
	}

	/**
	 * The first span from ini through fin, both included, or null.
	 */
	public static String getXml(String xml, String ini, String fin)
	{
		if(xml == null)
			return null;
		int inicio = xml.indexOf(ini);
		int fi = inicio < 0 ? -1 : xml.indexOf(fin, inicio);
		return fi < 0 ? null : xml.substring(inicio, fi + fin.length());
	}

	public static String setXml(String xml, String ini, String fin, String nuevo)
	{
		return setXml(xml, ini, fin, nuevo, 0);
	}

	/**
	 * Replaces the n-th (zero-based) span from ini through fin with nuevo. Without it the xml is
	 * returned as it is.
	 */
	public static String setXml(String xml, String ini, String fin, String nuevo, int n)
	{
		int inicio = -1;
		for(int k = 0; k <= n; k++)
		{
			inicio = xml.indexOf(ini, inicio + 1);
			if(inicio < 0)
				return xml;
		}
		int fi = xml.indexOf(fin, inicio);
		if(fi < 0)
			return xml;
		return xml.substring(0, inicio) + nuevo + xml.substring(fi + fin.length());
	}

	/**
	 * Drops the &#13; entities that the XML signature writes into its base64 values.
	 */
	public static String replace(String s)
	{
		return s.replace("&#13;", "");
	}

	/**
	 * Boleta envios uploaded from yesterday on are still polled for their state.
	 */
	public static String getFechaMinEstadoBoletas()
	{
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
	}
}
