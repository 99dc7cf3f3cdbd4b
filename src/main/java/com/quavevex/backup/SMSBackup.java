/*
 * Builds a small XML record describing one SMS row for backup. createMetaData queries the row's
 * columns by id, formats its date, looks up a contact name for the address, maps the message type
 * to a folder code, and joins the escaped values into tags. BaseBackup supplies mContentResolver
 * and mBackupType, which the constructor sets to SMS.
 */
package com.quavevex.backup;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.quavevex.activities.ProgessDisplayer;
import com.quavevex.utils.DebugUtils;

public final class SMSBackup extends BaseBackup {
    private static final String TAG  = "SMSBackup";
    
    public SMSBackup(Context context, ProgessDisplayer displayer) {
        super(context, displayer);
        mBackupType = DataTypes.SMS;
    }
    
    @Override
    public String createMetaData(int nId) {
        String strMetaData = null;
        // The projection is Columns in declaration order, so each constant's ordinal is its cursor
        // index. The method returns null if the cursor is null, no row matches, or reading throws.
        Cursor c = mContentResolver.query(mBackupType.mUri, Columns.toStringArray(), 
                Columns._id.toString()+"="+nId, null, null);
        if(c == null) {
            DebugUtils.DebugLog(TAG, "null cursor returned for row "+nId);
        }
        else {
            if(c.moveToFirst()) {
                try {
                    String strBody = c.getString(Columns.body.mnColIndex);
                    String strTime = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss",
                            c.getLong(Columns.date.mnColIndex));
                    String strNumber = c.getString(Columns.address.mnColIndex);
                    String strName ="";
                    // With no address, the name lookup is skipped and the Name element stays
                    // empty.
                    if(null != strNumber) {
                        strName = getPersonName(strNumber);
                    }
                    int nFolderType = converToSpecsFolder(c.getInt(Columns.type.mnColIndex));
                    strMetaData = populateMetaData(nId,  strBody, strTime, strNumber, strName, nFolderType);
                }  catch (Exception e) {
                    DebugUtils.ErrorLog(TAG, "Exception thrown in creating SMS metadata ",e);
                }
            }
            c.close();
        }
        return strMetaData;
    }
    
    private int converToSpecsFolder(int nAndroidFolder) {
        int nSpecsFolder;
        // Collapses the message type into four codes: 4 shares code 2 with 2, and 3, 5 and 6 all
        // give 3. Any unlisted value, for example 7, falls back to 1.
        switch(nAndroidFolder) {
        case 0: nSpecsFolder = 0;break;
        case 1: nSpecsFolder = 1;break;
        case 2: nSpecsFolder = 2;break;
        case 4: nSpecsFolder = 2;break;
        case 3:
        case 5:
        case 6: nSpecsFolder = 3;break;
        default: nSpecsFolder = 1;break;     
        }
        return nSpecsFolder;
    }
    private String getPersonName(String nNumber) {
        String strName ="";
        // The number is reformatted with PhoneNumberUtils before the exact match, so only a
        // contact stored in that same format is found. Only the first match's name is used.
        Cursor nameCursor = mContentResolver.query(
                Contacts.Phones.CONTENT_URI,
                new String[] {Contacts.PeopleColumns.NAME},
                Contacts.Phones.NUMBER + "=?",
                new String[] {PhoneNumberUtils.formatNumber(nNumber)},
                null
        );
        
        if (nameCursor == null)
            return strName;
        
        if (nameCursor.moveToFirst()) {
            if (!nameCursor.isNull(0))
                strName = nameCursor.getString(0);                        
        }

        nameCursor.close();
        return strName;
    }

    private String populateMetaData(int nId, String strBody, String strTime,
            String strNumber, String strName, int nFolderType) {

        StringBuilder sb = new StringBuilder(100);
        sb.append("<SMS>\n");
        sb.append("<Id>").append(nId).append("</Id>\n");
        // Every string value goes through escapeXml, so a null becomes an empty element and markup
        // characters in the body cannot close tags early.
        sb.append("<Text>").append(escapeXml(strBody)).append("</Text>\n");
        sb.append("<Time>").append(strTime).append("</Time>\n");
        sb.append("<Number>").append(escapeXml(strNumber)).append("</Number>\n");
        sb.append("<Name>").append(escapeXml(strName)).append("</Name>\n");
        sb.append("<Folder>").append(nFolderType).append("</Folder>\n");
        sb.append("</SMS>\n");
        return sb.toString();
    }

    private static String escapeXml(String str) {
        return (str == null) ? "" : TextUtils.htmlEncode(str);
    }
    
    public enum Columns {
        _id,
        body,
        date,
        address,
        type;
        
        int mnColIndex;
        /**
         * The ordinal doubles as the column index, which holds only because toStringArray lists
         * the constants in this same order.
         */
        Columns() {
            mnColIndex = ordinal();
        }
        
        static String[] toStringArray() {
            String[] strArray = new String[Columns.values().length];
            int nCount = 0;
            for (Columns col:Columns.values()) {
                strArray[nCount] = col.toString();
                nCount++;
            }
            return strArray;
        }
    }

    @Override
    int convertToInternalRowId(int nRowId) {
        // SMS ids are used as they are, without any remapping.
        return nRowId;
    }
}
