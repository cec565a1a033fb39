/*
 * Binds each OperData to a list row that shows its name, a date and time taken from its id, and a
 * progress bar for bytes sent. getView inflates a row for the given position, collects the row's
 * views and the item into an OperDataHolder, and passes the holder to setupItem. setupItem fills
 * in the text and the bar. Items are read by position from the list given to the constructor, so
 * changes the caller makes to that list appear after notifyDataSetChanged.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OperAdapter extends ArrayAdapter<OperData> {

	protected static final String LOG_TAG = NetsAdapter.class.getSimpleName();
   	private int layoutResourceId;    
    private Context context; 
    private ArrayList<OperData> items;
    
	public OperAdapter(Context context, int layoutResourceId, ArrayList<OperData> items) {
		super(context, layoutResourceId, items);
        
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The context is cast to Activity to reach its inflater, so the adapter must be built with
    	// an Activity context or this cast throws.
    	View row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        OperDataHolder holder = new OperDataHolder();
        holder.operData = items.get(position);
       	holder.name = (TextView)row.findViewById(R.id.txtFileName);
       	holder.data = (TextView) row.findViewById(R.id.txtSendData);
       	holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBarOper);
       	// An item with zero total bytes gets no visible bar. One example is the header row that
       	// OperFragment adds with totals of 0.
       	if (holder.operData.getTotBytes()==0)
       		holder.progressBar.setVisibility(View.INVISIBLE);
       	
       	holder.imageb = (ImageButton) row.findViewById(R.id.operImage);
       	holder.imageb.setVisibility(View.INVISIBLE);
       	
       	// The holder is attached to the row, so the row carries both its item and its views.
       	row.setTag(holder);
        setupItem(holder);    
        return row;
    }      
	
    private void setupItem(OperDataHolder holder) {

    	holder.name.setText(holder.operData.getName());
		// An id above 100 is read as epoch milliseconds and formatted with the default date-time
		// style. A small id, such as the header's 0, leaves the date blank.
		if (holder.operData.getId() > 100) {
			holder.data.setText(DateFormat.getDateTimeInstance().format(new Date(holder.operData.getId())));
		} else {
			holder.data.setText("");
		}
		
		holder.progressBar.setMax(100);
		long totali = holder.operData.getTotBytes();
		long tx = holder.operData.getTxBytes();

		// Multiplying before dividing keeps integer precision. For example, tx 512 of total 2048
		// gives 100*512/2048 = 25. When the total is 0, totali stays 0 and the bar shows empty.
		if (totali>0)
			totali=100*tx/totali;
		holder.progressBar.setProgress((int) totali);
		
		// Items flagged with an error get their bar drawn red.
		if (holder.operData.isErrore()) {
			holder.progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC);
		}
    }

    
    public static class OperDataHolder
    {
    	OperData operData;
    	TextView name;
    	TextView data;
    	ProgressBar progressBar;
    	ImageButton imageb;
    }

}
