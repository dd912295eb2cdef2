/*
 * Shows crypto payment records as rows built from the crypto_pending_item layout, each with a
 * dollar-prefixed amount, a reformatted date, the order id and a status badge. The adapter works
 * on a list it shares with its owner, who refreshes it through notifyDataSetChanged. Each bind
 * reads the record at the holder's position and sets every status-dependent view. Only records
 * with status "1" get a tappable "Click here" badge, which sends the record's url and amount to
 * the OffersActionListener given at construction.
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
public class AdapterCryptoPending extends RecyclerView.Adapter<AdapterCryptoPending.PendingViewHolder> {
    static final String DEFAULT = "N/A";
    /**
     * Kept by reference, so additions or removals by the owner take effect on the next notify call
     * without a new adapter.
     */
    private ArrayList<CryptoArrayModel> historyModelArrayList;
    Context context;
    OffersActionListener offersItemClickInterface;

    public AdapterCryptoPending(Context context, ArrayList<CryptoArrayModel> historyModelArrayList,
                                OffersActionListener offersItemClickInterface) {
        this.context = context;
        this.historyModelArrayList = historyModelArrayList;
        this.offersItemClickInterface = offersItemClickInterface;
    }

    @NonNull
    @Override
    public PendingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout params, but RecyclerView does the attaching, hence false.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crypto_pending_item,parent,false);
        return new PendingViewHolder(view);
    }

    // date format method
    private String timestampToHumanDate(String cTimestamp) {
        // Parses the leading yyyy-MM-dd part of the value and reformats it as short month name,
        // day and year with hyphens, in the default locale. Any trailing text after the date is
        // ignored. If the value does not start with a date of that shape, the ParseException is
        // logged and the original string is shown as is.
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
    public void onBindViewHolder(@NonNull PendingViewHolder holder, int position) {
        // The holder's adapter position is used rather than the position parameter.
        CryptoArrayModel HisModel = historyModelArrayList.get(holder.getAdapterPosition());

        // No rounding or grouping: an amount "25" shows as "$25".
        holder.amountText.setText("$"+HisModel.getAmount());
        holder.dateText.setText(timestampToHumanDate(HisModel.getDate()));
        holder.orderIdText.setText(HisModel.getOrderid());

        holder.statusLayout.setOnClickListener(null);
        // Exact string comparison against "12", "10" and "1". Every branch writes the arrow
        // visibility, the tint and the label, so no value carries over from a previously bound
        // record.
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
            // Only the tappable branch shows the arrow.
            holder.arrowImage.setVisibility(View.VISIBLE);
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFC107")));
            holder.statusText.setText("Click here");
            // Only status "1" attaches a listener; it is cleared before each bind so a reused view
            // does not respond to taps.
            holder.statusLayout.setOnClickListener(v -> offersItemClickInterface.onOfferAction(HisModel.getUrl(),HisModel.getAmount()));
        }
        else{
            // Unmatched statuses reuse the tint of status "1" but show "N/A" with no arrow and no
            // listener.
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
     * Finds the row's child views once per created row, so binding only sets their contents.
     */
    public class PendingViewHolder extends RecyclerView.ViewHolder {
        private TextView amountText, dateText,orderIdText,statusText;
        private LinearLayout statusLayout;
        private ImageView arrowImage;
        public PendingViewHolder(@NonNull View itemView) {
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
