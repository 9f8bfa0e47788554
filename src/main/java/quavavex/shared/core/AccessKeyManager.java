/*
 * Keeps an in-memory list of access keys, each with an optional friendly name, plus the last used
 * key, and persists both through the Options settings store. Load replaces the list from a
 * serialized string kept under one setting and reads the last used key from another. Save writes
 * both back, so changes made by Add, Remove or SetLastUsedAccessKey are lost unless Save runs.
 * Keys are matched by exact string equality. Add replaces the first entry with the same key in
 * place rather than appending a second one.
 */
package quavavex.shared.core;

import java.io.Serializable;
import java.util.ArrayList;

public class AccessKeyManager
{
	public static class AccessKeyInfo implements Serializable
	{
        private static final long serialVersionUID = 1L;
        
        public String m_strAccessKey = "";
		public String m_strFriendlyName = "";
		
		//================
		// Public methods
		//================
		
		public String GetDisplayName()
		{
			// With no friendly name the bare key is shown; otherwise, e.g., name "Den" and key
			// "abc" give "Den (abc)".
			return m_strFriendlyName.length() <= 0 ? m_strAccessKey : m_strFriendlyName + " (" + m_strAccessKey + ")"; 
		}
		
	}
	
	//================
	// Local data
	//================
	
	String	m_strLastUsedAccessKey = "";
	private ArrayList<AccessKeyInfo> m_aryAccessKeys = new ArrayList<AccessKeyInfo>();
	
	//================
	// Public methods
	//================
	
    public void Load()
    {
		m_aryAccessKeys.clear();
		String strAccessKeys = Options.get().GetSetting("AccessKeys");
		// A null result leaves the list empty, as cleared above, so a missing setting simply means
		// no saved keys.
		ArrayList<AccessKeyInfo> aryAccessKeys = (ArrayList<AccessKeyInfo>)StringSerialize.stringToObject(strAccessKeys);
		if (aryAccessKeys != null)
		{
			m_aryAccessKeys = aryAccessKeys;
		}
		m_strLastUsedAccessKey = Options.get().GetSetting("LibraryServerAccessKey");
    }

    public void Save()
    {
    	Options.get().SetSetting("AccessKeys", StringSerialize.objectToString(m_aryAccessKeys));
    	Options.get().SetSetting("LibraryServerAccessKey", m_strLastUsedAccessKey);
    }
    
	public void Add(String strAccessKey, String strFriendlyName)
	{
		AccessKeyInfo info = new AccessKeyInfo();
		info.m_strAccessKey = strAccessKey;
		info.m_strFriendlyName = strFriendlyName;
		int nExistingIndex = FindAccessKeyInfo(strAccessKey);
		if (nExistingIndex >= 0)
		{
			// Replacing in place keeps the entry's position, so indexes already handed to
			// GetAccessKey still point at the same key.
			m_aryAccessKeys.set(nExistingIndex, info);
		}
		else
		{
			m_aryAccessKeys.add(info);
		}
	}
	
	public void Remove(String strAccessKey)
	{
		// Walks backwards so removing an entry doesn't shift entries still to be checked; every
		// entry with a matching key is removed, not just the first.
		for (int nIndex = m_aryAccessKeys.size() - 1; nIndex >= 0; nIndex--)
		{
			if (m_aryAccessKeys.get(nIndex).m_strAccessKey.equals(strAccessKey))
			{
				m_aryAccessKeys.remove(nIndex);
			}
		}
	}
	
	public String GetLastUsedAccessKey()
	{
		return m_strLastUsedAccessKey;
	}
	
	public void SetLastUsedAccessKey(String strAccessKey)
	{
		m_strLastUsedAccessKey = strAccessKey;
	}
	
    public int GetNumberAccessKeys()
    {
        return m_aryAccessKeys.size();
    }

    public AccessKeyInfo GetAccessKey(int nIndex)
    {
        // The index must lie between 0 and GetNumberAccessKeys() minus one, or ArrayList throws
        // IndexOutOfBoundsException.
        return m_aryAccessKeys.get(nIndex);
    }
	
	/**
	 * Returns the index of the first entry whose key equals the given string, or -1 when none
	 * does; Add relies on this to decide between replacing and appending.
	 */
	public int FindAccessKeyInfo(String strAccessKey)
	{
		int nIndex = 0;
		while (nIndex < m_aryAccessKeys.size())
		{
			if (m_aryAccessKeys.get(nIndex).m_strAccessKey.equals(strAccessKey))
			{
				return nIndex;
			}
			nIndex++;
		}
		return -1;
	}

}
