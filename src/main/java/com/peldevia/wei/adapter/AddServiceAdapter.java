/*
 * Backs the add-service list, where each row is an Integer code from AddServiceFragment. An input
 * row shows an entry field, and a submit row shows the confirm label. getView reuses or inflates a
 * row and swaps its text watcher so typing updates the shared mNumber. It tags the front view with
 * the row code, and clicks on it go to the callback given at construction. Callers read the typed
 * text with getSid and can get the input row's front view only through the ref field.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.AddServiceFragment;

import java.util.ArrayList;

public class AddServiceAdapter extends BaseAdapter {

    /**
     * Row codes in display order; getView switches on each entry.
     */
    private final ArrayList<Integer> mData = new ArrayList<>();
    private final Context mContext;
    private final View.OnClickListener callback;
    /**
     * Front view of the input row bound most recently; null until one is bound.
     */
    private View ref;
    /**
     * Shared by all rows and starts as "", so getSid never returns null.
     */
    private String mNumber = "";

    /**
     * Passes every front-view click to callback, whose tag identifies the row.
     */
    private final View.OnClickListener callBackOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };


    public AddServiceAdapter(Context context, View.OnClickListener cb) {
        mContext = context;
        callback=cb;

    }

    /**
     * Appends to the existing rows, then redraws once.
     */
    public void addItemList(ArrayList<Integer> item) {
        for(int i=0; i<item.size(); i++){
            mData.add(item.get(i));
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id.
        return position;
    }

    /**
     * Returns the last text typed into the entry field ("" once it is cleared).
     */
    public String getSid() {
        return mNumber;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;	//view lookup cache stored in tag

        final View rowView;
        // A new row is inflated and its children are looked up once; recycled rows take the holder
        // from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView=inflater.inflate(R.layout.add_service_cell, parent, false);

            viewHolder= new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.findFrdV = (StyledEditText) rowView.findViewById(R.id.findFrdV);
            viewHolder.loadingV = (ProgressBar) rowView.findViewById(R.id.loadingV);
            viewHolder.labelV = (StyledTextView) rowView.findViewById(R.id.headerText);

            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }


        // Without this removal a recycled row would keep its old watcher as well as the new one.
        if(viewHolder.textWatcher!=null) viewHolder.findFrdV.removeTextChangedListener(viewHolder.textWatcher);
        viewHolder.textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Deleting all text leaves mNumber "", not the earlier value.
                mNumber = s.toString();
            }
        };

        // Ten-colour cycle: position 11 uses entry 1.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));

        // Reset so a reused row drops the previous row code; rows matching no case stay untagged.
        viewHolder.front.setTag(null);
        viewHolder.findFrdV.addTextChangedListener(viewHolder.textWatcher);

        switch (mData.get(position)){
            case AddServiceFragment.ADD_INPUT:
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.front.setTag(AddServiceFragment.ADD_INPUT);
                viewHolder.loadingV.setVisibility(View.GONE);
                ref= viewHolder.front;
                // Each case sets both field and label visibility, because a recycled row may have
                // shown either one.
                viewHolder.findFrdV.setVisibility(View.VISIBLE);
                viewHolder.findFrdV.setHintTextColor(mContext.getResources().getColor(R.color.hintTextColor));
                break;
            case AddServiceFragment.ADD_SUBMIT:
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
                viewHolder.front.setTag(AddServiceFragment.ADD_SUBMIT);
                viewHolder.loadingV.setVisibility(View.GONE);
                viewHolder.findFrdV.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        return rowView;
    }

    /**
     * Child views of one row plus its current watcher, stored as the row's tag.
     */
    public static class ViewHolder {
        RelativeLayout front;
        StyledEditText findFrdV;
        ProgressBar loadingV;
        StyledTextView labelV;
        public TextWatcher textWatcher;

    }
}
