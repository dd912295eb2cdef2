package app.styles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.lanvolia.R;

/**
 * Rows of the country drawer. Each item is an entry of R.array.countries, "Name,ISO,DialCode";
 * a row shows the flag, the name, the ISO code and the dial code. The filter keeps the countries
 * whose name starts with the typed text, in any case.
 */
public class CountryAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final ArrayList<CountryItem> allCountries;
    private ArrayList<CountryItem> shown;
    private Filter filter;

    public CountryAdapter(Context context, ArrayList<CountryItem> countries) {
        this.context = context;
        this.allCountries = countries;
        this.shown = countries;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.country_row, parent, false);
        String[] parts = shown.get(position).getValue().split(",");
        ((TextView) row.findViewById(R.id.custTxtView)).setText(parts[0]);
        ((TextView) row.findViewById(R.id.isonCode)).setText(parts[1]);
        ((TextView) row.findViewById(R.id.conFalgCode)).setText(parts[2]);
        int flag = context.getResources().getIdentifier(parts[1].toLowerCase(Locale.ROOT), "drawable",
                context.getPackageName());
        ((ImageView) row.findViewById(R.id.countryFlag)).setImageResource(flag != 0 ? flag : R.drawable.df);
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<CountryItem> matches = new ArrayList<>();
                    String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                    for (CountryItem item : allCountries) {
                        if (item.getValue().toLowerCase(Locale.ROOT).startsWith(typed)) {
                            matches.add(item);
                        }
                    }
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shown = (ArrayList<CountryItem>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
