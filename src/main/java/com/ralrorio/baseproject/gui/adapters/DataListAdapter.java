package com.ralrorio.baseproject.gui.adapters;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.DataBase;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The records of one database collection, in the order received, for a RecyclerView. A click on
 * an item remembers it and runs the "onclick" event.
 */
public abstract class DataListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements DataObjectReceiver {

	ArrayList<String> keys = new ArrayList<>();
	ArrayList<JSONObject> items = new ArrayList<>();
	Object events;
	int clicked = -1;
	String receiverKey;

	DataListAdapter(String receiverKey) {
		this.receiverKey = receiverKey;
	}

	/**
	 * @param filters {"collection", "filter", "order", "limit"}
	 */
	public void loadFromSource(String filters) {
		try {
			JSONObject f = new JSONObject(filters);
			String collection = f.getString("collection");
			Context context = CustomApplication.instance;
			keys.clear();
			items.clear();
			notifyDataSetChanged();
			DataBase dataBase = DatabaseManager.getDataBase(collection, context);
			dataBase.open(collection, f.optJSONObject("filter"), f.optJSONObject("order"), f.opt("limit"), context, null);
			dataBase.readDocument(collection, JSONObject.class, this, receiverKey);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	public void setEvents(Object events) {
		this.events = events;
	}

	/**
	 * Of the item last clicked: "key" its key, "position" its position, else its field `name`.
	 */
	public Object getElementProperty(String name) {
		if (clicked < 0 || clicked >= items.size())
			return null;
		if (name.equals("key"))
			return keys.get(clicked);
		if (name.equals("position"))
			return clicked;
		return items.get(clicked).opt(name);
	}

	public boolean onBackPressed() {
		return false;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onDataObjectReceived(String key, Object object) {
		int position = keys.indexOf(key);
		if (position >= 0) {
			items.set(position, (JSONObject) object);
			notifyItemChanged(position);
		}
		else {
			keys.add(key);
			items.add((JSONObject) object);
			notifyItemInserted(items.size() - 1);
		}
	}

	@Override
	public void onDataObjectDeleted(String key) {
		int position = keys.indexOf(key);
		if (position >= 0) {
			keys.remove(position);
			items.remove(position);
			notifyItemRemoved(position);
		}
	}

	/**
	 * Makes a click on the item view remember its position and run the "onclick" event.
	 */
	void setClickable(final RecyclerView.ViewHolder holder) {
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clicked = holder.getAdapterPosition();
				if (events instanceof JSONObject)
					new Event(((JSONObject) events).opt("onclick"), CustomApplication.instance.currentActivity, view.getContext()).execute(null);
			}
		});
	}
}
