/*
 * Shows a list of CheckedListItem entries, each as a row with the item's device name and a
 * selection indicator whose background follows the item's checked flag. The adapter keeps the
 * caller's list reference rather than a copy, so callers either change that list and call
 * notifyDataSetChanged or pass a new list through the one-argument overload. Row ids are simply
 * positions.
 */
package quadato.bulbmesh20172017.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quadato.bulbmesh20172017.CheckedListItem;
import quadato.bulbmesh20172017.R;

import java.util.List;

public class AddDeviceGroupAdapter extends BaseAdapter{

    public List<CheckedListItem> groupDevices;

    public Context context;

    public AddDeviceGroupAdapter(Context context, List<CheckedListItem> groupDevices) {
        this.context = context;
        this.groupDevices = groupDevices;
    }

    /**
     * Swaps in the new list before notifying, so the redraw reads the new data; a null list would
     * make the next getCount throw.
     */
    public void notifyDataSetChanged(List<CheckedListItem> groupDevices) {
        this.groupDevices = groupDevices;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groupDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return groupDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The ViewHolder is created once per inflated row and stored in the view's tag, so
        // recycled rows skip the findViewById lookups.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.selectbridge_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.bridgename);
            holder.select = convertView.findViewById(R.id.bridgeselect);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(groupDevices.get(position).getDevice().getName());

        // Both branches set a background because a recycled row keeps whatever drawable it showed
        // for its previous position.
        if (groupDevices.get(position).isChecked()) {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_device_choose));
        }else {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_device));
        }


        return convertView;
    }

    class ViewHolder {
        public TextView name;
        public TextView select;
    }
}
