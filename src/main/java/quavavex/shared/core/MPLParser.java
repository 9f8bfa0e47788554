/*
 * SAX handler that turns XML Item elements, each holding named Field elements, into MediaFile
 * objects appended to the caller's list. startElement opens a new MediaFile or resets the text
 * buffer, and characters accumulates text. endElement either stores the buffered text into the
 * member picked by the Field's Name attribute or appends the finished item.
 */
package quavavex.shared.core;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MPLParser extends DefaultHandler
{
	/**
	 * Field names with spaces written as %20; each one, once decoded, equals a Name that
	 * endElement handles.
	 */
	public static final String FIELDS =
		"Filename,Name,Artist,Album,Image%20File,Media%20Type,Duration,Rating,Gizmo%20Display%20Name";

	public ArrayList<MediaFile> m_aryFiles;
	private MediaFile m_File;
	private String m_strFieldName;
	private StringBuffer m_ValueBuffer;

	public MPLParser(ArrayList<MediaFile> aryFiles)
	{
		m_aryFiles = aryFiles;
		m_File = null;
		m_strFieldName = "";
		m_ValueBuffer = new StringBuffer();
	}

	public void startDocument() throws SAXException
	{
	}

	public void endDocument() throws SAXException
	{
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException
	{
		if (localName.equalsIgnoreCase("Item"))
		{
			m_File = new MediaFile();
		}
		else if (localName.equalsIgnoreCase("Field"))
		{
			m_strFieldName = atts.getValue("Name");
			// Text may arrive in several chunks, so the buffer is cleared only at a Field start
			// and read whole at its end.
			m_ValueBuffer.setLength(0);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException
	{
		if (localName.equalsIgnoreCase("Item"))
		{
			if (m_File != null)
			{
				m_aryFiles.add(m_File);
				m_File = null;
			}
		}
		else if (localName.equalsIgnoreCase("Field"))
		{
			String strValue = m_ValueBuffer.toString();

			if (m_strFieldName.equalsIgnoreCase("Key"))
			{
				m_File.m_nKey = Integer.parseInt(strValue);
			}
			else if (m_strFieldName.equalsIgnoreCase("Filename"))
			{
				m_File.m_strFilename = strValue;
			}
			else if (m_strFieldName.equalsIgnoreCase("Name"))
			{
				m_File.m_strName = strValue;
			}
			else if (m_strFieldName.equalsIgnoreCase("Artist"))
			{
				m_File.m_strArtist = strValue;
			}
			else if (m_strFieldName.equalsIgnoreCase("Album"))
			{
				m_File.m_strAlbum = strValue;
			}
			else if (m_strFieldName.equalsIgnoreCase("Image File"))
			{
				m_File.m_strImage = strValue;
			}
			else if (m_strFieldName.equalsIgnoreCase("Media Type"))
			{
				m_File.m_strMediaType = strValue;
			}
			else if (m_strFieldName.equalsIgnoreCase("Duration"))
			{
				// Duration arrives as seconds; for example "245,5" becomes 245.5 and then 245500
				// ms.
				m_File.m_nDurationMS = SecondsToMilliseconds(strValue);
			}
			else if (m_strFieldName.equalsIgnoreCase("Rating"))
			{
				m_File.m_nRating = Integer.parseInt(strValue);
			}
			else if (m_strFieldName.equalsIgnoreCase("Gizmo Display Name"))
			{
				m_File.m_strDisplayName = strValue;
			}
		}
	}

	public void characters(char[] ch, int start, int length)
	{
		m_ValueBuffer.append(ch, start, length);
	}

	private int SecondsToMilliseconds(String strSeconds)
	{
		int nMilliseconds = 0;

		if (strSeconds != null)
		{
			try
			{
				if (strSeconds.length() > 0)
				{
					// Commas become dots so decimals written with a comma still parse; the cast
					// truncates, and empty or unparsable text yields 0.
					nMilliseconds = (int)(Double.parseDouble(strSeconds.replace(',', '.')) * 1000);
				}
			}
			catch (Exception e)
			{
			}
		}

		return nMilliseconds;
	}
}
