/*
 * Reads Asterisk manager login, call-origination and call-recording settings from a properties
 * file into static fields, and serves them through static getters. Call initialize once with the
 * base directory before reading values; until then the getters return null or the field defaults.
 * If getProperties cannot read the file it returns null, and initialize then fails on that null
 * and returns false. Only the outbound channel and cache size can be changed afterwards, through
 * setters.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ConfManager
{
	private static String serverConfFile = "";
	
	private static String servername = null;

	private static String username = null;

	private static String passwd = null;

	private static String outgoingcallcontext = null;
	
	private static String outboundcallchannel = "SIP";

	private static boolean isCallRecording = false;

	private static String callRecordingDomain = "";

	private static String callRecordingFolderStructure = "";

	private static String callRecordingFileStruture = "";

	private static String callRecordingFormat = "wav";

	private static boolean developement = false;
	
	private static int lruCacheSize = 100;

	public static boolean initialize(String confpath)
	{
		// For a base path "/opt/app" this resolves to "/opt/app/conf/asterisk.properties" on a
		// system whose separator is "/".
		serverConfFile = confpath + File.separator + "conf" + File.separator + "asterisk.properties";
		try
		{
			Properties serverConf = getProperties(serverConfFile);
			servername = serverConf.getProperty("asterisk.server");
			username = serverConf.getProperty("asterisk.manager.username");
			passwd = serverConf.getProperty("asterisk.manager.password");
			// Keys read without a default become null when absent, replacing any earlier value.
			outgoingcallcontext = serverConf.getProperty("outgoingcallcontext");
			// An absent key keeps the current value, at first "SIP"; the same holds for the
			// file format's "wav".
			outboundcallchannel = serverConf.getProperty("outboundcallchannel", outboundcallchannel);
			// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
			// misspelled value turns recording off.
			isCallRecording = Boolean.valueOf(serverConf.getProperty("callrecording"));
			callRecordingDomain = serverConf.getProperty("callrecording.domainname");
			callRecordingFolderStructure = serverConf.getProperty("callrecording.folderstructure");
			callRecordingFileStruture = serverConf.getProperty("callrecording.filenameformat");
			callRecordingFormat = serverConf.getProperty("callrecording.fileformat", callRecordingFormat);
			developement = Boolean.valueOf(serverConf.getProperty("developement"));
			
			// A non-numeric value throws NumberFormatException, so initialize returns false while
			// the fields set above keep their new values. For example, 250 stays 250, 40 becomes
			// 100, and an absent key keeps the current size.
			lruCacheSize = (serverConf.getProperty("asterisk.calls.maxcallspermin")==null?lruCacheSize:Integer.valueOf(serverConf.getProperty("asterisk.calls.maxcallspermin")));
			// the cache never holds fewer than 100 entries
			lruCacheSize = lruCacheSize<= 100 ?100:lruCacheSize;
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			return false;
		}
		return true;
	}

	public static Properties getProperties(String propsFile)
	{
		try (FileInputStream in = new FileInputStream(propsFile))
		{
			Properties props = new Properties();
			props.load(in);
			return props;
		}
		catch (Exception exp)
		{
			System.out.println("Unable to load conf file " + propsFile);
			exp.printStackTrace();
		}
		// Reached only after a read or parse failure, so callers must check for null.
		return null;
	}

	public static String getServerName()
	{
		return servername;
	}

	public static String getManagerUserName()
	{
		return username;
	}

	public static String getManagerPasswd()
	{
		return passwd;
	}

	public static String getOutGoingCallContext()
	{
		return outgoingcallcontext;
	}

	public static boolean isCallRecordingEnabled()
	{
		return isCallRecording;
	}

	public static String getCallRecordingDomain()
	{
		return callRecordingDomain;
	}

	public static String getCallRecordingFolderStructure()
	{
		return callRecordingFolderStructure;
	}

	public static String getCallRecordingFileStruture()
	{
		return callRecordingFileStruture;
	}

	public static String getCallRecordingFormat()
	{
		return callRecordingFormat;
	}

	public static boolean isDevelopement()
	{
		return developement;
	}

	public static String getOutboundcallchannel() {
		return outboundcallchannel;
	}

	public static void setOutboundcallchannel(String outboundcallchannel) {
		ConfManager.outboundcallchannel = outboundcallchannel;
	}

	public static int getLRUCacheSize() {
		return lruCacheSize;
	}

	/**
	 * Unlike initialize, this stores the value as given, without the minimum of 100.
	 */
	public static void setLRUCacheSize(int lruCacheSize) {
		ConfManager.lruCacheSize = lruCacheSize;
	}
}
