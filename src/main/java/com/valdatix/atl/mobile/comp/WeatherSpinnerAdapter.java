package com.valdatix.atl.mobile.comp;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valdatix.atl.mobile.R;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.WeatherHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * weather filter spinner adapter
 * 
 */
public class WeatherSpinnerAdapter implements SpinnerAdapter, Constants {

	private LayoutInflater layoutInflater;
	/**
	 * The type list is fixed after construction, so the registered observers never receive a
	 * change notification.
	 */
	private List<DataSetObserver> observers;
	private List<Integer> types;
	private WeatherHelper weatherIconHelper;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public WeatherSpinnerAdapter(Context context) {
		observers = new ArrayList<DataSetObserver>();
		types = new ArrayList<Integer>();
		// weather type ids in spinner order
		types.add(WEATHER_TYPE_DANGER);
		types.add(WEATHER_TYPE_FLASH);
		types.add(WEATHER_TYPE_FOG);
		types.add(WEATHER_TYPE_HAIL);
		types.add(WEATHER_TYPE_ICE);
		types.add(WEATHER_TYPE_RAIN);
		types.add(WEATHER_TYPE_SNOW);
		types.add(WEATHER_TYPE_STORMY);
		types.add(WEATHER_TYPE_THUNDERSTORM);
		
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		weatherIconHelper = new WeatherHelper(context);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	/**
	 * never empty
	 */
	@Override
	public boolean isEmpty() {
		// The list always holds nine fixed entries.
		return false;
	}

	/**
	 * yes has stable id, position of weather alarm type
	 */
	@Override
	public boolean hasStableIds() {
		// Ids are positions, and these stay stable because the list never changes.
		return true;
	}

	/**
	 * same view type
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * the id is the line position
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * returns the item who has to be shown on position
	 */
	@Override
	public Object getItem(int position) {
		// Returns the Integer weather type id, not a view or a label.
		return this.types.get(position);
	}

	/**
	 * number of weather types in the spinner
	 */
	@Override
	public int getCount() {
		return this.types.size();
	}

	/**
	 * returns a view of the weather types for the spinner list
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on every call.
		int weatherType = this.types.get(position);

		LinearLayout ll = (LinearLayout) layoutInflater.inflate(
				R.layout.weather_type_item, null);
		ImageView icon = (ImageView) ll.findViewById(R.id.wti_icon);
		TextView text = (TextView) ll.findViewById(R.id.wti_name);

		// The current time is passed along with the type to pick the icon.
		icon.setImageResource(weatherIconHelper.getImageSmallId(weatherType,
				System.currentTimeMillis()));
		text.setText(weatherIconHelper.getText(weatherType));

		return ll;
	}

	/**
	 * returns a view of the weather types for the drop down list
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Builds the same row as getView.
		int weatherType = this.types.get(position);

		LinearLayout ll = (LinearLayout) layoutInflater.inflate(
				R.layout.weather_type_item, null);
		ImageView icon = (ImageView) ll.findViewById(R.id.wti_icon);
		TextView text = (TextView) ll.findViewById(R.id.wti_name);

		icon.setImageResource(weatherIconHelper.getImageSmallId(weatherType,
				System.currentTimeMillis()));
		text.setText(weatherIconHelper.getText(weatherType));

		return ll;
	}

	/**
	 * Returns the position of the weather type
	 * 
	 * @param weatherType
	 * @return
	 */
	public int getWeatherTypePos(int weatherType) {
		// Returns -1 for a type that is not in the list.
		return this.types.indexOf(weatherType);
	}

}
