/*
 * Reads and writes rows in an app-supplied SQLite file named rate.db: contact numbers and names,
 * country names by ISO code, notification ticket records, and country, rate and SMS price rows.
 * Every method first calls openDatabase, which opens the file by path in read-write mode into the
 * shared database field, and most call closeDatabase when done, so each call stands alone and
 * nothing stays open between calls. onCreate and onUpgrade are empty, so the tables must already
 * exist in the file. Contact names come from ContactLookup, whose result is cut at the text
 * picUrl.
 */
package app.rates;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.sip.contact.ContactLookup;

public class CountryNameResolver extends SQLiteOpenHelper {

	private Context context;
	private static final String DATABASE_NAME = "rate.db";
	private static final int DATABASE_VERSION = 2;
	/**
	 * Shared handle set by openDatabase and closed by closeDatabase; every query method uses it in
	 * between.
	 */
	private SQLiteDatabase database;

	

	public CountryNameResolver(Context context) {

				super(context, DATABASE_NAME, null, DATABASE_VERSION);
				this.context = context;

			}

	/**
	 * Builds one entry per distinct stored number, as the resolved name, the separator #_@ and the
	 * number, or #_@ and the number when lookup finds nothing. Example: a lookup result that
	 * begins Home followed by picUrl gives Home#_@12345 for number 12345.
	 */
	public ArrayList<String> getContactEntries(Context context4) {
		try{
	ArrayList<String> stringData = new ArrayList<String>();
	ArrayList<String> stringD2ata = new ArrayList<String>();
	String cursorT;
	String contactNames;

		ContactLookup fCon = null;

	 openDatabase();

		String selectQuery = "select distinct contacts from lanvolia_contacts";
	  Cursor cursor = database.rawQuery(selectQuery, null);
	  cursor.moveToFirst();
	  while (!cursor.isAfterLast()){
	 	  fCon = new ContactLookup();
		  contactNames = fCon.findContactPhoto(cursor.getString(0),context4);

          if (contactNames == null) {
            cursorT = "#_@" + cursor.getString(0);

        } else {

                cursorT = contactNames.substring(0,contactNames.indexOf("picUrl")) + "#_@" + cursor.getString(0);
          }



		  stringData.add(cursorT);
	    cursor.moveToNext();

	  }

	  cursor.close();

	   closeDatabase();
	  return stringData;
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Same walk as getContactEntries, but each element is only the resolved name, or the bare
	 * number when lookup returns null.
	 */
	public ArrayList<String> getContactNames(Context context4) {
		try{
			ArrayList<String> stringData = new ArrayList<String>();
			ArrayList<String> stringD2ata = new ArrayList<String>();
			String cursorT;
			String contactNames;

			ContactLookup fCon = null;

			openDatabase();

			String selectQuery = "select distinct contacts from lanvolia_contacts";
			Cursor cursor = database.rawQuery(selectQuery, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				fCon = new ContactLookup();
				contactNames = fCon.findContactPhoto(cursor.getString(0),context4);

				if (contactNames == null) {
					cursorT = cursor.getString(0);

				} else {

					cursorT = contactNames.substring(0,contactNames.indexOf("picUrl"));
				}
				stringData.add(cursorT);
				cursor.moveToNext();

			}
			cursor.close();
			closeDatabase();
			return stringData;
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Lists the distinct stored numbers as they are, with no contact lookup; returns null if
	 * anything throws.
	 */
	public ArrayList<String> getContacts(Context context4) {
		try{
			ArrayList<String> stringData = new ArrayList<String>();
			ArrayList<String> stringD2ata = new ArrayList<String>();



			openDatabase();

			String selectQuery = "select distinct contacts from lanvolia_contacts";
			Cursor cursor = database.rawQuery(selectQuery, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				stringData.add(cursor.getString(0));
				cursor.moveToNext();

			}

			cursor.close();

			closeDatabase();
			return stringData;
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns the number itself when it is stored, otherwise "n/d"; any error also gives "n/d".
	 */
	public String findContact(String num){

		String result = "n/d";

		try {

			openDatabase();

			String selectQuery = "SELECT distinct contacts FROM lanvolia_contacts where contacts=?";
			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(num)});

			// getCount runs the query, so an empty result is caught before moveToFirst.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				result=cursor.getString(0);
				return result;
			}
			cursor.close();
			closeDatabase();

		} catch (Exception e) {
			result = "n/d";
		}
		return result;
	}

	/**
	 * Android runs a rawQuery statement only when its cursor is stepped, so moveToFirst is what
	 * carries out this UPDATE.
	 */
	public void markTicketRead(String tNum) {

		openDatabase();

		String selectQuery = "update fb_ticket_index set readStatus='yes' where notificationID=?";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(tNum)});
		cursor.moveToFirst();

		cursor.close();
		closeDatabase();

	}

	/**
	 * Table and column names are joined into the SQL text, while the new value, shared flag and id
	 * are bound as parameters. When sm is "yes" rows match on wClause alone; when it is "no" they
	 * must also match setSharedP equal to isShared; any other sm opens and closes the database
	 * without a write.
	 */
	public void updateField(String from, String entry, String to, String setSharedP, String isShared, String wClause, String id, String sm) {

		openDatabase();

		if (sm.equals("yes")) {
			String selectQuery = "update "+from+" set "+entry+"=? where "+wClause+"=?";
			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(to), String.valueOf(id)});
			cursor.moveToFirst();

			cursor.close();

		} else if (sm.equals("no")){

			String selectQuery = "update "+from+" set "+entry+"=? where "+setSharedP+"=? and "+wClause+"=?";
			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(to), String.valueOf(isShared), String.valueOf(id)});
			cursor.moveToFirst();
			cursor.close();

		}
		closeDatabase();

	}

	/**
	 * Errors while closing are swallowed, so callers can call this even if the open failed.
	 */
	public void closeDatabase(){

		try {

			if (database != null) {
				database.close();
			}
		}
		catch(Exception e){

		}
	}

	/**
	 * Maps an ISO code to the country's nicename column through a CountryRate that holds only that
	 * field; no match or any error gives "n/d".
	 */
	public String getCountryName(String value){

		String result = "n/d";

		try {

			openDatabase();

			String selectQuery = "SELECT distinct nicename FROM country where iso=?";
			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(value)});

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				CountryRate n = new CountryRate(null, null,cursor.getString(0));
				cursor.moveToNext();

				result = n.getNiceName();
				return result;
			}
			cursor.close();
			closeDatabase();

		} catch (Exception e) {

			result = "n/d";
		}

		return result;

	}

	/**
	 * Returns the receive date and read status of the newest row for a notification id, chosen by
	 * highest id, or null when none is found or the query throws.
	 */
	public CountryRate getTicketInfo(String tNum){


		CountryRate n = null;
		try {

			openDatabase();

			String selectQuery = "SELECT receiveDate,readStatus FROM fb_ticket_index where notificationID=? ORDER BY id DESC LIMIT 1";
			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(tNum)});

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				n = new CountryRate(cursor.getString(0), cursor.getString(1),null);
				cursor.moveToNext();
				return n;

			}
			cursor.close();
			closeDatabase();

		} catch (Exception e) {
		}
		return n;
	}

	/**
	 * Returns every distinct ticket id in fb_ticket_index, or null if anything throws.
	 */
	public ArrayList<String> getTicketIds(String rData){
		try{
			ArrayList<String> stringData = new ArrayList<String>();

			openDatabase();

			String selectQuery = "select distinct ticketID from fb_ticket_index";
			Cursor cursor = database.rawQuery(selectQuery, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				stringData.add(cursor.getString(0));
				cursor.moveToNext();

			}

			cursor.close();

			closeDatabase();
			return stringData;
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * The four values are bound in column order ticketID, notificationID, readStatus, receiveDate;
	 * moveToFirst makes the INSERT run, and any failure is swallowed.
	 */
	public void insertTicket(String ticket,String notificationID,String readStatus,String receiveDate){

		openDatabase();

		try {
			if (database != null) {

				String selectQuery = "INSERT INTO fb_ticket_index (ticketID,notificationID,readStatus,receiveDate) VALUES (?,?,?,?)";
				Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(ticket), String.valueOf(notificationID), String.valueOf(readStatus), String.valueOf(receiveDate)});
				cursor.moveToFirst();
				cursor.close();

			}
		}
		catch(Exception e){

		}

		closeDatabase();

	}

	/**
	 * For each number not yet stored, inserts it with its resolved name, or with the number itself
	 * as the name when lookup finds none. Returns 1 if at least one row was added, otherwise 0. A
	 * number listed twice is added once, since the second check sees the first insert.
	 */
	public int insertMissingContacts(ArrayList<String> nums,Context context2){

	int result=0;

	openDatabase();

	for (int x=0;x<nums.size();x++) {

			String selectQuery = "select distinct contacts from lanvolia_contacts where contacts=?";
			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(nums.get(x))});
			cursor.moveToFirst();

			// Only numbers with no existing row get a contact lookup and an insert.
			if (cursor.getCount() == 0) {
                ContactLookup fCon = new ContactLookup();

				String cursorT;

                String contactNames = fCon.findContactPhoto(nums.get(x),context2);

                if (contactNames == null) {
                    cursorT = nums.get(x);

                } else {

                    cursorT = contactNames.substring(0,contactNames.indexOf("picUrl"));
                }




				String selectQuery2 = "INSERT INTO lanvolia_contacts (contacts,contact_names) VALUES (?,?)";
				Cursor cursor2 = database.rawQuery(selectQuery2, new String[]{String.valueOf(nums.get(x)), String.valueOf(cursorT)});
				cursor2.moveToFirst();
				cursor2.close();
				result=1;

			}
			cursor.close();
		}

		closeDatabase();
		return result;
	}

	/**
	 * Column names entry1 to entry4 go into the SQL text and field1 to field4 are bound to them in
	 * the same order; insertCountryRate and insertSmsPrice do the same for their own tables.
	 */
	public void insertCountry(String entry1, String entry2, String entry3, String entry4, String field1, String field2, String field3, String field4) {

		openDatabase();

		String selectQuery = "INSERT INTO `country` (" + entry1 + "," + entry2 + "," + entry3 + "," + entry4 + ") VALUES (?,?,?,?)";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(field1), String.valueOf(field2), String.valueOf(field3), String.valueOf(field4)});
		cursor.moveToFirst();
		cursor.close();
		closeDatabase();
	}

	public void insertCountryRate(String entry1, String entry2, String entry3, String entry4, String field1, String field2, String field3, String field4)
	{
		openDatabase();
		String selectQuery = "INSERT INTO `country_rate` (" + entry1 + "," + entry2 + "," + entry3 + "," + entry4 + ") VALUES (?,?,?,?)";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(field1), String.valueOf(field2), String.valueOf(field3), String.valueOf(field4)});
		cursor.moveToFirst();
		cursor.close();
		closeDatabase();

	}

	public void insertSmsPrice(String entry1, String entry2, String entry3, String entry4, String field1, String field2, String field3, String field4)
	{
		openDatabase();
		String selectQuery = "INSERT INTO `sms_prices` (" + entry1 + "," + entry2 + "," + entry3 + "," + entry4 + ") VALUES (?,?,?,?)";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(field1), String.valueOf(field2), String.valueOf(field3), String.valueOf(field4)});
		cursor.moveToFirst();
		cursor.close();
		closeDatabase();

	}

	/**
	 * Returns early when the shared handle is still open, so nested calls reuse it. If opening
	 * throws, the error is swallowed and database keeps its previous value.
	 */
	public void openDatabase(){

		try {

			String basePath = context.getDatabasePath(DATABASE_NAME).getPath();

			if (database != null && database.isOpen()) {
				return;
			}

			database = SQLiteDatabase.openDatabase(basePath, null, SQLiteDatabase.OPEN_READWRITE);

		}catch (Exception e){

		}

	}

	/**
	 * Unlike the other list readers, this returns an empty or partly filled list on error rather
	 * than null.
	 */
	public ArrayList<String> getSavedContactNames() {
		ArrayList<String> contactNames = new ArrayList<String>();
		try {
			openDatabase();
			String selectQuery = "SELECT DISTINCT contact_names FROM lanvolia_contacts";
			Cursor cursor = database.rawQuery(selectQuery, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				contactNames.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
			closeDatabase();
		} catch (Exception e) {

		}
		return contactNames;
	}

	/**
	 * Left empty, so a missing rate.db is not created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
