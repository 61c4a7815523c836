/*
 * Runs the till's login screen: it builds either a layout drawn from the configured login screen's
 * buttons or a default keypad layout, then turns typed codes, passwords or scanned cards into a
 * logged-in employee. Entered text flows into login(), which looks up the employee, may wait for a
 * second entry as the password, and hands over to checkLogin(). checkLogin() may first run a
 * timesheet check before _login() stores the employee and starts LoginTask. The lifecycle methods
 * keep the clock text, server status line and printer-error alerts up to date. Setup also starts
 * the customer-facing second display and card-reader init where the settings ask for them.
 */
package me.torvilix.epos.ui.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.DualPresentation;
import me.torvilix.epos.LoginManager;
import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.Version;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.PriceLevelTableHandler;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.db.InitDataTask;
import me.torvilix.epos.db.LoginTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.CreditCardService4NewCastles;
import me.torvilix.epos.hardware.printing.PrinterErrorEvent;
import me.torvilix.epos.jdelivery.DeliveryStatusManager;
import me.torvilix.epos.net.RestoreSalesDB;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.UIUtils;
import me.torvilix.epos.ui.adapter.KeyboardAdapter;
import me.torvilix.epos.ui.utils.AsteriskPasswordTransformationMethod;
import me.torvilix.epos.utils.NetworkUtils;
import me.torvilix.epos.utils.UID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
	private static final String ACTION_USB_PERMISSION = "com.ingenico.pcltestappwithlib.USB_PERMISSION";
	/**
	 * Static, so it is shared with KeyboardAdapter and the screen buttons' click handlers;
	 * setScreen() replaces it with its own EditText, and onResume() rebinds it for the default
	 * layout.
	 */
	public static EditText display;
    /**
     * Holds the employee found by login code while the password is awaited; non-null means the
     * next entry is treated as a password, and every outcome resets it to null.
     */
    public Employee user = null;
    public ViewGroup back;
    GridView pad;
    public String testBUG = null;
    TextView mtvInfo;
    TextView ip;
    
    TextView wboInfo;
    ImageView ivLogo;
    
    ViewGroup holder;
	ViewGroup relative;
	/**
	 * Sentinel returned by the background task in updateWBOInfo() and matched in onPostExecute()
	 * and updateWBOInfoUI() to pick the "CHECK SERVER" display.
	 */
	String FAILED = "FAILED";
	 
	String TAG = "WHYWHYWHYLOGIN";
	
	/**
	 * DF formats the clock-in dialog time, while MENUDF and DAYF both feed the two date lines
	 * built by getIPInfo().
	 */
	DateFormat DF = new SimpleDateFormat("MMM dd yyyy HH:mm");
	DateFormat MENUDF = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	DateFormat DAYF = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
	public ViewGroup left;
	private final boolean mPermissionRequested = false;
	private final boolean mPermissionGranted = false;
	PendingIntent mPermissionIntent = null;
    @Override
    protected boolean shouldInstallDrawer() {
        return true;
    }

    /**
     * Created once in onResume() and kept, so later resumes register the same receiver object that
     * onPause() unregisters.
     */
    BroadcastReceiver timeReciever = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
			super.onCreate(savedInstanceState);
			Log.e(TAG, "login on created");
			// The choice between the configured button screen and the default keypad layout rests
			// only on whether the login screen record exists.
			hasScreen = DataSource.getScreen(ePOSApplication.LOGIN_SCREEN_ID)!=null;
			if (hasScreen) {
				try {
					setContentView(R.layout.activity_login_gp2);
					parent = (FrameLayout)findViewById(R.id.parent);
					setScreen(parent);
					if(!ePOSApplication.started){
						 // Initial data loading runs once per process; login() refuses codes until
						 // DataSource reports it is inited.
						 new InitDataTask(this).execute();
					} 
				}catch (Exception e) {
					Log.e("HKHK", "set screen error "+ e.getMessage());
				}
			}else {
				
			setContentView(R.layout.activity_login);
	        pad = (GridView)findViewById(R.id.keypad);
	        display = (EditText) findViewById(R.id.display);
	        
	        holder = (ViewGroup)findViewById(R.id.holder);
	        // The adapter gets the display field and holder, so keypad presses edit the same
	        // EditText that login() reads back.
	        pad.setAdapter(new KeyboardAdapter(this,holder, display));
	        back = (ViewGroup)findViewById(R.id.loginmain);
	        mtvInfo = (TextView)findViewById(R.id.info);
	        wboInfo = (TextView)findViewById(R.id.wboInfo);
	        ip = (TextView)findViewById(R.id.ip);
	        ivLogo = (ImageView)findViewById(R.id.logo);
	        left = (ViewGroup)findViewById(R.id.leftPane);
	        if("BLEEP".equalsIgnoreCase(ePOSApplication.POS)){
	        	back.setBackgroundResource(R.drawable.bg);
	        }else{
	        	if(ePOSApplication.IS_HAND_HELD)
	        		back.setBackgroundResource(R.drawable.bg);
	        	else
	        		back.setBackgroundResource(R.drawable.gbg);
	        	ivLogo.setVisibility(View.INVISIBLE);
	        }
	        
	        display.setTransformationMethod(new AsteriskPasswordTransformationMethod());
	        // The shared display is set up before the first call to showMessage() here.
	        showMessage("Login", false, false, 0);
	        updateTime();
	        if(!ePOSApplication.started){
		        new InitDataTask(this).execute();
	        }
         	wboInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPasswordDialog("UPDATE");
				}
			});
         	// long press on the IP info opens the local web page
         	ip.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ePOSApplication.showSystemUi();
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:5618"));
			        startActivity(webIntent);
					return false;
				}
			});
		 	// Makes sure the LoginManager singleton exists before any login attempt reaches
		 	// checkLogin().
		 	LoginManager.getLM().doNothing();
		}
			// Runs for both layouts; the checked exception wrapper below turns any setup failure
			// into a crash, not a half-built screen.
			showDual(this);
			if("NCS".equalsIgnoreCase(ePOSApplication.CARD_VENDOR))
				CreditCardService4NewCastles.getInstance().init(null);
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Shows DualPresentation only when the POLEDISPLAYTYPE setting is DUAL (the default is
	 * POSMEDIA), and only on the first display in the presentation category; with no such display
	 * nothing happens.
	 */
	public void showDual(Context context) {
		String type = SettingUtils.getInstance().getSetting("POLEDISPLAYTYPE","POSMEDIA");
		Log.e("WEI", "POLE TYPE "+type);
		if(type.equalsIgnoreCase("DUAL")) {
			DisplayManager  displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
			Log.e("WEI", "DISPLAY LENGTH "+displays.length);
			if(displays.length >0) {
			    Display dispaly = displays[0];
			    DualPresentation presentation = new DualPresentation(context,dispaly);
			    presentation.show();
			}
		}
	}
	private void updateTime() {
		// Posted to the UI thread because the ACTION_TIME_TICK receiver calls this; the null
		// checks cover the configured-screen layout, where the views may not exist yet.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(ip!=null)
						ip.setText(getIPInfo());
					
					if(mtvInfo!=null)
						mtvInfo.setText("Version:"+ePOSApplication.VERSION+" Store:"+  StringUtil.leftAdjust(ePOSApplication.WBO_STORE_NUMBER,3,"0")  + " Till:"+ePOSApplication.termID+" ");
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	boolean hasScreen = false;
	FrameLayout parent = null;
	
	
	
	/**
	 * Adds one view per button of the login screen to parent, in list order, so later buttons draw
	 * over earlier ones; the status and IP text views are added last, 150 and 250 pixels above the
	 * bottom edge.
	 */
	private void setScreen(ViewGroup parent){
		Screen screen = DataSource.getScreen(ePOSApplication.LOGIN_SCREEN_ID);
		Log.e("HKHK", "screenid " +screen.recordID);
		for(int i =0 ; i<screen.buttons.size(); i++){
			Button b = screen.buttons.get(i);
			Log.e("HKHK", "button " +b.buttonType+" "+b.itemLink);
			// button type 15 is the background image
			if(b.buttonType == 15){
				final ImageView background = new ImageView(this);
	        	// The view is added before it is configured because getLayoutParams() only returns
	        	// the default parameters once the view has a parent; the config methods write
	        	// width and height into them.
	        	parent.addView(background);
	        	configBACK(b,background);		
	        	
        	}
        	// item link 1999 marks the code entry field
        	else if(b.itemLink == 1999){
        		display = new EditText(this);
	        	parent.addView(display);
	        	configPOS(b, display);
	        	
        	}else{
	        	final android.widget.Button btn = new android.widget.Button(this);
	        	parent.addView(btn);
	        	configButton(b,btn);
	        	btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Log.e("HKHK", "display is null "+(display==null));
							if(display!=null) {
								String s = display.getText().toString();
								String t = ((android.widget.Button)v).getText().toString();
								// The screen's Button record is read back from the tag set in
								// configButton(), so that tag must be present or the cast and
								// itemLink check fail into the catch.
								Button buttonb = (Button)v.getTag();
								Log.e("HKHK", "display "+s+" txt ["+t+"]");
								// item link 2000 is the login key
								if(buttonb.itemLink == 2000){
									Log.e("HKHK", "login with "+ s);
									login(s);
								}else{
									// Keys captioned "C" in any letter case clear the entry; every
									// other key appends its caption, so a key captioned "12" adds
									// two digits.
									if("C".equalsIgnoreCase(t)){
										display.setText("");
									}else{
										s = s + t;
										display.setText(s);
										
									}
								}
							}
						}catch (Exception e) {
							Log.e("HKHK", "error click "+e.getMessage());
						}
					}
				});
        	}
		}
		wboInfo = new TextView(this);
		ip = new TextView(this);
		parent.addView(wboInfo);
		parent.addView(ip);
		wboInfo.setX(50);
		wboInfo.setY(ePOSApplication.HEIGHT-150);
		
		ip.setX(50);
		ip.setY(ePOSApplication.HEIGHT-250);
	}
	 /**
	  * Two-stage entry: the first call resolves a login code to an employee, and if that employee
	  * needs a password the next call compares the entry with Password. Both calls clear the
	  * display so the code is not left visible.
	  */
	 public  void login(String s){
		 try {
	    	if(user == null){
	    		// special code restores the sales database
	    		if(s.equalsIgnoreCase("999999999")){
	    			display.setText("");
					RestoreSalesDB.restoreZip();
	    			return;
	    		}
		    	// Codes are rejected while InitDataTask is still loading, with the field cleared
		    	// and a red alert.
		    	if(!DataSource.inited){
		    		display.setText("");
		    		VibrateUtil.vibrate(400);
		    		Alerter.create(LoginActivity.this)
  							.setTitle("Initing... Try Later")
  							.setBackgroundColorRes(R.color.material_red_600)
  							.setIcon(R.drawable.ic_error_white_24dp)
  							.show();
		    		return;
		    	}
		    	user = DataSource.getUserByLoginCode(s);		    	
			    	if(user == null){
			    		display.setText("");
		    			VibrateUtil.vibrate(400);
			    		Alerter.create(LoginActivity.this)
  						.setTitle("Employee Not Found!")
  						.setBackgroundColorRes(R.color.material_red_600)
  						.setIcon(R.drawable.ic_error_white_24dp)
  						.show();
			    		return;
			    	}
	    		
		    		display.setText("");
		    		// Employees without a password log in at once, and user is reset so the next
		    		// entry starts a new login.
		    		if(!user.needPassword()){
		    			this.checkLogin(user);
		    			user = null;                        
		    		}else{
		    			this.showMessage("Password", false, true);
		    		}
	    	}else{
	    		// The entry is parsed as a long, so a non-numeric entry throws and lands in the
	    		// catch below with user still set to the awaited employee.
	    		if(user.Password  == Long.parseLong(s)){
	    			this.checkLogin(user);
	    			user = null;                        
		    	}else{
		    		user = null;
	    			display.setText("");
		    		VibrateUtil.vibrate(400);
		    		Alerter.create(LoginActivity.this)
						.setTitle("Wrong Password!")
						.setBackgroundColorRes(R.color.material_red_600)
						.setIcon(R.drawable.ic_error_white_24dp)
						.show();
		    	}   			
	    	}
    }catch (Exception e) {
    	e.printStackTrace();
	}
  }
    
    
	/**
	 * Places the background image using the same position formula as the buttons, but sizes it to
	 * the full screen. The cache key joins the image name with the button's width and height, so
	 * the same image at another size is cached apart.
	 */
	private void configBACK(Button button,ImageView background){
		float scaleW = 1.29f;
		float scaleH = 1.81f;
		background.setX((int)(button.tlCol*scaleW*ePOSApplication.WIDTH/1024)+20);
		background.setY((float) ((button.tlRow-50)*scaleH+20));
		background.getLayoutParams().width= (int)(ePOSApplication.WIDTH);
		background.getLayoutParams().height=(int)(ePOSApplication.HEIGHT);
		String cacheKey="BITMAP/sdcard/wbo/out/"+button.bitmapImage
				+".jpg"+"@"+button.width+":"+button.height;
		background.setTag(button);
		background.setBackground(UIUtils.getBitMapDrawable(cacheKey, button.bitmapImage));
	}
	
	
	private void configPOS(Button button,EditText display ){
		float scaleW = 1.29f;
		float scaleH = 1.81f;
		display.setX((int)(button.tlCol*scaleW*ePOSApplication.WIDTH/1024)+20);
		// The entry field is raised 50 pixels above the computed button position and made 50
		// pixels taller to match.
		display.setY((float) ((button.tlRow-50)*scaleH+20)-50);
		// Not focusable, so the soft keyboard does not open; text arrives only through the
		// on-screen buttons or keypad.
		display.setFocusable(false);
		display.setTag(button);
		display.setInputType(0x00000081);
		display.getLayoutParams().width=(int)(button.width*scaleW*ePOSApplication.WIDTH/1024);
		display.getLayoutParams().height=(int)(button.height*scaleH)+50;
	
		display.setTextSize(button.fontSize);
		display.setTextColor(UIUtils.getColor(button.fontColor));
	}
	

	/**
	 * Maps screen coordinates to pixels: x = tlCol*scaleW*WIDTH/1024 + 20 and y =
	 * (tlRow-50)*scaleH + 20. For example, with tlCol 100, tlRow 150 and WIDTH 1024, x = 129 + 20
	 * = 149 and y = 181 + 20 = 201. Tablets use 1.25 and 1.33 instead.
	 */
	private void configButton(Button button, android.widget.Button a) {
		try {
			
		
		float scaleW = 1.29f;
		float scaleH = 1.81f;
		if(UID.isTablet()){
			scaleW = 1.25f;
			scaleH = 1.33f;
		}
		a.setX((int)(button.tlCol*scaleW*ePOSApplication.WIDTH/1024)+20);
		a.setY((float) ((button.tlRow-50)*scaleH+20));
		a.setText(button.caption);
	

		a.getLayoutParams().width=(int)(button.width*scaleW*ePOSApplication.WIDTH/1024);
		a.getLayoutParams().height=(int)(button.height*scaleH);

		a.setTextSize(button.fontSize);
		a.setTextColor(UIUtils.getColor(button.fontColor));

		a.setTag(button);
		
		
		
		// Without a bitmap the background is an oval or a flat colour in buttonColor; with one it
		// is the cached image. In every case the pressed state shows light grey.
		if(button.bitmapImage == null || button.bitmapImage.length() == 0 ) {
        	if( button.round==1) {
        		StateListDrawable bg = new StateListDrawable();
        		ShapeDrawable circle_press = new ShapeDrawable(new OvalShape());
        		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        		circle_press.getPaint().setColor(Color.LTGRAY);
        		circle.getPaint().setColor(UIUtils.getColor(button.buttonColor));
        		bg.addState(new int[] { android.R.attr.state_pressed }, circle_press);
        		bg.addState(new int[] {}, circle);
        		a.setBackground(bg);
        		a.setTag(button);
        		
        	}else {
        		
        		// Colour drawables are cached per buttonColor, so buttons sharing a colour reuse
        		// one drawable.
        		String cacheKey="COLOR@"+button.buttonColor;
				StateListDrawable bg = new StateListDrawable();
				
				bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.LTGRAY));
				bg.addState(new int[] {}, UIUtils.getColorDrawable(cacheKey, button.buttonColor));
				
					a.setBackground(bg);
        	}
			
        }else{
        	String cacheKey="BITMAP/sdcard/wbo/out/"+button.bitmapImage
    				+".jpg"+"@"+button.width+":"+button.height;
				StateListDrawable bg = new StateListDrawable();
				
				bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.LTGRAY));
				bg.addState(new int[] {}, UIUtils.getBitMapDrawable(cacheKey, button.bitmapImage));
				
					a.setBackground(bg);
        }
    	
		}catch (Exception e) {
			Log.e("HKHK", "config error "+ e.getMessage());
		}
	}

	/**
	 * Card scans skip the password step and go straight to checkLogin() for the matched employee.
	 */
	@Override
	public void scanned(String s) {
		Employee e = DataSource.getUserByCardNumber(s);
		if(e == null){
			display.setText("");
    		VibrateUtil.vibrate(400);
    		Alerter.create(LoginActivity.this)
					.setTitle("Employee Not Found!"+"")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp)
					.show();
		}else{
			this.checkLogin(e);
		}
	}
	
	

    @Override
    protected void onPause() {
		try {
			super.onPause();
			if(timeReciever !=null)
		            unregisterReceiver(timeReciever);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }
    
    
    @Override
    public void onStart() {
       super.onStart();
       Log.e(TAG, "login on start ");
       // Registration is tied to onStart/onStop, so printer-error events are only delivered while
       // the screen is visible.
       EventBus.getDefault().register(this);
    }

    @Override
	public void onStop() {
	    super.onStop();
	    Log.e(TAG, "login on stop ");
	    EventBus.getDefault().unregister(this);
    }
    
    @Override
	protected void onResume() {
		try {

			super.onResume();
			Log.e(TAG, "login on resume");
			// Handheld devices get no per-minute clock refresh; the receiver is unregistered in
			// onPause().
			if(!ePOSApplication.IS_HAND_HELD) {
		            if(timeReciever == null){
		                    timeReciever = new BroadcastReceiver(){
		                        @Override
		                        public void onReceive(Context context, Intent intent) {
		                            String action = intent.getAction();
		                            if(action.compareTo(Intent.ACTION_TIME_TICK) == 0){
		                                updateTime();
		                            }
		                        }          
		                    };
		            }
		            this.registerReceiver(this.timeReciever, new IntentFilter(Intent.ACTION_TIME_TICK));
			}
			
	        if(ePOSApplication.IS_GLOBAL()) {
	        	showMessage("LOGIN", false, false);
	        	updateWBOInfo();
	        }else {
		        showMessage("Login", false, false, 0);
		        if(!hasScreen){
		        	// The shared static field may still point at a view from another screen, so
		        	// the default layout rebinds it to this activity's field.
		        	display = (EditText) findViewById(R.id.display);
		        }
		        try {
		        	// A WARNING extra from the starting intent is shown if present; a missing
		        	// extra throws and is ignored.
		        	showMessage(getIntent().getExtras().get("WARNING").toString(), true, true);
		        }catch (Exception e) {
		        	
				}
		        updateWBOInfo();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}    
		if(ePOSApplication.DELIVERY_INTEGRATION){
			DeliveryStatusManager.getInstance().updateStatus();
		}
        
	}
    /**
     * For input "3:1042" the line ends "-1042 LEFT 3" and turns red because 3 files are still
     * waiting. With 0 waiting and fiscal trust on, it adds the queue state from the FTSTART
     * setting, green for OK and red for FAIL; otherwise it stays black.
     */
    private void updateWBOInfoUI(String uploadFiles){
    	try{
			boolean ftStart = SettingUtils.getInstance().getSetting("FTSTART", false);
			if(uploadFiles.equalsIgnoreCase(FAILED)){
				wboInfo.setText(Version.getVersion()+"-"+ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+"-"+"CHECK SERVER");
				wboInfo.setTextColor(Color.RED);			
			}else{
				// format is "<upload files>:<max order id>"
				String[] ss = uploadFiles.split(":");
				String info = Version.getVersion()+"-"+ePOSApplication.WBO_SITE_NAME+"-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+"-"+ss[1]+" LEFT "+ss[0];
				wboInfo.setText(info);
				if(!ss[0].equalsIgnoreCase("0")){							
					wboInfo.setTextColor(Color.RED);
				}else if(ePOSApplication.isFiskalTrust){
					if(ftStart){
						info = info +" FT Queue OK";
						wboInfo.setTextColor(Color.rgb(5, 102, 8));
					}else{
						info = info +" FT Queue FAIL";
						wboInfo.setTextColor(Color.RED);
					}
					wboInfo.setText(info);
				}else{
					wboInfo.setTextColor(Color.BLACK);					
				}			
			}		
			ip.setText(getIPInfo());
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    public void updateWBOInfo(){
        // Fetches the upload count and highest order id off the UI thread. A server takes the id
        // from its local id store, while other tills ask the server over WSClient. A null id
        // yields FAILED, and any exception yields "0:0", which shows as nothing left to upload.
        new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				try {
					super.onPreExecute();
					// Only non-server tills make a network call, so only they show and later hide
					// the progress indicator.
					if(!ePOSApplication.IS_SERVER )
						showProgressNew();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				try {
					String uploadFiles = ""+ePOSApplication.hasWBOUploadFiles();
					Long maxID1 = 0l;
					if(ePOSApplication.IS_SERVER)
						maxID1 = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag());
					else
						maxID1 = WSClient.getInstance().execClient("ORDER_MAXID","",Long.class);
					Log.e("HKHK", "maxorderid "+maxID1 + " "+(maxID1 == null));
					if(maxID1 == null) {
						
						return FAILED ;

					}else {
						
											
						return uploadFiles+":"+maxID1;
					}
				}catch (Exception e) {
				}
				return "0"+":"+"0";
			}
			
			@Override
			protected void onPostExecute(String result) {
				try {
					if(!ePOSApplication.IS_SERVER)
						hideProgressNew();
					Log.e("HKHK", "got maxIDs "+ result);
					if(result.equalsIgnoreCase(FAILED)) {
						updateWBOInfoUI(result);
						VibrateUtil.vibrate(400);
			    		// The alert goes to whichever activity is current, because the user may
			    		// have left this screen before the task ends.
			    		Alerter.create(ePOSApplication.currentActivity)
								.setTitle("Check Server!")
								.setBackgroundColorRes(R.color.material_red_600)
								.setIcon(R.drawable.ic_error_white_24dp)
								.show();

						return;
					}else {
						updateWBOInfoUI(result);
					
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
		

	}
    /**
     * Builds three lines: date and time with store, zero-padded till and IP; the menu timestamp
     * with screen size, density and update package name; and price-level info when the price level
     * table is in use.
     */
    public String getIPInfo(){
    	String ip = NetworkUtils.getIPAddress(true)+"";
        String info = DAYF.format(new Date())+"\n"+ePOSApplication.WBO_STORE_NUMBER+"/"+StringUtil.rightAdjust(ePOSApplication.termID+"", 3, "0")+" "+ip;
        
        info = info+"\n"+"Menu:"+MENUDF.format(new Date())+" "+ePOSApplication.WIDTH+"X"+ePOSApplication.HEIGHT+"X"+ePOSApplication.DENSITY+" "+SettingUtils.getInstance().getSetting("UPDATEAPKNAME");
        if(ePOSApplication.USE_PRICE_LEVEL_TABLE){
        	return info+"\n"+ PriceLevelTableHandler.getPLInfo();
        }
        return info;
    }
	
 
  /**
   * Employees who must clock in get a background timesheet check first; the result picks a
   * confirmation dialog or a direct login. Employees without that flag go straight to _login().
   */
  public void checkLogin(final Employee _user){
		Log.e("HKHKHK", "required clock in "+_user.RequireClockIn);
		
		if(_user.RequireClockIn){
			// 3 = back from break, 0 = clock in, 9 = no timesheet action
			new AsyncTask<Void, Void, Integer>(){
				@Override
				protected Integer doInBackground(Void... params) {
					Log.e("HKHKHK", "checking timesheet");
					if(LoginManager.getLM().needBackToBreak(_user)){
						 return 3;
					}else if(LoginManager.getLM().needClockIn(_user)){
							return 0;
					}else {
						return 9;
					}					
				}
				@Override
				protected void onPostExecute(Integer result) {
					Log.e("HKHKHK", "which action "+result);
					if(result == 3){
						showConfirmClockIn(_user, 3);
					}else if(result == 0){
						showConfirmClockIn(_user, 0);
					}else{
						_login(_user);
					}
				}
			}.execute();
			
		}else{
			_login(_user);
		}
	}

	/**
	 * Cancel only closes the dialog. OK records the clock-in or back-from-break action through
	 * LoginManager, and neither button calls _login() from here.
	 */
	private void showConfirmClockIn(final Employee _user, final int _type) {
		final NormalDialog dialog = new NormalDialog(this);
		Date d = new Date();
		dialog.isTitleShow(false)//
				.cornerRadius(5)
				.content("\n"+_user.FirstName +" "+_user.LastName+"\n"+(_type==0? "Clock In" : "Back From Break") +" TIME\n "+DF.format(d)+"\n")//
				.contentTextSize(50)//
				.contentGravity(Gravity.CENTER)
				.contentTextColor(Color.BLACK)//
				.dividerColor(Color.parseColor("#222222"))//
				.btnTextSize(40f, 40f)//
				.btnNum(2)
				.btnText("Cancel","OK")//
				.widthScale(0.45f)
				.heightScale(0.8f)
        		.show();
		dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        LoginManager.getLM().updateUserAction(_user, _type);
                    }
                });
	}
	/**
	 * Delivered on the main thread, so the alert and vibration can run here directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPrinterErrorEvent(PrinterErrorEvent pe) {
		Alerter.create(this).setTitle("Check Printer Error").setBackgroundColorRes(R.color.material_red_600)
				.setIcon(R.drawable.ic_error_white_24dp).show();
		VibrateUtil.vibrate(400);
	}
	/**
	 * The employee is stored in the global field before LoginTask runs, so the task works on this
	 * employee.
	 */
	private void _login(Employee _user){
		ePOSApplication.employee = _user;
		new LoginTask().execute();
	}
}
