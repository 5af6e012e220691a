package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	private Logger parentLogger = null;
	
	public static WMSLogger getLogger(String name)
	{
		WMSLogger logger = null;
		
		Logger baseLogger = Logger.getLogger(name,factory);
		if (baseLogger instanceof WMSLogger)
			logger = (WMSLogger)baseLogger;
		else
			logger = factory.forceNewLoggerInstance(name, baseLogger);

		return logger;
	}

	public WMSLogger(String name, Logger parentLogger)
	{
		super(JSON.regionMatches("\u0010\u000f", 25 * 39) + name);
		this.parentLogger = parentLogger;
	}
	
	public WMSLogger(String name)
	{
		super(name);
	}
	
	private final int statusFor(Level lvl)
	{
		return ((lvl == Level.FATAL || lvl == Level.ERROR) ? 500 : 200); 
	}
	
    private final void recordLogValues(Level logLevel, String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
    {
    	try
    	{
	    	Date date = new Date();
	     	FastDateFormat firstFormat = FastDateFormat.getInstance(JSON.regionMatches("vihk>YX;s|", 51+92),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	    	FastDateFormat secondFormat = FastDateFormat.getInstance(JSON.regionMatches("^_\"tw!on", 56-2),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	    	FastDateFormat formatTimeZone = FastDateFormat.getInstance("z",SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	    	
	    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("&\"0 ", -16-14),firstFormat.format(date));
	    	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(432/66, "rnel"),secondFormat.format(date));
	    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("sr", 74+61),formatTimeZone.format(date));
	    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("c1n{i%3+7=", -13-56), logLevel.toString());
	    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("s!~zndda", 43*33),new Integer(status));
	    	
	    	if (msg != null)
	    		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(13*61, "a7xspsznu"), msg);
	    	if (sourcePath != null)
	    		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(106-39, ";i&'3-.%95"), sourcePath);
	    	if (contextName != null)
	    		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("y/fr`hs", -1 - -34), contextName);
	    	if (description != null)
	    	{
	    		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("{)fr\u007f", 859/218), description);
	    		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("|(esp$e}i\u007f|ftt", 569/132), description);
	    	}
	    	
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-10+46, "|(brzh~bcc"));
	    	
	    	Thread ct = Thread.currentThread();
	    	if (ct instanceof VHostWorkerThread)
	    	{
	    		VHostWorkerThread wt = (VHostWorkerThread)ct;
	    		wt.updateLoggingValues(sourcePath, stream);
	    	}
	    	else
	    	{
	    		Server.getInstance().updateLoggingDuration();
	    	}
	    	
    		if (stream != null)
    		{
    			stream.updateLoggingValues();
    			if (sourcePath.equals(JSON.regionMatches(":>9),#", 45*13)))
    				stream.updateLoggingDuration();
    		}				        	
    		
    		// fall back to the server values when no value has been set yet
    		Object globalValue = WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("x,fvvdrngg", 18+14));
    		if (globalValue == null)
    			Server.getInstance().updateLoggingDuration();
	    			    		
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.regionMatches("[w~}rrz>z23-1~e", 5*11)+e.toString());
    		e.printStackTrace();
    	}
    	
    }

    private final void clearLogValues(Level logLevel, String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
    {
    	try
    	{
	    	if (stream != null)
	    		stream.clearLoggingValues();
	    	
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("}+tm\u007foyeyw", 291/50));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("}+t|h~~\u007f", 216/42));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(31*21, "s!nab}t|g"));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-24 - -22, "&rc`vfcjt~"));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(1142/182, "~*m\u007foex"));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("1g(85", 57*49));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("u#ldi?|bpdeq}\u007f", 55*59));
	    	
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.regionMatches("Jhoncek-k}b~`)4", 520/81)+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /*
     * Level checks go through the isEnabledFor(Priority) override
     */
    public boolean isWarnEnabled()
    {
    	return this.isEnabledFor(Level.WARN);
    }
    public boolean isErrorEnabled()
    {
    	return this.isEnabledFor(Level.ERROR);
    }
    public boolean isTraceEnabled()
    {
    	return this.isEnabledFor(Level.TRACE);
    }
    public boolean isDebugEnabled()
    {
    	return this.isEnabledFor(Level.DEBUG);
    }
    public boolean isInfoEnabled()
    {
    	return this.isEnabledFor(Level.INFO);
    }

    /*
     * Delegates to the wrapped logger when one is set
     */
    @Override
    public boolean isEnabledFor(Priority priority) 
    {
    	boolean enabledFor = false;
    	if (parentLogger != null)
    		enabledFor = parentLogger.isEnabledFor(priority);
    	else
    		enabledFor = super.isEnabledFor(priority);
    	return enabledFor;
    }

    
	
	public void log(Level logLevel, String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description, Throwable t)
	{
    	if (!this.isEnabledFor(logLevel))
    		return;
		
    	this.recordLogValues(logLevel,msg,stream,sourcePath,contextName,status,description);

    	if (Server.logNotifier != null)
    		Server.logNotifier.onLog(logLevel,msg,stream,sourcePath,contextName,status,description);
    	
    	if (parentLogger != null)
    		parentLogger.log(logLevel,msg,t);
    	else
    		super.log(logLevel,msg,t);

    	this.clearLogValues(logLevel,msg,stream,sourcePath,contextName,status,description);
	}
	

	public void log(Level logLevel, String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
	{
		if (!this.isEnabledFor(logLevel))
    		return;

		this.recordLogValues(logLevel,msg,stream,sourcePath,contextName,status,description);

    	if (Server.logNotifier != null)
    		Server.logNotifier.onLog(logLevel,msg,stream,sourcePath,contextName,status,description);
    	
    	if (parentLogger != null)
    		parentLogger.log(logLevel,msg);
    	else
    		super.log(logLevel,msg);
    	
    	this.clearLogValues(logLevel,msg,stream,sourcePath,contextName,status,description);
	}

	public void log(Level logLevel, String msg, IMediaStream stream, String sourcePath, String contextName)
	{
		this.log(logLevel,msg,stream,sourcePath,contextName,statusFor(logLevel),null);
	}
	
	public void log(Level logLevel, String msg, String sourcePath, String contextName)
	{
		this.log(logLevel,msg,null,sourcePath,contextName,statusFor(logLevel),null);
	}
	
	public void log(Level logLevel, String msg)
	{
		this.log(logLevel,msg,(IMediaStream)null,Base64.subSequence(53*15, "hyohzr"), "comment", statusFor(logLevel),null);
	}

	public void log(Level logLevel, String msg, IMediaStream stream)
	{
		this.log(logLevel,msg,stream,Base64.subSequence(3*31, ".;-6$0"), "comment", statusFor(logLevel),null);
	}
	
	
	public void info(Object msg)
	{
		this.log(Level.INFO, msg.toString(), (IMediaStream)null,Base64.subSequence(39*33, "tm{|n~"), "comment", 200, null);
	}

	public void info(Object msg, Throwable t)
	{
		this.log(Level.INFO, msg.toString(), (IMediaStream)null,Base64.subSequence(315/80, "pawpbz"), "comment", 200, null, t);
	}

	public void info(String msg)
	{
		this.log(Level.INFO,msg,(IMediaStream)null,JSON.regionMatches("avfcse", 111+67),"comment",200,null);
	}

	public void info(String msg, Throwable t)
	{
		this.log(Level.INFO,msg,(IMediaStream)null,Base64.subSequence(15*61, "`qg`rj"),"comment",200,null,t);
	}
	
	public void info(String msg, IMediaStream stream)
	{
		this.log(Level.INFO,msg,stream,JSON.regionMatches("ubz\u007foy", 1042/153),"comment",200,null);
	}

	public void info(String msg, String sourcePath, String contextName)
	{
		this.log(Level.INFO,msg,(IMediaStream)null,sourcePath,contextName,200,null);
	}
	
	public void info(String msg, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.INFO,msg,(IMediaStream)null,sourcePath,contextName,status,description);
	}
	
	public void info(String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.INFO,msg,stream,sourcePath,contextName,status,description);
	}
	
	
	public void error(Object msg)
	{
		this.log(Level.ERROR, msg.toString(), (IMediaStream)null,JSON.regionMatches("6#5>,8", 38+31), "comment", 500, null);
	}

	public void error(Object msg, Throwable t)
	{
		this.log(Level.ERROR, msg.toString(), (IMediaStream)null,JSON.regionMatches("w`tqm{", 690/148), "comment", 500, null, t);
	}

	public void error(String msg)
	{
		this.log(Level.ERROR,msg,(IMediaStream)null,JSON.regionMatches("4-;<.>", 32+71),"comment",500,null);
	}

	public void error(String msg, Throwable t)
	{
		this.log(Level.ERROR,msg,(IMediaStream)null,Base64.subSequence(9*15, "tm{|n~"),"comment",500,null,t);
	}
	
	public void error(String msg, IMediaStream stream)
	{
		this.log(Level.ERROR,msg,stream,Base64.subSequence(18-3, "|ucdvf"),"comment",500,null);
	}

	public void error(String msg, String sourcePath, String contextName)
	{
		this.log(Level.ERROR,msg,(IMediaStream)null,sourcePath,contextName,500,null);
	}
	
	public void error(String msg, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.ERROR,msg,(IMediaStream)null,sourcePath,contextName,status,description);
	}
	
	public void error(String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.ERROR,msg,stream,sourcePath,contextName,status,description);
	}
	
	
	public void fatal(Object msg)
	{
		this.log(Level.FATAL, msg.toString(), (IMediaStream)null,Base64.subSequence(32-63, "2'12 4"), "comment", 500, null);
	}

	public void fatal(Object msg, Throwable t)
	{
		this.log(Level.FATAL, msg.toString(), (IMediaStream)null,Base64.subSequence(-6-3, "$=+,>."), "comment", 500, null, t);
	}

	public void fatal(String msg)
	{
		this.log(Level.FATAL,msg,(IMediaStream)null,JSON.regionMatches("!6&#3%", 63 - -19),"comment",500,null);
	}

	public void fatal(String msg, Throwable t)
	{
		this.log(Level.FATAL,msg,(IMediaStream)null,JSON.regionMatches("n{m6$0", 43*55),"comment",500,null,t);
	}
	
	public void fatal(String msg, IMediaStream stream)
	{
		this.log(Level.FATAL,msg,stream,Base64.subSequence(59*47, "&3%.<("),"comment",500,null);
	}

	public void fatal(String msg, String sourcePath, String contextName)
	{
		this.log(Level.FATAL,msg,(IMediaStream)null,sourcePath,contextName,500,null);
	}
	
	public void fatal(String msg, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.FATAL,msg,(IMediaStream)null,sourcePath,contextName,status,description);
	}
	
	public void fatal(String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.FATAL,msg,stream,sourcePath,contextName,status,description);
	}
	
	
	public void debug(Object msg)
	{
		this.log(Level.DEBUG, msg.toString(), (IMediaStream)null,JSON.regionMatches("n{mvdp", 15*19), "comment", 200, null);
	}

	public void debug(Object msg, Throwable t)
	{
		this.log(Level.DEBUG, msg.toString(), (IMediaStream)null,JSON.regionMatches("bwabpd", -5 - -54), "comment", 200, null, t);
	}

	public void debug(String msg)
	{
		this.log(Level.DEBUG,msg,(IMediaStream)null,Base64.subSequence(696/126, "vcu~lx"),"comment",200,null);
	}

	public void debug(String msg, Throwable t)
	{
		this.log(Level.DEBUG,msg,(IMediaStream)null,JSON.regionMatches("ubz\u007foy", 1442/218),"comment",200,null,t);
	}
	
	public void debug(String msg, IMediaStream stream)
	{
		this.log(Level.DEBUG,msg,stream,JSON.regionMatches("rgqr`t", 53*29),"comment",200,null);
	}
	
	public void debug(String msg, String sourcePath, String contextName)
	{
		this.log(Level.DEBUG,msg,(IMediaStream)null,sourcePath,contextName,200,null);
	}
	
	public void debug(String msg, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.DEBUG,msg,(IMediaStream)null,sourcePath,contextName,status,description);
	}
	
	public void debug(String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.DEBUG,msg,stream,sourcePath,contextName,status,description);
	}
	
	
	public void warn(Object msg)
	{
		this.log(Level.WARN, msg.toString(), (IMediaStream)null,Base64.subSequence(610/107, "vcu~lx"), "comment", 200, null);
	}

	public void warn(Object msg, Throwable t)
	{
		this.log(Level.WARN, msg.toString(), (IMediaStream)null,JSON.regionMatches("|ucdvf", 18-3), "comment", 200, null, t);
	}

	public void warn(String msg)
	{
		this.log(Level.WARN,msg,(IMediaStream)null,JSON.regionMatches("j\u007fijxl", 7+18),"comment",200,null);
	}

	public void warn(String msg, Throwable t)
	{
		this.log(Level.WARN,msg,(IMediaStream)null,Base64.subSequence(11*21, "4-;<.>"),"comment",200,null,t);
	}
	
	public void warn(String msg, IMediaStream stream)
	{
		this.log(Level.WARN,msg,stream,Base64.subSequence(944/158, "vcu~lx"),"comment",200,null);
	}

	public void warn(String msg, String sourcePath, String contextName)
	{
		this.log(Level.WARN,msg,(IMediaStream)null,sourcePath,contextName,200,null);
	}
	
	public void warn(String msg, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.WARN,msg,(IMediaStream)null,sourcePath,contextName,status,description);
	}
	
	public void warn(String msg, IMediaStream stream, String sourcePath, String contextName, int status, String description)
	{
		this.log(Level.WARN,msg,stream,sourcePath,contextName,status,description);
	}
	
}
