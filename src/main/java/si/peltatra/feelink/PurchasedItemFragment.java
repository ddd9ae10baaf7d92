/*
 * Shows one purchased ticket in a fragment: its date, club name, address and code, plus its drinks
 * as a list. The ticket travels as a Serializable in the fragment arguments. create puts it there,
 * and onCreateView reads it back before BindControls fills the views. DrinksArrayAdapter renders
 * each drink as one "count x title = total" line, taking the drink from the same ticket.
 */
package si.peltatra.feelink;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Drink;
import si.peltatra.feelink.lib.model.PurchaseTicket;

public class PurchasedItemFragment extends Fragment{
    private final String TAG = getClass().getSimpleName();

    /**
     * Argument key shared by create, which writes the ticket, and onCreateView, which reads it.
     */
    public static final String ARG_TICKET = "ticket";

    // Controls
    private TextView lblAvaliableTo;
    private TextView lblClubName;
    private TextView lblClubAddress;
    private TextView lblCode;
    private ImageView imgClub;
    private TextView lblDescription;
    private ListView _listDrinks;

    // Drinks adapter
    private DrinksArrayAdapter adapter = null;

    // Ticket data
    private PurchaseTicket _ticket;

    /**
     * Passes the ticket through arguments rather than a constructor, so it stays in the Bundle the
     * framework keeps when it recreates the fragment.
     */
    public static PurchasedItemFragment create(final PurchaseTicket t) {
        final PurchasedItemFragment fragment = new PurchasedItemFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_TICKET, t);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_purchased_item, container, false);
        // _ticket must be set here, before BindControls, which reads it to build the adapter and
        // fill the labels.
        _ticket = (PurchaseTicket) getArguments().getSerializable(ARG_TICKET);

        BindControls(rootView);

        return rootView;
    }

    /*
    * Bind controls
    * */
    private void BindControls(View view) {
        // The Gotham bold face goes only to the code label, and the light face to the description.
        Typeface gotham = Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold");
        Typeface OSlight = Settings.GetAppTypeface("light");
        Settings.GetAppTypeface("bold");
        lblAvaliableTo = (TextView) view.findViewById(R.id.lblTicketAvaliableTo);
        lblClubName = (TextView) view.findViewById(R.id.lblTicketClubName);
        lblClubAddress = (TextView) view.findViewById(R.id.lblTicketClubAddress);
        lblCode = (TextView) view.findViewById(R.id.lblTicketCode);
        lblCode.setTypeface(gotham);
        _listDrinks = (ListView) view.findViewById(R.id.listTicketDrinks);
        imgClub = (ImageView) view.findViewById(R.id.imgTicketClubImage);

        lblDescription = (TextView) view.findViewById(R.id.lblTicketDescription);
        lblDescription.setTypeface(OSlight);

        TextView lblTitle1 = (TextView) view.findViewById(R.id.lblTitle1);
        TextView lblTitle2 = (TextView) view.findViewById(R.id.lblTitle2);

        // Drinks adapter:
        adapter = new DrinksArrayAdapter(getActivity(), R.layout.purchased_drink_cell, _ticket.get_drinks());
        _listDrinks.setAdapter(adapter);

        Log.i(TAG, "Date: " + _ticket.getDate() + " cName: " + _ticket.get_clubName() + " address: " + _ticket.get_clubAddress() + " Code: " + _ticket.get_code());

        // Bind data
        lblAvaliableTo.setText(_ticket.getDate());
        lblClubName.setText(_ticket.get_clubName());
        lblClubAddress.setText(_ticket.get_clubAddress());
        lblCode.setText(_ticket.get_code());
    }

    // SubClasses:
    private class DrinksArrayAdapter extends ArrayAdapter<Drink> {
        public DrinksArrayAdapter(Context context, int textViewResourceId, List<Drink> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            View v = convertView;

            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.purchased_drink_cell, _listDrinks, false);

                holder = new ViewHolder();
                holder.image = (ImageView) v.findViewById(R.id.imgPurchasedDrinkImage);
                holder.description = (TextView) v.findViewById(R.id.lblPurchasedDrinkTitle);
                holder.description.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The drink is taken from _ticket by position rather than through getItem.
            final Drink item = _ticket.get_drinks().get(position);
            Log.i("PurchasedItemFragment", "Item: " + item.get_title() + " " + item.get_quantity() + " price" + item.getFormattedPrice());

            // Display data:
            String text = String.format("%d x %s = %s\u20ac", item.get_numOfItems(), item.get_title(), item.getFormattedSumPrice());
            holder.description.setText(text);
            holder.description.setTag(position);

            return v;
        }

        /**
         * Holds the row's image and title views, found once when the row is inflated.
         */
        private class ViewHolder {
            ImageView image;
            TextView description;
        }
    }
}
