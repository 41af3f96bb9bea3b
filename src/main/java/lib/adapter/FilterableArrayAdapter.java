package lib.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter that hands out the list it was made with.
 */
public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {
	private final List<T> items;

	public FilterableArrayAdapter(Context context, int resource, List<T> items) {
		super(context, resource, items);
		this.items = items;
	}

	public final List<T> getItems() {
		return items;
	}
}
