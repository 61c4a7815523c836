/*
 * Backs a list-style global menu with a fixed set of entries that are built once in the
 * constructor. Each entry has an optional icon, a label and a command string. The first two
 * entries show the app version with screen width, height and density, and the device IP address,
 * read at construction time, and they have no icon. getView binds each menu row, attaches the
 * shared click listener and tags the row with its command. Entries marked as dividers use a
 * separate view type, inflate a divider layout and are disabled.
 */
package me.torvilix.epos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.Version;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.NetworkUtils;

public class GlobalMenuAdapter
        extends
        ArrayAdapter<GlobalMenuAdapter.GlobalMenuItem> {

    private static final int TYPE_MENU_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;
    /**
     * The adapter keeps its own list and overrides getCount and getItem, so the ArrayAdapter's
     * internal storage stays empty.
     */
    private final List<GlobalMenuItem> menuItems = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * A single listener is shared by every menu row; the row's tag carries the command.
     */
    private View.OnClickListener listener;

    public GlobalMenuAdapter(Context context, View.OnClickListener listener) {
        super(context, 0);
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        setupMenuItems();
    }

    private void setupMenuItems() {

        // An icon id of 0 means getView hides the icon.
        menuItems.add(new GlobalMenuItem(0, "Version : " + Version.getVersion() + " " + ePOSApplication.WIDTH + "x" + ePOSApplication.HEIGHT + "x" + ePOSApplication.DENSITY, "VERSION"));
        menuItems.add(new GlobalMenuItem(0, "IP : " + NetworkUtils.getIPAddress(true), "IP"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_settings_black_24dp, "Settings", "Settings"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_settings_black_24dp, "Copy Setting From Network", "NETSETTING"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_settings_black_24dp, "Change Server", "SERVER"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_sync_black_24dp, "Receive Menu Updates", "Sync"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_report_black_24dp, "Reports", "REPORT"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_system_update_black_24dp, "New Software Version", "Update"));
        menuItems.add(new GlobalMenuItem(R.drawable.version_black_24dp, "About", "About"));
        menuItems.add(new GlobalMenuItem(R.drawable.ic_exit_to_app_black_24dp, "Exit", "Exit"));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public GlobalMenuItem getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so ListView never hands a divider view to a menu row or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return menuItems.get(position).isDivider ? TYPE_DIVIDER : TYPE_MENU_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_MENU_ITEM) {
            MenuItemViewHolder holder;
            // A new row first stores its holder as the plain tag, but that tag is replaced by the
            // command string below. The holder's lasting place is the R.id.expanded_menu keyed
            // tag, which is what the reuse branch reads.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_global_menu, parent, false);
                holder = new MenuItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) convertView.getTag(R.id.expanded_menu);
            }

            GlobalMenuItem menuItem = getItem(position);
            holder.tvLabel.setText(menuItem.label);
            holder.ivIcon.setImageResource(menuItem.iconResId);
            holder.ivIcon.setVisibility(menuItem.iconResId == 0 ? View.GONE : View.VISIBLE);
            // After this the plain tag holds the command string, such as "Settings" or "Exit",
            // while the holder stays under the keyed tag.
            convertView.setTag(menuItem.cmd);
            convertView.setOnClickListener(listener);
            convertView.setTag(R.id.expanded_menu, holder);
        } else {
            // Divider views are inflated fresh each time and never reused.
            convertView = inflater.inflate(R.layout.item_menu_divider, parent, false);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Divider rows cannot be clicked or selected.
        return !menuItems.get(position).isDivider;
    }

    public static class MenuItemViewHolder {
        @BindView(R.id.ivIcon)
        ImageView ivIcon;
        @BindView(R.id.tvLabel)
        TextView tvLabel;

        public MenuItemViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }

    public static class GlobalMenuItem {
        public int iconResId;
        public String label;
        public String cmd;
        public boolean isDivider;

        /**
         * Used only by dividerMenuItem, leaving icon, label and command unset.
         */
        private GlobalMenuItem() {
        }

        public GlobalMenuItem(int iconResId, String label, String cmd) {
            this.iconResId = iconResId;
            this.label = label;
            this.cmd = cmd;
            this.isDivider = false;
        }

        public static GlobalMenuItem dividerMenuItem() {
            GlobalMenuItem globalMenuItem = new GlobalMenuItem();
            globalMenuItem.isDivider = true;
            return globalMenuItem;
        }
    }

}
