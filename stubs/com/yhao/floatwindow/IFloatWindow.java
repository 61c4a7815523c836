// Stand-in for yhao FloatWindow's IFloatWindow (not served on Maven Central).
package com.yhao.floatwindow;

import android.view.View;

public interface IFloatWindow {
	void show();

	void hide();

	View getView();
}
