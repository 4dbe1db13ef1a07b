// Stand-in for the SQL Server JDBC driver: opens H2 in MSSQLServer mode for URLs jdbc:tsql:h2:...
// and runs "<insert> SELECT @@IDENTITY" as the insert with generated keys.
package stubs.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TsqlDriver implements Driver
{
	static final String PREFIX = "jdbc:tsql:";
	static final Pattern IDENTITY = Pattern.compile("(?is)(.*?)\\s*SELECT\\s+@@IDENTITY\\s*;?\\s*");

	static
	{
		try
		{
			DriverManager.registerDriver(new TsqlDriver());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if(!acceptsURL(url))
			return null;
		Connection h2 = new org.h2.Driver().connect("jdbc:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer", info);
		return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
			if(method.getName().equals("prepareStatement") && args.length == 1)
			{
				Matcher m = IDENTITY.matcher((String)args[0]);
				// The trailing SELECT @@IDENTITY is never sent. The keys come from H2's generated
				// keys for this insert, whereas on SQL Server @@IDENTITY can report an identity
				// made by a trigger.
				if(m.matches())
					return insertReturningKeys(h2.prepareStatement(m.group(1), Statement.RETURN_GENERATED_KEYS));
			}
			return call(h2, method, args);
		});
	}

	/**
	 * executeQuery runs the insert and answers its generated keys.
	 */
	static PreparedStatement insertReturningKeys(PreparedStatement ps)
	{
		return (PreparedStatement)Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
			if(method.getName().equals("executeQuery") && args == null)
			{
				ps.executeUpdate();
				return ps.getGeneratedKeys();
			}
			return call(ps, method, args);
		});
	}

	static Object call(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch(InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger()
	{
		return Logger.getLogger("stubs.sqlserver");
	}
}
