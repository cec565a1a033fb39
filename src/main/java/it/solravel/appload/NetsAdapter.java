/*
 * Adapter for the network list rows: each row shows an editable name, an ok checkbox and a remove
 * button, all writing changes straight into the NetsData item. The list passed in is the one
 * NetFragment holds, so renames, ok changes and removals made here are what salva later saves.
 * Rows are inflated anew on every getView call, and the context must be an Activity.
 */
package it.solravel.appload;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class NetsAdapter extends ArrayAdapter<NetsData> {

    protected static final String LOG_TAG = NetsAdapter.class.getSimpleName();

    private Context context;
    private int layoutResourceId;
    private List<NetsData> reti;
    /**
     * Fragment whose warning label is shown after an ok change; when null, no label is touched.
     */
    private NetFragment caller;

    public NetsAdapter(Context context, int layoutResourceId, List<NetsData> reti,NetFragment caller) {

        super(context, layoutResourceId, reti);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.caller=caller;
        this.reti=reti;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);

        NetsDataHolder holder = new NetsDataHolder();
        holder.netsData = reti.get(position);

        holder.removeButton = (ImageButton) row.findViewById(R.id.atomPay_removePay);
        // The remove button carries its item as tag and starts hidden.
        holder.removeButton.setTag(holder.netsData);
        holder.removeButton.setVisibility(View.INVISIBLE);
        setBtnDelListeners(holder);

        holder.name = (TextView) row.findViewById(R.id.atomPay_name);
        // The watcher is attached before setupItem fills the name, so the initial setText also
        // fires it and writes the same name back to the item.
        setNameTextChangeListener(holder);

        holder.ok = (CheckBox) row.findViewById(R.id.checkBoxOk);
        setokchkListeners(holder);


        row.setTag(holder);

        setupItem(holder);
        return row;
    }

    private void setupItem(NetsDataHolder holder) {
        holder.name.setText(holder.netsData.getName());
        holder.ok.setChecked(holder.netsData.isOk());

    }

    /**
     * Each edit replaces the item's name with the full current text.
     */
    private void setNameTextChangeListener(final NetsDataHolder holder) {
        holder.name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                holder.netsData.setName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * A checkbox click stores the new state and shows the caller's warning label, which salva
     * hides again after saving.
     */
    private void setokchkListeners(final NetsDataHolder holder){
        holder.ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.netsData.setOk(((CheckBox) v).isChecked());
                if (caller!=null) caller.lblWarn.setVisibility(View.VISIBLE);
            }
        });

    }

    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Removes the row's item from the shared list by equality and notifies the adapter so the list
     * view redraws without it.
     */
    private void setBtnDelListeners(final NetsDataHolder holder) {
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    reti.remove(holder.netsData);
                    NetsAdapter.this.refresh();
            }
        });
    }

    public static class NetsDataHolder {
        NetsData netsData;
        ImageButton removeButton;
        TextView name;
        CheckBox ok;
    }
}
