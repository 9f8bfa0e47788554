/*
 * Keeps the list of modes the user can pick and the one in use: playing on this device, playing to
 * a server zone, connecting with a saved or new access key, and optionally acting as a Theater
 * View remote. UpdateModeList rebuilds the list, and FindMode locates an entry by type and zone
 * ID. SetMode switches modes and points the web-service functions at the chosen zone. SaveMode and
 * LoadMode keep the mode in the LastMode setting, and LoadMode restores only a mode matching a
 * list entry, so the list must be built first.
 */
package quavavex.shared.remote;

import java.io.Serializable;
import java.util.ArrayList;

import quavavex.shared.core.AccessKeyManager;
import quavavex.shared.core.MCWS;
import quavavex.shared.core.Options;
import quavavex.shared.core.StringSerialize;

public class ModeManager {
    public enum EModes {
        Mode_Unknown,
        Mode_Connect,
        Mode_PlayHere,
        Mode_PlayThere,
        Mode_Remote,
    }

    /**
     * Serializable so SaveMode can store it as a string through StringSerialize; LoadMode uses
     * only its type and zone to find the live entry.
     */
    static class Mode implements Serializable {
        static final long serialVersionUID = 4L;

        EModes m_Mode;
        int m_nZoneID;
        String m_strTitle;
        String m_strSubtitle;
        String m_strTitlebar;
        String m_strAccessKey;

        Mode() {
            m_Mode = EModes.Mode_Unknown;
            m_nZoneID = -1;
            m_strTitle = "";
            m_strSubtitle = "";
            m_strTitlebar = "";
            m_strAccessKey = "";
        }
    }

    /**
     * The starting Unknown mode matches no list entry, so the play-here and play-there queries
     * report false until SetMode runs.
     */
    ModeManager(MainApplication App)
    {
        m_App = App;
        UpdateModeList();
        m_Mode = new Mode();
        m_Mode.m_Mode = EModes.Mode_Unknown;
    }

    public ArrayList<Mode> GetModeList()
    {
        return m_aryModes;
    }

    /**
     * Linear search for the first entry with the same type and zone; access keys are not compared,
     * so FindMode(Mode_Connect, -1) gives the first Connect entry, a saved key if any, otherwise
     * New server.
     */
    public int FindMode(EModes eMode, int nZoneID)
    {
        int z;
        for (z = 0; z < m_aryModes.size(); z++) {
            if ( (m_aryModes.get(z).m_Mode == eMode) && (m_aryModes.get(z).m_nZoneID == nZoneID)) {
                break;
            }
        }
        // No match was found, e.g. an empty list leaves z at 0, equal to size, which becomes -1.
        if (z >= m_aryModes.size()) {
            z = -1;
        }
        return z;
    }

    public Mode GetMode()
    {
        return m_Mode;
    }

    public boolean GetModeIsPlayHere()
    {
        return ((m_Mode != null) && (m_Mode.m_Mode == EModes.Mode_PlayHere));
    }

    /**
     * Remote counts as play-there only when the caller says so; null, Unknown, Connect and
     * PlayHere give false.
     */
    public boolean GetModeIsPlayThere(boolean bRemoteIsPlayThere)
    {
        boolean bPlayThere = false;
        if (m_Mode != null) {
            if (m_Mode.m_Mode == EModes.Mode_PlayThere) {
                bPlayThere = true;
            } else {
                if (m_Mode.m_Mode == EModes.Mode_Remote) {
                    bPlayThere = bRemoteIsPlayThere;
                }
            }
        }
        return bPlayThere;
    }

    public void SetMode(Mode mode)
    {
        // State changes only when either side is null or the type or zone differs; a null mode is
        // accepted and clears the current one.
        if (    (mode == null)
             || (m_Mode == null)
             || (mode.m_Mode != m_Mode.m_Mode)
             || (mode.m_nZoneID != m_Mode.m_nZoneID)
        ) {
            // Local playback is stopped on any change away from PlayHere, including to null, while
            // the old mode is still current.
            if ((m_Mode != null) && (m_Mode.m_Mode == EModes.Mode_PlayHere)) {
                m_App.GetPlaybackManager().Stop();
            }
            m_Mode = mode;
            // Playback commands go to the chosen zone, or to the server's current zone (-1) in the
            // other modes.
            m_App.GetMCWS().GetFunctions().m_nZoneID = (mode != null && mode.m_Mode == EModes.Mode_PlayThere) ? mode.m_nZoneID : -1;
        }
    }
    
    public boolean SetMode(EModes eMode)
    {
    	return SetMode(eMode, -1);
    }

    /**
     * Returns false and leaves the current mode unchanged when no entry matches; the one-argument
     * form searches zone -1, which PlayHere, Connect and Remote entries keep.
     */
    public boolean SetMode(EModes eMode, int nZoneID)
    {
        int nModeIndex = FindMode(eMode, nZoneID);
        boolean result;
        if (nModeIndex >= 0) {
            SetMode(m_aryModes.get(nModeIndex));
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Entries come in a fixed order: PlayHere, one PlayThere per server zone, one Connect per
     * saved key, New server, then Remote if supported. The same ArrayList is cleared and refilled,
     * so a list taken from GetModeList sees the new entries.
     */
    public void UpdateModeList()
    {
        m_aryModes.clear();

        // Play here
        {
            Mode mode = new Mode();
            mode.m_Mode = EModes.Mode_PlayHere;
            mode.m_strTitle = "Here";
            mode.m_strSubtitle = "Play content from the server on this device.";
            mode.m_strTitlebar = "Playing here";
            m_aryModes.add(mode);
        }

        // Play there
        if (m_App.GetIsConnected()) {
            // When not connected or the call fails, no PlayThere entries are added.
            MCWS.Response response = m_App.GetMCWS().CallFunctionAdvanced("Playback/Zones", "", "", true, true);
            if ((response != null) && response.GetSuccess()) {
                // A count that is not a number makes parseInt throw, and nothing here catches it.
                int nZones = Integer.parseInt(response.GetResponseVariable("NumberZones"));
                for (int nZone = 0; nZone < nZones; nZone++) {
                    String strZoneName = response.GetResponseVariable("ZoneName" + Integer.toString(nZone));
                    String strZoneID = response.GetResponseVariable("ZoneID" + Integer.toString(nZone));
                    // A lone zone, and any zone named Here in any letter case, is titled Server;
                    // e.g. zones Here and Kitchen become Server and Kitchen.
                    if ((nZones == 1) || strZoneName.equalsIgnoreCase("Here")) {
                    	strZoneName = "Server";
                    }
                    Mode zoneMode = new Mode();
                    zoneMode.m_Mode = EModes.Mode_PlayThere;
                    zoneMode.m_strTitle = strZoneName;
                    zoneMode.m_strSubtitle = "Play content and control " + strZoneName + ".";
                    zoneMode.m_strTitlebar = "Playing to " + strZoneName;
                    zoneMode.m_nZoneID = Integer.parseInt(strZoneID);
                    m_aryModes.add(zoneMode);
                }
            }
        }

        // Connect access keys
        AccessKeyManager accessKeyManager = new AccessKeyManager();
        accessKeyManager.Load();
        for (int z = 0; z < accessKeyManager.GetNumberAccessKeys(); z++) {
            Mode accessKeyMode = new Mode();
            accessKeyMode.m_Mode = EModes.Mode_Connect;
            accessKeyMode.m_strTitle = accessKeyManager.GetAccessKey(z).GetDisplayName();
            accessKeyMode.m_strSubtitle = "Connect to a different Library Server.";
            accessKeyMode.m_strTitlebar = "Connect to a server";
            accessKeyMode.m_strAccessKey = accessKeyManager.GetAccessKey(z).m_strAccessKey;
            m_aryModes.add(accessKeyMode);
        }

        // Connect new server
        {
            Mode newServerMode = new Mode();
            newServerMode.m_Mode = EModes.Mode_Connect;
            newServerMode.m_strTitle = "New server...";
            newServerMode.m_strSubtitle = "Connect to a different Library Server.";
            newServerMode.m_strTitlebar = "Connect to a server";
            newServerMode.m_strAccessKey = "";
            m_aryModes.add(newServerMode);
        }

        // Remote for theater view
        if (m_App.GetSupportTheaterViewRemoteMode()) {
        	Mode theaterMode = new Mode();
        	theaterMode.m_Mode = EModes.Mode_Remote;
        	theaterMode.m_strTitle = "Use device as Theater View remote";
        	theaterMode.m_strSubtitle = "Remote control to be used for navigating Theater View from the couch.";
        	theaterMode.m_strTitlebar = "Theater View remote";
        	m_aryModes.add(theaterMode);
        }
    }

    /**
     * Uses the matching entry from the current list, not the stored object, so a zone that no
     * longer exists is not restored, and a saved Remote mode is found but not applied. Any
     * exception while reading or matching is swallowed and gives false.
     */
    public boolean LoadMode()
    {
        boolean bLoaded = false;
        try {
            String strLastMode = Options.get().GetSetting(LAST_MODE_SETTING_NAME, "");
            Mode LastMode = (Mode)StringSerialize.stringToObject(strLastMode);
            if (LastMode != null) {
                int nLastModeIndex = FindMode(LastMode.m_Mode, LastMode.m_nZoneID);
                if (nLastModeIndex >= 0) {
                    Mode mode = m_aryModes.get(nLastModeIndex);
                    if (mode.m_Mode != EModes.Mode_Remote) {
                        SetMode(mode);
                        bLoaded = true;
                    }
                }
            }
        } catch (Exception e) {
            ;    // Robust
        }
        return bLoaded;
    }

    public void SaveMode()
    {
        try {
            // Only PlayHere, PlayThere and Remote are stored; Connect, Unknown or null keep the
            // earlier saved value.
            if (    (m_Mode != null)
                    && (   (m_Mode.m_Mode == EModes.Mode_PlayHere)
                         || (m_Mode.m_Mode == EModes.Mode_PlayThere)
                         || (m_Mode.m_Mode == EModes.Mode_Remote)
                       )
            ) {
            	String strMode = StringSerialize.objectToString(m_Mode);
            	if (strMode != null) {
            		Options.get().SetSetting(LAST_MODE_SETTING_NAME, strMode);
            	}
            }
        } catch (Exception e) {
            ;    // Robust
        }
    }

    private static final String LAST_MODE_SETTING_NAME = "LastMode";

    private ArrayList<Mode> m_aryModes = new ArrayList<Mode>();
    private Mode m_Mode = null;
    private MainApplication m_App = null;
}
