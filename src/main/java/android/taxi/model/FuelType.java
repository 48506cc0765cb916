/*
 * Holds a fuel type's id, price and title, and supplies a spinner adapter that shows a FuelType
 * array by title. The adapter keeps its own reference to the array, and its count and items come
 * from that array. Both row views use the platform simple_spinner_item layout with black text, and
 * the drop-down row also sets a larger pixel text size.
 */
package android.taxi.model;

import android.content.Context;
import android.taxi.R;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FuelType {
    public int idFuelType;
    public double price;
    public String title;

    /**
     * The adapter shows this title text.
     */
    @Override
    public String toString() {
        return title;
    }

    public FuelType()
    {}

    public static class FuelTypeArrayAdapter extends ArrayAdapter<FuelType> {
        private FuelType[] values;
        private Context context;

        public FuelTypeArrayAdapter(Context context, int textViewResourceId, FuelType[] values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.values = values;
        }

        /**
         * The count and items come from the array passed to the constructor, not from
         * ArrayAdapter's own list.
         */
        public int getCount(){
            return values.length;
        }

        public FuelType getItem(int position){
            return values[position];
        }

        /**
         * The position serves as the row id, so ids follow the array order and are not tied to
         * idFuelType.
         */
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FuelType fuelType = getItem(position);
            // A recycled row is reused when one is given, and the platform layout is inflated only
            // when none is.
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setTextColor(getContext().getResources().getColor(R.color.black));
            textView.setText(fuelType.toString());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            FuelType fuelType= getItem(position);
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setTextColor(getContext().getResources().getColor(R.color.black));
            // The size is applied in raw pixels because getDimensionPixelSize already returns px.
            // The closed-spinner view in getView keeps the layout's default size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.textsize40));
            textView.setText(fuelType.toString());

            return convertView;
        }
    }
}
