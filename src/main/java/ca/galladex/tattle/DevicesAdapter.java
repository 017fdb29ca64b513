/*
 * Feeds a RecyclerView with devices grouped by their type string, showing a header on the first
 * row of each group and each device's latest readings. The constructor buckets devices by type in
 * first-seen order, sorts each bucket by name ignoring case, indexes positions by device id and
 * then builds the filtered view. filterDevices and updateDevice rebuild or patch that view and
 * refresh the whole list. Binding turns a flat adapter position into a device by walking the
 * filtered buckets, looks up its position, fills the labels per device type, and lets
 * calculateCapacity append a volume to the level text.
 */
package ca.galladex.tattle;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Position;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    /**
     * Devices per type, keyed in the order each type was first seen; each list is sorted by name
     * in the constructor, and filterDevices searches only these lists.
     */
    private Map<String, ArrayList<Device>> devices = new LinkedHashMap<>();
    /**
     * The lists that rows are actually drawn from; getItemCount and onBindViewHolder read only
     * this map, and filterDevices gives it the same type keys as devices, possibly with empty
     * lists.
     */
    private Map<String, ArrayList<Device>> filteredDevices = new LinkedHashMap<>();
    /**
     * Latest position per device id; a device with no entry gets only its name, id and update
     * colour bound.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();

    private OnItemClickListener onItemClickListener;

    public DevicesAdapter(Collection<Device> deviceCollection, Collection<Position> positionCollection) {
        for (Device device : deviceCollection) {
            // getTypeDevices creates the bucket on first use, so group order follows the first
            // device of each type in the collection.
            getTypeDevices(device.type).add(device);
        }

        for (ArrayList<Device> typeDevices : devices.values()) {
            // Case-insensitive name order, so "alpha" sorts before "Beta"; updateDevice later
            // replaces entries in place and does not re-sort.
            Collections.sort(typeDevices, new Comparator<Device>() {
                @Override
                public int compare(Device left, Device right) {
                    return left.name.compareToIgnoreCase(right.name);
                }
            });
        }

        for (Position position : positionCollection) {
            // A later position for the same device id overwrites an earlier one.
            positions.put(position.deviceId, position);
        }

        // An empty filter matches every device, because every string contains "", so
        // filteredDevices starts as a full copy of each bucket.
        filterDevices("");
    }

    /**
     * Maps a device type code to its group header text; any code not listed here shows "UNKNOWN
     * TYPE".
     */
    private String getTypeName(String type) {
        switch (type) {
            case "tank":
                return "PVT TATTLE";
            case "temp":
                return "TEMP TATTLE";
            case "other":
                return "GPS TATTLE";
            case "nh3delivery":
                return "PVT TDU TATTLE";
            case "storagetank":
                return "PVS TATTLE";
            case "ltattle":
                return "LIQUID TDU TATTLE";
            case "storageltattle":
                return "LIQUID TATTLE";
            case "radar":
                return "GRANULAR TATTLE";
            case "pumpjack":
                return "PUMP JACK";
            case "pumpjack2":
                return "OIL TATTLE";
            case "fueltattle":
                return "FUEL TATTLE";
            default:
                return "UNKNOWN TYPE";
        }
    }

    /**
     * Returns the live bucket for a type, creating and registering an empty one if absent, so
     * callers can add to it directly.
     */
    private ArrayList<Device> getTypeDevices(String type) {
        ArrayList<Device> typeDevices = devices.get(type);
        if (typeDevices == null) {
            typeDevices = new ArrayList<>();
            devices.put(type, typeDevices);
        }
        return typeDevices;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Rebuilds filteredDevices from scratch: a device is kept when its name or unique id contains
     * the filter, both compared in lower case, so "ab" matches a name "Tank AB" or an id "xAB1".
     * Types with no matches stay as empty lists, which add no rows and so no header.
     */
    public void filterDevices(String filter) {
        filter = filter.toLowerCase();

        filteredDevices.clear();
        for (Map.Entry<String, ArrayList<Device>> entry : devices.entrySet()) {
            ArrayList<Device> typeDevices = new ArrayList<>();
            for (Device device : entry.getValue()) {
                if (device.name.toLowerCase().contains(filter) || device.uniqueId.toLowerCase().contains(filter)) {
                    typeDevices.add(device);
                }
            }
            filteredDevices.put(entry.getKey(), typeDevices);
        }

        // The whole list is redrawn because row positions shift whenever a group gains or loses
        // matches.
        notifyDataSetChanged();
    }

    /**
     * Replaces the stored device that has the same id and records its new position; a device whose
     * id is not already stored is not added to any list, but its position is still saved.
     */
    public void updateDevice(Device device, Position position) {
        ArrayList<Device> typeDevices = getTypeDevices(device.type);
        for (int i = 0; i < typeDevices.size(); i++) {
            if (typeDevices.get(i).id == device.id) {
                // The rows are bound from the filtered lists, so the shown copy is replaced too.
                ArrayList<Device> shown = filteredDevices.get(device.type);
                // The old object is looked up in the filtered list before the bucket entry is
                // overwritten, since after that assignment it could no longer be read from
                // typeDevices.
                if (shown.contains(typeDevices.get(i))) {
                    shown.set(shown.indexOf(typeDevices.get(i)), device);
                }
                typeDevices.set(i, device);
                break;
            }
        }

        positions.put(device.id, position);

        notifyDataSetChanged();
    }

    @Override
    public DevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false so the RecyclerView adds the row itself; every row uses the same
        // layout, and the header inside it is toggled per row in onBindViewHolder.
        return new ViewHolder(inflater.inflate(R.layout.item_device, parent, false));
    }

    /**
     * Appends an estimated volume in parentheses to the level text already in value1View, so it
     * must run after that text is set. A non-numeric adc appends nothing; three horizontal tank
     * types use a table lookup, a horizontal cylinder uses its height and length, and the rest use
     * the percentage rule.
     */
    private void calculateCapacity(ViewHolder view, Device device, Position position)
    {
        String adc = (String) position.attributes.get("adc");
        String mtype = device.mtype;
        String type = device.type;
        Integer capacity = device.capacity;
        String tankType = device.tankType;

        // mtype is the unit word appended after the volume; a device without one gets the default
        // text.
        if(mtype == null) mtype = "Lites";
        // Only numeric levels can be converted to a capacity
        try {
            Float.parseFloat(adc);
        } catch (NumberFormatException e) {
            adc = null;
        }

        if (adc != null) {
            if (tankType != null && !tankType.isEmpty()) {
                if (tankType.compareTo("EnviroTankGasHorizontal") == 0 ||
                        tankType.compareTo("EnviroTankDyedHorizontal") == 0 ||
                        tankType.compareTo("EnviroTankClearDieselHorizontal") == 0 ) {
                    // The level is scaled by 3.17 and truncated to pick a table column, e.g. adc
                    // 50 gives column 158.
                    int column = (int)(Double.parseDouble(adc) * 3.17);
                    String dieselCapacity = "( " + TankTypeFunctions.getData(tankType, column) + "Lites)";
                    view.value1View.setText(view.value1View.getText()+dieselCapacity);
                    return;
                }

                if (tankType.compareTo("HorizontalCylinderTank") == 0) {
                    Integer height = device.tankHeight;
                    double length = device.tankLength;
                    String dieselCapacity = "";

                    // The cylinder volume is computed only for positive dimensions and a level
                    // from 0 to 100; otherwise an empty string is appended and the row keeps the
                    // plain percentage.
                    if(height > 0 && length > 0 && Double.parseDouble(adc) >= 0 && Double.parseDouble(adc) <= 100)
                        dieselCapacity = "( " + TankTypeFunctions.getHorizontalCylinderTankCapacity(height, length, Double.parseDouble(adc)) + "Lites)";

                    view.value1View.setText(view.value1View.getText()+dieselCapacity);
                    return;
                }
            }

            // Capacity derived from the level percentage
            if(capacity != 0 && Float.parseFloat(adc) != 0)
            {
                // A zero capacity or a zero level appends nothing.
                String volume;
                // For tank, storagetank and nh3delivery the volume is capacity times level over
                // 85, rounded to two decimals: capacity 1000 and adc 42.5 give 500.0. Other types
                // use a plain percentage, so the same numbers give 425.0.
                if(type.equals("tank") || type.equals("storagetank") || type.equals("nh3delivery"))
                    volume = String.valueOf(Math.round(capacity * Float.parseFloat(adc) / 85 * 100.0) / 100.0);
                else
                    volume = String.valueOf(capacity * Float.parseFloat(adc) / 100f);
                view.value1View.setText(view.value1View.getText()+"( " + volume + " " +mtype + " )");
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Device device = null;
        int pos = position;
        // The flat position is mapped by subtracting each group's size until it falls inside one:
        // with groups of 3 and 2, position 4 skips the first (4 - 3 = 1) and lands on index 1 of
        // the second group.
        for (ArrayList<Device> typeDevices : filteredDevices.values()) {
            if (pos < typeDevices.size()) {
                device = typeDevices.get(pos);
                break;
            }
            pos -= typeDevices.size();
        }

        Position p = positions.get(device.id);

        // pos is now the index within its group, so only the group's first row shows the header.
        if (pos == 0) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(getTypeName(device.type));
        } else {
            holder.header.setVisibility(View.GONE);
        }

        final Date lastUpdate = device.lastUpdate;
        final int interval = device.interval;
        if (lastUpdate != null) {
            // Minutes since the last update; the time turns red once it reaches interval plus 60,
            // e.g. with interval 10 an update 70 or more minutes old is red.
            long diff = (Calendar.getInstance().getTime().getTime() - lastUpdate.getTime()) / 1000 / 60;
            if (diff < interval +60) {
                holder.updateView.setTextColor(Color.BLACK);
            } else {
                holder.updateView.setTextColor(Color.rgb(244, 117, 117));
            }
        }

        final long deviceId = device.id;
        holder.nameView.setText(device.name);
        holder.idView.setText(device.uniqueId);

        // Text fields are cleared first because holders are recycled; otherwise another device's
        // readings would stay on this row.
        holder.label1View.setText(null);
        holder.label3View.setText(null);

        holder.value1View.setText(null);
        holder.value3View.setText(null);

        holder.label4View.setText(null);
        holder.label5View.setText(null);

        holder.value4View.setText(null);
        holder.value5View.setText(null);
        // A position with no land attribute leaves no earlier row's land behind.
        holder.landView.setText(null);

        final String type = device.type;

        if (p != null) {
            String land = (String) p.attributes.get("land");
            if (land != null) {
                holder.landView.setText(land);
            }

            if (device.lastUpdate != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                holder.updateView.setText(fmt.format(device.lastUpdate));
            }
            String adc = (String) p.attributes.get("adc");
            String adcPressure = (String) p.attributes.get("adc_2");

            String adc2 = (String) p.attributes.get("adc2");
            String gpio1s = (String) p.attributes.get("gpio1s");
            String gpio2s = (String) p.attributes.get("gpio2s");

            // A non-numeric pressure is treated as missing.
            if(adcPressure != null) {
                try {
                    // Formatted with grouping and two decimals in the default locale, e.g.
                    // "1234.5" becomes "1,234.50" in an English locale.
                    adcPressure = String.format("%,.2f",Float.parseFloat(adcPressure));
                } catch (NumberFormatException e) {
                    adcPressure = null;
                }
            }
            // Each type fills a different set of labels; types not named here fall to the level
            // layout in default.
            switch (type) {
                case "pumpjack":
                    holder.label1View.setText(R.string.label_temperature);
                    if (adc != null) {
                        holder.value1View.setText(String.format(Locale.US, "%s C", adc));
                    }

                    if (adcPressure != null) {
                        holder.label4View.setText("PRESSURE:");
                        holder.value4View.setText(String.format(Locale.US, "%s PSI", adcPressure));
                        holder.label4View.setVisibility(View.VISIBLE);
                        holder.value4View.setVisibility(View.VISIBLE);
                    }
                    if (gpio1s != null) {
                        holder.label5View.setText("PUMP:");
                        if(gpio1s.equals("1"))
                            holder.value5View.setText("ON");
                        else
                            holder.value5View.setText("OFF");
                        holder.label5View.setVisibility(View.VISIBLE);
                        holder.value5View.setVisibility(View.VISIBLE);
                    }
                    break;
                case "temp":
                    holder.label1View.setText(R.string.label_temperature);
                    if (adc != null) {
                        holder.value1View.setText(String.format(Locale.US, "+%s C", adc));
                    }
                    break;
                case "other":
                    holder.label1View.setText(R.string.label_speed);
                    // Speed is multiplied by 1.852 and shown to one decimal, e.g. 10 becomes 18.5
                    // km/h.
                    holder.value1View.setText(String.format(Locale.US, "%.1f km/h", p.speed * 1.852));
                    break;
                case "pumpjack2":
                    if (adc != null) {
                        holder.label3View.setText("LEVEL 1: "+adc+"%");
                    }
                    if (adc2 != null) {
                        holder.value3View.setText("LEVEL 2: "+adc2+"%");
                    }
                    if (gpio1s != null) {
                        if(gpio1s.equals("1"))
                            holder.label5View.setText("PUMP 1: ON");
                        	else
                            holder.label5View.setText("PUMP 1: OFF");
                        holder.label5View.setVisibility(View.VISIBLE);
                    }
                    if (gpio2s != null) {
                        if(gpio2s.equals("1"))
                            holder.value5View.setText("PUMP 2: ON");
                        	else
                            holder.value5View.setText("PUMP 2: OFF");
                        holder.value5View.setVisibility(View.VISIBLE);
                    }
                    break;

                // Level types: the percentage goes into value1View before calculateCapacity
                // appends to it, and the pressure and pump rows are hidden because only pumpjack
                // and pumpjack2 make them visible.
                default:
                    if (adc != null) {
                        holder.label1View.setText(R.string.label_level);
                        holder.value1View.setText(String.format(Locale.US, "%s%%", adc));
                        calculateCapacity(holder,device,p);
                    }

                    if (type.equals("tank") || type.equals("nh3delivery")) {
                        holder.label3View.setText(R.string.label_speed);
                        holder.value3View.setText(String.format(Locale.US, "%.1f km/h", p.speed * 1.852));
                    }
                    holder.label4View.setVisibility(View.GONE);
                    holder.label5View.setVisibility(View.GONE);
                    holder.value4View.setVisibility(View.GONE);
                    holder.value5View.setVisibility(View.GONE);
                    break;
            }
        }

        // The bar shows only when value1View has text, adc exists and the type is not temp,
        // pumpjack or other; value1View is only filled inside the p != null block, so p is
        // non-null whenever it is read here, and pumpjack2 never fills value1View so its bar stays
        // hidden.
        if(!holder.value1View.getText().toString().isEmpty() && p.attributes.get("adc") != null
                && !type.equals("temp") && !type.equals("pumpjack") && !type.equals("other")) {
            String adc = (String) p.attributes.get("adc");
            int adcInt = 0;
            try {
                // The bar takes the rounded level, e.g. "67.6" gives 68, and its tint comes from
                // DetailsActivity.levelColor for that value.
                adcInt = Math.round(Float.parseFloat(adc));
            } catch (NumberFormatException e) {
                adc = null;
            }

            if (adc != null) {
                holder.progress1View.setVisibility(View.VISIBLE);
                holder.progress1View.setProgress(adcInt);
                int progressColor = ContextCompat.getColor(holder.itemView.getContext(), DetailsActivity.levelColor(adcInt));
                holder.progress1View.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            holder.progress1View.setVisibility(View.GONE);
        }


        // The click reports the id captured at bind time and reads the listener only when tapped,
        // so a listener set after binding still receives it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(deviceId);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // Total rows across all filtered groups; headers are drawn inside rows, so they add none.
        int count = 0;
        for (ArrayList<Device> typeDevices : filteredDevices.values()) {
            count += typeDevices.size();
        }
        return count;
    }

    /**
     * Holds the row's views, looked up once per inflated row so each bind can reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView header;

        public TextView nameView;
        public TextView updateView;
        public TextView landView;
        public TextView idView;
        public TextView label1View;
        public TextView label3View;
        public TextView label4View;
        public TextView label5View;
        public ProgressBar progress1View;
        public TextView value1View;
        public TextView value3View;
        public TextView value4View;
        public TextView value5View;

        public ViewHolder(View view) {
            super(view);
            header = view.findViewById(R.id.header);

            nameView = view.findViewById(R.id.value_name);
            updateView = view.findViewById(R.id.value_update);
            landView = view.findViewById(R.id.value_land);
            idView = view.findViewById(R.id.value_id);
            label1View = view.findViewById(R.id.label1);
            label3View = view.findViewById(R.id.label3);
            label4View = view.findViewById(R.id.label4);
            label5View = view.findViewById(R.id.label5);
            progress1View = view.findViewById(R.id.progress1);
            value1View = view.findViewById(R.id.value1);
            value3View = view.findViewById(R.id.value3);
            value4View = view.findViewById(R.id.value4);
            value5View = view.findViewById(R.id.value5);
        }
    }

    /**
     * Receives the id of the device whose row was tapped.
     */
    public interface OnItemClickListener {

        void onClick(Long deviceId);

    }

}
