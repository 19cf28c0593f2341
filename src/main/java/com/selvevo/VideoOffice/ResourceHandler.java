package com.selvevo.VideoOffice;

import android.content.Context;

import com.selvevo.VideoOffice.Common.VOALogger;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loads the string table of a display language from the app's assets (lang/<code>.xml, the same
 * element names as res/values/strings.xml) into DataHandler.m_DataTbl.
 */
public class ResourceHandler
{
	private Context m_Context = null;

	public ResourceHandler(Context context)
	{
		m_Context = context;
	}

	/**
	 * Replaces the table with the one of strLanguage. Without a file for that language there is
	 * no table afterwards and false is returned.
	 */
	public boolean LoadStringTable(String strLanguage)
	{
		DataHandler.m_DataTbl = null;

		try (InputStream pInput = m_Context.getAssets().open("lang/" + strLanguage + ".xml"))
		{
			SAXParserFactory pFactory = SAXParserFactory.newInstance();
			// DataHandler matches element local names, which only a namespace-aware parser reports.
			pFactory.setNamespaceAware(true);
			SAXParser pParser = pFactory.newSAXParser();
			XMLReader pReader = pParser.getXMLReader();
			pReader.setContentHandler(new DataHandler());
			pReader.parse(new InputSource(pInput));

			VOALogger.info("ResourceHandler", "LoadStringTable", strLanguage + ": "
					+ (DataHandler.m_DataTbl != null ? DataHandler.m_DataTbl.size() : 0) + " strings");
			return (DataHandler.m_DataTbl != null);
		}
		catch (FileNotFoundException e)
		{
			VOALogger.info("ResourceHandler", "LoadStringTable", "no string table for " + strLanguage);
		}
		catch (Exception e)
		{
			DataHandler.m_DataTbl = null;
			VOALogger.error("ResourceHandler", "LoadStringTable", strLanguage + ": " + e);
		}
		return false;
	}

	/**
	 * The loaded table's text for a string id, or null without a table or entry.
	 */
	public static String GetTableString(int nResID)
	{
		android.util.SparseArray<Object> pTable = DataHandler.m_DataTbl;
		if (pTable == null)
			return null;

		Object pValue = pTable.get(nResID);
		return (pValue != null) ? pValue.toString() : null;
	}
}
