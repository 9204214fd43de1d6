/*
 * Keeps the activity's device list in step with new signal readings. addList appends a device for
 * a new address. setList replaces the entry at a position, carrying forward its previous "current"
 * value and company. Both start a WebServiceController lookup by MAC, the first line of the
 * address, when a company is still unknown. Both then attach or refresh the activity's adapter
 * while keeping the scroll position, and setList also refreshes the device dialog when it shows
 * that address.
 */
package com.cyriLio;

import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import com.cyriLio.widget.TextProgressBar;

import java.util.Date;
import java.util.List;

public class ListDevices {
	protected List<Device> list;
	protected CyriLioActivity context;
	FormatStyle formatStyle;
	ListDevices(List<Device> list,CyriLioActivity context){
		this.list=list;
		this.context=context;
		formatStyle = new FormatStyle(this.context);
	}
	private void addList(String address ,Integer signal,Short rssi){
		try {
		// "current" is the signal clamped to 0 to 100 for the progress bar: 130 becomes 100 and -5
		// becomes 0. "signal" keeps the raw value.
		Integer value=0;
		if(signal<0){
			value=0;
		}else if(signal>100){
			value=100;
		}else{
			value=signal;
		}
		long readTime = new Date().getTime(); 
		Device dt = new Device();
		dt.put("title",address ); 
		dt.put("current", value.toString());
		dt.put("signal",signal.toString());
		dt.put("rssi", rssi.toString());
		dt.put("ReadNumber",Long.toString(readTime));
		dt.put("currentOld", value.toString());
		dt.put("company","");
		// The entry is added before the later steps, so it stays in the list even if one of them
		// throws and is only logged.
		list.add(dt);
		new WebServiceController(context, context.myAdapter, address.split("\n") [0].trim(),list);
		// setAdapter resets the list to the top, so the first visible row is saved here and
		// restored through setSelection afterwards.
		int scroll=context.progressList.getFirstVisiblePosition();
		if(context.myAdapter==null){
			context.myAdapter=new MyAdapter(list, context);
			context.progressList.setAdapter(context.myAdapter);
		}else{
			context.progressList.setAdapter(context.myAdapter);
		}
		 
		context.progressList.setSelection(scroll);
		}  catch (Exception e) {
			Log.i("TAG", "error addList "+e.getMessage());
		}
	}
	private void setList(Integer position,String address,Integer signal,Short rssi,String name){
		
		Integer value;
		if(signal<0){
			value=0;
		}else if(signal>100){
			value=100;
		}else{
			value=signal;
		}
		Long readTime = new Date().getTime();
		// The existing entry must already have "current" and "company" keys, as entries from
		// addList do; otherwise toString on a missing value throws.
		Device dtOld = list.get(position);
		Device dt = new Device();
		dt.put("title",address);
		dt.put("signal",signal.toString());
		dt.put("ReadNumber",Long.toString(readTime));
		dt.put("rssi", rssi.toString());
		dt.put("currentOld", dtOld.get("current").toString());
		// Stored as an Integer here but as a String in addList; the parse below goes through
		// toString, so both forms work.
		dt.put("current", value);
		dt.put("company",dtOld.get("company").toString());
		list.set(position, dt);
		
		// The company is looked up again only while it is still empty.
		if(dt.get("company").toString().equals("")){
			new WebServiceController(context, context.myAdapter, address.split("\n") [0].trim(),list);
		}
		int scroll=context.progressList.getFirstVisiblePosition();
		if(context.myAdapter==null){
			context.myAdapter=new MyAdapter(list, context);
			context.progressList.setAdapter(context.myAdapter);
		}else{
			// With an adapter already present, refill updates it in place instead of setting it
			// again.
			context.myAdapter.refill(list);
		}
		context.progressList.setSelection(scroll);
		
		// Updates the open device dialog only when it shows the same MAC as this reading;
		// selectedAddress must not be null here.
		if(context.selectedAddress.trim().equals(address.split("\n") [0].trim()) && context.deviceDlg != null) {
			 
			TextProgressBar mProgressBar = context.deviceDlg.findViewById(R.id.progress);
			Device item = list.get(position);
			
			String textRange = item.get("rssi").toString()+" dBm";
			mProgressBar.setText(textRange); 
			String lines[] = item.get("title").toString().split("\n");
			TextView mac_title = context.deviceDlg.findViewById(R.id.MAC);
			TextView name_title = context.deviceDlg.findViewById(R.id.NAME);
			TextView signal_title = context.deviceDlg.findViewById(R.id.SIGNAL);
			formatStyle.formatTextView(mac_title, Color.WHITE, 60f, 1);
			formatStyle.formatTextView(name_title, Color.YELLOW, 80f, 1);
			formatStyle.formatTextView(signal_title, Color.GREEN, 60f, 1);
			
			// Title lines are MAC, name, then a "label: value" line; for example, "x: -60" shows
			// as "-60 dBm".
			for (int i=0;i<lines.length; i++){
				String data = lines[i];
				if (i==0)
					mac_title.setText(data.trim());
				else if (i==1)
					name_title.setText(data.trim());
				else if (i==2)
					signal_title.setText(data.split(":")[1].trim() + " dBm");
			}
			// selectedAddress is reset from the trimmed MAC now shown in the dialog.
			context.selectedAddress = mac_title.getText().toString().trim();
			
			int current = Integer.parseInt(item.get("current").toString());
			
			mProgressBar.setProgress(current); 
		}
		
	}
}
