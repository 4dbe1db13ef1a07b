/*
 * Formats the current local time, both as a readable timestamp and as digits only.
 */
package cl.random.dte.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Now
{
	public String getCurrentDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getNumber()
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
