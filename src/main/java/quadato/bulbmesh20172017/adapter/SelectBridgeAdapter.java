/*
 * Shows scanned bridges (ScanInfo) as rows with the bridge name and a selection indicator taken
 * from isSelect. Replacing the list through notifyDataSetChanged(List) also sorts it by ScanInfo's
 * natural ordering before the redraw. The list passed to the constructor is shown in the order
 * given.
 */
package quadato.bulbmesh20172017.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quadato.bulbmesh20172017.R;
import quadato.bulbmesh20172017.entities.ScanInfo;

import java.util.Collections;
import java.util.List;

public class SelectBridgeAdapter extends BaseAdapter {


    private List<ScanInfo> bridgeModels;

    private Context context;


    public static final String TAG = "SelectBridgeAdapter";

    public SelectBridgeAdapter(Context context,  List<ScanInfo> bridgeModels) {
        this.context = context;
        this.bridgeModels = bridgeModels;
    }

    /**
     * Collections.sort reorders the passed list in place, so the caller's own list is reordered
     * too and its positions shift with it. ScanInfo must be Comparable for this call to compile,
     * and a null list throws here.
     */
    public void notifyDataSetChanged(List<ScanInfo> scanningModels) {
        this.bridgeModels = scanningModels;
        Collections.sort(bridgeModels);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bridgeModels.size();
    }

    @Override
    public Object getItem(int position) {
        return bridgeModels.get(position);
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
        holder.name.setText(bridgeModels.get(position).name);
        // Both branches set the background so a recycled row never keeps the previous bridge's
        // selection look.
        if (bridgeModels.get(position).isSelect()) {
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
