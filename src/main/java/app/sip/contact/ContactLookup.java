/*
 * Resolves a phone number to a contact name and photo URI through the Android phone-lookup
 * provider, and maps small integers to fixed avatar colour strings. The lookup tries up to three
 * spellings of the number in turn: as given, then with a leading plus, then in national form built
 * from a country code kept in shared preferences. It stops at the first spelling that matches, and
 * each query's cursor is closed before the method returns.
 */
package app.sip.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactLookup {

    /**
     * Returns the name followed by "picUrl" and the photo URI, or the name followed by
     * "picUrlno_pic" when the contact has no photo. Returns null when no spelling matches or when
     * the first query yields no cursor.
     */
    public String findContactPhoto(String phoneNumber, Context context) {
        String result = null;
        String[] pro = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // If this cursor is null, none of the fallback queries run and the result stays null.
        Cursor mcursor = context.getContentResolver().query(lookupUri, pro, null, null, null);

        if (mcursor != null) {
            // Because of moveToLast, when several contacts match, the name and photo come from the
            // last row.
            if (mcursor.moveToLast()) {

                String name = mcursor.getString(mcursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                String image = mcursor.getString(mcursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                if (image != null)
                    result = name + "picUrl" + image;

                else
                    result = name + "picUrlno_pic";

            } else {
                // The second attempt finds numbers stored with a leading plus when the caller
                // passes the digits without it.
                lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + phoneNumber));
                Cursor plusCursor = context.getContentResolver().query(lookupUri, pro, null, null, null);

                if (plusCursor != null) {
                    if (plusCursor.moveToLast()) {

                        String name = plusCursor.getString(plusCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        String image = plusCursor.getString(plusCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                        if (image != null)
                            result = name + "picUrl" + image;

                        else
                            result = name + "picUrlno_pic";
                    } else {

                        // When the preference is missing, the default "N/A" is used, and its
                        // length of three sets how many leading characters the next step drops.
                        String countryCallingCode = context.getSharedPreferences("get_contry_name", 0).getString("country_code", "N/A");


                        // Example: for "441234567" with country code "44", the query becomes
                        // "01234567". The length check keeps substring within the string's bounds.
                        if (phoneNumber.length() > countryCallingCode.length()) {
                            // retry in national format: drop the country code and prefix a zero
                            lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("0" + phoneNumber.substring(countryCallingCode.length())));
                            Cursor localCursor = context.getContentResolver().query(lookupUri, pro, null, null, null);
                            if (localCursor != null) {
                                if (localCursor.moveToLast()) {

                                    String name = localCursor.getString(localCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                    String image = localCursor.getString(localCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                                    if (image != null)
                                        result = name + "picUrl" + image;

                                    else
                                        result = name + "picUrlno_pic";
                                }
                                localCursor.close();
                            }
                        }

                    }
                    // This cursor is closed only after the national-format attempt has opened and
                    // closed its own cursor.
                    plusCursor.close();
                }
            }
        }


        // The first cursor is closed last, after any fallback queries made from inside its branch.
        if (mcursor != null)
            mcursor.close();


        return result;


    }

    /**
     * Returns a fixed colour string for each value from 1 to 31; any other value, including 0 and
     * negatives, gets "#32bcdf".
     */
    public String getAvatarColor(int i) {
        if (i == 1) return "#a9a293";
        else if (i == 2) return "#9f2539";
        else if (i == 3) return "#f30ec7";
        else if (i == 4) return "#1d6dab";
        else if (i == 5) return "#c9ac5e";
        else if (i == 6) return "#2ae282";
        else if (i == 7) return "#2f6cbc";
        else if (i == 8) return "#e65bec";
        else if (i == 9) return "#9ed7c7";
        else if (i == 10) return "#96c08e";
        else if (i == 11) return "#f6c6e6";
        else if (i == 12) return "#38883b";
        else if (i == 13) return "#773a98";
        else if (i == 14) return "#50a526";
        else if (i == 15) return "#22e2ae";
        else if (i == 16) return "#3048a1";
        else if (i == 17) return "#e7538f";
        else if (i == 18) return "#ecd205";
        else if (i == 19) return "#d1f78b";
        else if (i == 20) return "#becc34";
        else if (i == 21) return "#212e14";
        else if (i == 22) return "#30e195";
        else if (i == 23) return "#306138";
        else if (i == 24) return "#35adc5";
        else if (i == 25) return "#f52752";
        else if (i == 26) return "#8c0d5d";
        else if (i == 27) return "#48ca11";
        else if (i == 28) return "#b30a5b";
        else if (i == 29) return "#7c92be";
        else if (i == 30) return "#6913cb";
        else if (i == 31) return "#8FBC8F";
        else return "#32bcdf";

    }
}
