/*
 * Keeps an ordered list of media file copies and a current position, which is -1 when nothing is
 * selected. It computes next and previous positions according to the repeat option, inserts queued
 * files right after the current one, and shuffles while keeping the current file first.
 */
package quavavex.shared.core;

import java.util.ArrayList;
import java.util.Collections;

public class Playlist 
{
    private ArrayList<MediaFile> m_aryFiles = new ArrayList<MediaFile>();
    private int m_nPosition = -1;

    Playlist()
    {
    }

    public int GetSize() { return m_aryFiles.size(); }

    public ArrayList<MediaFile> GetFiles() { return m_aryFiles; }

    /**
     * An out-of-range index, including -1, returns null instead of throwing, so GetCurrentFile is
     * null when nothing is selected.
     */
    public MediaFile GetFile(int nIndex) 
    { 
        MediaFile File = null;
        try { File = m_aryFiles.get(nIndex); } catch(Exception ex) {  }
        return File; 
    }

    public String GetURL(int nIndex){ String strURL = ""; MediaFile File = GetFile(nIndex); if ( File != null ) strURL = File.m_strFilename; return strURL; }

    public int GetPosition() { return m_nPosition; }
    
    public void SetPosition(int nPosition) { m_nPosition = nPosition; }

    public MediaFile GetCurrentFile() { return GetFile(GetPosition()); }

    /**
     * Empty lists give -1. With repeat on and 5 files, +1 from 4 wraps to 0, and -1 from 4 becomes
     * +4, giving (4+4)%5 = 3. With repeat off, +1 from 4 gives -1, and -1 from 0 also gives -1.
     */
    public int GetIncrementPosition(int nDelta)
    {
        int nPosition = -1;
        if ( GetSize() > 0 )
        {
            int nRepeatMode = Options.get().getRepeatMode();
            if ( nRepeatMode != 0 )
            {
                while ( nDelta < 0 )       
                    nDelta += GetSize();
                nPosition = (m_nPosition + nDelta) % GetSize();
            }
            else
            {
                nPosition = m_nPosition + nDelta;
                if ( nPosition >= GetSize() )
                    nPosition = -1;
            }
        }
        return nPosition;
    }

    public MediaFile GetIncrementFile(int nDelta)
    {
        int nPosition = GetIncrementPosition(nDelta);
        return GetFile(nPosition);
    }

    public void Empty() 
    { 
    	m_aryFiles.clear(); 
    	m_nPosition = -1; 
    }

    /**
     * A replace clears first. Queue-next inserts copies right after the current position, or at
     * the front when there is none. At position 2, A and B land at 3 and 4. A plain add appends
     * copies.
     */
    public void SetFiles(ArrayList<MediaFile> aryFiles, boolean bAdd, boolean bNextToPlay)
    {
        if ( !bAdd && !bNextToPlay )
            Empty();

        if ( bNextToPlay )
        {
            int nAddIndex = m_nPosition + 1;
            if ( nAddIndex < 0 )
                nAddIndex = 0;
            for (MediaFile File : aryFiles) 
            	m_aryFiles.add(nAddIndex++, new MediaFile(File)); 
        }
        else
        {
            for (MediaFile File : aryFiles) 
            	m_aryFiles.add(new MediaFile(File)); 
        }
    }

    /**
     * The current file is taken out, the rest shuffled, and the current file put back at index 0
     * as position 0. With no current file, the position stays -1.
     */
    public void Reshuffle()
    {
        MediaFile CurrentFile = GetCurrentFile();
        if ( CurrentFile != null )
        	m_aryFiles.remove(m_nPosition); //remove the current index
        
        m_nPosition = -1;
        Collections.shuffle(m_aryFiles);
        
        if ( CurrentFile != null )
        {
        	m_aryFiles.add(0, CurrentFile); //add in the "selected file" to the top of the list
        	m_nPosition = 0; //start at the top of the list
        }
    }
}
