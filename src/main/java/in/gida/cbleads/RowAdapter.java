/*
 * Feeds a list view from a list of JSON objects and draws two row kinds. Objects with a "status"
 * key become lead rows in list_row, and objects with an "n" key become name/value rows in
 * list_row_db. replaceItems refills the list and tells the view to redraw, and getView picks or
 * reuses a layout and fills it.
 */
package in.gida.cbleads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RowAdapter extends BaseAdapter {
    /**
     * This is the caller's list itself, not a copy. replaceItems empties and refills it, so the
     * caller sees the changes.
     */
    private ArrayList<JSONObject> items;

    public RowAdapter(ArrayList<JSONObject> items) {
        super();
        this.items = items;
    }

    /**
     * If an element is not an object, the swallowed exception leaves only the elements added
     * before it, and the view is still notified.
     */
    public void replaceItems(JSONArray newList) {
        try {
            while (items.size() > 0) {
                items.remove(0);
            }
            for (int i = 0; i < newList.length(); i++) {
                items.add(newList.getJSONObject(i));
            }
        } catch (Exception e) {}

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // item.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject item = items.get(position);

        // A recycled view of the other row kind is not reused.
        if (view == null || item.has("status") != (view.findViewById(R.id.status) != null)) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(
                    item.has("status") ? R.layout.list_row : R.layout.list_row_db,
                    parent,
                    false
            );
        }

        try {
            if (item.has("status")) {
                String status = item.getString("status");

                // Set the image
                ImageView imageView = (ImageView) view.findViewById(R.id.indicator);
                // "New" leads pick the icon by priority pr: 1 gives hot, 2 or 3 gives warm, and
                // anything else gives newx. "Hot" gets hot and any other status gets warm, so a
                // "New" lead with pr 2 shows warm. A missing pr throws and leaves the rest of the
                // row unfilled.
                imageView.setImageResource(
                        status.equals("New") ?
                                (item.getInt("pr") == 1 ? R.drawable.hot : (item.getInt("pr") == 2 || item.getInt("pr") == 3 ? R.drawable.warm : R.drawable.newx)) :
                                (status.equals("Hot") ?
                                        R.drawable.hot : R.drawable.warm
                                )
                );

                // Set title
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(item.getString("cn"));

                // Set address
                TextView address = (TextView) view.findViewById(R.id.subtitle);
                address.setText(item.getString("ad"));

                // Set status
                TextView tvStatus = (TextView) view.findViewById(R.id.status);
                // Takes "fd" when present, else "vd", parses it with the time pattern and keeps
                // only the day, month and year. A value that doesn't match throws, and the status
                // line is left unset.
                String visitDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH).parse(item.getString(item.has("fd") ? "fd" : "vd")));
                tvStatus.setText("Status: "+ status +", Visit: "+ visitDate + (item.has("vl") ? " (Vertex Lead)" : ""));
            } else if (item.has("n")) {
                TextView key = (TextView) view.findViewById(R.id.name);
                key.setText(item.getString("n"));

                TextView val = (TextView) view.findViewById(R.id.value);
                // A missing "v" shows "0".
                val.setText(item.has("v") ? item.getString("v") : "0");
            }
        } catch (Exception e) {}

        return view;
    }
}
