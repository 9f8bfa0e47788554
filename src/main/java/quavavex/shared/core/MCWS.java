/*
 * Manages a client connection to a media server's HTTP web service. Connect resolves an access
 * key, either through a lookup service or as a literal IPv4 address. It probes the candidate
 * addresses through the Alive endpoint, checks the server's program name and version, then
 * authenticates to get a token. Later calls go through CallFunctionAdvanced, whose NetworkIO runs
 * a shouldRetry/connect/finishConnect loop that retries, counts failures in a shared error counter
 * and may call FixConnection to probe the addresses again. The state, the chosen
 * ConnectionAddresses and the token are shared by all these paths, and Disconnect resets them
 * together.
 */
package quavavex.shared.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MCWS
{
	/**
	 * Connect moves through these in order. A server that answers puts the state at
	 * VersionMismatch, passing the name and version checks raises it to NotAuthenticated, and
	 * getting a token raises it to Connected.
	 */
	public enum EStates { State_Disconnected, State_VersionMismatch, State_NotAuthenticated, State_Connected }
	private EStates m_State = EStates.State_Disconnected;
	public EStates GetState() { return m_State; }

	static final int ENTER_PASSWORD_REQUEST = 0;
	private static final String TAG = "MCWS";

	/**
	 * Used for local-network checks and by CheckForConnectionErrors, which does nothing while this
	 * is null.
	 */
	private Activity m_Activity = null;
	public void SetActivity(Activity Activity) { m_Activity = Activity; }
	public Activity GetActivity() { return m_Activity; }

	/**
	 * May be null, in which case connection errors are never reported.
	 */
	private Events m_Events;
	public void SetEvents(Events e) { m_Events = e; }
	
	public interface Events
	{
		void MCWS_CloseDueToConnectionError(boolean bShowDialog);
	}

	/**
	 * Holds the last key accepted by Connect, either six letters or an IPv4 address with an
	 * optional port. It also forms the suffix of the setting names that store credentials and
	 * cached lookup replies.
	 */
	private String m_strAccessKey = "";
	public String GetAccessKey() { return m_strAccessKey; }

	/**
	 * Candidate server addresses plus the one that answered. It doubles as the SAX handler that
	 * fills itself from the lookup reply, and endDocument appends to m_aryIp, so each parse needs
	 * a fresh instance.
	 */
	private class ConnectionAddresses extends DefaultHandler implements Cloneable
	{
		//From Access Key Lookup service
		public String [] m_aryIpLocal;		//Does not include port
		public String [] m_aryMac;
		public String m_strIpExternal;		//Does not include port
		
		//Used for connecting
		public ArrayList<String> m_aryIp = new ArrayList<String>();	//Includes port only if m_bIpIncludesPort is set
		public boolean m_bIpIncludesPort = false;
		/**
		 * Port used when the entries carry none; a port element in the lookup reply overrides it.
		 */
		public int m_nPort = 52199;

		//Server that we're actually connected to
		public String m_strIpConnected = "";	//Entry from m_aryIp
		public String m_strUrlConnected = "";	//Includes protocol and trailing slash
		public boolean isConnected() { return Globals.stringIsNotEmpty(m_strIpConnected); }
		public boolean isConnectedToExternal() { return isConnected() && m_strIpConnected.equals(m_strIpExternal); }
		public boolean isConnectedToLocal() { return isLocalAddress(m_strIpConnected); }

		/**
		 * Exact string match against the lookup's local list. It returns false for empty input or
		 * when no local list was parsed, as with a literal IP key, so literal addresses are never
		 * treated as local.
		 */
		public boolean isLocalAddress(String strIp)
		{
			boolean rtn = false;
			if(Globals.stringIsNotEmpty(strIp) && m_aryIpLocal != null)
			{
				for(int z = 0; z < m_aryIpLocal.length; ++z)
				{
					if(m_aryIpLocal[z].equals(strIp))
					{
						rtn = true;
						break;
					}
				}
			}
			return rtn;
		}

		/**
		 * Object.clone is shallow, so the copy shares m_aryIp and the arrays with the original.
		 * FixConnection only reassigns the two connected strings on the copy, which leaves the
		 * original's values unchanged.
		 */
		@Override
		public ConnectionAddresses clone() throws CloneNotSupportedException
		{
			return (ConnectionAddresses)super.clone();
		}
		
		public void resetConnected()
		{
			m_strIpConnected = "";
			m_strUrlConnected = "";
		}
		
		//XML Handling
		public ConnectionAddresses() {}
		private StringBuffer m_ValueBuffer = new StringBuffer();
		public void startDocument() throws SAXException
		{
		}
		
		/**
		 * Runs after the whole reply is parsed, merging local then external addresses into the
		 * connect list. An empty external IP is skipped; an empty localiplist splits into a single
		 * empty entry.
		 */
		public void endDocument() throws SAXException
		{
			if(m_aryIpLocal != null)
			{
				for(int z = 0; z < m_aryIpLocal.length; ++z)
				{
					m_aryIp.add(m_aryIpLocal[z]);
				}
			}
			if(m_strIpExternal != null && m_strIpExternal.length() > 0)
			{
				m_aryIp.add(m_strIpExternal);
			}
		}
		
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
		{
			// Clearing at each start tag means every end tag sees only the text collected since
			// the latest start tag.
			m_ValueBuffer.setLength(0);
		}

		/**
		 * Matches local names ignoring case. A list such as "a,b" splits into ["a","b"], and a
		 * port value replaces the default.
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
			String strValue = m_ValueBuffer.toString();
			
			if(localName.equalsIgnoreCase("localiplist"))
				m_aryIpLocal = strValue.split(",");
			else if(localName.equalsIgnoreCase("ip"))
				m_strIpExternal = strValue;
			else if(localName.equalsIgnoreCase("macaddresslist"))
				m_aryMac = strValue.split(",");
			else if(localName.equalsIgnoreCase("port"))
				m_nPort = Integer.parseInt(strValue);
		}
		
		public void characters(char[] ch, int start, int length) { m_ValueBuffer.append(ch, start, length); }
	}
	/**
	 * Connect, Disconnect and FixConnection replace this object whole rather than editing it in
	 * place.
	 */
	ConnectionAddresses m_ConnectionAddresses = new ConnectionAddresses();

	private String m_strToken = "";
	private String m_strUsername = "";
	private String m_strPassword = "";

	public String GetUsername() { return m_strUsername; }
	public String GetPassword() { return m_strPassword; }
	public String GetToken() { return m_strToken; }
	
	/**
	 * Count of failed requests since the last success. While it is above zero, NetworkIO allows
	 * one attempt instead of three, and CheckForConnectionErrors treats it as an advisory error.
	 */
	private int m_nConnectionErrors = 0;
	/**
	 * Keeps CheckForConnectionErrors from reporting again while a report is in progress.
	 */
	private boolean m_bCheckingForConnectionErrors = false;

	private String m_strProgramName = "";
	private VersionString m_ProgramVersion = new VersionString();
	private String m_strServerFriendlyName = "";
	public String GetProgramName() { return m_strProgramName; }
	public VersionString GetProgramVersion() { return m_ProgramVersion; }
	public String GetServerFriendlyName() { return m_strServerFriendlyName; }

	public MCWS()
	{
	}

	/**
	 * Credentials are saved under names built from the key, for example "Username: ABCDEF", and
	 * only when remembering is asked for and the current key is valid. New credentials take effect
	 * at the next Authenticate, which only Connect runs.
	 */
	public void SetUsernamePassword(String strUsername, String strPassword, boolean bRemember)
	{
		m_strUsername = strUsername;
		m_strPassword = strPassword;
		if(bRemember && MCWS.GetIsValidAccessKey(m_strAccessKey, true))
		{
			Options.get().SetSetting("Username: " + m_strAccessKey, m_strUsername);
			Options.get().SetSetting("Password: " + m_strAccessKey, m_strPassword);
		}
	}

	public boolean GetIsConnected() { return GetIsConnected(false, true); }
	/**
	 * With bRequireAuthentication false, NotAuthenticated also counts; NetworkIO.connect relies on
	 * this so the Authenticate request can be sent before any token exists. With bTestConnection,
	 * one short Alive probe of the current URL decides the result.
	 */
	public boolean GetIsConnected(boolean bTestConnection, boolean bRequireAuthentication)
	{
		boolean rtn = false;
		//Only attempt server connection tests if connection has been verified
		if(m_State == EStates.State_Connected || (!bRequireAuthentication && m_State == EStates.State_NotAuthenticated))
		{
			if(bTestConnection)
			{
				rtn = TestConnectionToURL(m_ConnectionAddresses.m_strUrlConnected, false);
			}
			else
			{
				rtn = true;
			}
		}

		return rtn;
	}
	//This can return true even if disconnected.
	public boolean GetServerVersionMismatch()
	{
		return m_State == EStates.State_VersionMismatch;
	}
	
	/**
	 * Fetches Alive with the short timeout. For an alphabetic key, the server's AccessKey must
	 * match ignoring case or be empty; for an IP key, any OK reply passes. Only a valid probe with
	 * bStoreServerInformation set overwrites the program name, version and friendly name that
	 * Connect then checks.
	 */
	public boolean TestConnectionToURL(String strURL, boolean bStoreServerInformation)
	{
		boolean bValid = false;
		String strServerResponse = FileLoader.ReadURL(strURL + "MCWS/v1/Alive", WEBSERVICE_TIMEOUT_SHORT_MS);
		Response response = new Response(strServerResponse, true);
		if(response != null && response.GetSuccess())
		{
			if(MCWS.GetIsValidAccessKey(m_strAccessKey, false))
			{
				String strAccessKey = response.GetResponseVariable("AccessKey");
				if(strAccessKey.length() <= 0)
					bValid = true;	//Server does not support this
				else if(strAccessKey.equalsIgnoreCase(m_strAccessKey) || strAccessKey.length() <= 0)
					bValid = true;	//Authorized user
			}
			else
			{
				bValid = true;	//IP Address (no validation to do)
			}

			//Store server information if this is being called for that purpose
			if(bValid && bStoreServerInformation)
			{
				m_strProgramName = response.GetResponseVariable("ProgramName");
				m_ProgramVersion.SetVersion(response.GetResponseVariable("ProgramVersion"));
				m_strServerFriendlyName = response.GetResponseVariable("FriendlyName");
			}
		}

		return bValid;
	}
	
	public static boolean GetIsValidAccessKey(String strAccessKey, boolean bAcceptIpAddress)
	{
		boolean rtn = false;
		if(strAccessKey==null ) {
		    return rtn;	//invalid if null
		}

		//Alpha access key
		if(strAccessKey.length() == 6)
		{
			Pattern ALPHA = Pattern.compile("[A-Za-z]+");
			Matcher matcher = ALPHA.matcher(strAccessKey);
			if(matcher.matches())
				rtn = true;
		}

		//IP Address
		if(bAcceptIpAddress && !rtn && strAccessKey.length() > 0)
		{
			Pattern IP = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(:\\d{1,5})?$");
			Matcher matcher = IP.matcher(strAccessKey);
			if(matcher.matches())
				rtn = true;
		}

		return rtn;
	}
	
	/**
	 * Connect reports progress through this and polls it for cancellation before each progress
	 * message.
	 */
	public interface ConnectEvents
	{
		void ConnectEvent_Progress(String strProgress);
		boolean ConnectEvent_GetCancel();
	}

	/**
	 * Times the gap between FixConnection attempts; it is reset after each attempt.
	 */
	private ElapsedTime m_timerFixConnection = new ElapsedTime();
	private int m_nFixConnectionLoops = 0;
	static final int WEBSERVICE_TIMEOUT_SHORT_MS = 1000;
	static final int WEBSERVICE_TIMEOUT_MS = 10000;
	
	/**
	 * Synchronized with FixConnection and TestConnection on the same object. Disconnect runs
	 * first, so any failure leaves the state Disconnected. An invalid key leaves the address list
	 * empty, so nothing is probed and the result is false. The return is true only after a token
	 * was obtained.
	 */
	public synchronized boolean Connect(String strAccessKey, String strProgramName, VersionString RequiredVersion, ConnectEvents Callback)
	{
		try
		{
			boolean bAccessKeyChanged = true;
			ConnectIssueProgressAndCheckCancel(Callback, "Preparing to connect...");

			Disconnect();
			ConnectionAddresses newAddresses = new ConnectionAddresses();
			if(MCWS.GetIsValidAccessKey(strAccessKey, true))
			{
				//Remember the access key
				if(m_strAccessKey.compareToIgnoreCase(strAccessKey) == 0)
					bAccessKeyChanged = false;
				// When the new key equals the old one ignoring case, the current credentials are
				// kept, including ones set without remembering.
				m_strAccessKey = strAccessKey;

				//Update the username and password
				if(bAccessKeyChanged)
				{
					m_strUsername = Options.get().GetSetting("Username: " + m_strAccessKey);
					m_strPassword = Options.get().GetSetting("Password: " + m_strAccessKey);
				}

				if(MCWS.GetIsValidAccessKey(strAccessKey, false))
				{
					ConnectIssueProgressAndCheckCancel(Callback, "Looking up access key...");
					//Look up address based on access key
					String strConnectionAddresses = FileLoader.ReadURL("http://lookup-service.example/libraryserver/lookup?id=" + m_strAccessKey, 5000);
					// A fresh lookup reply is cached under "Access Key Lookup: " plus the key. An
					// empty or failed lookup falls back to the cached copy, so the server can
					// still be reached while the lookup service is down.
					if(strConnectionAddresses != null && strConnectionAddresses.length() > 0)
						Options.get().SetSetting("Access Key Lookup: " + m_strAccessKey, strConnectionAddresses);
					else
						strConnectionAddresses = Options.get().GetSetting("Access Key Lookup: " + m_strAccessKey);
					
					// A parse error is treated as a cancellation, so the outer catch disconnects
					// and Connect returns false.
					try
					{
						//Get a list of addresses to attempt to connect to (may be the cached lookup value)
						Xml.parse(strConnectionAddresses, newAddresses);
					}
					catch (SAXException e) { Log.e(TAG, "Error parsing Access Key Lookup response."); throw new UserCanceledException(); }
				}
				else
				{
					//If this is an IP address then just use that for the list to connect to
					newAddresses.m_aryIp.add(strAccessKey);
					newAddresses.m_bIpIncludesPort = true;
				}
			}

			//Verify that a connection to the server is established and looks good
			TestConnection(newAddresses, Callback);
			if(newAddresses.isConnected())
			{
				// Cancelling here, before the state changes, still ends in Disconnect through the
				// outer catch.
				ConnectIssueProgressAndCheckCancel(Callback, "Completing connection...");
				m_ConnectionAddresses = newAddresses;
				// The state starts at VersionMismatch and rises only if the version is high enough
				// and the program name is empty, equal (case-sensitive) or one of the accepted
				// alternate names. A null RequiredVersion therefore always leaves VersionMismatch,
				// and Authenticate then does nothing.
				m_State = EStates.State_VersionMismatch;
				if(	RequiredVersion != null &&
					GetProgramVersion().GetComparableNumber() >= RequiredVersion.GetComparableNumber())
				{
					//Case matters
					if(GetProgramName().length() <= 0 ||
						GetProgramName().equals(strProgramName) ||
						(strProgramName.equals("QuavaVex Media Center") && GetProgramName().equals("J. River Media Center")) ||
						(strProgramName.equals("QuavaVex Media Center") && GetProgramName().equals("Monster Media Center")) ||
						(strProgramName.equals("QuavaVex Media Center") && GetProgramName().equals("PonoMusic World")))
					{
						m_State = EStates.State_NotAuthenticated;
					}
				}
	
				//Authorize
				Authenticate();
			}
		}
		catch(UserCanceledException e) { Disconnect(); }
		
		return GetIsConnected();
	}

	/**
	 * A null callback means no progress and no cancellation. Checking for cancellation before
	 * reporting means a cancelled connect shows no further messages.
	 */
	private void ConnectIssueProgressAndCheckCancel(ConnectEvents Callback, String strProgress) throws UserCanceledException
	{
		if(Callback != null)
		{
			if(Callback.ConnectEvent_GetCancel())
				throw new UserCanceledException("Connect cancelled.");
			else
				Callback.ConnectEvent_Progress(strProgress);
		}
	}
	
	/**
	 * The token was cleared by Disconnect, so a stale one cannot carry over, and the Authenticate
	 * URL gets no token appended. The token is taken only from an OK reply, and only a non-empty
	 * token moves the state to Connected.
	 */
	private boolean Authenticate()
	{
		if(m_State == EStates.State_NotAuthenticated)
		{
			Response response = CallFunctionAdvanced("Authenticate", m_strUsername, m_strPassword, true, false);
			if(response != null && response.GetSuccess())
				m_strToken = response.GetResponseVariable("Token");
			if(m_strToken.length() > 0)
				m_State = EStates.State_Connected;
		}

		return GetIsConnected();
	}

	/**
	 * Always returns true. Dropping the addresses empties GetURL, while the access key and
	 * credentials stay for the next Connect.
	 */
	public boolean Disconnect()
	{
		m_State = EStates.State_Disconnected;
		
		//Clear stored connection information
		m_ConnectionAddresses = new ConnectionAddresses();
		m_strToken = "";
		m_nConnectionErrors = 0;

		return true;
	}

	/**
	 * Wraps an XML reply: the Response element's Status and Information attributes, plus each
	 * Item's Name and text as variables.
	 */
	public class Response
	{
		public String m_strResponse;
		public ArrayList<ResponseVariable> m_aryVariables;
		public String m_strStatus;
		public String m_strInformation;

		/**
		 * The fields start empty so the getters work after a parse failure. A SAX error sets the
		 * status to "Exception", and an unparsed reply leaves it empty; GetSuccess returns false
		 * in both cases.
		 */
		Response(String strResponse, boolean bParseResponse)
		{
			m_strResponse = "";
			m_aryVariables = new ArrayList<ResponseVariable>();
			m_strStatus = "";
			m_strInformation = "";

			try
			{
				m_strResponse = strResponse;
				if(bParseResponse)
				{
					ResponseParseHandler Handler = new ResponseParseHandler();
					Xml.parse(strResponse, Handler);
				}
			}
			catch (SAXException e)
			{
				Log.e(TAG, "Unable to parse response", e);
				m_strStatus = "Exception";
			}
		}
		/**
		 * Matches "OK" ignoring case.
		 */
		public boolean GetSuccess() { return m_strStatus.equalsIgnoreCase("OK"); }
		/**
		 * The first name matched ignoring case wins. A missing name gives an empty string, which
		 * TestConnectionToURL reads as the server not supporting that variable.
		 */
		public String GetResponseVariable(String strVariableName)
		{
			String strValue = "";
		
			for(int z = 0; z < m_aryVariables.size(); ++z)
			{
				if(m_aryVariables.get(z).m_strName.equalsIgnoreCase(strVariableName))
				{
					strValue = m_aryVariables.get(z).m_strValue;
					break;
				}
			}

			return strValue;
		}
		/**
		 * Changes only the first match and returns false without adding anything when the name is
		 * absent. Add, by contrast, appends even when the name already exists.
		 */
		public boolean SetResponseVariable(String strVariableName, String strValue)
		{
			boolean bFound = false;
			
			for(int z = 0; z < m_aryVariables.size(); ++z)
			{
				if(m_aryVariables.get(z).m_strName.equalsIgnoreCase(strVariableName))
				{
					m_aryVariables.get(z).m_strValue = strValue;
					bFound = true;
					break;
				}
			}
			
			return bFound;
		}

		public void Add(String strName, String strValue)
		{
			ResponseVariable v = new ResponseVariable();
			v.m_strName = strName;
			v.m_strValue = strValue;
			m_aryVariables.add(v);
		}

		/**
		 * An inner class of Response, so parsing writes straight into the enclosing reply's
		 * status, information and variable list.
		 */
		public class ResponseParseHandler extends DefaultHandler
		{
			private String m_strVariableName;
			private StringBuffer m_ValueBuffer;
			
			ResponseParseHandler()
			{
				m_strVariableName = "";
				m_ValueBuffer = new StringBuffer();
			}
			
			public void startDocument() throws SAXException
			{
			}
			
			public void endDocument() throws SAXException
			{
			}
			
			/**
			 * Elements other than Response and Item are ignored, though their text still goes into
			 * the buffer until the next Item clears it.
			 */
			public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
			{
				if(localName.equalsIgnoreCase("Response"))
				{
					m_strStatus = atts.getValue("Status");
					m_strInformation = atts.getValue("Information");
				}
				else if(localName.equalsIgnoreCase("Item"))
				{
					m_strVariableName = atts.getValue("Name");
					m_ValueBuffer.setLength(0);
				}
			}

			/**
			 * An Item's value is all text collected since its start tag, including nested text.
			 */
			public void endElement(String namespaceURI, String localName, String qName) throws SAXException
			{
				if(localName.equalsIgnoreCase("Item"))
				{
					String strValue = m_ValueBuffer.toString();
					Add(m_strVariableName, strValue);
				}
			}
			
			public void characters(char[] ch, int start, int length) { m_ValueBuffer.append(ch, start, length); }
		}

		public class ResponseVariable
		{
			public String m_strName;
			public String m_strValue;
			public ResponseVariable()
			{
				m_strName = "";
				m_strValue = "";
			}
		}
	}

	/**
	 * No credentials, parsed reply, long timeout with retries.
	 */
	public Response CallFunctionAdvanced(String strFunction)
	{
		return CallFunctionAdvanced(strFunction, null, null, true, false);
	}
	/**
	 * Each pass opens the stream through NetworkIO, reads the whole body, builds a Response, then
	 * lets finishConnect record the outcome. Any body counts as success, even a non-OK status or
	 * an empty string after a read error, so retries stop once something was read. The result is
	 * null when no attempt got a stream. Short-timeout calls make exactly one pass.
	 */
	public Response CallFunctionAdvanced(String strFunction, String strUsername, String strPassword, boolean bParseResponse, boolean bShortTimeout)
	{
		Response response = null;
		
		//This may be retried depending on retry logic
		NetworkIO io = new NetworkIO(strFunction, bShortTimeout ? WEBSERVICE_TIMEOUT_SHORT_MS : WEBSERVICE_TIMEOUT_MS, strUsername, strPassword);
		while(io.shouldRetry())
		{
			InputStream is = io.connect();
			if(is != null)
			{
				String strResult;
				
				try { strResult = FileLoader.ConvertStreamToString(is); }
				catch (IOException e) { Log.e(TAG, "Unable to read reply", e); strResult = ""; }
				response = new Response(strResult, bParseResponse);
			}
			io.finishConnect((response != null), false);
			
			if(bShortTimeout)	//Don't retry for timeout-sensitive requests
				break;
		}
		
		return response;
	}

	/**
	 * True only for a reply that arrived and carries status OK.
	 */
	public boolean CallFunction(String strFunction)
	{
		boolean bResult = false;
		Response response = CallFunctionAdvanced(strFunction);
		if(response != null && response.GetSuccess())
			bResult = true;

		return bResult;
	}

	/**
	 * The first call probes at once, and later calls probe at most once every 30 seconds. The loop
	 * counter is only ever incremented. Probing a copy leaves the live addresses untouched if
	 * nothing answers; on success the copy, possibly pointing at a different address, replaces
	 * them. This can block a request for up to the probe time limit.
	 */
	private synchronized void FixConnection()
	{
		//Retry connecting at most once every 30 seconds (the first attempt is immediate).
		if(m_nFixConnectionLoops <= 0 || m_timerFixConnection.getElapsedMs() >= 30000)
		{
			ConnectionAddresses ca = null;
			try { ca = m_ConnectionAddresses.clone(); } catch (CloneNotSupportedException e) { }
			if(ca != null)
			{
				ca.resetConnected();
				if(TestConnection(ca, null))
					m_ConnectionAddresses = ca;
			}
			m_timerFixConnection.reset();
			++m_nFixConnectionLoops;
		}
	}

	/**
	 * Sends Wake on LAN, then makes passes over the addresses in list order until one answers,
	 * more than 60 seconds pass, or eleven passes have run. Local addresses are skipped without a
	 * local network. Each probe has its own timeout and the time is checked only between passes,
	 * so a pass can run past the limit. After a cancellation, each later pass stops at its first
	 * probed address.
	 */
	private synchronized boolean TestConnection(ConnectionAddresses ca, ConnectEvents Callback)
	{
		if(ca != null && ca.m_aryIp != null && ca.m_aryIp.size() > 0)
		{
			//Try to connect to each address over a period of 60 seconds, retrying up to 10 times.
			int nAttempts = 0;
			long nStartTime = System.nanoTime();
			boolean bLocalNetworkConnected = Globals.isLocalNetworkConnected(m_Activity);
			// MAC addresses come only from the lookup, so a literal IP key sends no wake packets.
			// Each MAC is also sent to the broadcast address.
			if(ca.m_aryMac != null && ca.m_aryIp != null)
			{
				//Send Wake on LAN requests to each MAC address for each IP
				for(int ip = 0; ip < ca.m_aryIp.size(); ++ip)
				{
					for(int mac = 0; mac < ca.m_aryMac.length; ++mac)
					{
						WakeOnLan.Wake(ca.m_aryIp.get(ip), ca.m_aryMac[mac]);
					}
				}
				//Send any Wake on LAN requests via broadcast also
				for(int mac = 0; mac < ca.m_aryMac.length; ++mac)
				{
					WakeOnLan.Wake("255.255.255.255", ca.m_aryMac[mac]);
				}
			}
			while(true)
			{
				if(ca.isConnected())
					break;
				// 60 seconds in nanoseconds.
				if(System.nanoTime() - nStartTime > 60000000000L || nAttempts > 10)
					break;
				for(int z = 0; z < ca.m_aryIp.size(); ++z)
				{
					//Attempt to connect with each address.
					//Skip if this is a local address and we don't have a local connection.
					if(bLocalNetworkConnected == false && ca.isLocalAddress(ca.m_aryIp.get(z)))
						continue;

					String strUrl;
					if(ca.m_bIpIncludesPort)
						strUrl = "http://" + ca.m_aryIp.get(z) + "/";
					else
						strUrl = "http://" + ca.m_aryIp.get(z) + ":" + Integer.toString(ca.m_nPort) + "/";
					
					if(Callback != null)
					{
						String strProgress = "Attempting connection";
						if(nAttempts > 0)
							strProgress += " (retry " + Integer.toString(nAttempts) + ")";
						strProgress += ":\n" + strUrl;
						try { ConnectIssueProgressAndCheckCancel(Callback, strProgress); }
						catch(UserCanceledException e) { break; }
					}

					// Passing true stores the program details of whichever server answers;
					// Connect's version check depends on this.
					if(TestConnectionToURL(strUrl, true))
					{
						ca.m_strIpConnected = ca.m_aryIp.get(z);
						ca.m_strUrlConnected = strUrl;
						break;
					}
				}
				++nAttempts;
			}
		}

		return ca.isConnected();
	}
	
	//This is called with the result of a WebService call.
	//A failure increments the error count; a success clears it.
	public void SetConnectionError(boolean bError)
	{
		// finishConnect passes false after any successful read, and true only when retries are
		// used up and no content length was seen.
		if(bError)
		{
			++m_nConnectionErrors;
		}
		else
		{
			m_nConnectionErrors = 0;
		}
	}
	
	//If there is a connection error then notifies the events handler so that the connection can be closed.
	public void CheckForConnectionErrors()
	{
		Activity Activity = GetActivity();
		if( Activity!= null && m_Events != null && m_bCheckingForConnectionErrors == false )
		{
			// Critical means a server answered but no token was obtained; advisory means failed
			// requests were counted. Only a critical error asks the handler to show a dialog.
			boolean bCriticalError = (m_State == EStates.State_NotAuthenticated);	//Not authenticated
			boolean bAdvisoryError = (m_nConnectionErrors > 0);
			boolean bConnectionError = (bCriticalError || bAdvisoryError);
			
			if(bConnectionError)
			{
				m_bCheckingForConnectionErrors = true;
				
				boolean bShowAlert = false;
				if(bShowAlert)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(Activity).create();
					alertDialog.setTitle("Connection Error");
					alertDialog.setMessage("There was a problem communicating with the server.");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int which)
						{
							if(m_Events != null) m_Events.MCWS_CloseDueToConnectionError(true);
							m_bCheckingForConnectionErrors = false;
						}
					});
					alertDialog.show();
				}
				else
				{
					if(m_Events != null) m_Events.MCWS_CloseDueToConnectionError(bCriticalError);
					m_bCheckingForConnectionErrors = false;
				}
			}
		}
	}
	
	public String GetURL()
	{
		return m_ConnectionAddresses.m_strUrlConnected;
	}
	public boolean GetConnectedToExternalIP()
	{
		return m_ConnectionAddresses.isConnectedToExternal();
	}

	//---------------- Wrapper functions for media commands ------------------------------------------------------
	private Functions m_Functions = new Functions();
	public Functions GetFunctions() { return m_Functions; }
	/**
	 * Each wrapper builds a relative function with a query string and sends it through
	 * CallFunction, which adds the base URL and the token.
	 */
	public class Functions
	{
		/**
		 * Sent as-is in every zone parameter, so -1 goes to the server when no zone is set.
		 */
		public int m_nZoneID = -1;

		public boolean Play() { return MCWS.this.CallFunction("Playback/PlayPause?Zone=" + m_nZoneID); }
		public boolean PlayByIndex(int nIndex) { return MCWS.this.CallFunction("Playback/PlayByIndex?Index=" + nIndex + "&Zone=" + m_nZoneID); }
		public boolean Pause() { return MCWS.this.CallFunction("Playback/Pause?State=-1&Zone=" + m_nZoneID); }
		public boolean Stop() { return MCWS.this.CallFunction("Playback/Stop?Zone=" + m_nZoneID); }
		public boolean Next() { return MCWS.this.CallFunction("Playback/Next?Zone=" + m_nZoneID); }
		public boolean Previous() { return MCWS.this.CallFunction("Playback/Previous?Zone=" + m_nZoneID); }
		public boolean Reshuffle() { return MCWS.this.CallFunction("Control/MCC?Command=10005&Parameter=2&Zone=" + m_nZoneID); }
		public boolean DvdMenu() { return MCWS.this.CallFunction("Control/MCC?Command=10033&Zone=" + m_nZoneID); }
		public boolean SetPositionMS(int nPositionMS) { return MCWS.this.CallFunction("Playback/Position?Position=" + nPositionMS + "&Zone=" + m_nZoneID); }
		/**
		 * Returns false without any request when the version stored by the last Alive probe is
		 * lower than the required one built here.
		 */
		public boolean Played(int nKey)
		{
			VersionString RequiredVersion = new VersionString("19.0.35"); 
			if(MCWS.this.m_ProgramVersion.GetComparableNumber() < RequiredVersion.GetComparableNumber())
				return false;
			else
				return MCWS.this.CallFunction("File/Played?File=" + nKey);
		}
		/**
		 * The key and rating are inserted without URL encoding.
		 */
		public boolean SetRating(String strKey, int nRating) { return MCWS.this.CallFunction("File/SetInfo?File=" + strKey + "&Field=Rating&Value=" + nRating); }
	}

	//Returns the full URL to the function, including the token parameter if we're authenticated.
	public String GetFunctionURL(String strFunction)
	{
		String strFunctionURL = m_ConnectionAddresses.m_strUrlConnected + "MCWS/v1/" + strFunction;
		return AppendTokenToURL(strFunctionURL);
	}
	/**
	 * Picks the separator from whether a '?' is already present. For example, "...Stop?Zone=-1"
	 * with token "abc" becomes "...Stop?Zone=-1&Token=abc". An empty token leaves the URL
	 * unchanged.
	 */
	public String AppendTokenToURL(String strURL)
	{
		if(m_strToken.length() > 0)
		{
			//Add token to URL
			if(strURL.contains("?") == false)
			{
				//Add the first parameter
				strURL += "?";
			}
			else
			{
				//Append an addition parameter
				strURL += "&";
			}
			strURL += "Token=";
			strURL += m_strToken;
		}
		return strURL;
	}
	
	/**
	 * Retry state for one request. Callers repeat shouldRetry, connect and finishConnect in that
	 * order. As an inner class it reads the enclosing connection state and updates its shared
	 * error counter.
	 */
	public class NetworkIO
	{
		private String m_strFunction;
		private int m_nTimeoutMs;
		private String m_strUsername;
		private String m_strPassword;

		private int m_nAttempts = 0;
		private boolean m_bSuccess = false;
		private HttpURLConnection m_urlConnection = null;
		/**
		 * Taken from the most recent connection; HttpURLConnection gives -1 when the length is
		 * unknown.
		 */
		private long m_nContentLength = 0;
		private long m_nRangeStartByte = 0;
		private boolean m_bCancel = false;
		
		public NetworkIO(String strFunction, int nTimeoutMs, String strUsername, String strPassword)
		{
			m_strFunction = strFunction;
			m_nTimeoutMs = nTimeoutMs;
			m_strUsername = strUsername;
			m_strPassword = strPassword;
		}
		
		/**
		 * Evaluated on every call, so an error counted mid-request lowers the limit at once. For
		 * example, with a count of 0 three attempts are allowed, and with any positive count only
		 * one.
		 */
		public boolean shouldRetry()
		{
			//Retry 3 times, unless there was an error.
			//If there was an error then only retry once.
			//Also, don't retry if the user decided to cancel.
			int nMaxAttempts = 3;
			if(m_nConnectionErrors > 0)
				nMaxAttempts = 1;

			return (m_bSuccess == false && m_bCancel == false && m_nAttempts < nMaxAttempts);
		}
		
		public BufferedInputStream connect()
		{
			// Stays null, without touching the network, when no server answered, when the server
			// is local but the local network is down, or when connecting or opening the stream
			// fails.
			BufferedInputStream is = null;
			if(GetIsConnected(false, false))
			{
				//While we have a connection to the internet, if the server IP is a local address we will not be connected
				//unless the local network is also connected.  This avoids unnecessarily waiting for requests to time out.
				boolean bGo = true;
				if(m_ConnectionAddresses.isConnectedToLocal() && Globals.isLocalNetworkConnected(m_Activity) == false)
					bGo = false;
				if(bGo)
				{
					//Full URLs are used as given
					String strUrl = m_strFunction;
					// Full URLs are not given the token.
					if(strUrl.contains("://") == false)
						strUrl = GetFunctionURL(m_strFunction);
					
					try { m_urlConnection = FileLoader.Connect(strUrl, m_nTimeoutMs, m_strUsername, m_strPassword, m_nRangeStartByte); }
					catch (IOException e) { Log.e(TAG, "Unable to connect to URL", e); m_urlConnection = null; }
	
					if(m_urlConnection != null)
					{
						m_nContentLength = m_urlConnection.getContentLength();
						// The caller must read this stream before finishConnect, which disconnects
						// the underlying connection.
						try { is = new BufferedInputStream(m_urlConnection.getInputStream(), 8192); }
						catch (IOException e) { Log.e(TAG, "Error reading from stream", e); is = null; }
					}
				}
			}
			
			return is;
		}
		
		public void finishConnect(boolean bSuccess, boolean bCancel)
		{
			// Counting first means the shouldRetry call below already includes this attempt.
			++m_nAttempts;
			m_bSuccess = bSuccess;
			if(m_urlConnection != null)
			{
				m_urlConnection.disconnect();
				m_urlConnection = null;
			}
			if(m_bSuccess == true)
			{
				SetConnectionError(false);
			}
			else
			{
				if(bCancel)
					m_bCancel = true;
				else if(m_bSuccess == false)
				{
					// For example, with a count of 0 the first and second failures call
					// FixConnection. The third uses up the limit and, without content, adds an
					// error, so the next request gets a single attempt. An unknown length of -1
					// counts as no content.
					if(shouldRetry())
					{
						//Display an error, but only after we've exhausted the number of allowed retry attempts.
						FixConnection();
					}
					else
					{
						//Do not display errors on responses after bytes have been received
						if(m_nContentLength > 0)
							m_bCancel = true;
						else
							SetConnectionError(true);
					}
				}
			}
		}
		
		//Specifies the length in bytes of the retrieved content.
		public long getContentLength() { return m_nContentLength; }

		//Specifies the offset in bytes to retrieve or resume from
		public void setRangeStartByte(long n) { m_nRangeStartByte = n; }
		public long getRangeStartByte() { return m_nRangeStartByte; }
	}
}
