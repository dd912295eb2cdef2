/*
 * Holds three nullable strings read from the database; each caller fills the fields its query
 * supplies and passes null for the others.
 */
package app.rates;

public class CountryRate {

	private String receiveDate;
	private String readStatus;
	private String niceName;

	public CountryRate(String rd, String rs, String nn) {

		receiveDate = rd;
		readStatus = rs;
		niceName = nn;

	}

	public String getReadStatus() {
		return readStatus;
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public String getNiceName() {
		return niceName;
	}




}
