/*
 * Builds four RecyclerViews, each with its own adapter held in a public field, then fills them
 * once through updateMods(). The data comes from the ModifierManager singleton: the order line in
 * its current state picks the ModGroup shown. The Done button only calls finishAdd(), and what
 * follows is left to the manager.
 */
package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import me.torvilix.epos.R;
import me.torvilix.epos.data.ModGroup;
import me.torvilix.epos.data.ModItem;
import me.torvilix.epos.modifier.ModifierAdapter;
import me.torvilix.epos.modifier.ModItemAdapter;
import me.torvilix.epos.modifier.ModifierManager;
import me.torvilix.epos.modifier.OrderItemListAdapter;
import me.torvilix.epos.modifier.PrefixAdapter;

/**
 * The modifier screen of the line that ModifierManager works on: the item's modifier groups,
 * the items of the selected group, the prefixes and the line with the modifiers chosen so far.
 * Done hands them to ModifierManager.finishAdd().
 */
public class ModActivity extends BaseActivity {
	/**
	 * Set in onCreate and null before it; public so code outside the activity can refresh them.
	 */
	public ModifierAdapter modAdapter;
	public ModItemAdapter itemAdapter;
	public OrderItemListAdapter itemListAdapter;
	public PrefixAdapter prefixAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod);
		RecyclerView rvMod = (RecyclerView) findViewById(R.id.rvMod);
		rvMod.setLayoutManager(new LinearLayoutManager(this));
		modAdapter = new ModifierAdapter(0);
		rvMod.setAdapter(modAdapter);

		RecyclerView rvItem = (RecyclerView) findViewById(R.id.rvItem);
		// Modifier items fill four columns, prefixes five.
		rvItem.setLayoutManager(new GridLayoutManager(this, 4));
		itemAdapter = new ModItemAdapter(0);
		rvItem.setAdapter(itemAdapter);

		RecyclerView rvPrefix = (RecyclerView) findViewById(R.id.rvPrefix);
		rvPrefix.setLayoutManager(new GridLayoutManager(this, 5));
		prefixAdapter = new PrefixAdapter();
		rvPrefix.setAdapter(prefixAdapter);

		RecyclerView rvOrderList = (RecyclerView) findViewById(R.id.rvOrderList);
		rvOrderList.setLayoutManager(new LinearLayoutManager(this));
		itemListAdapter = new OrderItemListAdapter();
		rvOrderList.setAdapter(itemListAdapter);

		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModifierManager.getInstance().finishAdd();
			}
		});
		// Called last, after every adapter exists, because updateMods notifies each of them.
		updateMods();
	}

	/** shows the groups of the line now worked on, the first one open */
	public void updateMods() {
		// Both calls go to the same singleton, so the group looked up belongs to the line in the
		// manager's current state.
		ModGroup mg = ModifierManager.getInstance().getModGroup(ModifierManager.getInstance().getCurrentState().oi);
		// With no group, or an empty one, the item grid is emptied but the group list keeps
		// whatever it held before.
		if (mg == null || mg.modItems.size() == 0) {
			itemAdapter.setModItem(new ArrayList<ModItem>());
		} else {
			modAdapter.setMod(mg.modItems);
			// The grid opens on the first group's items: with groups Size and Sauce it shows
			// Size's items.
			itemAdapter.setModItem(mg.modItems.get(0).modItems);
		}
		// All three are notified even when only the item grid changed, so the line list also shows
		// the modifiers chosen so far.
		modAdapter.notifyDataSetChanged();
		itemAdapter.notifyDataSetChanged();
		itemListAdapter.notifyDataSetChanged();
	}
}
