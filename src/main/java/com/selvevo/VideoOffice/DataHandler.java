package com.selvevo.VideoOffice;

import android.util.SparseArray;

import com.selvevo.VideoOffice_3_6.R;

import java.lang.reflect.Field;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that maps R.string resource ids to the text of the matching string elements.
 */
class DataHandler extends DefaultHandler {
	
	private String     m_strName  = null;
    private String     m_strValue = null;
	private Boolean    m_bElementOn = false;
	
	/**
	 * This table is static and shared. Each resources element replaces it with a new empty table.
	 */
	public static SparseArray<Object>   m_DataTbl = null;
	
	public void characters(char[] ch, int start, int length) 
	{
		// The parser may deliver an element's text in several calls (e.g. around an entity
		// reference), so each call appends to the text begun at the string's start tag.
		if ( ! m_bElementOn ) return;
		
		try 
		{
			String strText = new String(ch, start, length);
			if( strText.contains("\\") )
				strText = strText.replace("\\","");
			m_strValue = (m_strValue == null) ? strText : m_strValue + strText;
		} 
		catch (Exception pException) 
		{
			pException.printStackTrace();
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) {
			
		m_bElementOn = false;
		
		// The name carries over from earlier elements until it is overwritten; the value starts
		// anew at each string element.
		if( m_DataTbl != null && m_strName != null && m_strValue != null )
		{
			try
			{
				// Resolve the string resource id from its name
				Class<?> pClass = R.string.class;
				// NoSuchFieldException is thrown when no R.string field has this name. It is
				// logged and the entry is skipped.
				Field pField = pClass.getField(m_strName);
				int nValue = pField.getInt(null);
				if( nValue > 0 )
					m_DataTbl.put(nValue, m_strValue);
			}
			catch(Exception pException)
			{
				pException.printStackTrace();
			}
		}
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		m_bElementOn = true;
		
		if( localName.equals("resources") )
		{
			m_DataTbl = new SparseArray<Object>();
		}
		else if (localName.equals("string"))
		{
			// The name is taken only when the element has exactly one attribute.
			if( attributes != null && attributes.getLength() == 1 )
				m_strName = attributes.getValue(0);
			m_strValue = null;
		}
	}
}
