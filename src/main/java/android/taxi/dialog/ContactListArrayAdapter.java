/*
 * Feeds a list view with contact rows, each showing a ContactInfo's contact text and its number.
 * The constructor keeps the caller's list by reference, so the row count and content always come
 * from that list as it is when the view asks.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.ContactInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactListArrayAdapter extends BaseAdapter {
    private static final String TAG = "CallHistoryArrayAdapter";
    private List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>();
    private Context context;

    public ContactListArrayAdapter(Context context, int textViewResourceId, List<ContactInfo> c) {
        super();

        this.context = context;

        // The textViewResourceId argument is ignored. c must not be null, since getCount calls
        // size on it without a check.
        contactInfoList = c;
    }


    @Override
    public int getCount() {
        return contactInfoList.size();
    }

    @Override
    public ContactInfo getItem(int position) {
        return contactInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ContactInfo ch = getItem(position);
        // A recycled row is reused and only a missing one is inflated; both text views are set on
        // every call, so no text from a previous row remains.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.popup_contact_list_item, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.tvContactListContactInfo);
        name.setText(ch.getContactInfo());

        TextView number = (TextView) convertView.findViewById(R.id.tvContactListContactNumber);
        number.setText(ch.getNumber());

        return convertView;
    }

}
