package me.torvilix.epos;

import java.util.List;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;

/**
 * Marks the meal combos of the current order while combos are on (HAVECOMBO, toggle 6330):
 * a line whose item names a set item (PLU.mealCount) is the combo's main line, the set item rung
 * up under it is its set line; every line looked at is marked checked.
 */
public class ComboManager {
	/**
	 * Created lazily under the class lock, so all callers share one instance.
	 */
	private static ComboManager instance;

	public static synchronized ComboManager getInstance() {
		if (instance == null)
			instance = new ComboManager();
		return instance;
	}

	public void checkCombo() {
		if (!ePOSApplication.HAVE_COMBO)
			return;
		Order order = ePOSApplication.getCurrentOrder();
		if (order == null || order.orderitems == null)
			return;
		List<Orderitem> ois = order.orderitems;
		for (Orderitem oi : ois) {
			// Checked lines are skipped on later calls. A set item rung up after its main line was
			// checked is therefore not marked.
			if (oi.checkStatus(Orderitem.STATUS_COMBO_CHECKED))
				continue;
			PLU plu = DataSource.getItem(oi.itemID);
			if (plu != null && plu.mealCount > 0) {
				oi.setStatus(Orderitem.STATUS_COMBO_MAIN, true);
				for (Orderitem set : ois) {
					// A set line must hang under this main line and carry exactly the item id
					// stored in mealCount.
					if (set.parent_index != null && set.parent_index.longValue() == oi.itemIndex.longValue()
							&& set.itemID != null && set.itemID.longValue() == plu.mealCount)
						set.setStatus(Orderitem.STATUS_COMBO_SET, true);
				}
			}
			oi.setStatus(Orderitem.STATUS_COMBO_CHECKED, true);
		}
	}
}
