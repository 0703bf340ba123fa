/*
 * Binds devices into light rows whose look and behaviour split on isOnline(). Offline devices get
 * grey styling, an off label, a disabled row and no switch action. Online devices show on or off
 * from isON and forward switch taps to ControlGroupDevice.controlDevice with the row position.
 * After either branch the name is set and the row background is chosen from the same online check.
 * Rows are recycled through a ViewHolder kept in the view tag, so each bind resets styling and
 * listeners. The list is held by reference and replaced through notifyDataSetChanged(List).
 */
package quadato.bulbmesh20172017.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class SwipeMenuListAdapterLight extends BaseAdapter {


    private List<Device> devices;

    private Context context;

    private ControlGroupDevice mController;

    public SwipeMenuListAdapterLight(Context context, List<Device> devices,  ControlGroupDevice controlGroupDevice){

        this.context = context;
        this.devices = devices;
        mController = controlGroupDevice;
    }

    public void notifyDataSetChanged(List<Device> devices) {
        this.devices = devices;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Device device = devices.get(position);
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
        // Offline takes priority: an offline device is shown as off in grey even if its isON flag
        // is true.
        if(!device.isOnline()) {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_off_gry));
            holder.select.setTextColor(context.getResources().getColor(R.color.light_off_gry));
            holder.select.setText(context.getString(R.string.off));
            // a recycled row may still carry the switch listener of another device
            holder.myswitch.setOnClickListener(null);
            convertView.setEnabled(false);
            // Returning false means this touch listener consumes nothing, so the view's own touch
            // handling still runs. The online branch does not replace it, so it stays on the row
            // if the row is later reused.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }else {
            // Re-enables a row that may have been disabled while it showed an offline device.
            convertView.setEnabled(true);
            if ( devices.get(position).isON) {
                holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_on));
                holder.select.setTextColor(context.getResources().getColor(R.color.white));
                holder.select.setText(context.getString(R.string.on));

            } else {
                holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_off));
                holder.select.setTextColor(context.getResources().getColor(R.color.light_off));
                holder.select.setText(context.getString(R.string.off));
            }

            // Set on each online bind so a recycled row's switch targets its current position.
            holder.myswitch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    mController.controlDevice(position);
                }
            });

        }
        holder.name.setText(device.getName());

        // The background is chosen after both branches from isOnline(), so online rows get
        // light_item_bg and offline rows the grey variant.
        convertView.setBackgroundResource(device.isOnline() ? R.drawable.light_item_bg : R.drawable.light_item_grybg);
        return convertView;
    }


    class ViewHolder {
        public TextView name;
        public TextView select;
        public RelativeLayout myswitch;
    }
}
