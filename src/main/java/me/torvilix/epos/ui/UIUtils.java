/*
 * Builds button background drawables, reads the screen width and lists image files. The static
 * helpers make solid square rectangles with a 1-pixel gray outline. Per-button drawables are
 * looked up in the ePOSApplication maps bgDrawable and bgMap, and only bgMap is filled here. The
 * instance methods use the Context passed to the constructor.
 */
package me.torvilix.epos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.torvilix.epos.ePOSApplication;

public class UIUtils {
	public static final int NUM_OF_COLUMNS = 3;
	public static final int GRID_PADDING = 8; 

	// supported file formats
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg",
			"png");
	private Context _context;
	public static final String PHOTO_ALBUM = "androidhive";

	public UIUtils(Context context) {
		this._context = context;
	}
	/**
	 * Both gradient stops use the same color, so the fill is solid. The stroke is 1 pixel of
	 * 0xFF888888, and a corner radius of 0 gives square corners.
	 */
	public static Drawable generateShape(int color){
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] { color,
			color});
		gd.setStroke(1, 0xFF888888);
		gd.setCornerRadius(0f);	
		return gd;
	}
	// swaps the red and blue channels and forces full opacity
	public static int getColor(int color){
		int r = Color.red(color);
		int b = Color.blue(color);
		int g = Color.green(color);	
		// Example: 0x80112233 has r=0x11, g=0x22 and b=0x33, and comes back as 0xFF332211.
		return Color.argb(0xFF, b, g, r);
		
	}
	

	/**
	 * Returns the StateListDrawable cached under btnName when there is one; otherwise it builds a
	 * new one that is not stored. The pressed state is added before the empty state set because a
	 * StateListDrawable uses the first match, and the empty set matches every state.
	 */
	public static StateListDrawable getStateDrawable(String btnName,int normalColor){
		StateListDrawable st = ePOSApplication.bgDrawable.get(btnName);
		if(st!=null){
			return st;
		}
		st = new StateListDrawable();		
			st.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.YELLOW));
			st.addState(new int[] {}, getColorDrawable(btnName, normalColor));
			return st;
	}
	
	public static Drawable getOrgColorDrawable(String btnName,int normalColor){
		return generateShape(normalColor);
	}
	public static Drawable getColorDrawable(String btnName,int normalColor){
		// Yellow is exempt from the swap because Color.YELLOW (0xFFFFFF00) would otherwise turn
		// into 0xFF00FFFF; every other color has red and blue swapped.
		if(normalColor!=Color.YELLOW) normalColor = UIUtils.getColor(normalColor);
		return generateShape(normalColor);
	}
	
	/**
	 * The cache is keyed by button name rather than file name, so the first file loaded for a name
	 * is the one kept. If decodeFile returns null, a drawable wrapping a null bitmap is cached and
	 * the file is not read again.
	 */
	public static Drawable getBitMapDrawable(String btnName,String fileName){
		Drawable d = ePOSApplication.bgMap.get(btnName);
		if(d == null){
			Bitmap bmp = BitmapFactory.decodeFile("/sdcard/wbo/out/"+fileName+".jpg");
			d = new BitmapDrawable(bmp);
			ePOSApplication.bgMap.put(btnName, d);
		}
		return d;
	}
	
		


	/*
	 * getting screen width
	 */
	public int getScreenWidth() {
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		
		int width = 0;
		
		// When getSize is missing, the NoSuchMethodError is caught and the width and height are
		// read directly instead; only the width is returned.
		try {
			display.getSize(size);
		} catch (java.lang.NoSuchMethodError ignore) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		width = size.x;
		return width;
	}

	/**
	 * The extension is the text after the last dot, lower-cased in the default locale, e.g.
	 * "/sdcard/imenu/A.JPG" gives "jpg" and is accepted. A path with no dot compares the whole
	 * path.
	 */
	private boolean IsSupportedFile(String filePath) {
		String ext = filePath.substring((filePath.lastIndexOf(".") + 1),
				filePath.length());

		if (UIUtils.FILE_EXTN.contains(ext.toLowerCase(Locale.getDefault())))
			return true;
		else
			return false;

	}

	/*
	 * Reading file paths from SDCard
	 */
	public ArrayList<String> getFilePaths() {
		// Returns an empty list when the directory is missing, is not a directory or has no
		// entries. Entries keep the order of listFiles(), and a subdirectory is included only if
		// its name ends in a supported extension.
		ArrayList<String> filePaths = new ArrayList<String>();

		File directory = new File("/sdcard/imenu/");

		// check for directory
		if (directory.isDirectory()) {
			// getting list of file paths
			File[] listFiles = directory.listFiles();

			// Check for count
			if (listFiles != null && listFiles.length > 0) {

				// loop through all files
				for (int i = 0; i < listFiles.length; i++) {

					// get file path
					String filePath = listFiles[i].getAbsolutePath();

					// check for supported file extension
					if (IsSupportedFile(filePath)) {
						// Add image path to array list
						filePaths.add(filePath);
					}
				}
			} 
		}
		return filePaths;
	}
	
}
