/*
 * Lists nearby BLE devices in a dialog and lets the user pick one as the activity's BLE filter.
 * Scan results arrive through updateData(), which merges them into data. RefreshData() then
 * rebuilds data_view from data, marking a row when its address matches the current filter, and
 * UpdateUI() redraws the list on the UI thread. The _lockRefresh flag stops a new merge or rebuild
 * from starting until the previous redraw has run. A single instance is shared through
 * newInstance() and getInstance() until its view is destroyed.
 */
package obdabex.com;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BleDevicesFragment extends android.app.DialogFragment{

    private LinearLayout mainPanel=null;
    private float base_size=28;
    private DevicesAdapter devicesAdapter = null;

    /**
     * getInstance() returns null before the first newInstance() and again after onDestroyView();
     * newInstance() builds a new fragment only when none is held.
     */
    private static BleDevicesFragment instance = null;
    public static BleDevicesFragment getInstance(){
        return instance;
    }
    /**
     * data_view is what the list shows: rebuilt copies of data with selected flags, plus at most
     * one extra row for the filter.
     */
    private ArrayList<DeviceDescription> data_view = new ArrayList<DeviceDescription>();
    private ArrayList<DeviceDescription> data = new ArrayList<DeviceDescription>();

    public static BleDevicesFragment newInstance()
    {
        if (instance==null)
            instance = new BleDevicesFragment();
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        mainPanel = (LinearLayout)inflater.inflate(R.layout.bledevices_fragment,null);

        base_size=Options._DIALOG_SIZE;
        ListView lst=mainPanel.findViewById(R.id.DevicesView);
        devicesAdapter = new DevicesAdapter();
        lst.setAdapter(devicesAdapter);
        lst.setOnItemClickListener((parent,view,pos,id)->{
            // Toggles only the tapped row; other rows keep their flag until the next RefreshData()
            // rebuilds data_view from the filter.
            data_view.get(pos).checked=!data_view.get(pos).checked;
            // Checking a row stores a copy of it as the activity's filter; unchecking clears the
            // filter.
            if (data_view.get(pos).checked)
                ((MainActivity)getActivity()).setBleFilter(new DeviceDescription(data_view.get(pos)));
            else ((MainActivity)getActivity()).clearBleFilter();
            Log.i("TMD","Click "+data_view.get(pos).checked);
            UpdateUI();
        });

        TextView lb=mainPanel.findViewById(R.id.DeviceMessage);
        lb.setTextSize(base_size-16);
        lb=mainPanel.findViewById(R.id.DeviceMessageFilter);
        lb.setTextSize(base_size-16);
        // The filter notice is made visible only when a filter already exists as the dialog is
        // built.
        if (((MainActivity)getActivity()).getBleFilter()!=null)
            lb.setVisibility(View.VISIBLE);

        return new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.bledevicesdialog_title)
                .setView(mainPanel)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close),(dialog,which)->{
                        dismiss();
                    }).create();
    }

    @Override
    public void onResume() {
        super.onResume();   //I don't know why but without this line app is crashing


    }

    @Override
    public void onPause(){
        super.onPause();
        // Releases the keep-screen-on flag that onStart set, then asks the activity to refresh its
        // own data.
        final android.app.AlertDialog dialog = (android.app.AlertDialog)getDialog();
        if(dialog != null)
        {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        ((MainActivity)getActivity()).RefreshData();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        final android.app.AlertDialog dialog = (android.app.AlertDialog)getDialog();
        if(dialog != null)
        {
            dialog.setCancelable(false);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Replaces the Close button's handling, so closing also returns the activity to its
            // default scan mode before dismissing.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener((v)->{
                ((MainActivity)getActivity()).setDefaultScanMode();
                dismiss();
            });

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance=null;
    }


    /**
     * _lockRefresh is set here and cleared when UpdateUI's posted runnable runs, or when the
     * dialog closed before the refresh ran. Until then, both RefreshData() and updateData() return
     * without doing anything.
     */
    public void RefreshData(){
        if (_lockRefresh||getActivity()==null) return;
        _lockRefresh=true;

        getActivity().runOnUiThread(()->{
            // If the fragment was detached before the runnable ran, the lock is released here so
            // later refreshes are not blocked.
            if (getActivity()==null) { _lockRefresh=false; return; }
            data_view.clear();
            boolean findFilter=false;
            for(int i=0;i<data.size();i++){
                boolean selected=false;
                if (((MainActivity)getActivity()).getBleFilter()!=null)
                    if (((MainActivity)getActivity()).getBleFilter().Address.equalsIgnoreCase(data.get(i).Address)){
                        selected=true;
                        findFilter=true;
                    }
                // Rows are fresh copies, so the selected flag never changes the entries in data.
                data_view.add(new DeviceDescription(data.get(i).Name,data.get(i).Address,data.get(i).rssi,selected));
            }

            // When the filtered device is absent from the current results, it is still listed as
            // an extra row built from the filter itself.
            if (((MainActivity)getActivity()).getBleFilter()!=null)
                if (!findFilter){
                    data_view.add(new DeviceDescription(((MainActivity)getActivity()).getBleFilter(),true));
                 }

            UpdateUI();
        } );
    }

    private boolean _lockRefresh=false;

    public void UpdateUI(){
        getActivity().runOnUiThread(()->{
            if (devicesAdapter!=null) devicesAdapter.notifyDataSetChanged();
            _lockRefresh=false;
        });
    }

    public void updateData(ArrayList<DeviceDescription> d){
        // Scan results that arrive while a refresh is pending are dropped, not queued.
        if (_lockRefresh) return;
        // A shorter incoming list starts over: with 5 stored and 3 received, data is emptied and
        // the 3 are added. An equal or longer list is merged into what is already stored.
        if (d.size()<data.size()) data.clear();
        for(int i=0;i<d.size();i++) {
            boolean find=false;
            for (int j=0;j<data.size();j++){
                // Duplicates are matched on name and address, ignoring case; on a match the stored
                // entry is kept, including its earlier rssi.
                if (d.get(i).Name.equalsIgnoreCase(data.get(j).Name)
                    && d.get(i).Address.equalsIgnoreCase(data.get(j).Address)) {
                    find=true;
                    break;
                }
            }
            if (find) continue;
            data.add(d.get(i));
        }

        RefreshData();

    }

    /**
     * getCount follows data_view's size, so notifyDataSetChanged after a rebuild shows the new
     * rows.
     */
    private class DevicesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data_view.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=convertView;
            if (view==null){
                LayoutInflater vi = (LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.bledevice_item, parent, false);
            }
            TextView tv_name = view.findViewById(R.id.DeviceName);
            TextView tv_address = view.findViewById(R.id.DeviceAddress);
            TextView tv_rssi = view.findViewById(R.id.DeviceRssi);
            ImageView iv_select = view.findViewById(R.id.DeviceSelect);
            if (data_view.get(position).checked)
                iv_select.setVisibility(View.VISIBLE);
            else iv_select.setVisibility(View.INVISIBLE);

            // Both branches set the colours, so a grey row cannot pass its colour to a recycled
            // view.
            if (data_view.get(position).noVisible){
                tv_name.setTextColor(Color.LTGRAY);
                tv_address.setTextColor(Color.LTGRAY);
            }
            else{
                tv_name.setTextColor(Color.BLACK);
                tv_address.setTextColor(Color.DKGRAY);
            }
            // Sizes are in sp and follow base_size: with 28, the name is 18 and the address and
            // rssi are 12.
            tv_name.setTextSize(base_size-10);
            tv_address.setTextSize(base_size-16);
            tv_rssi.setTextSize(base_size-16);

            tv_name.setText(data_view.get(position).Name);
            tv_address.setText(data_view.get(position).Address);
            tv_rssi.setText(data_view.get(position).rssi+"dBm");
            return view;
        }
    }

}
