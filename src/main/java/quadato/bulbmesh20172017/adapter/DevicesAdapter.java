/*
 * Lists scanned devices from AddDeviceScanInfo entries, showing each one's uuid and, when known,
 * the short name of its appearance, plus a choose indicator driven by its isChoose flag. It reuses
 * the bridge-selection row layout and recycles rows through a ViewHolder kept in the view tag. The
 * list is held by reference and replaced through notifyDataSetChanged(ArrayList).
 */
package quadato.bulbmesh20172017.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quadato.bulbmesh20172017.R;
import quadato.bulbmesh20172017.entities.AddDeviceScanInfo;

import java.util.ArrayList;

public class DevicesAdapter extends BaseAdapter {


    private ArrayList<AddDeviceScanInfo> mNewDevices;

    private Context context;

    public DevicesAdapter(Context context, ArrayList<AddDeviceScanInfo> mNewDevices) {
        this.context = context;
        this.mNewDevices = mNewDevices;
    }

    public void notifyDataSetChanged(ArrayList<AddDeviceScanInfo> newDevices) {
        this.mNewDevices = newDevices;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNewDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mNewDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
        // The label has two lines: the uuid, a newline, then the appearance short name. With a
        // null appearance the second line is empty, so a uuid U becomes "U\n".
        holder.name.setText(mNewDevices.get(position).uuid + "\n"
                + (mNewDevices.get(position).appearance == null ? "" : mNewDevices.get(position).appearance.getShortName() ));
        // The indicator is reset in both states on every bind, since a recycled row keeps its
        // previous background.
        if (mNewDevices.get(position).isChoose) {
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
