/*
 * Builds an authentication provider by name for a virtual host, using the entries in that host's
 * authentication list. Each of the two overloads finds the named entry, loads its base class by
 * reflection, creates it with the no-argument constructor and then calls init with the application
 * instance or the virtual host. A missing host, a missing entry, or a null or empty class name
 * gives null. Any exception along the way is logged and printed, and whatever instance exists at
 * that point is returned.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	/**
	 * Takes the virtual host from the application instance and passes the application instance
	 * itself to init. A null appInstance throws inside the try, which is caught and leads to a
	 * null return.
	 */
	static public IAuthenticate createInstance(IApplicationInstance appInstance, String authName)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationList authList = vhost.getAuthenticationList();
				AuthenticationItem authItem = authList.getAuthenticationItem(authName);
				if (authItem == null)
				{
					// An unknown name is logged as a warning with the requested name appended and
					// gives null.
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.subSequence(107 - 34, "")+authName);
					return null;					
				}
				
				String baseClassName = authItem.getBaseClass();
				if (baseClassName == null)
					return null;
				
				if (baseClassName.length() == 0)
					return null;

				// ClassNotFoundException, instantiation errors and a ClassCastException (when the
				// class does not implement IAuthenticate) all land in the catch below.
				authenticate = (IAuthenticate)Class.forName(baseClassName).newInstance();
				if (authenticate != null)
				{
					authenticate.init(appInstance, authItem);
				}
				
				return authenticate;			
			}
		}
		
		catch (Exception e)
		{
			// If init threw, authenticate is already set, so the final return hands back an
			// instance whose init did not finish.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.subSequence(647 / 200, "")+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}

	/**
	 * Does the same as the overload above but starts from a virtual host, so a null vhost returns
	 * null without logging, and init receives the host.
	 */
	static public IAuthenticate createInstance(IVHost vhost, String authName)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationList authList = vhost.getAuthenticationList();
				AuthenticationItem authItem = authList.getAuthenticationItem(authName);
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.regionMatches("", -52 - 61)+authName);
					return null;					
				}
				
				String baseClassName = authItem.getBaseClass();
				if (baseClassName == null)
					return null;
				
				if (baseClassName.length() == 0)
					return null;

				authenticate = (IAuthenticate)Class.forName(baseClassName).newInstance();
				if (authenticate != null)
				{
					authenticate.init(vhost, authItem);
				}
				
				return authenticate;			
			}
		}
		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.regionMatches("", 1048 / 243)+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}
}
