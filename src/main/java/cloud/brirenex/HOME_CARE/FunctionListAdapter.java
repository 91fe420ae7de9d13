/*
 * Binds each Function of a BrirenexDevice to one row of a RecyclerView. Row count and content are
 * read from the device at bind time, so the adapter keeps no copy of its own.
 */
package cloud.brirenex.HOME_CARE;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import model.BrirenexDevice;
import model.Function;
import model.FunctionProperties;

/**
 * One row for each function of the device, in the device's order: name, icon, value, unit.
 */
public class FunctionListAdapter extends RecyclerView.Adapter<FunctionListAdapter.ViewHolder> {
    private final Context context;
    private final BrirenexDevice device;

    public FunctionListAdapter(Context context, BrirenexDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public int getItemCount() {
        // The count comes from the device on each call, so after the device's functions change a
        // notify call is needed to redraw.
        return device.getFunctionsCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.function_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Function function = device.getFunctionAt(position);
        FunctionProperties properties = function.getProperties();
        // properties.getName() is a string resource id, resolved here through the context.
        holder.name.setText(context.getString(properties.getName()));
        holder.icon.setImageResource(properties.getIcon());
        // The value text comes from the function's current data, so rebinding after new data shows
        // the new value.
        holder.value.setText(function.getDataString());
        holder.unit.setText(properties.getUnit());
    }

    /**
     * Static because it needs no adapter state, unlike DeviceListAdapter's holder, which reads the
     * list on click.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView value;
        final TextView unit;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.function_icon);
            name = (TextView) itemView.findViewById(R.id.function_name);
            value = (TextView) itemView.findViewById(R.id.function_value);
            unit = (TextView) itemView.findViewById(R.id.function_unit);
        }
    }
}
