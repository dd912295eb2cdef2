/*
 * Shows a list of CountryRate rows, one inflated view per row, with name, second column, rate and
 * a per-minute or per-SMS unit label. The rate text comes from parsing the row's niceName as a
 * number. When the shared preferences hold an isoAmount, that number multiplies the rate and a
 * prefix from LocalCoun is shown before it. A negative rate, a value that does not parse or a
 * missing value all show N/A.
 */
package app.rates;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class RateListAdapter extends BaseAdapter {

	private List<CountryRate> rates;
	private Context context;
	String unit;
	String namePrefix;
	String isoAmount;
    String localCountry;


	/**
	 * The preferences are read once here, so values written later show only in a new adapter.
	 */
	public RateListAdapter(Context context,List<CountryRate> rates,Context context2,String p,String rateFor) {

		this.context = context;
		this.rates = rates;
		this.namePrefix = rateFor;
		unit = p;



		SharedPreferences settings1 = context2.getSharedPreferences("new_rate_amount", 0);
        // "N/A" is both the default when the key is missing and the signal to show the rate in
        // dollars unconverted.
        isoAmount = settings1.getString("isoAmount", "N/A");
        localCountry = settings1.getString("LocalCoun", "N/A");






	}

	@Override
	public int getCount() {
		return rates.size();
	}

	@Override
	public Object getItem(int position) {
		return rates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 1.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call, so convertView is never reused.
		convertView = View.inflate(context, R.layout.item_listview, null);
		TextView countryName =(TextView) convertView.findViewById(R.id.tv_rate_name);
		TextView rate =(TextView) convertView.findViewById(R.id.tv_rate_code);
		TextView date =(TextView) convertView.findViewById(R.id.tv_rate);
		TextView permin =(TextView) convertView.findViewById(R.id.tv_permint);

		if(unit.equals(" /sms")){

			permin.setText(" /sms");

		}else{
			permin.setText(" /min");
		}

	String tName;
	// The row's readStatus field holds the display name here.
	tName = rates.get(position).getReadStatus();


		// Strips the label prefix; with namePrefix Rates, "Rates : France" becomes "France".
		if(tName.contains(namePrefix + " : ")){
			tName = tName.replace(namePrefix + " : ","");
		}


	countryName.setText(tName);
    date.setText(rates.get(position).getReceiveDate());

      // Without a stored multiplier, the raw rate is shown with a dollar sign.
      if(isoAmount.equals("N/A")){

		  try{
			  double minute = Double.parseDouble(rates.get(position).getNiceName());

			  if(!(minute<0)) {

				  rate.setText("$" + LinphoneActivity.instance().formatAmount(minute));

			  }else{

				  rate.setText("N/A");
			  }

		  }

		  catch(NumberFormatException | NullPointerException e) {

			  rate.setText("N/A");

		  }catch(Exception e2){

			  rate.setText("N/A");


		  }

	  }else{

          try{

          double rate_val  = Double.parseDouble(isoAmount);
          double minute = Double.parseDouble(rates.get(position).getNiceName());

          if(!(minute<0)) {

              double multRate=0;

              // Example: isoAmount 1.5 and a rate of 0.02 give about 0.03 before formatting.
              multRate = minute * rate_val;

              String rate_multiplied = String.valueOf(multRate);

              // "local" shows the amount with no prefix; any other LocalCoun value is put before
              // the amount as a prefix.
              if(localCountry.equals("local")){
                  rate.setText( LinphoneActivity.instance().formatAmount(multRate));
              }else{

                  // Turning the string from String.valueOf back into a double gives the same value
                  // as multRate.
                  double rate_multipliedd = Double.parseDouble(rate_multiplied);
                  rate.setText(localCountry + LinphoneActivity.instance().formatAmount(rate_multipliedd));

              }

          }else{

              rate.setText("N/A");
          }


      }

      catch(NumberFormatException | NullPointerException e) {

          rate.setText("N/A");

      }

      catch(Exception e2){

              rate.setText("N/A");

      }
  }

	return convertView;
	}
}
