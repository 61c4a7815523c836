// Stand-in for flyco dialog's OnBtnClickL (not served on Maven Central): a dialog button's action.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
	void onBtnClick();
}
