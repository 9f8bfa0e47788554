/*
 * Wraps a dotted version string and parses it again on every call, without caching results.
 * Unparseable parts fall back to defaults rather than throwing.
 */
package quavavex.shared.core;

public class VersionString {
	static final int MAX_VERSION_PIECES = 4;
	private String m_strVersion;			///< The version string

	// ---------------------------------------------------------------------------
	// Construction
	// ---------------------------------------------------------------------------
	public VersionString() {
		SetVersion("");
	}
	public VersionString(String strVersion) {
		SetVersion(strVersion);
	}
	
	// ---------------------------------------------------------------------------
	// Accessors
	// ---------------------------------------------------------------------------
	public void SetVersion(String strVersion) {
		m_strVersion = strVersion;
	}
	public String GetVersion() {
		return m_strVersion;
	}
	/**
	 * Returns -1 when the string is empty or its first piece is not an integer. For example,
	 * "18.0" gives 18.
	 */
	public int GetMajorVersion() {
		int nVersion = -1;
		if( m_strVersion.length() > 0 ) {
			String[] aryVersion = m_strVersion.split("\\.");
			if( aryVersion.length > 0 ) {
				try {
					nVersion = Integer.parseInt(aryVersion[0]);
				} catch( Exception e ) { }
			}
		}
		return nVersion;
	}
	
	// ---------------------------------------------------------------------------
	// Utility
	// ---------------------------------------------------------------------------
	public long GetComparableNumber() {
		long nCompare = 0;
		String[] aryVersion = m_strVersion.split("\\.");
		for( int z = 0; z < MAX_VERSION_PIECES; z++ ) {
			nCompare *= 10000;
			if( z < aryVersion.length ) {
				int nPiece = 0;
				try {
					if( aryVersion[z].length() > 0 ) {
						nPiece = Integer.parseInt(aryVersion[z]);
					}
				} catch( Exception e ) {}
				nCompare += nPiece;
			}
		}
		return nCompare;
	}
}
