/*
 * Binds offer records into RecyclerView rows, each row inflating one layout that holds two
 * alternative cards: an available-offer card for records whose owned flag is "0" and an
 * owned-credit card for "1". onBindViewHolder picks the card, shows a section header where a block
 * begins, fills amount, expiry and payment-method text, and wires click targets to the
 * OffersActionListener. Expiry is shown either as a static date or as a live countdown from
 * countDownStart. That method posts a self-repeating Runnable on the shared Handler and remembers
 * it on the days TextView, so a recycled row cancels its old timer first. The two date helpers
 * convert the record's "MMMM, dd yyyy" expiry string for these two displays.
 */
package org.lanvolia.settings_new.my_offers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.lanvolia.R;

@Keep
public class AdapterMyOffers extends RecyclerView.Adapter<AdapterMyOffers.OffersViewHolder> {
    static final String DEFAULT = "N/A";
    /**
     * The caller's list, held by reference; getItemCount and onBindViewHolder read it directly, so
     * a change the caller makes is seen on the next count or bind.
     */
    private ArrayList<OffersModel> getMyOffersList;
    /**
     * Shared by every row's countdown; all ticks are posted here, so the TextView updates run on
     * this Handler's looper thread.
     */
    private Handler handler;
    /**
     * Holds only the Runnable most recently built by countDownStart; each call overwrites it, so
     * per-row cancelling relies on the view tag instead.
     */
    private Runnable runnable;
    OffersActionListener offersItemClickInterface;
    Context context;
    /**
     * Caches the views of both cards: fields ending in 1 serve the available card and their
     * unsuffixed twins the owned card, while the intro header and divider are shared by both.
     */
    public class OffersViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout creditCardLayout, availableLayout,introLayout,applyLayout, counterLayout1,counterLayout;
        private TextView amountTxt1, offerTypeTxt1, offerValidTxt1, addTxt1, payMethods1,payMethods, amountTxt, offerValidTxt, offerDescTxt;
        private TextView daysTxt1, hoursTxt1, minutesTxt1, secondsTxt1,daysTxt, hoursTxt, minutesTxt, secondsTxt,introHeader,introSubHeader,applyTxt1;
        private View divider;

        public OffersViewHolder(@NonNull View itemView) {
            super(itemView);

            creditCardLayout = itemView.findViewById(R.id.myCreditCardView);
            availableLayout = itemView.findViewById(R.id.availableView);
            introLayout = itemView.findViewById(R.id.intro);
            applyTxt1 = itemView.findViewById(R.id.applyTxt1);
            divider = itemView.findViewById(R.id.viewLayout);

            counterLayout1 = itemView.findViewById(R.id.counterlayout1);
            counterLayout = itemView.findViewById(R.id.counterlayout);

            amountTxt1 = itemView.findViewById(R.id.amountTxt1);
            offerTypeTxt1 = itemView.findViewById(R.id.offerTypeTxt1);
            offerValidTxt1 = itemView.findViewById(R.id.offerValidTxt1);
            addTxt1 = itemView.findViewById(R.id.addTxt1);
            payMethods1 = itemView.findViewById(R.id.payMethods1);
            payMethods = itemView.findViewById(R.id.payMethods);
            amountTxt = itemView.findViewById(R.id.amountTxt);
            offerValidTxt = itemView.findViewById(R.id.offerValidTxt);
            offerDescTxt = itemView.findViewById(R.id.offerDescTxt);
            applyLayout = itemView.findViewById(R.id.applyLayout);

            daysTxt1 = itemView.findViewById(R.id.tv_days1);
            hoursTxt1 = itemView.findViewById(R.id.tv_hour1);
            minutesTxt1 = itemView.findViewById(R.id.tv_minute1);
            secondsTxt1 = itemView.findViewById(R.id.tv_second1);

            daysTxt = itemView.findViewById(R.id.tv_days);
            hoursTxt = itemView.findViewById(R.id.tv_hour);
            minutesTxt = itemView.findViewById(R.id.tv_minute);
            secondsTxt = itemView.findViewById(R.id.tv_second);

            introHeader= itemView.findViewById(R.id.introHeader);
            introSubHeader= itemView.findViewById(R.id.introSubHeader);

        }
    }

    /**
     * Stores references only; no timer starts until rows are bound. The listener is used without a
     * null check by countDownStart and the click handlers.
     */
    public AdapterMyOffers(Context context, ArrayList<OffersModel> getMyOffersList, Handler handler, OffersActionListener

            offersActionListener) {
        this.context = context;
        this.handler = handler;
        this.getMyOffersList = getMyOffersList;
        this.offersItemClickInterface = offersActionListener;


    }

    /**
     * Reformats the expiry into the yyyy-MM-dd HH:mm:ss form the countdown parses back. The input
     * has no time part, so the result ends in 00:00:00 and the countdown runs to the start of that
     * day. On a parse failure it returns the sentinel "error", which the Runnable checks to skip
     * counting.
     */
    private String countDownDateTime(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM, dd yyyy", Locale.ENGLISH);
            Date d = sdf.parse(date);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "error";

    }

    /**
     * Same parse as countDownDateTime, but formats as abbreviated month, unpadded day and year for
     * the static Expires label; on failure it returns the raw input, so an unparseable value is
     * still shown as received.
     */
    private String timestampToHumanDate(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM, dd yyyy", Locale.ENGLISH);
            Date d = sdf.parse(date);
            return new SimpleDateFormat("MMM d, yyyy").format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Starts a per-row countdown to offerValidTxt, using the days TextView's tag as the handle.
     * Any Runnable stored there from an earlier bind of this recycled row is removed from the
     * Handler first; otherwise two timers would write into the same four views. The new Runnable
     * is stored on the tag and posted with no delay, so the first tick fills the views at once,
     * and it is also passed to the listener's runOnUi.
     */
    public void countDownStart(String offerValidTxt,TextView daysTxt,TextView hoursTxt, TextView minutesTxt,TextView secondsTxt) {
        String d = countDownDateTime(offerValidTxt);
        Object previous = daysTxt.getTag();
        if (previous instanceof Runnable) {
            handler.removeCallbacks((Runnable) previous);
        }
        // Reschedules itself every second until the expiry date has passed
        runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    if (!d.equals("error")) {
                        // Reposting before the work keeps the tick going even if the parse below
                        // throws; the past-expiry branch removes it again. When d is "error"
                        // nothing is reposted, so the timer stops after one run.
                        handler.postDelayed(this, 1000);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date currentDate = sdf.parse(d);
                        Date currentData = new Date();
                        // Counts while the current time is at or before the expiry instant.
                        if (!currentData.after(currentDate)) {

                            long diff =
                                    currentDate.getTime() - currentData.getTime();
                            // Example: diff 93,784,000 ms gives days 1, hours 93,784,000/3,600,000
                            // = 26 % 24 = 2, minutes 1,563 % 60 = 3, seconds 93,784 % 60 = 4,
                            // shown as 1, 02, 03, 04.
                            long days = diff / (24 * 60 * 60 * 1000);

                            long hours = (diff / (60 * 60 * 1000)) % 24;
                            long minutes = (diff / (60 * 1000)) % 60;
                            long seconds = (diff / 1000) % 60;

                            daysTxt.setText(String.format("%01d", days));
                            hoursTxt.setText(String.format("%02d", hours));
                            minutesTxt.setText(String.format("%02d", minutes));
                            secondsTxt.setText(String.format("%02d", seconds));
                        } else {
                            // Cancels the repost queued at the top of this run, so a finished
                            // countdown keeps the values of its last tick.
                            handler.removeCallbacks(this);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        daysTxt.setTag(runnable);
        handler.postDelayed(runnable, 0);
        offersItemClickInterface.runOnUi(runnable);

    }

    /**
     * Reads the record at getAdapterPosition rather than the position argument and fills only the
     * card matching its owned flag; a flag other than "0" or "1" leaves the row as it was bound
     * before. The available header appears only at position 0.
     */
    @Override
    public void onBindViewHolder(@NonNull OffersViewHolder holder, int position) {

        OffersModel offersModel = getMyOffersList.get(holder.getAdapterPosition());
        // Visibility of both cards is set on every bind because a recycled holder may have shown
        // the other card before.
        if (offersModel.getOwned().equals("0")) {

            holder.availableLayout.setVisibility(View.VISIBLE);
            holder.creditCardLayout.setVisibility(View.GONE);
            if (holder.getAdapterPosition() == 0) {
                holder.divider.setVisibility(View.GONE);
                holder.introLayout.setVisibility(View.VISIBLE);
                holder.introHeader.setText("Available Offers");
                holder.introSubHeader.setText("Limit for one time order");


            } else {
                holder.introLayout.setVisibility(View.GONE);
            }

            // A non-"0" discount wins over credit: discount "10" with credit "5" shows "10%
            // EXTRA". Values are compared as strings, so only the exact text "0" counts as zero.
            if (!offersModel.getDiscount().equals("0")) {

                holder.availableLayout.setBackgroundResource(R.drawable.bg_discount);
                holder.amountTxt1.setText(offersModel.getDiscount() + "% EXTRA");
                holder.offerTypeTxt1.setText("When adding credits");
                holder.addTxt1.setTextColor(Color.parseColor("#5770e6"));

            } else if (!offersModel.getCredit().equals("0")) {
                holder.availableLayout.setBackgroundResource(R.drawable.bg_credit);
                holder.amountTxt1.setText("$" + offersModel.getCredit() + " FREE");
                holder.offerTypeTxt1.setText("For You");
                holder.addTxt1.setTextColor(Color.parseColor("#0FA397"));
            }

            // Countdown flag "1" hides the static date and starts a live timer in this card's
            // counter views; any other value shows the formatted Expires date.
            if (offersModel.getCountdown().equals("1")) {
                holder.counterLayout1.setVisibility(View.VISIBLE);
                holder.offerValidTxt1.setVisibility(View.GONE);
                countDownStart(offersModel.getValidtill(),holder.daysTxt1,holder.hoursTxt1,holder.minutesTxt1,holder.secondsTxt1);

            } else {
                holder.counterLayout1.setVisibility(View.GONE);
                holder.offerValidTxt1.setVisibility(View.VISIBLE);
                holder.offerValidTxt1.setText("Expires: " + timestampToHumanDate(offersModel.getValidtill()));
            }
            try {
                // A first payment method of "0" means every method applies. An empty array lists
                // no methods.
                if (offersModel.getPaymentMethods().length() > 0 && offersModel.getPaymentMethods().get(0).toString().equals("0")) {
                    holder.payMethods1.setText("Credit Card, Paypal, InApp, Crypto");
                } else {
                    // Builds a comma list of the recognised codes CC, PAYPAL, INAPP and CRYPTO in
                    // array order; the separator is left off only for the element at the last
                    // index. Example: [CC, CRYPTO] gives "Credit Card, Crypto". Other codes add
                    // nothing.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < offersModel.getPaymentMethods().length(); i++) {
                        if (offersModel.getPaymentMethods().get(i).toString().equals("CC")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("Credit Card");
                            } else {
                                stringBuilder.append("Credit Card, ");
                            }

                        } else if (offersModel.getPaymentMethods().get(i).toString().equals("PAYPAL")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("Paypal");
                            } else {
                                stringBuilder.append("Paypal, ");
                            }
                        } else if (offersModel.getPaymentMethods().get(i).toString().equals("INAPP")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("InApp");
                            } else {
                                stringBuilder.append("InApp, ");
                            }
                        } else if (offersModel.getPaymentMethods().get(i).toString().equals("CRYPTO")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("Crypto");
                            } else {
                                stringBuilder.append("Crypto, ");
                            }
                        }
                    }
                    holder.payMethods1.setText(stringBuilder.toString());

                }
            } catch (JSONException e) {
                // JSON read failures are rethrown unchecked, so they surface as a crash rather
                // than an empty label.
                throw new RuntimeException(e);
            }
            holder.addTxt1.setText(offersModel.getVoucher());

            // The voucher text and the apply button report the same voucher code to the listener,
            // each with an empty second argument.
            holder.addTxt1.setOnClickListener(v -> offersItemClickInterface.onOfferAction(offersModel.getVoucher(), ""
            ));

            holder.applyTxt1.setOnClickListener(v -> offersItemClickInterface.onOfferAction(offersModel.getVoucher(),
                    ""));

        } else if (offersModel.getOwned().equals("1")) {

            holder.availableLayout.setVisibility(View.GONE);
            holder.creditCardLayout.setVisibility(View.VISIBLE);

            // The owned header marks the start of the owned block: it is shown at the top of the
            // list or when the previous record is available. The divider separates it from the
            // available cards above, except at the very top.
            if (holder.getAdapterPosition() == 0 || getMyOffersList.get(
                    holder.getAdapterPosition() - 1).getOwned().equals("0")) {
                if (holder.getAdapterPosition() == 0) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
                holder.introLayout.setVisibility(View.VISIBLE);
                holder.introHeader.setText("My Credits");
                holder.introSubHeader.setText("Use it before gets expired");

            } else {
                holder.introLayout.setVisibility(View.GONE);
            }

            if (!offersModel.getDiscount().equals("0")) {
                holder.amountTxt.setText(offersModel.getDiscount() + "% EXTRA");
                holder.offerDescTxt.setText("You'll receive extra " + offersModel.getDiscount() + "% for the next " +
                        "payment you make.");
            } else if (!offersModel.getCredit().equals("0")) {
                holder.amountTxt.setText("$" + offersModel.getCredit() + " FREE");
                holder.offerDescTxt.setText("Free $" + offersModel.getCredit() + " will be added to your account.");
            }

            // Same countdown-or-date choice as the available card, using the owned card's counter
            // views so its timer tag lives on daysTxt, not daysTxt1.
            if (offersModel.getCountdown().equals("1")) {
                holder.counterLayout.setVisibility(View.VISIBLE);
                holder.offerValidTxt.setVisibility(View.GONE);
                countDownStart(offersModel.getValidtill(),holder.daysTxt,holder.hoursTxt,holder.minutesTxt,holder.secondsTxt);

            } else {
                holder.counterLayout.setVisibility(View.GONE);
                holder.offerValidTxt.setVisibility(View.VISIBLE);
                holder.offerValidTxt.setText("Expires: " + timestampToHumanDate(offersModel.getValidtill()));
            }
            try {
                // Same payment-method rendering as the available card, written into the owned
                // card's label.
                if (offersModel.getPaymentMethods().length() > 0 && offersModel.getPaymentMethods().get(0).toString().equals("0")) {
                    holder.payMethods.setText("Credit Card, Paypal, InApp, Crypto");
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < offersModel.getPaymentMethods().length(); i++) {
                        if (offersModel.getPaymentMethods().get(i).toString().equals("CC")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("Credit Card");
                            } else {
                                stringBuilder.append("Credit Card, ");
                            }

                        } else if (offersModel.getPaymentMethods().get(i).toString().equals("PAYPAL")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("Paypal");
                            } else {
                                stringBuilder.append("Paypal, ");
                            }
                        } else if (offersModel.getPaymentMethods().get(i).toString().equals("INAPP")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("InApp");
                            } else {
                                stringBuilder.append("InApp, ");
                            }
                        } else if (offersModel.getPaymentMethods().get(i).toString().equals("CRYPTO")) {
                            if ((i + 1) == offersModel.getPaymentMethods().length()) {
                                stringBuilder.append("Crypto");
                            } else {
                                stringBuilder.append("Crypto, ");
                            }
                        }
                    }
                    holder.payMethods.setText(stringBuilder.toString());

                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Owned cards report the fixed action "buy now" instead of a voucher code.
            holder.applyLayout.setOnClickListener(v -> offersItemClickInterface.onOfferAction("buy now", ""));

        }
    }

    @androidx.annotation.NonNull
    @Override
    public AdapterMyOffers.OffersViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the item root's layout params are resolved.
        return new OffersViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_item, parent, false));
    }


    @Override
    public int getItemCount() {
        // Counts every record, owned or not; both kinds share one view type and differ only in
        // which card is visible.
        return getMyOffersList.size();
    }
}
