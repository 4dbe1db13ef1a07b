/*
 * Holds the process-wide settings folder and company name set by init, and derives the log setup,
 * the company folder and a per-company lock file from them. The keystore helpers read the company
 * keystore from the database, pick its first key entry and give the certificate's subject and
 * expiry. getCert throws IllegalStateException when no certificate is available. init must run
 * before the folder, log and lock helpers, since they read random_conf and empresa.
 */
package cl.random.dte.util;

import cl.random.dte.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * The settings folder and the company that every other class works for.
 */
public class Config
{
	public static String empresa;
	public static String random_conf;
	/**
	 * Locks taken by this process, keyed by the absolute path of the lock file; keeping them here
	 * keeps each FileLock reachable for the life of the process.
	 */
	static Hashtable<String, FileLock> locks = new Hashtable<String, FileLock>();

	public static void init(String conf, String empresa)
	{
		random_conf = conf;
		Config.empresa = empresa;
		configureLog();
	}

	/**
	 * log4j from <conf>/log4j.properties, else the console. Resets first, so calling it on every
	 * pass adds no appender twice.
	 */
	public static void configureLog()
	{
		LogManager.resetConfiguration();
		File file = new File(random_conf, "log4j.properties");
		if(file.exists())
			PropertyConfigurator.configure(file.getPath());
		else
			BasicConfigurator.configure();
	}

	public static String getRandomConfEmpresa()
	{
		return random_conf + "/" + empresa;
	}

	/**
	 * Takes <conf>/<empresa>.lock for the life of the process. False when another process holds
	 * it.
	 */
	public static boolean lock()
	{
		File file = new File(random_conf, empresa + ".lock");
		// A repeat call for the same company in the same process returns true at once; tryLock on
		// a region this JVM already holds would throw OverlappingFileLockException.
		if(locks.containsKey(file.getAbsolutePath()))
			return true;
		try
		{
			// tryLock does not wait: it gives null when another process holds the lock, and the
			// channel is left open, since closing it would release the lock.
			FileLock lock = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock();
			if(lock == null)
				return false;
			locks.put(file.getAbsolutePath(), lock);
			return true;
		}
		catch(Exception e)
		{
			// Any failure, such as a folder that cannot be written, counts as not locked.
			return false;
		}
	}

	public static String getInstanciaConf()
	{
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	/**
	 * The alias of the company's key in the keystore, or null.
	 */
	public static String getAlias(KeyStore ks) throws Exception
	{
		for(Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
		{
			String alias = aliases.nextElement();
			// Only entries holding a private key count; trusted certificate entries are skipped,
			// and the first key entry in enumeration order wins.
			if(ks.isKeyEntry(alias))
				return alias;
		}
		return null;
	}

	static X509Certificate getCert()
	{
		try
		{
			KeyStore ks = Database.getKeystore();
			X509Certificate cert = (X509Certificate)ks.getCertificate(getAlias(ks));
			if(cert != null)
				return cert;
		}
		catch(Exception e)
		{
			// Wraps any keystore or database failure; a missing certificate or alias falls through
			// to the same message below.
			throw new IllegalStateException("Certificado no disponible", e);
		}
		throw new IllegalStateException("Certificado no disponible");
	}

	public static String getSubjectCert()
	{
		return getCert().getSubjectX500Principal().getName();
	}

	public static String getExpiraCert()
	{
		return getExpiraCert("dd-MM-yyyy");
	}

	public static String getExpiraCert(String fmt)
	{
		return new SimpleDateFormat(fmt).format(getCert().getNotAfter());
	}

	public static void savePropertyFile(String file, String value)
	{
		Properties properties = new Properties();
		// The file is written with this single key, so any earlier content is replaced.
		properties.setProperty("cert.expiracion", value);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			properties.store(out, null);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
