/*
 * Lists SeatInfo entries in a RecyclerView as a title string plus the seat name, marking the
 * selected entry with an image. Entries arrive through addSeat or addSeatList, neither of which
 * redraws. selectSeat sets the select flags by reference and redraws, and a row tap reports the
 * tapped SeatInfo to the listener.
 */
package com.drasavia.etzy.globalKids.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.models.SeatInfo;

import java.util.ArrayList;
import java.util.List;

public class SeatListAdapter extends RecyclerView.Adapter<SeatListAdapter.SeatViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SeatInfo> mSeatList;

    private OnItemClickListener mOnItemClickListener;

    public SeatListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSeatList = new ArrayList<SeatInfo>();
    }

    /**
     * Appends without notifying, so the row appears only after a later selectSeat, clear or other
     * notify.
     */
    public void addSeat(SeatInfo seatInfo) {
        mSeatList.add(seatInfo);
    }

    /**
     * Replaces the current entries instead of appending: the list is cleared, then the given
     * entries are copied in. The argument must be non-null, since addAll throws
     * NullPointerException on null, and no redraw is requested.
     */
    public void addSeatList(List<SeatInfo> seatInfoList) {
        mSeatList.clear();
        mSeatList.addAll(seatInfoList);
    }

    /**
     * Only the entry identical to seatInfo (==) is selected. Passing null, or a copy with the same
     * fields, deselects every entry.
     */
    public void selectSeat(SeatInfo seatInfo) {
        for (int i = 0; i < mSeatList.size(); i ++) {
            SeatInfo info = mSeatList.get(i);
            if (info == seatInfo) {
                info.setSelect(true);
            } else {
                info.setSelect(false);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mSeatList.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public SeatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SeatViewHolder(mInflater.inflate(R.layout.globalkids_item_seat, parent, false));
    }

    @Override
    public void onBindViewHolder(SeatViewHolder holder, int position) {
        if (position < mSeatList.size()) {
            final SeatInfo seat = mSeatList.get(position);
            // The text is the device_list_title string, a full-width colon, then the name. For
            // example, a title of "Seat" and a name of "A1" give "Seat：A1".
            holder.seatName.setText(mContext.getResources().getString(R.string.device_list_title) + "：" + seat.getName());
            // Both visibility states must be set on every bind, because a recycled holder keeps
            // whatever state it showed last.
            if (seat.isSelect()) {
                holder.seatSelected.setVisibility(View.VISIBLE);
            } else {
                holder.seatSelected.setVisibility(View.GONE);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(seat);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mSeatList.size();
    }

    public interface OnItemClickListener {
        public void onClick(SeatInfo seatInfo);
    }

    static class SeatViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootView;
        TextView seatName;
        ImageView seatSelected;

        public SeatViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rl_seat);
            seatName = itemView.findViewById(R.id.tv_seat_name);
            seatSelected = itemView.findViewById(R.id.iv_seat_select);
        }
    }
}
