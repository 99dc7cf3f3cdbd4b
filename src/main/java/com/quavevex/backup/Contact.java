package com.quavevex.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.quavevex.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One contact as vCard. It is read from the People provider (SDK below 5) and written as vCard
 * 3.0 text, or parsed from vCard 2.1 or 3.0 text and added to the People provider. Contact2 adds
 * the ContactsContract forms. Phone, email and address types are the numbers both providers
 * share: phones 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other; emails and
 * addresses 1 home, 2 work, 3 other.
 */
public class Contact
{
	static final String[]	TEL_TYPES	= { "", "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER", "VOICE" };
	static final String[]	PLACE_TYPES	= { "", "HOME", "WORK", "OTHER" };

	static class Item
	{
		int		mnType;
		String	mstrValue;

		Item(int nType, String strValue)
		{
			mnType = nType;
			mstrValue = strValue;
		}
	}

	String			mstrName;
	String			mstrNotes;
	String			mstrCompany;
	String			mstrTitle;
	Vector<Item>	mPhones		= new Vector<Item>(3);
	Vector<Item>	mEmails		= new Vector<Item>(2);
	Vector<Item>	mAddresses	= new Vector<Item>(1);

	/**
	 * @param c
	 *            a People row, positioned
	 */
	public Contact(Cursor c, ContentResolver cr)
	{
		populate(c, cr);
	}

	public Contact(BufferedReader vcardReader) throws IOException
	{
		parseVCard(vcardReader);
	}

	/**
	 * Returns a cursor whose column 0 is the name of the person with this number, or null.
	 */
	public static Cursor getPersonNameCursor(ContentResolver cr, String strNumber)
	{
		if(strNumber.length() == 0)
			return null;
		return cr.query(Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
				Uri.encode(strNumber)), new String[]
		{ Contacts.Phones.NAME }, null, null, null);
	}

	void clear()
	{
		mstrName = null;
		mstrNotes = null;
		mstrCompany = null;
		mstrTitle = null;
		mPhones.clear();
		mEmails.clear();
		mAddresses.clear();
	}

	/**
	 * Reads the person at the cursor with its phones, emails, postal addresses and organization.
	 */
	public void populate(Cursor c, ContentResolver cr)
	{
		clear();
		long lId = c.getLong(c.getColumnIndex(Contacts.People._ID));
		mstrName = c.getString(c.getColumnIndex(Contacts.People.NAME));
		mstrNotes = c.getString(c.getColumnIndex(Contacts.People.NOTES));

		Cursor cItems = cr.query(Contacts.Phones.CONTENT_URI, new String[]
		{ Contacts.Phones.TYPE, Contacts.Phones.NUMBER }, Contacts.Phones.PERSON_ID
				+ "=?", new String[] { String.valueOf(lId) }, null);
		while(cItems != null && cItems.moveToNext())
			mPhones.add(new Item(cItems.getInt(0), cItems.getString(1)));
		if(cItems != null)
			cItems.close();

		cItems = cr.query(Contacts.ContactMethods.CONTENT_URI, new String[]
		{ Contacts.ContactMethods.KIND, Contacts.ContactMethods.TYPE,
				Contacts.ContactMethods.DATA }, Contacts.ContactMethods.PERSON_ID + "=?",
				new String[] { String.valueOf(lId) }, null);
		while(cItems != null && cItems.moveToNext())
		{
			if(cItems.getInt(0) == Contacts.KIND_EMAIL)
				mEmails.add(new Item(cItems.getInt(1), cItems.getString(2)));
			else if(cItems.getInt(0) == Contacts.KIND_POSTAL)
				mAddresses.add(new Item(cItems.getInt(1), cItems.getString(2)));
		}
		if(cItems != null)
			cItems.close();

		cItems = cr.query(Contacts.Organizations.CONTENT_URI, new String[]
		{ Contacts.Organizations.COMPANY, Contacts.Organizations.TITLE },
				Contacts.Organizations.PERSON_ID + "=?", new String[] { String.valueOf(lId) }, null);
		if(cItems != null)
		{
			if(cItems.moveToFirst())
			{
				mstrCompany = cItems.getString(0);
				mstrTitle = cItems.getString(1);
			}
			cItems.close();
		}
	}

	/**
	 * @return the contact as vCard 3.0 text
	 */
	public String getContent()
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		String strName = (mstrName == null) ? "" : escape(mstrName);
		sb.append("N:;").append(strName).append(";;;\r\n");
		sb.append("FN:").append(strName).append("\r\n");
		for(Item phone : mPhones)
			appendTyped(sb, "TEL", TEL_TYPES, phone);
		for(Item email : mEmails)
			appendTyped(sb, "EMAIL", PLACE_TYPES, email);
		for(Item address : mAddresses)
		{
			// The whole formatted address goes in the street field.
			Item adr = new Item(address.mnType, ";;" + escape(address.mstrValue) + ";;;;");
			appendTyped(sb, "ADR", PLACE_TYPES, adr);
		}
		if(mstrCompany != null)
			sb.append("ORG:").append(escape(mstrCompany)).append("\r\n");
		if(mstrTitle != null)
			sb.append("TITLE:").append(escape(mstrTitle)).append("\r\n");
		if(mstrNotes != null)
			sb.append("NOTE:").append(escape(mstrNotes)).append("\r\n");
		sb.append("END:VCARD\r\n");
		return sb.toString();
	}

	private static void appendTyped(StringBuilder sb, String strProp, String[] types, Item item)
	{
		if(item.mstrValue == null)
			return;
		sb.append(strProp);
		if(item.mnType > 0 && item.mnType < types.length)
			sb.append(";TYPE=").append(types[item.mnType]);
		// ADR values come escaped already, with their field separators.
		sb.append(':').append(strProp.equals("ADR") ? item.mstrValue : escape(item.mstrValue))
				.append("\r\n");
	}

	private static String escape(String str)
	{
		return str.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
				.replace("\r", "").replace("\n", "\\n");
	}

	private static String unescape(String str)
	{
		StringBuilder sb = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if(ch == '\\' && i + 1 < str.length())
			{
				ch = str.charAt(++i);
				if(ch == 'n' || ch == 'N')
					ch = '\n';
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Splits a structured value on the ';' that are not escaped, and unescapes each field.
	 */
	private static String[] splitFields(String strValue)
	{
		Vector<String> fields = new Vector<String>(7);
		int nStart = 0;
		for(int i = 0; i < strValue.length(); i++)
		{
			if(strValue.charAt(i) == '\\')
				i++;
			else if(strValue.charAt(i) == ';')
			{
				fields.add(unescape(strValue.substring(nStart, i)));
				nStart = i + 1;
			}
		}
		fields.add(unescape(strValue.substring(nStart)));
		return fields.toArray(new String[fields.size()]);
	}

	private static String decodeQuotedPrintable(String strValue)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(strValue.length());
		for(int i = 0; i < strValue.length(); i++)
		{
			char ch = strValue.charAt(i);
			if(ch == '=' && i + 2 < strValue.length())
			{
				bos.write(Integer.parseInt(strValue.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
				bos.write(ch);
		}
		return StringUtils.byteArrayToString(bos.toByteArray());
	}

	/**
	 * Replaces this contact with the vCard read. Folded lines (3.0) and quoted-printable
	 * soft line breaks (2.1) are joined first.
	 */
	public void parseVCard(BufferedReader vcardReader) throws IOException
	{
		clear();
		String strProp = null;
		String strLine;
		while((strLine = vcardReader.readLine()) != null)
		{
			if(strProp != null && strLine.length() > 0
					&& (strLine.charAt(0) == ' ' || strLine.charAt(0) == '\t'))
				strProp += strLine.substring(1);
			else if(strProp != null && strProp.endsWith("=")
					&& strProp.toUpperCase().contains("QUOTED-PRINTABLE"))
				strProp = strProp.substring(0, strProp.length() - 1) + strLine;
			else
			{
				if(strProp != null)
					addProperty(strProp);
				strProp = strLine;
			}
		}
		if(strProp != null)
			addProperty(strProp);
	}

	/**
	 * Takes one unfolded property line; properties other than the ones kept are skipped.
	 */
	private void addProperty(String strProp)
	{
		int nColon = strProp.indexOf(':');
		if(nColon < 0)
			return;
		String[] strParams = strProp.substring(0, nColon).toUpperCase().split(";");
		// Drops a group prefix such as "item1."
		String strName = strParams[0].substring(strParams[0].indexOf('.') + 1);
		String strValue = strProp.substring(nColon + 1);

		// Type and encoding parameters, in the 2.1 bare form or as TYPE= and ENCODING= lists.
		Vector<String> types = new Vector<String>(3);
		for(int i = 1; i < strParams.length; i++)
		{
			String strParam = strParams[i].substring(strParams[i].indexOf('=') + 1);
			for(String strType : strParam.split(","))
				types.add(strType);
		}
		if(types.contains("QUOTED-PRINTABLE"))
			strValue = decodeQuotedPrintable(strValue);

		if(strName.equals("FN"))
			mstrName = unescape(strValue);
		else if(strName.equals("N") && mstrName == null)
		{
			// family;given;middle;prefix;suffix, shown as prefix given middle family suffix
			String[] fields = splitFields(strValue);
			int[] order = { 3, 1, 2, 0, 4 };
			StringBuilder sb = new StringBuilder(30);
			for(int nField : order)
				if(nField < fields.length && fields[nField].length() > 0)
					sb.append(sb.length() > 0 ? " " : "").append(fields[nField]);
			mstrName = sb.toString();
		}
		else if(strName.equals("TEL"))
		{
			int nType = 7;
			if(types.contains("CELL"))
				nType = 2;
			else if(types.contains("FAX"))
				nType = types.contains("HOME") ? 5 : 4;
			else if(types.contains("PAGER"))
				nType = 6;
			else if(types.contains("WORK"))
				nType = 3;
			else if(types.contains("HOME"))
				nType = 1;
			mPhones.add(new Item(nType, unescape(strValue)));
		}
		else if(strName.equals("EMAIL"))
			mEmails.add(new Item(getPlaceType(types), unescape(strValue)));
		else if(strName.equals("ADR"))
		{
			StringBuilder sb = new StringBuilder(50);
			for(String strField : splitFields(strValue))
				if(strField.length() > 0)
					sb.append(sb.length() > 0 ? ", " : "").append(strField);
			mAddresses.add(new Item(getPlaceType(types), sb.toString()));
		}
		else if(strName.equals("ORG"))
			mstrCompany = splitFields(strValue)[0];
		else if(strName.equals("TITLE"))
			mstrTitle = unescape(strValue);
		else if(strName.equals("NOTE"))
			mstrNotes = unescape(strValue);
	}

	private static int getPlaceType(Vector<String> types)
	{
		return types.contains("WORK") ? 2 : (types.contains("HOME") ? 1 : 3);
	}

	/**
	 * Adds the contact to the People provider, in the My Contacts group.
	 * 
	 * @return the new person's uri
	 */
	public Uri addContact(ContentResolver cr)
	{
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, mstrName);
		values.put(Contacts.People.NOTES, mstrNotes);
		Uri personUri = Contacts.People.createPersonInMyContactsGroup(cr, values);

		for(Item phone : mPhones)
		{
			values.clear();
			values.put(Contacts.Phones.TYPE, phone.mnType);
			values.put(Contacts.Phones.NUMBER, phone.mstrValue);
			cr.insert(Uri.withAppendedPath(personUri,
					Contacts.People.Phones.CONTENT_DIRECTORY), values);
		}
		addContactMethods(cr, personUri, mEmails, Contacts.KIND_EMAIL);
		addContactMethods(cr, personUri, mAddresses, Contacts.KIND_POSTAL);

		if(mstrCompany != null || mstrTitle != null)
		{
			values.clear();
			values.put(Contacts.Organizations.PERSON_ID, ContentUris.parseId(personUri));
			values.put(Contacts.Organizations.TYPE, Contacts.Organizations.TYPE_WORK);
			values.put(Contacts.Organizations.COMPANY, mstrCompany);
			values.put(Contacts.Organizations.TITLE, mstrTitle);
			cr.insert(Contacts.Organizations.CONTENT_URI, values);
		}
		return personUri;
	}

	private static void addContactMethods(ContentResolver cr, Uri personUri, Vector<Item> items,
			int nKind)
	{
		ContentValues values = new ContentValues();
		for(Item item : items)
		{
			values.clear();
			values.put(Contacts.ContactMethods.KIND, nKind);
			values.put(Contacts.ContactMethods.TYPE, item.mnType);
			values.put(Contacts.ContactMethods.DATA, item.mstrValue);
			cr.insert(Uri.withAppendedPath(personUri,
					Contacts.People.ContactMethods.CONTENT_DIRECTORY), values);
		}
	}
}
