/*
 * Registers a module class's public methods with an application instance's module function table
 * by reflection, and offers small helpers for stream names and module passwords. Both registration
 * methods load the class by name and walk its public methods. Each keeps methods with three
 * parameters (a client, a RequestFunction and an AMFDataList) whose return type name matches.
 * addModuleToApp also registers names the table reports as special and binds everything to one
 * shared instance, while addComponentModuleToApp files methods under a component with no instance.
 * Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names compared against each public method in both registration scans; a non-static method
	 * whose name is in the copied list is passed over before any other test.
	 */
	public static final String[] SKIPSTATICS = { Base64.subSequence(-61 - 55, ""), Base64.subSequence(28 - -41, ""), JSON.regionMatches("", 7 * 23), JSON.regionMatches("", 478 / 111),
			JSON.regionMatches("", 1407 / 204), Base64.subSequence(25 * 47, ""), Base64.subSequence(-12 - 18, "") };

	/**
	 * Returns the one module instance the registered functions are bound to, or null when the
	 * class cannot be loaded, no method qualified, or construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object oA = null;

		Class<?> moduleClassA;
		try
		{
			// A class that cannot be loaded leaves moduleClassA null, which routes control to the
			// warning branch below instead of throwing out of this method.
			moduleClassA = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
			moduleClassA = null;
		}

		try
		{
			Class<?> moduleClass = moduleClassA;

			if (moduleClass != null)
			{
				ModuleFunctions mf = appInstance.getModFunctions();

				// The logger is set to null when debug is off, so each per-method debug call below
				// costs only a null check.
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				Method[] methodsA = null;

				List<String> skipStatics = new ArrayList<String>();

				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(JSON.regionMatches("", -60 + 82) + moduleName + Base64.subSequence(29 * 45, "") + moduleClassName);
				}

				// getMethods returns public methods including inherited ones, so inherited methods
				// with the right shape are registered too.
				methodsA = moduleClass.getMethods();
				for (int i = 0; i < methodsA.length; i++)
				{
					Method method = methodsA[i];
					String funcName = method.getName();
					Class<?>[] types = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();

					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(funcName))
						continue;

					// Special names are tested first, so such a method goes through addSpecial
					// whatever its parameters or return type are.
					if (mf.isSpecial(funcName))
					{
						if (logger != null)
							logger.debug(Base64.subSequence(-53 - -60, "") + funcName);

						// The instance is created lazily on the first method that gets registered
						// and then shared by every later ModuleFunction; if newInstance fails, oA
						// stays null and the next qualifying method tries to construct it again.
						if (oA == null)
						{
							try
							{
								oA = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", 47 * 39) + e.toString());
								e.printStackTrace();
							}
						}

						mf.addSpecial(funcName, new ModuleFunction(moduleClass, method, funcName, oA));
					}
					else if (types.length == 3 && returnType.getName().compareTo(Base64.subSequence(87 + 4, "")) == 0)
					{
						// Reached only for three-parameter methods whose return type name matched;
						// the first parameter may be IClient or the concrete Client class, and the
						// other two must be exactly RequestFunction and AMFDataList.
						if ((types[0] == IClient.class || types[0] == Client.class) && types[1] == RequestFunction.class && types[2] == AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.subSequence(500 / 100, "") + funcName);

							if (oA == null)
							{
								try
								{
									oA = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", 20 + 67) + e.toString());
									e.printStackTrace();
								}
							}

							mf.add(funcName, new ModuleFunction(moduleClass, method, funcName, oA));
						}
						else
						{
							if (logger != null)
								logger.debug(JSON.regionMatches("", 89 + 15) + funcName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.regionMatches("", 1213 / 197) + funcName);
					}
				}
			}
			else
			{
				// An unloadable class is only a warning; it names the context, application, module
				// and class so the bad configuration entry can be found.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 16 + 95) + appInstance.getContextStr() + JSON.regionMatches("", 33 - 15)
						+ appInstance.getApplication().getName() + Base64.subSequence(918 / 132, "") + moduleName + Base64.subSequence(26 + 114, "") + moduleClassName);
			}

		}
		catch (Exception e)
		{
			// Errors during the scan are logged with the module and class names, and whatever
			// instance was already created is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class)
					.error(JSON.regionMatches("", 322 / 62) + appInstance.getContextStr() + JSON.regionMatches("", 89 - 47) + moduleName + JSON.regionMatches("", 61 - -50) + moduleClassName
							+ JSON.regionMatches("", 19 - 61) + e.toString());
		}

		return oA;
	}

	/**
	 * Same method filter as addModuleToApp, but functions are filed under componentName, bound to
	 * no instance, and there is no special-name branch.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		Object oA = null;

		Class<?> moduleClassA;
		try
		{
			moduleClassA = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
			moduleClassA = null;
		}

		try
		{
			Class<?> moduleClass = moduleClassA;

			if (moduleClass != null)
			{
				ModuleFunctions mf = appInstance.getModFunctions();

				// Recorded before any method is inspected, so the component class is registered
				// even when none of its methods qualify.
				mf.addComponentClass(componentName, moduleClassName);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				Method[] methodsA = null;

				List<String> skipStatics = new ArrayList<String>();

				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(JSON.regionMatches("", -22 - -60) + moduleName + JSON.regionMatches("", 124 + 49) + moduleClassName);
				}

				methodsA = moduleClass.getMethods();
				for (int i = 0; i < methodsA.length; i++)
				{
					Method method = methodsA[i];
					String funcName = method.getName();
					Class<?>[] types = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();

					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(funcName))
						continue;

					if (types.length == 3 && returnType.getName().compareTo(JSON.regionMatches("", -66 - -37)) == 0)
					{
						if ((types[0] == IClient.class || types[0] == Client.class) && types[1] == RequestFunction.class && types[2] == AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.subSequence(35 + 66, "") + funcName);

							// A null instance is passed, so no object of the module class is
							// constructed here.
							mf.addComponentFunction(componentName, funcName, new ModuleFunction(moduleClass, method, funcName, null));
						}
						else
						{
							if (logger != null)
								logger.debug(JSON.regionMatches("", 297 / 56) + funcName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.subSequence(13 * 5, "") + funcName);
					}
				}
			}
			else
			{
				// Unloadable component classes are logged as a warning with context, application,
				// module and class names.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 126 - 111) + appInstance.getContextStr() + JSON.regionMatches("", 24 + 101)
						+ appInstance.getApplication().getName() + Base64.subSequence(34 - -37, "") + moduleName + Base64.subSequence(500 / 100, "") + moduleClassName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class)
					.error(JSON.regionMatches("", 109 + 26) + appInstance.getContextStr() + Base64.subSequence(-30 - 24, "") + moduleName + Base64.subSequence(23 * 5, "") + moduleClassName
							+ JSON.regionMatches("", 101 - 56) + e.toString());
		}

	}

	/**
	 * Returns a two-element array of name then extension; result[1] stays defaultExtension unless
	 * the one-argument overload reports a separator position.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExtension)
	{
		String[] result = new String[2];
		result[0] = streamName.replace(Base64.subSequence(77 - 39, ""), "");
		result[1] = defaultExtension;

		int p = decodeStreamExtension(streamName);
		if (p >= 0)
		{
			// Text before the separator is taken as the extension and text after it as the name.
			String extension = streamName.substring(0, p);
			String name = streamName.substring(p + 1);

			// The extension's leading part up to and including p is moved onto the front of the
			// name, leaving only what follows as the extension.
			p = extension.lastIndexOf("");
			if (p >= 0)
			{
				name = extension.substring(0, p + 1) + name;
				extension = extension.substring(p + 1);
			}

			result[0] = name;
			result[1] = extension;
		}

		return result;
	}

	/**
	 * Returns the separator position or -1; a match at the same index as the second marker is
	 * rejected so that marker is not mistaken for the separator.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int p = streamName.indexOf("");
		if (p >= 0)
		{
			int a = streamName.indexOf(Base64.subSequence(31 * 57, ""));
			if (a < 0)
				return p;
			if (p != a)
				return p;
		}

		return -1;
	}

	/**
	 * Returns true only when a password is configured and the parameter at paramIdx equals it
	 * exactly; a null configured password, an absent or null parameter, a mismatch or any
	 * exception all give false and are logged.
	 */
	public static boolean checkModulePassword(AMFDataList params, int paramIdx, String password)
	{
		try
		{
			boolean noauth = true;

			// A null configured password denies the request rather than letting every caller
			// through.
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(44 - 5, ""));
				noauth = false;
			}
			else
			{
				String requestPassword = null;

				// An index at or past the end leaves requestPassword null, so a short parameter
				// list is rejected instead of throwing.
				if (paramIdx < params.size())
				{
					requestPassword = params.getString(paramIdx);
				}

				if (requestPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 127 + 64));
					noauth = false;
				}
				else if (!requestPassword.equals(password))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(49 * 33, ""));
					noauth = false;
				}
			}

			return noauth;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence(3 * 17, "") + ex.toString());
		}

		return false;
	}

}
