/*
 * Connects ReportActivity's @BindView fields to views inside the given root view. The constructor
 * first lets the base binding do its own lookups, then finds each id and casts it to the field's
 * type. unbind reverses this by nulling every field before the base unbind. findRequiredViewAsType
 * throws when a view is missing or of the wrong type, so a layout change to any of these ids shows
 * up as a failure at bind time.
 */
package me.torvilix.epos.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;

import butterknife.internal.Utils;
import me.torvilix.epos.R;

/**
 * The view binding of ReportActivity (what ButterKnife's processor makes from its @BindView fields).
 */
public class ReportActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ReportActivity target;

  @UiThread
  public ReportActivity_ViewBinding(ReportActivity target, View source) {
    // Runs first so the base class's fields are bound before these.
    super(target, source);
    this.target = target;
    // The quoted field name only labels the exception message when the lookup fails.
    target.tvReport = Utils.findRequiredViewAsType(source, R.id.ivLogo, "field 'tvReport'", TextView.class);
    target.dateFilter = Utils.findRequiredViewAsType(source, R.id.dateFilter, "field 'dateFilter'", SegmentTabLayout.class);
    target.btnPrint = Utils.findRequiredViewAsType(source, R.id.printbtn, "field 'btnPrint'", Button.class);
    target.btnWBO = Utils.findRequiredViewAsType(source, R.id.wbosalesbtn, "field 'btnWBO'", Button.class);
    target.btnEod = Utils.findRequiredViewAsType(source, R.id.eodbtn, "field 'btnEod'", Button.class);
    target.btnS1 = Utils.findRequiredViewAsType(source, R.id.s1, "field 'btnS1'", Button.class);
    target.btnS2 = Utils.findRequiredViewAsType(source, R.id.s2, "field 'btnS2'", Button.class);
    target.reportListView = Utils.findRequiredViewAsType(source, R.id.reportlistview, "field 'reportListView'", RecyclerView.class);
    target.reportContentView = Utils.findRequiredViewAsType(source, R.id.reportcontentview, "field 'reportContentView'", RecyclerView.class);
    target.tvFromDate = Utils.findRequiredViewAsType(source, R.id.fromdate, "field 'tvFromDate'", TextView.class);
    target.tvToDate = Utils.findRequiredViewAsType(source, R.id.todate, "field 'tvToDate'", TextView.class);
    target.tvShiftTime = Utils.findRequiredViewAsType(source, R.id.shifttime, "field 'tvShiftTime'", TextView.class);
    target.fromBtn = Utils.findRequiredViewAsType(source, R.id.fromBtn, "field 'fromBtn'", Button.class);
    target.toBtn = Utils.findRequiredViewAsType(source, R.id.toBtn, "field 'toBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportActivity target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this, the activity no longer holds its views, and any of these fields read later is
    // null.
    this.target = null;
    target.tvReport = null;
    target.dateFilter = null;
    target.btnPrint = null;
    target.btnWBO = null;
    target.btnEod = null;
    target.btnS1 = null;
    target.btnS2 = null;
    target.reportListView = null;
    target.reportContentView = null;
    target.tvFromDate = null;
    target.tvToDate = null;
    target.tvShiftTime = null;
    target.fromBtn = null;
    target.toBtn = null;
    super.unbind();
  }
}
