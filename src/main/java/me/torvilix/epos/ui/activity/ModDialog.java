package me.torvilix.epos.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import me.torvilix.epos.data.ModItem;
import me.torvilix.epos.modifier.ModItemAdapter;

/**
 * A dialog with the modifier items of one group, for screens that show modifiers over the
 * order screen. Its item adapter is shared so the modifier adapters can fill it.
 */
public class ModDialog extends Dialog {
	/**
	 * Static: all ModDialogs share one adapter. A new dialog's items replace those of any earlier
	 * one, which then shows them too.
	 */
	public static ModItemAdapter itemAdapter = new ModItemAdapter(0);

	public ModDialog(Context context, List<ModItem> items) {
		super(context);
		RecyclerView rv = new RecyclerView(context);
		rv.setLayoutManager(new GridLayoutManager(context, 4));
		// The items are set before the adapter is attached, so the grid starts with them.
		itemAdapter.setModItem(items);
		rv.setAdapter(itemAdapter);
		setContentView(rv);
	}
}
