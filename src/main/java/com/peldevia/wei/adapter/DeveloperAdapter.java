/*
 * Shows a developer settings list, where each Integer row code from DeveloperFragment selects a
 * password row or a submit row. getView reuses or inflates a list_cell row, with its child views
 * bound by ButterKnife through ViewHolder. It attaches a watcher to the password field that stores
 * typed text in mRefView under the row's code. The submit label is tagged and clickable, so the
 * constructor's callback receives it, and callers read the typed values through getRef.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.DeveloperFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeveloperAdapter extends BaseAdapter {

    private ArrayList<Integer> mData = new ArrayList<>();
    /**
     * Row code mapped to the last text typed in that row's password field; getRef returns this
     * same map.
     */
    private Map<Integer,String> mRefView= new HashMap<>();
    private Context mContext;
    private LayoutInflater inflater;
    private DrawableRequestBuilder<String> mRequestBuilder;

    View.OnClickListener callBackOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };
    private View.OnClickListener callback;

    /**
     * Takes the click callback and a Glide request builder; the context also creates the inflater.
     */
    public DeveloperAdapter(Context context, View.OnClickListener cb, DrawableRequestBuilder<String> builder) {
        mContext = context;
        // Inflater made once here rather than on each inflate.
        inflater = LayoutInflater.from(mContext);
        mRequestBuilder=builder;
        callback=cb;
    }

    /**
     * Accepts any List, appends its codes in order and redraws once.
     */
    public void addItemList(List<Integer> items) {
        for(int i=0; i<items.size(); i++){
            mData.add(items.get(i));
        }
        notifyDataSetChanged();

    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    public Map<Integer, String> getRef() {
        return mRefView;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Integer getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already has its holder as the tag; otherwise a new row is inflated and
        // bound.
        if (null != view)
            holder = (ViewHolder) view.getTag();
        else {
            view=inflater.inflate(R.layout.list_cell, parent, false);
            // The constructor fills the holder's annotated fields from the row via ButterKnife.
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        // Colours repeat every ten rows: position 10 uses entry 0.
        holder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));
        holder.front.setTag(null);
        // Only pwText carries a watcher in this adapter, so only it is detached here.
        if(holder.textWatcher!=null) holder.pwText.removeTextChangedListener(holder.textWatcher);
        holder.textWatcher= new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(!s.equals("") ){
                    // The key is the code of the position captured at bind time, so the entry
                    // follows the row code rather than the view.
                    mRefView.put(mData.get(position),s.toString());
                }
            }
        };
        holder.pwText.addTextChangedListener(holder.textWatcher);

        switch (mData.get(position)) {
            case DeveloperFragment.DEV_PW:
                holder.pwText.setVisibility(View.VISIBLE);
                holder.editV.setVisibility(View.GONE);
                holder.labelV.setVisibility(View.GONE);
                holder.pwText.setHint(R.string.init_pw);
                // The password row leaves front untagged; only the submit label carries a tag.
                holder.pwText.setHintTextColor(mContext.getResources().getColor(R.color.white));
                break;
            case DeveloperFragment.DEV_SUBMIT:
                holder.pwText.setVisibility(View.GONE);
                holder.editV.setVisibility(View.GONE);
                holder.labelV.setVisibility(View.VISIBLE);
                holder.labelV.setText(mContext.getResources().getString(R.string.submit));
                // The click listener and tag go on labelV, not front, so the callback receives the
                // label with DEV_SUBMIT as its tag.
                holder.labelV.setOnClickListener(callBackOnClickListener);
                holder.labelV.setTag(DeveloperFragment.DEV_SUBMIT);
                break;
            default:
                break;
        }





        return view;
    }

    /**
     * Row views injected by id in the constructor, plus the watcher currently on pwText.
     */
    static class ViewHolder {
        @InjectView(R.id.front)
        RelativeLayout front;
        @InjectView(R.id.editText)
        StyledEditText editV;
        @InjectView(R.id.headerText)
        StyledTextView labelV;
        @InjectView(R.id.pwText)
        StyledEditText pwText;
        public TextWatcher textWatcher;

        public ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }


    }
}
