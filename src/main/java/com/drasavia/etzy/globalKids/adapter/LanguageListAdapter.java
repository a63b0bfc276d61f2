/*
 * Displays LanguageInfo entries in a RecyclerView, with a check mark on any entry whose select
 * flag is set. Entries are appended one by one with addLanguage, then selectLanguage sets the
 * flags and triggers a full redraw. A row tap passes that row's LanguageInfo object back to the
 * listener, which can in turn hand the same object to selectLanguage.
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
import com.drasavia.etzy.models.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ItemViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<LanguageInfo> mLanguageList;

    private OnItemClickListener mOnItemClickListener;

    public LanguageListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mLanguageList = new ArrayList<LanguageInfo>();
    }

    /**
     * Does not notify the RecyclerView, so new rows appear only after a later notifying call such
     * as selectLanguage or clear.
     */
    public void addLanguage(LanguageInfo languageInfo) {
        mLanguageList.add(languageInfo);
    }

    /**
     * Matches by reference, not equals: the object must be one held in this list, such as the one
     * from the click callback. Any other object, even with the same fields, leaves every entry
     * unselected. Example: with entries A, B, C and B passed in, B is flagged and A and C are
     * cleared, so only B shows the check mark.
     */
    public void selectLanguage(LanguageInfo languageInfo) {
        for (int i = 0; i < mLanguageList.size(); i ++) {
            LanguageInfo info = mLanguageList.get(i);
            if (info == languageInfo) {
                info.setSelect(true);
            } else {
                info.setSelect(false);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mLanguageList.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.globalkids_item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (position < mLanguageList.size()) {
            final LanguageInfo info = mLanguageList.get(position);
            holder.vName.setText(info.getName());
            // Both branches are needed because holders are recycled: a holder last bound to a
            // selected row would otherwise keep its check mark.
            if (info.isSelect()) {
                holder.vSelected.setVisibility(View.VISIBLE);
            } else {
                holder.vSelected.setVisibility(View.GONE);
            }
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The listener receives the very object held in the list, which keeps the
                        // reference match in selectLanguage working.
                        mOnItemClickListener.onClick(info);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mLanguageList.size();
    }

    public interface OnItemClickListener {
        public void onClick(LanguageInfo languageInfo);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootView;
        TextView vName;
        ImageView vSelected;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rl_item);
            vName = itemView.findViewById(R.id.tv_name);
            vSelected = itemView.findViewById(R.id.iv_select);
        }
    }
}
