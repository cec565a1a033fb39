/*
 * Binds ListData items to rows showing a description, a selection checkbox and a progress bar,
 * writing checkbox clicks straight back into the item so the backing list holds the user's
 * choices. Each getView call inflates a new row and a new holder, so no state carries over from a
 * recycled view. The context must be an Activity, since its layout inflater is taken by a cast.
 */
package it.solravel.appload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends ArrayAdapter<ListData> {

    private Context context;
    private int layoutResourceId;
    private List<ListData> items;

    public ListAdapter(Context context, int layoutResourceId, List<ListData> items) {

        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);
        ListDataHolder holder = new ListDataHolder();
        holder.listData = items.get(position);
        holder.name = (TextView) row.findViewById(R.id.txtSendName);
        holder.ok = (CheckBox) row.findViewById(R.id.checkBoxSend);
        holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBarSend);
        setokchkListeners(holder);
        row.setTag(holder);
        setupItem(holder);
        return row;
    }

    /**
     * Copies the item's state into the row: progress uses a 0..100 scale, and an item flagged as
     * an error paints the progress drawable red in SRC mode, while other rows have any colour
     * filter removed.
     */
    private void setupItem(ListDataHolder holder) {
        holder.name.setText(holder.listData.getDesc());
        holder.ok.setChecked(holder.listData.isSelect());
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(holder.listData.getPercentuale());
        if (holder.listData.isErrore()){
            holder.progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC);
        } else {
            holder.progressBar.getProgressDrawable().clearColorFilter();
        }
    }





    /**
     * The listener captures the holder, so a click updates the item this row was built for.
     */
    private void setokchkListeners(final ListDataHolder holder){
        holder.ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.listData.setSelect(((CheckBox) v).isChecked());
            }
        });

    }
    public static class ListDataHolder {
        ListData listData;
        ProgressBar progressBar;
        TextView name;
        CheckBox ok;
    }
}
