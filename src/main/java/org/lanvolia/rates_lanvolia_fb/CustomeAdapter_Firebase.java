/*
 * Lists country rate entries, each stored as a string of the form "ISO_NAME;rate", and filters
 * them by the start of the country name. The constructor reads an exchange multiplier and a
 * currency label from the "new_rate_amount" preferences. getView splits each entry, picks a flag
 * drawable by ISO code and shows the rate either in dollars or multiplied and labelled.
 * CountryFilter always builds its results from the full list in mStringFilterList, and
 * publishResults swaps them into countrylist, which the count, item and view methods read.
 */
package org.lanvolia.rates_lanvolia_fb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.styles.CountryItem;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.linphone.mediastream.Log;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

@Keep
public class CustomeAdapter_Firebase extends BaseAdapter implements Filterable {
    /**
     * Used as the preference default; if getConAmount still equals it, rates are shown in dollars
     * without conversion.
     */
    public static final String DEFAULT = "N/A";
    Context context;
    ArrayList<CountryItem> countrylist;
    ArrayList<CountryItem> mStringFilterList;
    CountryFilter valueFilter;
    String getConAmount, LocalCoun;

    public CustomeAdapter_Firebase(Context context, ArrayList<CountryItem> countrylist) {
        try {
            this.context = context;
            this.countrylist = countrylist;
            // Starts as the same list object as countrylist, so each filter pass searches the full
            // list even after countrylist has been replaced.
            this.mStringFilterList = countrylist;

            SharedPreferences prefs_exch = context.getSharedPreferences("new_rate_amount", 0);
            getConAmount = prefs_exch.getString("isoAmount", DEFAULT);
            LocalCoun = prefs_exch.getString("LocalCoun", DEFAULT);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the bundled rate.db asset to the fixed database path in 1024-byte blocks. It returns
     * false if any step throws, and true otherwise.
     */
    private boolean copyDatabase(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("rate.db");
            String outFileName = "/data/data/org.lanvolia/databases/rate.db";
            OutputStream outputStream = new FileOutputStream(outFileName);
            //transfer bytes from the asset to the output file
            byte[] buff = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, length);
            }

            //Close the output stream
            outputStream.flush();
            outputStream.close();
            Log.w("MainActivity", "DB copied");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public int getCount() {
        return countrylist.size();
    }

    @Override
    public Object getItem(int position) {
        return countrylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to this item under CountryItem.equals, so
        // equal entries share an id.
        return countrylist.indexOf(getItem(position));
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later call.
        if (valueFilter == null) {

            valueFilter = new CountryFilter();
        }

        return valueFilter;
    }

    // view holder for a list row
    static class ViewHolder {
        ImageView flagImage;
        TextView countryName;
        TextView isoCode;
        TextView rateText;
    }

    private class CountryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list unchanged.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<CountryItem> filterList = new ArrayList<CountryItem>();
                for (int i = 0; i < mStringFilterList.size(); i++) {

                    String filter_con = mStringFilterList.get(i).getValue().toUpperCase();
                    String filter = constraint.toString().toUpperCase();
                    // Keeps entries whose name, the text between the first "_" and the first ";",
                    // starts with the constraint, ignoring case. For example, "FR_FRANCE;0.02"
                    // with the constraint "fr" gives "FRANCE", which starts with "FR", so the
                    // entry is kept as a new CountryItem with the same value.
                    String filter_country = filter_con.substring(filter_con.indexOf("_") + 1, filter_con.indexOf(";"));
                    if (filter_country.length() >= filter.length() && filter_country.subSequence(0, filter.length()).equals(filter)) {
                        CountryItem verify = new CountryItem(mStringFilterList.get(i).getValue());
                        filterList.add(verify);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the list that getCount, getItem and getView read.
            countrylist = (ArrayList<CountryItem>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        LayoutInflater convertInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a row only when there is no view to recycle; the holder is stored in the view's
        // tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = convertInflater.inflate(R.layout.customlayout, null);
            viewHolder.flagImage = (ImageView) convertView.findViewById(R.id.customImages);
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.custTxtView);
            viewHolder.isoCode = (TextView) convertView.findViewById(R.id.isonCode);
            viewHolder.rateText = (TextView) convertView.findViewById(R.id.conrate);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder = (ViewHolder) convertView.getTag();
        CountryItem r = countrylist.get(position);

        // These two exact entries are returned as a row with all fields cleared.
        if (r.getValue().equals("PM_SAINT PIERRE AND MIQUELON;188") || r.getValue().equals("VA_HOLY SEE (VATICAN CITY STATE);93")) {
            viewHolder.countryName.setText("");
            viewHolder.isoCode.setText("");
            viewHolder.rateText.setText("");
            viewHolder.flagImage.setImageDrawable(null);

            return convertView;

        }

        // entries are formatted as "ISO_NAME;rate"
        String returnName = r.getValue().substring(r.getValue().indexOf("_") + 1, r.getValue().indexOf(";"));
        // For example, "GB_UNITED KINGDOM;0.015" gives name "UNITED KINGDOM", ISO code "GB" and
        // rate "0.015".
        String isoCode = r.getValue().substring(0, r.getValue().indexOf("_"));
        String rate = r.getValue().substring(r.getValue().indexOf(";") + 1);

        for (int i = 0; i < returnName.length(); i++) {

            if (returnName.charAt(i) == ' ') {

                returnName = returnName.substring(0, i + 1) + returnName.substring(i + 1, i + 2) + returnName.substring(i + 2);
            } else  if (i == 0){
                returnName = returnName.substring(0, 1) + returnName.substring(1);
            }

        }


        viewHolder.countryName.setText(returnName);
        viewHolder.isoCode.setText(isoCode);
        viewHolder.rateText.setVisibility(View.VISIBLE);

        // The ISO code "do", in any case, loads the drawable "dop", and "123" loads "df". Other
        // codes are used as given.
        if (isoCode.toLowerCase().equals("do")) {
            isoCode = "dop";
        } else if (isoCode.equals("123")) {
            isoCode = "df";
        }

        try {
            Resources res = context.getResources();
            // The drawable is looked up by the lowercased ISO code. If the lookup or setting the
            // image throws, the "df" drawable is set instead.
            int res_flag = res.getIdentifier(isoCode.toLowerCase(), "drawable", context.getPackageName());
            viewHolder.flagImage.setImageResource(res_flag);
        } catch (Resources.NotFoundException e) {
            Resources res = context.getResources();
            int resID = res.getIdentifier("df", "drawable", context.getPackageName());
            viewHolder.flagImage.setImageResource(resID);

        } catch (Exception e) {
            Resources res = context.getResources();
            int resID = res.getIdentifier("df", "drawable", context.getPackageName());
            viewHolder.flagImage.setImageResource(resID);
        }

        // With no stored multiplier, the rate is parsed and shown as "$" plus LinphoneActivity's
        // formatRate. A rate that does not parse is skipped silently.
        if (getConAmount.equals(DEFAULT)) {
            try {
                double dollrate = Double.parseDouble(rate);
                String curDouble = LinphoneActivity.instance().formatRate(dollrate);
                viewHolder.rateText.setText("$" + curDouble);


            } catch (Exception e) {
            }
        } else {
            // Otherwise the rate is multiplied by the stored amount, so 0.02 × 3.5 gives 0.07. If
            // LocalCoun is "local" the formatted value is shown alone; any other label is placed
            // in front of it.
            double getamt = Double.parseDouble(getConAmount);
            double curr_exchange = (Double.parseDouble(rate)) * getamt;
            String amount = String.valueOf(curr_exchange);

            if (LocalCoun.equals("local")) {
                String rateI = LinphoneActivity.instance().formatRate(curr_exchange);
                viewHolder.rateText.setText(rateI);

            } else {
                double dollrate = Double.parseDouble(amount);
                String curDouble = LinphoneActivity.instance().formatRate(dollrate);
                viewHolder.rateText.setText(LocalCoun + curDouble);

            }
        }
        return convertView;
    }
}
