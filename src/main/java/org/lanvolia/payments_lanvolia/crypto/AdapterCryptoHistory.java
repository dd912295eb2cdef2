/*
 * Shows a list of crypto payment records, one row each, with a dollar-prefixed amount, a
 * reformatted date, the order id and a status badge. onCreateViewHolder inflates a row, and the
 * holder looks up that row's child views once. onBindViewHolder then fills those views from the
 * model at the holder's position. The list is held by reference, so its owner changes it in place
 * and calls notifyDataSetChanged to refresh the rows. Rows with status "1" turn the badge into a
 * button that passes the record's url and amount to the OffersActionListener given at
 * construction.
 */
package org.lanvolia.payments_lanvolia.crypto;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.lanvolia.R;
import org.lanvolia.settings_new.my_offers.OffersActionListener;

@Keep
public class AdapterCryptoHistory extends RecyclerView.Adapter<AdapterCryptoHistory.HistoryViewHolder> {
    static final String DEFAULT = "N/A";
    /**
     * Shared with the caller, not copied: the row count and every bind read this list directly, so
     * changes the owner makes show after it notifies the adapter.
     */
    private ArrayList<CryptoArrayModel> historyModelArrayList;
    Context context;
    OffersActionListener offersItemClickInterface;
    public AdapterCryptoHistory(Context context, ArrayList<CryptoArrayModel> historyModelArrayList,
                                OffersActionListener offersItemClickInterface) {
        this.context= context;
        this.historyModelArrayList = historyModelArrayList;
        this.offersItemClickInterface = offersItemClickInterface;
    }
    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params from the row XML take effect.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crypto_history_item,parent,false);
        return new HistoryViewHolder(view);
    }

    // date format method
    private String timestampToHumanDate(String cTimestamp) {
        // Turns a yyyy-MM-dd string into the short month name, day and year joined by hyphens,
        // with the month name taken from the default locale. Parsing reads from the start of the
        // string and ignores any trailing text, so a value with a time after the date still
        // converts. Text that does not begin with such a date is returned unchanged.
        String humanDateFormat = cTimestamp;
        try{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dateFormat.parse(cTimestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy");
            humanDateFormat = formatter.format(date);
        }catch(ParseException e){
            e.printStackTrace();
        }
        return humanDateFormat;
    }
    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        // Takes the position from the holder instead of the position argument, so the index
        // matches the holder's current place in the adapter.
        CryptoArrayModel HisModel = (CryptoArrayModel) historyModelArrayList.get(holder.getAdapterPosition());

        // The amount is shown as given, with no number formatting: "25" appears as "$25".
        holder.amountText.setText("$"+HisModel.getAmount());
        holder.dateText.setText(timestampToHumanDate(HisModel.getDate()));
        holder.orderIdText.setText(HisModel.getOrderid());
        holder.statusLayout.setOnClickListener(null);
        // The status is matched exactly against "12", "10" and "1". Each branch sets the arrow,
        // the badge tint and the label together, so a recycled row keeps nothing from the record
        // it showed before.
        if(HisModel.paymentststus.equals("12")){
            holder.arrowImage.setVisibility(View.GONE);
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fe4960")));
            holder.statusText.setText("Cancel");
        }
       else if(HisModel.paymentststus.equals("10")){
            holder.arrowImage.setVisibility(View.GONE);
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#26dd8b")));
            holder.statusText.setText("Success");
        }
        else if(HisModel.paymentststus.equals("1")){
            // The arrow is shown only here, marking the one badge that responds to taps.
            holder.arrowImage.setVisibility(View.VISIBLE);
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFC107")));
            holder.statusText.setText("Check");
            // Only this branch sets a click listener; it is cleared before the branches, so a
            // recycled holder keeps no earlier row's listener.
            holder.statusLayout.setOnClickListener(v -> offersItemClickInterface.onOfferAction(HisModel.getUrl(),HisModel.getAmount()));
        }
        else{
            // Any other status, including an empty string, gets the same tint as status "1" but no
            // arrow, no listener and the label "N/A".
            holder.arrowImage.setVisibility(View.GONE);
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFC107")));
            holder.statusText.setText(DEFAULT);
        }
    }

    @Override
    public int getItemCount() {
        return historyModelArrayList.size();
    }

    /**
     * Caches the row's child views so that binding does not search the view tree each time.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder{
        private TextView amountText, dateText,orderIdText,statusText;
        private ImageView arrowImage;
        private LinearLayout statusLayout;
        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.paymentAmount);
            dateText= itemView.findViewById(R.id.paymentDate);
            orderIdText = itemView.findViewById(R.id.orderId);
            statusText = itemView.findViewById(R.id.statusTxt);
            statusLayout = itemView.findViewById(R.id.statusLayout);
            arrowImage = itemView.findViewById(R.id.rightArrow);
        }
    }
}
