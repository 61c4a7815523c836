/*
 * Runs the reports screen. Picking a report in the grid builds a "DATE" filter from the from/to
 * text fields and shows the generated rows in the content list. Print, Z, shift 1 and shift 2
 * rebuild that filter and queue output on HardwareManager, in one of three formats chosen by card
 * vendor and region. End-of-day confirms, prints the Z report, starts EODSalesTask and opens
 * LoginActivity. The reports list, the filter map and currentPosition are shared by every path.
 * Index 0 of reports must stay an EODReport, since the Z and shift paths cast it.
 */
package me.torvilix.epos.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.EODSalesTask;
import me.torvilix.epos.db.WBOFetchSalesTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.report.BaseReport;
import me.torvilix.epos.report.CashDeclareReport;
import me.torvilix.epos.report.DailySalesReport;
import me.torvilix.epos.report.EODCakeReport;
import me.torvilix.epos.report.EODFlexReport;
import me.torvilix.epos.report.EODReport;
import me.torvilix.epos.report.HourlySalesReport;
import me.torvilix.epos.report.ItemListReport;
import me.torvilix.epos.report.MediaReport;
import me.torvilix.epos.report.ReportFilter;
import me.torvilix.epos.report.ReportFlexFormat;
import me.torvilix.epos.report.ReportFormat;
import me.torvilix.epos.report.SalesByDepartmentReport;
import me.torvilix.epos.report.SalesByVolumeReport;
import me.torvilix.epos.report.ServerOpenCheckReport;
import me.torvilix.epos.report.ServerOpenTahReport;
import me.torvilix.epos.report.ServerReport;
import me.torvilix.epos.report.VoidSummaryReport;

public class ReportActivity extends BaseActivity implements
		OnTabSelectListener {

	@BindView(R.id.ivLogo)
	TextView tvReport;
	@BindView(R.id.dateFilter)
	SegmentTabLayout dateFilter;
	@BindView(R.id.printbtn)
	Button btnPrint;
	@BindView(R.id.wbosalesbtn)
	Button btnWBO;
	@BindView(R.id.eodbtn)
	Button btnEod;
	@BindView(R.id.s1)
	Button btnS1;
	@BindView(R.id.s2)
	Button btnS2;
	@BindView(R.id.reportlistview)
	RecyclerView reportListView;
	@BindView(R.id.reportcontentview)
	RecyclerView reportContentView;
	@BindView(R.id.fromdate)
	TextView tvFromDate;
	@BindView(R.id.todate)
	TextView tvToDate;
	@BindView(R.id.shifttime)
	TextView tvShiftTime;
	@BindView(R.id.fromBtn)
	Button fromBtn;
	@BindView(R.id.toBtn)
	Button toBtn;

	/**
	 * The content list adapter, also passed to WBOFetchSalesTask so fetched sales can fill the
	 * same pane.
	 */
	MultipleItemQuickAdapter reportContentAdapger;

	/**
	 * DAYF holds date-only text for tab bounds and picker choices; DAYF2 holds full timestamps for
	 * filter parsing and the stored shift 1 time.
	 */
	DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Tab order fixes the indexes setDate checks: 1 means week and 2 means month, while 0 and 3
	 * keep the last-Z-to-now range.
	 */
	private String[] mTitles = { "Day", "Week", "Month", "Other" };
	private Date shift1Date = null;

	DateFormat DAYF2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * List order is the grid order, so a clicked position indexes straight into it, as does
	 * currentPosition.
	 */
	List<BaseReport> reports = new ArrayList<BaseReport>(5);
	List<MultipleItem> reportDatas = new ArrayList<MultipleItem>(0);
	/**
	 * Holds at most one "DATE" ReportFilter. Every builder clears it first, so a failed parse
	 * leaves no entry rather than an old range.
	 */
	HashMap reportFilters = new HashMap();
	int currentPosition = 0;

	/**
	 * One Calendar shared by the four static helpers; each call resets it with setTime, but they
	 * all change the same object.
	 */
	static Calendar cal = Calendar.getInstance();
	/**
	 * Moves back to the Monday of a Monday-to-Sunday week, keeping the time of day. Example:
	 * Thursday is 5, so it adds 2 - 5 = -3 days. Sunday is 1, below Monday's 2, so it goes back 6
	 * days. Monday stays as it is.
	 */
	public static Date getFirstDayOfWeek(Date date) {
		cal.setTime(date);

		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		System.out.println("weekday is " + day_of_week);
		// change firstDate to Monday
		if (day_of_week < Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_YEAR, -6);
		} else if (day_of_week > Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_YEAR, 2 - day_of_week);
		}

		return cal.getTime();

	}

	/**
	 * Moves forward to the Sunday that ends the week, keeping the time of day. Example: Monday is
	 * 2, so it adds 8 - 2 = 6 days; Saturday adds 1. Sunday itself is left unchanged.
	 */
	public static Date getLastDayOfWeek(Date date) {
		cal.setTime(date);

		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		System.out.println("weekday is " + day_of_week);
		// move forward to the following Sunday
		if (day_of_week > Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_YEAR, 8 - day_of_week);
		}

		return cal.getTime();

	}

	/**
	 * Re-setting MONTH to its own value changes nothing; only the move to day 1 matters, and the
	 * time of day stays.
	 */
	public static Date getFirstDayOfMonth(Date date) {
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Jumps to day 1 of the next month, then steps back one day. Example: for December, month 11 +
	 * 1 = 12 rolls over, in the default lenient calendar, to January of the next year. Going back
	 * one day gives the last day of December.
	 */
	public static Date getLastDayOfMonth(Date date) {
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		cal.set(Calendar.MONTH, month + 1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		return cal.getTime();
	}

	/**
	 * Takes the recordTime of the last row the query returns for the Z function id. It falls to a
	 * fixed parsed date when there are no rows or the query throws, and to the current time only
	 * if that parse fails.
	 */
	private Date getLastZTime(){
		try{
			List<FunctionLog> list = DAO.getInstance().getDao(FunctionLog.class).queryForEq("functionID", FunctionList.Z);
			if(list!=null && list.size()>0)
				return  list.get(list.size()-1).recordTime;
		}catch (Exception e){
			e.printStackTrace();
		}
		try{
			return DAYF.parse("2018-06-01");
		}catch (Exception e){
			return new Date();
		}
	}

	/**
	 * First step of end-of-day when checks are still open. OK leads on to showConfirmEOD, so the
	 * user confirms twice.
	 */
	private void showConfirmOpenedOrder(){
		NormalDialog dialog = new NormalDialog(this);
		String msg ="";
		msg += "\n"+ "There are still checks not closed" +"\n";
		msg += "Are you sure to close the day?" +"\n\n";
		dialog.isTitleShow(false)
				.cornerRadius(5)
				.content(msg)
				.contentTextSize(20)
				.contentGravity(Gravity.CENTER)
				.contentTextColor(Color.BLACK)
				.dividerColor(Color.parseColor("#222222"))
				.btnTextSize(30f, 30f)
				.btnText("Cancel", "OK")
				.widthScale(0.45f)
				.heightScale(0.8f)
				.show();
		dialog.setOnBtnClickL(new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				dialog.dismiss();
			}
		}, new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				dialog.dismiss();
				showConfirmEOD();
			}
		});
	}

	/**
	 * The two branches differ only in dialog width: 0.9 of the screen on handhelds, 0.45
	 * elsewhere.
	 */
	private void showConfirmEOD(){
		NormalDialog dialog = new NormalDialog(this);
		if(ePOSApplication.IS_HAND_HELD){
			String msg ="";
			msg += "\n"+ "Please ensure you have taken all terminal x & user x reports"+"\n as these will be cleared!" +"\n";
			msg += "Are you sure to close the day?" +"\n\n";
			dialog.isTitleShow(false)
					.cornerRadius(5)
					.content(msg)
					.contentTextSize(20)
					.contentGravity(Gravity.CENTER)
					.contentTextColor(Color.BLACK)
					.dividerColor(Color.parseColor("#222222"))
					.btnTextSize(30f, 30f)
					.btnText("Cancel", "OK")
					.widthScale(0.9f)
					.heightScale(0.8f)
					.show();
		}
		else{
			String msg ="";
			msg += "\n"+ "Please ensure you have taken all terminal x & user x reports"+"\n as these will be cleared!" +"\n";
			msg += "Are you sure to close the day?" +"\n\n";
			dialog.isTitleShow(false)
					.cornerRadius(5)
					.content(msg)
					.contentTextSize(20)
					.contentGravity(Gravity.CENTER)
					.contentTextColor(Color.BLACK)
					.dividerColor(Color.parseColor("#222222"))
					.btnTextSize(30f, 30f)
					.btnText("Cancel", "OK")
					.widthScale(0.45f)
					.heightScale(0.8f)
					.show();
		}
		dialog.setOnBtnClickL(new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				dialog.dismiss();
			}
		}, new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				// printZ runs genReport synchronously before the task is started, so the Z output
				// is built before EODSalesTask begins.
				printZ(null);
				dialog.dismiss();
				new EODSalesTask(ReportActivity.this).execute(new Void[0]);
				Intent intent = new Intent(ReportActivity.this,
						LoginActivity.class);
				// LoginActivity is started on top; this activity is not finished here.
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 setContentView(R.layout.activity_report);
		tvReport.setText("Report");
		tvShiftTime.setText(ePOSApplication.getShift1());

		dateFilter.setTabData(mTitles);
		dateFilter.setOnTabSelectListener(this);

		btnPrint.setText("Print");
		reportListView.setLayoutManager(new GridLayoutManager(this, 4));
		// Currency code HKD1 picks the cake variant, and the CLOVER card vendor picks the flex
		// variant. Any other case uses the plain EODReport.
		EODReport er ;
		if(ePOSApplication.currency.getCode().equalsIgnoreCase("HKD1"))
			er = new EODCakeReport();
		else{
			if("CLOVER".equalsIgnoreCase(ePOSApplication.CARD_VENDOR))
				er = new EODFlexReport();
			else
				er = new EODReport();
		}
		// Must be added first: print, printZ, printShift1Report and shift2 all cast reports.get(0)
		// to EODReport.
		reports.add(er);
		reports.add(new MediaReport());

		reports.add(new ServerReport());
		reports.add(new ServerOpenCheckReport());
		reports.add(new ServerOpenTahReport());
		reports.add(new SalesByDepartmentReport());
		reports.add(new DailySalesReport());
		reports.add(new HourlySalesReport());
		reports.add(new SalesByVolumeReport());
		reports.add(new VoidSummaryReport());
		reports.add(new CashDeclareReport());
		reports.add(new ItemListReport());

		reportListView.setAdapter(new ReportAdapter(R.layout.report_item_view,
				reports));

		reportContentView.setLayoutManager(new LinearLayoutManager(this));

		// 实例化 Adapter
		reportContentAdapger = new MultipleItemQuickAdapter(this, new ArrayList<MultipleItem>());
		reportContentView.setAdapter(reportContentAdapger);

		// setFilters runs before loadReport so the chosen report reads the current text fields.
		// currentPosition is stored so Print later reprints the same report.
		reportListView.addOnItemTouchListener(new OnItemClickListener() {
			@Override
			public void onSimpleItemClick(BaseQuickAdapter adapter, View view,
					int position) {
				try {

					setFilters();
					currentPosition = position;
					loadReport(position);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view,
					int position) {
			}

			@Override
			public void onItemChildLongClick(BaseQuickAdapter adapter,
					View view, int position) {
			}

			@Override
			public void onItemLongClick(BaseQuickAdapter adapter, View view,
					int position) {

			}
		});

		// setDate fills the text fields before setFilters parses them. Otherwise the first
		// loadReport(0) would run with no "DATE" entry.
		setDate();
		setFilters();
        loadReport(0);
		fromBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new CalendarDatePickerDialogFragment()
						.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
							public void onDateSet(
									CalendarDatePickerDialogFragment dialog,
									int year, int monthOfYear, int dayOfMonth) {
								// The deprecated Date constructor takes years since 1900 and the
								// picker's zero-based month. The text holds a date only, so
								// setFilters later adds full-day bounds. The shown report is not
								// rebuilt until one is picked or Print is pressed.
								tvFromDate
										.setText(DAYF.format(new Date(year - 1900,
												monthOfYear, dayOfMonth)));

							}

							;

						}).setFirstDayOfWeek(Calendar.SUNDAY).setDoneText("OK")
						.setCancelText("Cancel").setThemeLight()
						.show(getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");
			}});

		toBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new CalendarDatePickerDialogFragment()
						.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
							public void onDateSet(
									CalendarDatePickerDialogFragment dialog,
									int year, int monthOfYear, int dayOfMonth) {
								tvToDate
										.setText(DAYF.format(new Date(year - 1900,
												monthOfYear, dayOfMonth)));

							}

							;

						}).setFirstDayOfWeek(Calendar.SUNDAY).setDoneText("OK")
						.setCancelText("Cancel").setThemeLight()
						.show(getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");
			}});

		btnPrint.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				print(null);

			}});
		btnWBO.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// -1 marks that the content pane shows fetched sales rather than a listed report;
				// pressing Print in this state does nothing.
				currentPosition = -1;
				new WBOFetchSalesTask(ReportActivity.this, reportContentAdapger).execute();
			}});

		btnEod.setText("   End-of-Day   ");
		btnEod.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(ePOSApplication.hasOpenOrder()){
					showConfirmOpenedOrder();
				}else{
					showConfirmEOD();
				}
			}

		});
		// INVISIBLE hides the WBO button in HK setups but keeps its space in the layout.
		btnWBO.setVisibility(!ePOSApplication.isHK() ? View.VISIBLE:View.INVISIBLE);





	}


	/**
	 * The time is captured when the dialog opens, so the value shown in the message is exactly the
	 * value stored on OK.
	 */
	private void showConfirmShift1(){
		shift1Date = new Date();
		NormalDialog dialog = new NormalDialog(this);
		String msg ="";
		msg += "\n"+ "Are you sure to close the shift 1 ?" +"\n";
		msg += " at " +DAYF2.format(shift1Date) + "\n" ;
		dialog.isTitleShow(false)
				.cornerRadius(5)
				.content(msg)
				.contentTextSize(50)
				.contentGravity(Gravity.CENTER)
				.contentTextColor(Color.BLACK)
				.dividerColor(Color.parseColor("#222222"))
				.btnTextSize(30f, 30f)
				.btnText("Cancel", "OK")
				.widthScale(0.45f)
				.heightScale(0.8f)
				.show();
		dialog.setOnBtnClickL(new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				dialog.dismiss();
			}
		}, new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				try {
					dialog.dismiss();
					// Stored in DAYF2 form because printShift1Report and shift2 parse it back with
					// DAYF2.
					ePOSApplication.setShift1(DAYF2.format(shift1Date));
					tvShiftTime.setText(ePOSApplication.getShift1());
					printShift1Report();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * With X_REPORT_BY_TERMID on, the terminal id is written onto the chosen report object before
	 * generation and stays on it afterwards.
	 */
	private void loadReport(int position){
		if(ePOSApplication.X_REPORT_BY_TERMID){
			reports.get(position).TERMID = ePOSApplication.termID;
			Log.e("RPT", reports.get(position).getName()+" "+reports.get(position).TERMID);
		}
		reportContentAdapger.setNewData(reports.get(position).genReport(
				reportFilters));
	}

	/**
	 * Adds full-day bounds to the date text, e.g. "2020-01-05" becomes 00:00:00 to 23:59:59. If
	 * the fields already hold a time, that time is parsed and the added bounds are ignored.
	 */
	public void setFilters() {

		try {
			reportFilters.clear();
			 ReportFilter f = new ReportFilter();
			 f.from = DAYF2.parse(tvFromDate.getText().toString() +" 00:00:00");
			 f.to = DAYF2.parse(tvToDate.getText().toString()+" 23:59:59");
			reportFilters.put("DATE", f);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like setFilters, this adds full-day bounds; a time already in the date fields, as setDate
	 * gives them, is kept. shiftTitle is cleared so the Z report does not carry a
	 * shift heading.
	 */
	public void printZ(View v) {

		try {


			EODReport r = (EODReport) reports.get(0);

			r.shiftTitle = "";
			reportFilters.clear();
			ReportFilter f = new ReportFilter();
			f.from = DAYF2.parse(tvFromDate.getText().toString() + " 00:00:00");
			f.to = DAYF2.parse(tvToDate.getText().toString() + " 23:59:59");
			reportFilters.put("DATE", f);
			List<MultipleItem> data = r.genReport(reportFilters);

			// CLOVER prints the generated rows through ReportFlexFormat; other vendors print the
			// text lines from drawReport. If either date field fails to parse, nothing is queued.
			if("CLOVER".equalsIgnoreCase(ePOSApplication.CARD_VENDOR)){
				HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFlexFormat(data));
			}else{
				List<String> lines = r.drawReport();
				HardwareManager.getHM(ePOSApplication.context).addJob(lines);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the filter map from the date fields and prints the report at currentPosition,
	 * without a shift heading.
	 */
	public void print(View v) {

		if (currentPosition < 0)
			return;
		((EODReport) reports.get(0)).shiftTitle = "";
		setFilters();
		List<MultipleItem> data = reports.get(currentPosition).genReport(
				reportFilters);

		// Output format: ReportFlexFormat for CLOVER, ReportFormat for HK2 setups, and drawReport
		// text lines for everything else.
		if("CLOVER".equalsIgnoreCase(ePOSApplication.CARD_VENDOR)){
			HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFlexFormat(data));
		}else{
			if(ePOSApplication.isHK2()){
				HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFormat(data));
			}else{
				List<String> lines = reports.get(currentPosition).drawReport();
				HardwareManager.getHM(ePOSApplication.context).addJob(lines);
			}
		}



	}

	/**
	 * Prints report 0 from the start of the from field's day up to the stored shift 1 time, under
	 * a SHIFT 1 heading. Every exception is swallowed, so an empty or unparsable shift time prints
	 * nothing.
	 */
	public void printShift1Report() {
		try{
			String shift1 = ePOSApplication.getShift1();
			Date sh1Date = DAYF2.parse(shift1);
			EODReport r = (EODReport) reports.get(0);
			reportFilters.clear();
			ReportFilter f = new ReportFilter();
			// If the from field already holds a time, that time is parsed and the added bound is
			// ignored.
			f.from = DAYF2.parse(tvFromDate.getText().toString() + " 00:00:00 ");
			f.to = sh1Date;
			reportFilters.put("DATE", f);
			r.shiftTitle = "SHIFT 1";
			// The returned rows are not used here; as in every print path, genReport runs on the
			// same report object before drawReport.
			r.genReport(reportFilters);
			List<String> lines = reports.get(0).drawReport();
			HardwareManager.getHM(this).addJob(lines);
		}catch (Exception e){
		}
	}

	/**
	 * With no stored shift 1 time, the dialog opens and this method goes on at once. The direct
	 * printShift1Report call then fails to parse the empty value and prints nothing. The real
	 * print comes from the dialog's OK. With a time already stored, it just reprints.
	 */
	public void shift1(View v) {
		String shift1 = ePOSApplication.getShift1();
		if(shift1.length()==0)
			showConfirmShift1();
		printShift1Report();
	}

	/**
	 * Covers the stored shift 1 time up to the end of the to field's day, so shifts 1 and 2 meet
	 * at the same instant.
	 */
	public void shift2(View v) {
		String shift1 = ePOSApplication.getShift1();
		if(shift1.length()==0){
			Toast.makeText(this, "Shift 1 End Not Set Yet", Toast.LENGTH_LONG).show();
			return;
		}
		try{
			Date sh1Date = DAYF2.parse(shift1);
			EODReport r = (EODReport) reports.get(0);
			reportFilters.clear();
			ReportFilter f = new ReportFilter();
			f.from = sh1Date;
			f.to = DAYF2.parse(tvToDate.getText().toString() + " 23:59:59");
			reportFilters.put("DATE", f);
			r.shiftTitle = "SHIFT 2";
			r.genReport(reportFilters);
			List<String> lines = reports.get(0).drawReport();
			HardwareManager.getHM(this).addJob(lines);
		}catch (ParseException e){
			e.printStackTrace();
		}
	}

	/**
	 * The defaults run from the last Z time to the current moment, both with times of day, so
	 * setFilters keeps them as they are. The to time is fixed when this runs; later sales are left
	 * out until a tab is selected again.
	 */
	public void setDate() {
		tvFromDate.setText(DAYF2.format(getLastZTime()));
		tvToDate.setText(DAYF2.format(new Date()));
		// Week and month tabs replace the defaults with full-day bounds; Day and Other keep the
		// last-Z-to-now range.
		if (dateFilter.getCurrentTab() == 1) {
			tvFromDate.setText(DAYF.format(getFirstDayOfWeek(new Date()))
					+ " 00:00:00");
			tvToDate.setText(DAYF.format(getLastDayOfWeek(new Date()))
					+ " 23:59:59");
		} else if (dateFilter.getCurrentTab() == 2) {
			tvFromDate.setText(DAYF.format(getFirstDayOfMonth(new Date()))
					+ " 00:00:00");
			tvToDate.setText(DAYF.format(getLastDayOfMonth(new Date()))
					+ " 23:59:59");
		}
	}

	@Override
	public void onTabSelect(int position) {
		setDate();
	}

	@Override
	public void onTabReselect(int position) {

	}

	public void closeit(View v) {
		this.finish();
	}
}
