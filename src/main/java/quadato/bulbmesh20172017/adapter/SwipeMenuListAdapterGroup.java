/*
 * Shows devices in light rows with a name and on/off styling, and forwards taps on each row's
 * switch area to ControlGroupDevice.controlGroup with the row position. The caller maps that
 * position to its own data. Rows are enabled or disabled from the device's online field, but the
 * switch listener is attached in either case. The list is held by reference and replaced through
 * notifyDataSetChanged(List).
 */
package quadato.bulbmesh20172017.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quadato.bulbmesh20172017.R;
import quadato.bulbmesh20172017.entities.Device;
import quadato.bulbmesh20172017.listeners.ControlGroupDevice;

import java.util.List;

/**
 * <p>
 *    灯 列表项
 */

public class SwipeMenuListAdapterGroup extends BaseAdapter {


    private List<Device> groups;

    private Context context;

    private ControlGroupDevice mController;

    public SwipeMenuListAdapterGroup(Context context, List<Device> devices, ControlGroupDevice controlGroupDevice){

        this.context = context;
        this.groups = devices;
        mController = controlGroupDevice;
    }

    public void notifyDataSetChanged(List<Device> devices) {
        this.groups = devices;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The entry is read once here for the name and the enabled state below.
        final Device device = groups.get(position);
        ViewHolder holder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_lightbulb, null);
            holder = new ViewHolder();
            holder.myswitch = convertView.findViewById(R.id.myswitch);
            holder.name = convertView.findViewById(R.id.lightname);
            holder.select = convertView.findViewById(R.id.lightswitch);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Label, colour and background are set on every bind because a recycled row keeps its
        // previous styling; this reads the same list entry as device.
        if(groups.get(position).isON) {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_on));
            holder.select.setTextColor(context.getResources().getColor(R.color.white));
            holder.select.setText(context.getString(R.string.on));

        }else {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_off));
            holder.select.setTextColor(context.getResources().getColor(R.color.light_off));
            holder.select.setText(context.getString(R.string.off));
        }
        holder.name.setText(device.getName());


        // The listener captures the final position, so it is set again on every bind to match the
        // row's current position. The callback receives only the index.
        holder.myswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.controlGroup(position);
            }
        });

        // Disabling the row leaves the switch listener attached above in place.
        convertView.setEnabled(device.online);
        return convertView;
    }


    class ViewHolder {
        public TextView name;
        public TextView select;
        public RelativeLayout myswitch;
    }
}
