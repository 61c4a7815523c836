package me.torvilix.epos.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;

/**
 * The view binding of BaseActivity: it binds no views of its own; screens' bindings extend it.
 */
public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws. Bindings of subclasses must call this after clearing their own
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
