/*
 * Shows SeatInfo entries as a tappable list of names in a RecyclerView, one inflated device item
 * layout per row. The adapter keeps its own list, which refreshDevice replaces wholesale and clear
 * empties, each followed by a full redraw. A tap on a row hands that entry's name and BLE address
 * to the registered listener, if one is set.
 */
package com.drasavia.etzy.globalKids.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.models.SeatInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter: callers' lists are copied in, so later changes to a caller's list do
     * not show until the next refreshDevice.
     */
    private List<SeatInfo> mDeviceList;

    private OnItemClickListener mOnItemClickListener;

    public DeviceListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDeviceList = new ArrayList<SeatInfo>();
    }

    /**
     * A null list is ignored and the current rows stay, while an empty list removes every row.
     */
    public void refreshDevice(List<SeatInfo> deviceList) {
        if (deviceList != null) {
            mDeviceList.clear();
            mDeviceList.addAll(deviceList);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mDeviceList.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(mInflater.inflate(R.layout.globalkids_item_bluetooth_device, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Rows are bound only for positions inside the list, so a position past the end leaves the
        // holder as it was.
        if (position < mDeviceList.size()) {
            final SeatInfo device = mDeviceList.get(position);
            // Concatenating with "" turns a null name into the text "null" instead of failing.
            holder.deviceName.setText("" + device.getName());
            // The entry is captured as a final local, so the click reports the entry bound at this
            // moment, and rebinding a recycled holder replaces the listener.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The device type argument passed here is always 0.
                        mOnItemClickListener.onClick(device.getName(), device.getBleAddress(), 0);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    public interface OnItemClickListener {
        public void onClick(String deviceName, String deviceAddress, int deviceType);
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootView;
        TextView deviceName;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rl_bluetooth_device);
            deviceName = itemView.findViewById(R.id.tv_bluetooth_name);
        }
    }
}
