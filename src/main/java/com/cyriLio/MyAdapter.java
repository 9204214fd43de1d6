/*
 * Shows Bluetooth devices in a list, one row per Device entry, reading each device's fields by
 * string key such as "rssi", "title", "name", "company", "pinned", "type" and "current". The
 * adapter keeps its own copy of the devices. refill replaces that copy and rewrites the total
 * shown in the activity's pront text, while chargeProgress replaces a single entry. Tapping a row
 * fills the activity's shared deviceDlg with back, hide, pin, rename and location actions. The
 * hide, pin and rename actions change activity state, recompute filterList with filterSortList and
 * then refill this adapter.
 */
package com.cyriLio;

import android.app.AlertDialog;
import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyriLio.widget.TextProgressBar;

import java.util.ArrayList;
import java.util.List;

class MyAdapter extends BaseAdapter {
    LayoutInflater infl = null;
    /**
     * Set by getView to the position of the row it built last, so it does not track which row the
     * user tapped.
     */
    int selection;
    CyriLioActivity contextbt;
    /**
     * The constructor and refill copy references into this list, so later changes to the caller's
     * list do not show until refill is called again.
     */
    List<Device> list = new ArrayList<>();
    FormatStyle formatStyle;
    public MyAdapter(List<Device> list, CyriLioActivity context){
        this.infl = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.list.clear();

        // Inserting at index 0 of the just-cleared list is the same as appending.
        this.list.addAll(0, list);
        this.contextbt = context;
        formatStyle = new FormatStyle(contextbt);
    }
    /**
     * Equals the index one past the last device.
     */
    public int getInitPosition(){
        return list.size();
    }
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
    public void refill(List<Device> list)
    {
        this.list.clear();
        this.list.addAll(0, list);
        // Keeps only the text before the first dash and appends the new count. With 7 devices,
        // "Scanning - Total  3" becomes "Scanning - " plus the total label, two spaces and "7".
        // Text with no dash is kept whole.
        String msg = contextbt.pront.getText().toString();
        String[] msgs = msg.split("-");
        contextbt.pront.setText(msgs[0].trim() + " - " + contextbt.getResources().getString(R.string.total) + "  " + String.valueOf(list.size()));
        notifyDataSetChanged();
    }
    public int getCount () {return list.size();}
    public Object getItem(int pos){return list.get(pos);}
    /**
     * Item ids are plain positions, so they change whenever refill reorders the list.
     */
    public long getItemId(int pos){return pos;}
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call instead of reusing convertView, so formatting and
        // the click listener always go onto a new view.
        convertView = infl.inflate(R.layout.list_layout, null);
        selection = pos;
        // The listener stores the index, not the device, so a click reads whatever sits at that
        // index at click time.
        convertView.setOnClickListener(new ClickListEvent(pos));

        TextProgressBar pbar = convertView.findViewById(R.id.progress);
        Device dev = list.get(pos);
        pbar.setText(dev.get("rssi").toString() + " dBm");

        TextView macText = convertView.findViewById(R.id.MAC);
        TextView nameText = convertView.findViewById(R.id.NAME);
        TextView signalText = convertView.findViewById(R.id.SIGNAL);
        TextView companyText = convertView.findViewById(R.id.COMPANY);
        ImageView pin = convertView.findViewById(R.id.PIN);
        ImageView iconType = convertView.findViewById(R.id.TYPE);

        formatStyle.formatTextView(macText,Color.WHITE,50,Typeface.BOLD);
        formatStyle.formatTextView(nameText,Color.YELLOW,50,Typeface.BOLD);
        formatStyle.formatTextView(signalText,Color.GREEN,50,Typeface.BOLD);
        formatStyle.formatTextView(companyText,Color.RED,60,Typeface.BOLD);

        // Any failure here, including a null or non-numeric "current", leaves 0. The signal column
        // then shows "---" and the progress bar is set to 0.
        int cur = 0;
        try {
            cur = Integer.parseInt(dev.get("current").toString());
        } catch (Exception e)
        {
        }
        String msg = dev.get("title").toString();
        String[] msgs = msg.split("\n");
        // "pinned" must hold a Boolean, because it is unboxed by this cast.
        if ((boolean)dev.get("pinned")) pin.setVisibility(View.VISIBLE);
        else pin.setVisibility(View.INVISIBLE);
        // "type" holds a decimal Bluetooth class. An empty value leaves the layout's default icon.
        if (!dev.get("type").equals("")) iconType.setImageDrawable(contextbt.getResources().getDrawable(getDeviceClassIcon(Integer.parseInt(dev.get("type").toString()))));

        for(int i = 0; i < msgs.length; i++)
        {
            String line = msgs[i];
            if ( i == 0 ) macText.setText(line.trim());
            if ( i == 1 ) continue;
            if ( i == 2 )
            {

                if (cur == 0) signalText.setText("---");
                else
                    {signalText.setText(msgs[i].split(":")[1].trim() + " dBm");}

            }
        }

        // Names of 15 or more characters are cut to their first 15 characters plus "...". A
        // 20-character name shows 15 characters, and an exact 15-character name also gains "...".
        if(dev.get("name").toString().length() >= 15) nameText.setText(dev.get("name").toString().substring(0, 15) + "...");
        else nameText.setText(dev.get("name").toString());
        if(dev.get("company").toString().length() >= 15) companyText.setText(dev.get("company").toString().substring(0, 15) + "...");
        else companyText.setText(dev.get("company").toString());
        // The detail is given to the bar before the progress value is set.
        pbar.setDetail(dev);
        pbar.setProgress(cur);
        return convertView;

    }
    /**
     * Maps a raw Bluetooth class to a drawable id. For example 0x020C masks to 0x0200, which is
     * Major.PHONE, so the phone icon is returned.
     */
    public int getDeviceClassIcon(int deviceClass)
    {

        // keep only the major device class bits
        deviceClass = deviceClass  & 0x1f00;

        // Major classes with no branch below, such as imaging or networking, fall through to the
        // bt icon at index 8.
        int[] drawables ={R.drawable.computer, R.drawable.phone, R.drawable.car, R.drawable.headset, R.drawable.watch, R.drawable.toy, R.drawable.keyboard, R.drawable.heart, R.drawable.bt};

        // After the 0x1f00 mask the low byte is always zero, so AUDIO_VIDEO_HEADPHONES (0x418) can
        // never match; headphones reach the AUDIO_VIDEO branch and get the same headset icon.
        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) return  drawables[3];
        if (deviceClass == BluetoothClass.Device.Major.COMPUTER) return drawables[0];
        if (deviceClass == BluetoothClass.Device.Major.PHONE) return drawables[1];
        if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) return drawables[3];
        if (deviceClass == BluetoothClass.Device.Major.WEARABLE) return drawables[4];
        if (deviceClass == BluetoothClass.Device.Major.PERIPHERAL) return drawables[6];
        if (deviceClass == BluetoothClass.Device.Major.HEALTH) return drawables[7];
        if (deviceClass == BluetoothClass.Device.Major.MISC) return drawables[8];

        return drawables[8];
    }
    /**
     * Replaces the entry only in this adapter's copy and redraws. pos must be a valid index of
     * that copy.
     */
    public void chargeProgress(int pos, Device dev)
    {
        list.set(pos,dev);
        notifyDataSetChanged();
    }
    /**
     * Opens the detail dialog for one device. The View constructor leaves position at 0, so a
     * listener built with it opens the first device.
     */
    class ClickListEvent implements View.OnClickListener
    {
        int position;
        View convertView;
        public ClickListEvent(int pos)
        {
            position = pos;
        }
        public ClickListEvent(View conv)
        {
            convertView = conv;
        }
        @Override
        public void onClick(View v)
        {
            contextbt.showInterstitialAd();

            // The one deviceDlg is reused: setContentView replaces its views, and so its
            // listeners, on every tap.
            contextbt.deviceDlg.setContentView(R.layout.device_selected);
            contextbt.deviceDlg.setCancelable(true);
            final TextProgressBar pbar = contextbt.deviceDlg.findViewById(R.id.progress);
            Button btnBack = contextbt.deviceDlg.findViewById(R.id.btnBack);
            Button btnHide = contextbt.deviceDlg.findViewById(R.id.btnHide);
            Button btnPin = contextbt.deviceDlg.findViewById(R.id.btnPin);
            final Button btnRename = contextbt.deviceDlg.findViewById(R.id.btnRename);
            Button btnLocation = contextbt.deviceDlg.findViewById(R.id.btnLocation);

            formatStyle.formatButton(btnBack,Color.WHITE,60,Typeface.BOLD);
            formatStyle.formatButton(btnHide,Color.WHITE,60,Typeface.BOLD);
            formatStyle.formatButton(btnPin,Color.WHITE,60,Typeface.BOLD);
            formatStyle.formatButton(btnRename,Color.WHITE,60,Typeface.BOLD);
            formatStyle.formatButton(btnLocation,Color.WHITE,60,Typeface.BOLD);

            Device dev = list.get(position);

            pbar.setText(dev.get("rssi").toString() + " dBm");
            String msg = (String)dev.get("title");

            String[] msgs = msg.split("\n");
            // A pinned device cannot be hidden, so the hide button is disabled and removed from
            // the layout.
            if (!(boolean)dev.get("pinned")) {btnPin.setText(contextbt.getResources().getString(R.string.Pin)); btnHide.setEnabled(true);btnHide.setVisibility(View.VISIBLE);}
            else {btnPin.setText(contextbt.getResources().getString(R.string.Unpin)); btnHide.setEnabled(false);btnHide.setVisibility(View.GONE);}

            final TextView macText = contextbt.deviceDlg.findViewById(R.id.MAC);
            final TextView nameText = contextbt.deviceDlg.findViewById(R.id.NAME);
            final TextView realNameText = contextbt.deviceDlg.findViewById(R.id.REALNAME);
            TextView signalText = contextbt.deviceDlg.findViewById(R.id.SIGNAL);
            TextView companyText = contextbt.deviceDlg.findViewById(R.id.COMPANY);
            final TableRow itemRename = contextbt.deviceDlg.findViewById(R.id.ITEMREALNAME);

            formatStyle.formatTextView(macText,Color.WHITE,55,Typeface.BOLD);
            formatStyle.formatTextView(nameText,Color.YELLOW,75,Typeface.BOLD);
            formatStyle.formatTextView(realNameText,Color.CYAN,55,Typeface.BOLD);
            formatStyle.formatTextView(signalText,Color.GREEN,55,Typeface.BOLD);
            formatStyle.formatTextView(companyText,Color.RED,55,Typeface.BOLD);

            companyText.setText(dev.get("company").toString());

            // The real-name field is hidden when the stored name still equals the real name,
            // meaning the device has not been renamed.
            if (dev.get("realname").equals(dev.get("name")))  realNameText.setVisibility(View.GONE);
            else realNameText.setVisibility(View.VISIBLE);

            // The location button is shown only when both coordinates are present and non-empty.
            // If either is null, the button keeps the visibility from the freshly set layout.
            if ((dev.get("latitude") != null) && (dev.get("longitude") != null))
                if (!dev.get("latitude").equals("") && !dev.get("longitude").equals("")) btnLocation.setVisibility(View.VISIBLE);
                else btnLocation.setVisibility(View.GONE);

            for(int i = 0; i < msgs.length; i++)
            {
                String line = msgs[i];
                if(i == 0) macText.setText(line.trim());
                if(i == 1) realNameText.setText(line.trim());

                if(i == 2)  signalText.setText(msgs[i].split(":")[1].trim() + " dBm");
            }
            realNameText.setText(dev.get("realname").toString());
            nameText.setText(dev.get("name").toString());

            // Records the trimmed MAC of the opened device as the activity's current selection.
            contextbt.selectedAddress = macText.getText().toString().trim();

            int cur = 0;
            try {
                cur = Integer.parseInt(dev.get("current").toString());
            } catch (Exception e)
            {
            }
            pbar.setDetail(dev);
            pbar.setProgress(cur);

            final Device finalDev = dev;
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextbt.deviceDlg.hide();
                }
            });
            btnHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filters this adapter's current list, whereas pin and rename filter
                    // contextbt.list.
                    contextbt.hideList.add(finalDev);
                    contextbt.filterList = contextbt.filterSortList(list, contextbt.filterWord);
                    refill(contextbt.filterList);

                    contextbt.deviceDlg.hide();

                }
            });

            btnPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips "pinned", writes the device back through setList and appends it to
                    // pinList whichever way it was flipped. The filtered view is then rebuilt from
                    // the full list.
                    boolean cur = (boolean)finalDev.get("pinned");
                    finalDev.put("pinned", !cur);
                    contextbt.setList(finalDev);
                    contextbt.pinList.add(finalDev);
                    contextbt.filterList = contextbt.filterSortList(contextbt.list, contextbt.filterWord);
                    refill(contextbt.filterList);
                    contextbt.deviceDlg.hide();

                }
            });
            btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(contextbt);

                    builder.setTitle(contextbt.getResources().getString(R.string.Rename));

                    final EditText input = new EditText(contextbt);

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(finalDev.get("name").toString());
                    builder.setView(input);
                    builder.setPositiveButton(contextbt.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // An empty entry changes nothing, but the device dialog is still
                            // hidden.
                            if (!input.getText().toString().equals(""))
                            {
                                nameText.setText(input.getText().toString());
                                itemRename.setVisibility(View.VISIBLE);
                                // The old name is kept under "rename" before being overwritten,
                                // and renaming also pins the device. Renaming "Phone" to "Car"
                                // gives rename="Phone", name="Car" and pinned=true.
                                finalDev.put("rename", finalDev.get("name").toString());
                                finalDev.put("name", input.getText().toString());
                                finalDev.put("pinned", true);

                                contextbt.setList(finalDev);

                                contextbt.filterList = contextbt.filterSortList(contextbt.list, contextbt.filterWord);
                                refill(contextbt.filterList);

                            }
                            contextbt.deviceDlg.hide();
                        }
                    });
                    builder.setNegativeButton(contextbt.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel closes only the rename prompt, and the device dialog stays
                            // open.
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }

            });
            btnLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TAG","setOnClickListener");
                    if ((finalDev.get("latitude") != null) && (finalDev.get("longitude") != null))
                        if (!finalDev.get("latitude").equals("") && !finalDev.get("longitude").equals("")) {
                            // Builds a Google Maps search for "latitude,longitude". Latitude 48.85
                            // and longitude 2.35 give query=48.85,2.35.
                            String uri = "https://www.google.com/maps/search/?api=1&query=" + finalDev.get("latitude").toString() + "," + finalDev.get("longitude").toString();
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            contextbt.startActivity(intent);

                        }
                }
            });
            // The dialog is shown only after every view and listener has been set.
            contextbt.showDialog(contextbt.deviceDlg);
        }
    }
}
