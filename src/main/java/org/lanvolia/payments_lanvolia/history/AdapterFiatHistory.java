/*
 * Binds HistoryModel entries to payment history rows, showing the amount after a dollar sign, the
 * date, an order id with TOPUP text removed, and a status label and tint chosen from the payment
 * type code. It keeps the caller's list reference, so changes the owner makes appear once it
 * notifies the adapter. @Keep stops code shrinking from removing or renaming the class.
 */
package org.lanvolia.payments_lanvolia.history;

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
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.lanvolia.R;

@Keep
public class AdapterFiatHistory extends RecyclerView.Adapter<AdapterFiatHistory.PaymentHistoryViewHolder> {

    Context context;
    private ArrayList<HistoryModel> historyModelArrayList;
    static final String DEFAULT="N/A";
    public AdapterFiatHistory(Context context, ArrayList<HistoryModel> paymentModelArrayList) {
        this.context = context;
        this.historyModelArrayList=paymentModelArrayList;

    }
    @Override
    public void onBindViewHolder(PaymentHistoryViewHolder holder, int position) {
        // The item is looked up by the holder's current adapter position rather than by the
        // position argument.
        final HistoryModel model = historyModelArrayList.get(holder.getAdapterPosition());
        // The arrow is hidden on every history row.
        holder.rightArrow.setVisibility(View.GONE);
        holder.paymentAmount.setText("$"+model.getTopAmount());
        holder.paymentDate.setText(model.getPaymentDate());
        // "TOPUP :" is removed before "TOPUP", so "TOPUP :1234" becomes "1234", whereas the
        // reverse order would leave " :1234"; each replace removes every occurrence, not just a
        // leading one.
        String orderid = model.getTransID().replace("TOPUP :","");
        orderid = orderid.replace("TOPUP","");
        holder.orderId.setText(orderid);

        // Type codes map to labels: 1 Payment, 2 Credit, 3 Debit, 4 Credit return, 5 Pending;
        // anything else shows a lowercase "payment" with the green tint. Code 4 sets only the
        // label and leaves the tint as it is.
        if(model.getPaymentType().equals("1"))
        {
            holder.statusTxt.setText("Payment");
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#26dd8b")));
        }
        else if(model.getPaymentType().equals("2"))
        {
            holder.statusTxt.setText("Credit");
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#26dd8b")));
        }
        else if(model.getPaymentType().equals("3"))
        {
            holder.statusTxt.setText("Debit");
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fb8e89")));
        }
        else if(model.getPaymentType().equals("4"))
        {
            holder.statusTxt.setText("Credit return");

        }
        else if(model.getPaymentType().equals("5"))
        {
            holder.statusTxt.setText("Pending");
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffc35c")));
        }
        else
        {
            holder.statusTxt.setText("payment");
            holder.statusLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#26dd8b")));
        }

    }

    @Override
    public PaymentHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching them, because the RecyclerView attaches them itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_history_row_item,parent, false);
        return new PaymentHistoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return historyModelArrayList.size();
    }


    public  class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {


        private TextView paymentAmount,paymentDate,orderId,statusTxt;

        private LinearLayout statusLayout;
        private ImageView rightArrow;

        public PaymentHistoryViewHolder(View itemView) {
            super(itemView);

            paymentAmount =  itemView.findViewById(R.id.paymentAmount);
            paymentDate =  itemView.findViewById(R.id.paymentDate);
            orderId =  itemView.findViewById(R.id.orderId);
            statusTxt = itemView.findViewById(R.id.statusTxt);
            statusLayout =   itemView.findViewById(R.id.statusLayout);
            rightArrow =  itemView.findViewById(R.id.rightArrow);

        }

    }

}
