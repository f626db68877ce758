/*
 * Backs a list view of discovered Bluetooth devices. The caller passes in a device list, and
 * getView fills each row with a display name, a vendor label guessed from the device name or MAC
 * address, and a connection marker. setSelectedPosition only records which row shows the marker,
 * so the caller must refresh the list afterwards. Rows are recycled through a ViewHolder kept in
 * each row's tag.
 */
package com.pelrimex.sdk.etc;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class BlueToothDeviceAdapter extends BaseAdapter {
    /**
     * Kept by reference rather than copied, so changes the caller makes to the list show up on the
     * next getCount or getView.
     */
    private List<BluetoothDevice> mBluelist;
    private LayoutInflater layoutInflater;
    /**
     * -1 marks no row, since real positions start at 0.
     */
    private int selectedPosition = -1;


    public BlueToothDeviceAdapter(List<BluetoothDevice> list, Context context) {
        this.mBluelist = list;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBluelist.size();
    }

    @Override
    public Object getItem(int i) {
        return mBluelist.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder vh = null;
        // Child views are inflated and looked up only for a new row; a recycled row gets its
        // holder back from the tag.
        if (view == null) {
            vh = new ViewHolder();
            view = layoutInflater.inflate(R.layout.blue_item, null);
            vh.deviceName = view.findViewById(R.id.device_name);
            vh.obuComp = view.findViewById(R.id.obu_comp);
            vh.connect_text = view.findViewById(R.id.connect_text);
            vh.blue_lay = view.findViewById(R.id.blue_lay);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        BluetoothDevice bluetoothDevice = mBluelist.get(i);
        String name = bluetoothDevice.getName();
        // a recycled row keeps no vendor from the device it showed before
        vh.obuComp.setText("");
        if (name != null && name.length() > 0) {
            vh.deviceName.setText(bluetoothDevice.getName());
        } else {
            String mac = bluetoothDevice.getAddress();
            // 无名称时按MAC前缀 5A:46 识别中孚设备
            if (mac.split(":").length == 6 && mac.split(":")[0].equals("5A") && mac.split(":")[1].equals("46")) {
                vh.obuComp.setText("中孚");
                vh.deviceName.setText("ZF" + bluetoothDevice.getAddress().split(":")[3] + bluetoothDevice.getAddress().split(":")[4] + bluetoothDevice.getAddress().split(":")[5]);
            } else {
                vh.deviceName.setText("未知设备");
            }
        }
        // Runs after the name branch, so a match here overrides any label set above. The checks
        // run in order and the first substring found wins, so a name containing both JY and ZF
        // gets the first label. Matching is case-sensitive.
        if (name != null) {
            if (name.contains("GV") || name.contains("JY")) {
                vh.obuComp.setText("金溢");
            } else if (name.contains("AT")) {
                vh.obuComp.setText("埃特斯");
            } else if (name.contains("JL")) {
                vh.obuComp.setText("聚利");
            } else if (name.contains("ZF")) {
                vh.obuComp.setText("中孚");
            } else if (name.contains("CG")) {
                vh.obuComp.setText("成谷");
            } else if (name.contains("WJ")) {
                vh.obuComp.setText("万集");
            } else if (name.contains("SL")) {
                vh.obuComp.setText("搜林");
            } else if (name.contains("QF")) {
                vh.obuComp.setText("千方");
            } else if (name.contains("WD")) {
                vh.obuComp.setText("握奇");
            }
        }
        // Visibility is set both ways because a recycled row may still show the marker from an
        // earlier selection; INVISIBLE keeps the text's space in the layout.
        if (selectedPosition == i) {
            vh.connect_text.setVisibility(View.VISIBLE);
        } else {
            vh.connect_text.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Caches one row's child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView deviceName;
        TextView obuComp;
        TextView connect_text;
        RelativeLayout blue_lay;
    }
}
