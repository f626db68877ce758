/*
 * Fills a list view with Bluetooth devices, one row per entry of the list passed to the
 * constructor, which is kept as that same list object. Each row shows the device name, or a name
 * built from its MAC address when the device reports none, plus a vendor label matched from
 * substrings of the name. It also shows a flag image chosen by the "brandType" shared preference,
 * and a connect marker only on the row whose index was given to setSelectedPosition.
 */
package com.pelrimex.sdk.etc.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

import java.util.List;

public class BlueToothDeviceAdapter extends BaseAdapter {
    /**
     * -1 matches no row index, so no connect marker shows until a position is set.
     */
    private int selectedPosition = -1;
    private List<BluetoothDevice> mBluelist;
    private LayoutInflater layoutInflater;

    public BlueToothDeviceAdapter(List<BluetoothDevice> peklist, Context context) {
        mBluelist = peklist;
        layoutInflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBluelist.size();
    }

    @Override
    public Object getItem(int position) {
        return mBluelist.get(position);
    }

    /**
     * Only stores the index; rows change when the list redraws them, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying a
        // device.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are recycled: the holder is attached as the view's tag once, so later calls skip
        // the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView  = layoutInflater.inflate(R.layout.module_etc_blue_list_item, null);
            holder.deviceName = convertView.findViewById(R.id.device_name);
            holder.obuComp = convertView.findViewById(R.id.obu_comp);
            holder.connect_text = convertView.findViewById(R.id.connect_text);
            holder.blue_lay = convertView.findViewById(R.id.blue_lay);
            holder.blue_flag = convertView.findViewById(R.id.blue_flag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only brand types "0" and "2" set an image; any other value leaves whatever background
        // the recycled flag view already had.
        if(SDkSharedPrefUtil.getString("brandType").equals("0")){
            holder.blue_flag.setBackgroundResource(R.mipmap.qr_obu_blue_flag);
        }else if(SDkSharedPrefUtil.getString("brandType").equals("1")){

        }else if(SDkSharedPrefUtil.getString("brandType").equals("2")){
            holder.blue_flag.setBackgroundResource(R.mipmap.jt_obu_blue_flag);
        }else if(SDkSharedPrefUtil.getString("brandType").equals("3")){

        }else if(SDkSharedPrefUtil.getString("brandType").equals("4")){

        }else if(SDkSharedPrefUtil.getString("brandType").equals("5")){

        }
        final BluetoothDevice device = mBluelist.get(position);
        String name =  device.getName();
        // a recycled row keeps no vendor from the device it showed before
        holder.obuComp.setText("");
        if(name!= null && name.length() > 0){
            holder.deviceName.setText(device.getName());
        }else{
            // Unnamed device: derive a ZF name from a 5A:46:... MAC address
            if(device.getAddress().split(":").length == 6 && device.getAddress().split(":")[0].equals("5A") && device.getAddress().split(":")[1].equals("46")){
                holder.obuComp.setText("中孚");
                holder.deviceName.setText("ZF"+device.getAddress().split(":")[3]+device.getAddress().split(":")[4]+device.getAddress().split(":")[5]);
            }else{
                holder.deviceName.setText("未知设备");
            }
        }

        // Runs after the naming step, so a vendor found in the name replaces any label set above.
        // The checks run in order and the first matching substring wins, so a name containing both
        // "JY" and "ZF" gets the first label. A null name skips this step and keeps the MAC-based
        // label or the blank.
        if (name != null) {
            if(name.contains("GV")||name.contains("JY")){
                holder.obuComp.setText("金溢");
            }
            else if(name.contains("AT")){
                holder.obuComp.setText("埃特斯");
            }
            else if(name.contains("JL")){
                holder.obuComp.setText("聚利");
            }
            else if(name.contains("ZF")){
                holder.obuComp.setText("中孚");
            }else if(name.contains("CG")){
                holder.obuComp.setText("成谷");
            }
            else if(name.contains("WJ")){
                holder.obuComp.setText("万集");
            }else if(name.contains("SL")){
                holder.obuComp.setText("搜林");
            }else if(name.contains("QF")){
                holder.obuComp.setText("千方");
            }else if(name.contains("WD")){
                holder.obuComp.setText("握奇");
            }
        }

        // Visibility is set in both branches because a recycled row may still carry the other
        // state.
        if (selectedPosition == position) {
            holder.connect_text.setVisibility(View.VISIBLE);
        }
        else{
            holder.connect_text.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Holds one row's child views so they are looked up only when the row is first inflated.
     */
    class ViewHolder {
        TextView deviceName;
        TextView connect_text;
        TextView obuComp;
        ImageView blue_flag;
        RelativeLayout blue_lay;
    }
}
