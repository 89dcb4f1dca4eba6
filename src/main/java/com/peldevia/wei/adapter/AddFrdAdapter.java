/*
 * Backs a list of add-friend rows, each identified by an Integer row code from AddFrdFragment. An
 * input row shows a digits-only number field with a country label, and a submit row shows the
 * confirm text. getView inflates or reuses a row and rebinds its text watcher so typing updates
 * the shared mNumber. It also tags the clickable front view with the row code and routes clicks to
 * the callback given at construction. Callers read the number with getNumber, set the label with
 * setCountry, and can fetch the input row's front view through getRef once it has been drawn.
 */
package com.peldevia.wei.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldevia.wei.R;
import com.peldevia.wei.util.Constant;
import com.peldevia.wei.view.StyledEditText;
import com.peldevia.wei.view.StyledTextView;
import com.peldevia.wei.fragment.AddFrdFragment;

import java.util.ArrayList;

public class AddFrdAdapter extends BaseAdapter {

    /**
     * Row codes in display order; getView switches on each one, and a code matching no case gets
     * only a coloured, untagged row.
     */
    private ArrayList<Integer> mData = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * One value shared by every row; it starts as "" so getNumber does not return null before any
     * typing.
     */
    private String mNumber = "";
    /**
     * Written to the country label only when non-null and non-empty.
     */
    private String mCountry = "";
    /**
     * Forwards each front-view click to callback; the clicked view's tag tells the callback which
     * row was pressed.
     */
    View.OnClickListener callBackOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.onClick(v);
        }
    };
    private View.OnClickListener callback;
    /**
     * Front view of the input row bound most recently; null until getView binds one.
     */
    private View ref;

    public AddFrdAdapter(Context context, View.OnClickListener cb) {
        mContext = context;
        callback=cb;

    }

    /**
     * Appends rather than replaces, so call clearData first to rebuild the list; the single notify
     * redraws once per batch.
     */
    public void addItemList(ArrayList<Integer> item) {
        for(int i=0; i<item.size(); i++){
            mData.add(item.get(i));
        }
        notifyDataSetChanged();

    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();

    }

    /**
     * Returns null until an input row has been bound.
     */
    public View getRef() {
        return ref;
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
        // The position is the id, so ids shift when rows are cleared and added again.
        return position;
    }

    /**
     * Last text typed into the number field; "" once the field is cleared.
     */
    public String getNumber() {
        return mNumber;
    }


    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;	//view lookup cache stored in tag

        final View rowView;
        // Only a new row is inflated and searched for children; a recycled row gets its cached
        // holder back from the tag.
        if (convertView == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView=inflater.inflate(R.layout.add_frd_cell, parent, false);

            viewHolder= new ViewHolder();
            viewHolder.front = (RelativeLayout) rowView.findViewById(R.id.front);
            // Attached once per inflated row; the tag set later in getView decides what the click
            // means.
            viewHolder.front.setOnClickListener(callBackOnClickListener);
            viewHolder.findFrdV = (StyledEditText) rowView.findViewById(R.id.findFrdV);
            viewHolder.loadingV = (ProgressBar) rowView.findViewById(R.id.loadingV);
            viewHolder.labelV = (StyledTextView) rowView.findViewById(R.id.headerText);
            viewHolder.countryV = (StyledTextView) rowView.findViewById(R.id.countryV);
            viewHolder.addFrdHolder = (LinearLayout) rowView.findViewById(R.id.addFrdHolder);

            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }


        // Detaching the previous watcher first means a recycled row never feeds two watchers at
        // once.
        if(viewHolder.textWatcher!=null) viewHolder.findFrdV.removeTextChangedListener(viewHolder.textWatcher);
        viewHolder.textWatcher=new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text is kept too, so deleting every digit leaves mNumber "" and the
                // submit asks for a number.
                mNumber = s.toString();
            }
        };

        // Colours cycle every ten rows: position 13 uses entry 3.
        viewHolder.front.setBackgroundColor(Color.parseColor(Constant.COLORLIST.get(position%10)));

        // Cleared so a recycled row never keeps another row's code; only the matched cases set a
        // new tag.
        viewHolder.front.setTag(null);
        viewHolder.findFrdV.addTextChangedListener(viewHolder.textWatcher);
        if(mCountry!=null && mCountry.length()!=0){
            viewHolder.countryV.setText(mCountry);
        }

        switch (mData.get(position)){
            case AddFrdFragment.ADD_INPUT:
                viewHolder.addFrdHolder.setVisibility(View.VISIBLE);
                viewHolder.labelV.setVisibility(View.GONE);
                viewHolder.front.setTag(AddFrdFragment.ADD_INPUT);
                viewHolder.loadingV.setVisibility(View.GONE);
                // Reassigned on each bind of the input row, so getRef follows the view currently
                // on screen.
                ref= viewHolder.front;
                // Restores the typed number on redraw; the watcher is already attached, so this
                // stores the same text back into mNumber.
                viewHolder.findFrdV.setText(mNumber);

                // accept digits only
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // Drops the whole inserted chunk if any character is not a digit: pasting
                        // "12a" inserts nothing, while "123" is kept because null leaves the input
                        // unchanged.
                        for (int i = start; i < end; i++) {
                            if (!Character.isDigit(source.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                };

                // setFilters replaces the field's filter array, including any filters set earlier
                // on it.
                viewHolder.findFrdV.setFilters(new InputFilter[]{filter});
                viewHolder.findFrdV.setHintTextColor(mContext.getResources().getColor(R.color.hintTextColor));
                break;
            case AddFrdFragment.ADD_SUBMIT:
                viewHolder.labelV.setVisibility(View.VISIBLE);
                viewHolder.addFrdHolder.setVisibility(View.GONE);
                viewHolder.labelV.setText(mContext.getResources().getText(R.string.confirm));
                viewHolder.front.setTag(AddFrdFragment.ADD_SUBMIT);
                viewHolder.loadingV.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        return rowView;
    }

    /**
     * Cache of one row's child views, kept as the row view's tag.
     */
    public static class ViewHolder {
        LinearLayout addFrdHolder;
        RelativeLayout front;
        StyledEditText findFrdV;
        ProgressBar loadingV;
        StyledTextView labelV;
        StyledTextView countryV;
        /**
         * Watcher currently on findFrdV, kept so the next bind can detach it.
         */
        public TextWatcher textWatcher;

    }
}
