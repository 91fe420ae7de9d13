/*
 * Holds scan results for a RecyclerView and reports taps back through ListItemClickListener.
 * addDevice appends devices not seen before and notifies only the new row, while clear empties the
 * list and redraws it all. Each row shows the device's name and address. A click maps the holder's
 * current adapter position back to its device.
 */
package cloud.brirenex.HOME_CARE;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The watches found by a scan, one row each (name, address).
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    public interface ListItemClickListener {
        void onListItemClick(BluetoothDevice device);
    }

    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
    private final ListItemClickListener mOnClickListener;

    public DeviceListAdapter(ListItemClickListener listener) {
        mOnClickListener = listener;
    }

    // A watch is reported on each advertisement; it is listed once.
    public void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares addresses, so the same watch
        // seen in many advertisements gives one row.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            // The device was appended at the end, so its index is size - 1 after add.
            notifyItemInserted(mLeDevices.size() - 1);
        }
    }

    public void clear() {
        mLeDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mLeDevices.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice device = mLeDevices.get(position);
        // getName can be null when no name is known, and setText then leaves the name blank.
        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        final TextView address;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.device_name);
            address = (TextView) itemView.findViewById(R.id.device_address);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not at bind time, so rows shifted by later
            // inserts still map to the right device.
            mOnClickListener.onListItemClick(mLeDevices.get(getAdapterPosition()));
        }
    }
}
