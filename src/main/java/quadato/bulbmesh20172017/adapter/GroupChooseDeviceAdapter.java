/*
 * Lists devices for choosing into a group, each row showing the device name and an on/off switch
 * label, and lets that switch toggle the light through the DeviceController. A tap selects the
 * device on the controller, sends the opposite power state, flips the local isON flag and redraws.
 * The displayed state therefore follows the local flag, not any report from the device. The device
 * list is held by reference and can be replaced through notifyDataSetChanged(List).
 */
package quadato.bulbmesh20172017.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quadato.bulbmesh20172017.DeviceController;
import quadato.bulbmesh20172017.R;
import quadato.bulbmesh20172017.entities.Device;

import com.csr.mesh.PowerModelApi;

import java.util.List;

/**
 * <p>
 * 添加组中设备列表
 */

public class GroupChooseDeviceAdapter extends BaseAdapter{

    private List<Device> devices;

    private Context context;

    private DeviceController mController;

    /**
     * The controller is kept for the switch taps handled in getView; the list is stored as given,
     * not copied.
     */
    public GroupChooseDeviceAdapter( Context context, List<Device> listDevice, DeviceController controller){

        this.context = context;
        this.devices = listDevice;
        mController = controller;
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
        ViewHolder holder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_lightbulb, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.lightname);
            holder.select = convertView.findViewById(R.id.lightswitch);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Background, text colour and label are all set in both branches because recycled rows
        // carry over the previous position's styling.
        if(devices.get(position).isON) {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_on));
            holder.select.setTextColor(context.getResources().getColor(R.color.white));
            holder.select.setText(context.getString(R.string.on));

        }else {
            holder.select.setBackground(context.getResources().getDrawable(R.drawable.select_light_off));
            holder.select.setTextColor(context.getResources().getColor(R.color.light_off));
            holder.select.setText(context.getString(R.string.off));
        }
        holder.name.setText(devices.get(position).getName());


        // A new listener is attached on every bind, so a recycled switch acts on the position it
        // now shows. For example, on a row showing on, a tap selects that device id, sends
        // PowerState.OFF, sets isON to false and refreshes, so the row redraws as off.
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.setSelectedDeviceId(devices.get(position).getDeviceId());
                mController.setLightPower(devices.get(position).isON ?
                        PowerModelApi.PowerState.OFF : PowerModelApi.PowerState.ON);
                devices.get(position).isON = !devices.get(position).isON;
                notifyDataSetChanged();
            }
        });


        return convertView;
    }


    class ViewHolder {
        public TextView name;
        public TextView select;
    }
}
