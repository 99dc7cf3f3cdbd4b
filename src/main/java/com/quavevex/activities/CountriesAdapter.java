/*
 * Splits list entries shaped as a name, a comma, then a code optionally followed by '#' and a
 * second code, so the list shows only the name while callers can still read the codes. getItem
 * returns the part before the last comma, and getCountryCode and getMCC return the pieces after
 * it. getPositionFromCountryCode scans the entries with those two getters to map a code pair back
 * to a list index.
 */
package com.quavevex.activities;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quavevex.utils.DebugUtils;

public class CountriesAdapter extends ArrayAdapter<CharSequence>
{
    public static final String TAG = "CountriesAdapter";

    public CountriesAdapter (Context context, int textViewResourceId, CharSequence[] objects)
    {
        super (context, textViewResourceId, objects);
    }

    /**
     * Cuts at the last comma, so a name that itself holds commas keeps them: "Foo, Bar,12#345"
     * gives "Foo, Bar". An entry with no comma is returned whole. The cast assumes every element
     * of the array is a String.
     */
    @Override
    public CharSequence getItem (int position)
    {
        String countryWithCC = (String) super.getItem (position);

        int index = countryWithCC.lastIndexOf (',');
        String country;

        if (index != -1)
        {
            country = countryWithCC.substring (0, index);
        } else
        {
            country = countryWithCC;
        }

        return country;
    }

    /**
     * Takes the text after the last comma, trims it and cuts at the last '#': "Foo,12#345" gives
     * "12", "Foo, 12" gives "12", and an entry with no comma gives "".
     */
    public String getCountryCode (int position)
    {
        String countryWithCCandMCC = (String) super.getItem (position);

        int index = countryWithCCandMCC.lastIndexOf (',');
        String countryCode = ""; // By default

        if (index != -1)
        {
            String countryCodeAndMCC = countryWithCCandMCC.substring (index + 1);
            countryCodeAndMCC = countryCodeAndMCC.trim();
            int mccIndex = countryCodeAndMCC.lastIndexOf ('#');

            if (mccIndex == -1)
            {
                countryCode = countryCodeAndMCC;
            } else
            {
                countryCode = countryCodeAndMCC.substring (0, mccIndex);
            }
        }

        return countryCode;
    }

    /**
     * Returns the text after the last '#' in the part after the last comma: "Foo,12#345" gives
     * "345". With no comma, or no '#', it returns "".
     */
    public String getMCC (int position)
    {
        String countryWithCCandMCC = (String) super.getItem (position);

        int index = countryWithCCandMCC.lastIndexOf (',');
        String mcc = ""; // By default

        if (index != -1)
        {
            // The MCC follows a '#' after the country code
            String countryCodeAndMCC = countryWithCCandMCC.substring (index + 1);

            int mccIndex = countryCodeAndMCC.lastIndexOf ('#');

            if (mccIndex != -1)
            {
                mcc = countryCodeAndMCC.substring (mccIndex + 1, countryCodeAndMCC.length ());
            }
        }

        return mcc;
    }

    /**
     * A null countryCode returns 0 without scanning. Otherwise a leading "+" is dropped so "+12"
     * matches the entry code "12". Every entry whose code matches updates pos, and the loop stops
     * early only when its MCC also matches. With entries "A,12#1" and "B,12#2" and code "12", mcc
     * "1" gives 0, while mcc "3" or a null mcc gives 1, the last code match.
     */
    public int getPositionFromCountryCode (String countryCode, String mcc)
    {
        int pos = 0;

        int total = getCount ();

        if (countryCode != null)
        {
            DebugUtils.DebugLog (TAG, "CountryCode = " + countryCode + " mcc = " + mcc);
            // Remove the + sign
            if (countryCode.startsWith ("+"))
            {
                countryCode = countryCode.substring (1);
            }

            // Stays -1 when no entry carries this code.
            pos = -1;
            for (int index = 0; index < total; index++)
            {
                String itemCountryCode = getCountryCode (index);

                if (itemCountryCode.equals (countryCode))
                {
                    pos = index;

                    String itemMCC = getMCC (index);
                    if (itemMCC.equals (mcc))
                    {// ok break
                        break;
                    } else
                    {// continue looking for the MCC
                        continue;
                    }
                }
            }
        }

        return pos;
    }
}
