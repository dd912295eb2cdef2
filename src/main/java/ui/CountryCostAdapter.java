/*
 * RecyclerView adapter that turns each CountryRate into a row with a flag drawable, a country
 * name, the minutes a $5 minimum buys, and the formatted per-minute rate. It keeps a reference to
 * the caller's list rather than a copy, so entries the caller adds appear once the caller notifies
 * the adapter.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.rates.CountryRate;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class CountryCostAdapter extends RecyclerView.Adapter<CountryCostAdapter.CountryCostViewHolder> {

    private List<CountryRate> countries;
    private Context context;

    public CountryCostAdapter(List<CountryRate> countries_list, Context context) {
        this.countries = countries_list;
        this.context = context;
    }

    public class CountryCostViewHolder extends RecyclerView.ViewHolder {
        public ImageView flagImage;
        public TextView nameText, minutesText,rateText;

        public CountryCostViewHolder(View view) {
            super(view);
            flagImage = view.findViewById(R.id.img_country_flag);
            nameText = view.findViewById(R.id.txt_country_name);
            minutesText = view.findViewById(R.id.txt_talk_minutes);
            rateText = view.findViewById(R.id.txt_minimum_rate);
        }
    }

    @Override
    public CountryCostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_country_cost_details, parent, false);

        return new CountryCostViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CountryCostViewHolder holder, int position) {
        // getReceiveDate supplies the drawable name, getReadStatus the label, and getNiceName the
        // rate string. That rate string must parse as a double.
        final CountryRate country = countries.get(position);
        String flagName = country.getReceiveDate();
        // The code "do" is remapped to "dop" before the drawable lookup. Any other code is used as
        // is, in lowercase.
        if(flagName.toLowerCase().equals("do"))
        {
            flagName = "dop";

        }
        // getIdentifier returns 0 when no drawable in this package has that name.
        int resourceId = context.getResources().getIdentifier(flagName.toLowerCase(), "drawable", context.getPackageName());
        holder.flagImage.setImageResource(resourceId);
        holder.nameText.setText(country.getReadStatus());
        holder.minutesText.setText(computeMinutes(country.getNiceName())+"");
        // The same rate string is parsed again here and shown with a "$" prefix after
        // LinphoneActivity's formatRate.
        double rate = Double.parseDouble(country.getNiceName());
        holder.rateText.setText("$"+LinphoneActivity.instance().formatRate(rate));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }


    // Minutes of talk time that a $5 minimum buys at the given rate.
    private int computeMinutes(String rate) {
        double minimum_rate = 5;
        double call_rate = Double.parseDouble(""+rate);
        // The cast truncates toward zero. For example, rate 0.12 gives 5 / 0.12 = 41.67, shown as
        // 41. A rate of 0 makes the quotient infinite, which the cast turns into
        // Integer.MAX_VALUE.
        int call_minutes = (int) (minimum_rate/call_rate);
        return call_minutes;
    }
}
