/*
 * Renders a page into an in-memory white bitmap, converts it to a 1-bit dot buffer, and sends that
 * buffer to one of two places. When the interface selector is 0 it goes to a printer service
 * reached over Binder; otherwise it goes to a cradle over a socket. Construction blocks until the
 * Binder service is found. Callers then run initPage, draw with drawImage, and finish with
 * printPage, which packs the bitmap into ptrdata and transmits it. Page setup, drawing and
 * printing share one static lock, so these steps run one at a time across all instances.
 */
package CTOS;

import android.binder.aidl.IPrinterAPI;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CtPrint {
	
   /**
    * Page access lock
    */
	private static Lock lock = new ReentrantLock();	

   /**
    * barcode formats
    */

    public static final BarcodeFormat QR_CODE = BarcodeFormat.QR_CODE;
    public static final BarcodeFormat CODE_39 = BarcodeFormat.CODE_39;
    public static final BarcodeFormat CODE_93 = BarcodeFormat.CODE_93;
    public static final BarcodeFormat CODE_128 = BarcodeFormat.CODE_128;
    public static final BarcodeFormat EAN_8 = BarcodeFormat.EAN_8;
    public static final BarcodeFormat EAN_13 = BarcodeFormat.EAN_13;
	
  
    /**
     * printer temperature
     */
    private int Temperature = 0;
    /**
     * print interface selector
     * <p>
     * default : 0 (builtin printer)
     * <p>
     * otherwise : wifi printer
     */
    private int gInterface = 0;
    /**
     * cut paper cmd
     * <p>
     * default : 1
     */
    private byte gCutpaper = 1;
    /**
     * draw bitmap
     */
    Bitmap content;
    /**
     * page width
     */
    private int width;
    /**
     * page height
     */
    private int height;

    // printer service interface
	private IPrinterAPI mService;
    private ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
    /**
     * canvas
     */
    Canvas page;
    /**
     * paint : pen
     */
    Paint paint;
    /**
	 * size of the pixel data buffer
	 */
	private int ptr_buffer;

    /**
     * pixel data sent to the printer
     */
	private byte[] ptrdata;
    /**
     * alignment, reset on each new page
     */
    private int mAlign = 0;
	
	/**
	 * width of the retrieved bitmap
	 */
	private int getwidth;
	
	/**
	 * height of the retrieved bitmap
	 */
	private int getheight;
	
	/**
	 * Holds the ARGB pixels of the last bitmap copied by DrawableBitmapContainer, stored row after
	 * row with a stride of getwidth; getPixel reads from it.
	 */
	private int[] bmp_pixels;
	
	/**
	 * print start
	 * PrintStartCMD=[1,0]
	 */	
	private static byte[] PrintStartCMD={1,0};
	
	/**
	 * TCP/IP printing
	 * PrintCMD=[2,0]
	 */
	private static byte[] PrintCMD={2,0};
	/**
	 * cut paper
	 * PrintCUTPAPERCMD=[3,0]
	 */
	private static byte[] PrintCUTPAPERCMD={3,0};	

	/**
	 * get printer status
	 * PrintGetStatusCMD=[4,0]
	 */	
	private static byte[] PrintGetStatusCMD={4,0};
	
	/**
	 * cradle socket connection settings
	 */
	private static Socket cradleConn = null;
	private static boolean autoCradle=true;//auto connect to cradle 
	private static int cradleConnectTO = 1000;//connection timeout 
	private static int portnum=8000;
	/**
	 * Each octet is cast because Java bytes are signed, so 192 and 168 do not fit a byte without
	 * the cast.
	 */
	private static byte[] cradleAddr={(byte)192,(byte)168,(byte)88,(byte)8};//cradle ip address

	/**
	 * Does not return until the printer service is found, so a device without that service blocks
	 * the caller here.
	 */
	public CtPrint() {
		initialize();
		Log.d("CtPrint SDK", "version : 0.0.12");
	}

	/**
	 * Reads one reply framed as a 4-byte little-endian length followed by that many bytes of UTF-8
	 * JSON; for example a header of 0x1A,0,0,0 announces 26 payload bytes.
	 */
	private JSONObject RevJson(Socket server) throws IOException, JSONException {		
	    try{    	    	
	    	byte[] header = new byte[4];   	
    		DataInputStream SocketIn = new DataInputStream(server.getInputStream());
        	SocketIn.read(header,0,4);              
            Log.d("CtPrint SDK", String.format("datasize(%02x,%02x,%02x)", header[0], header[1], header[2]));
            
            // 4-byte little-endian payload length
            int iBufSize=(header[0]&0xFF)+((header[1]&0xFF)<<8)+((header[2]&0xFF)<<16)+((header[3]&0xFF)<<24);
            Log.d("CtPrint SDK", String.format("iBufSize(%d)", iBufSize));
            // A header whose top bit is set turns into a negative int and is rejected here rather
            // than used as a length.
            if (iBufSize < 0) {
            	throw new IOException("Invalid payload length");
            }
            // payload buffer grows with the bytes actually received
            ByteArrayOutputStream responseBuf = new ByteArrayOutputStream(Math.min(iBufSize, 8192));
            byte[] chunk = new byte[8192];
            int remaining = iBufSize;
            // One read may return fewer bytes than requested, so the loop keeps reading until the
            // announced length is consumed; at end of stream it stops early and the shorter
            // payload goes to the JSON parser.
            while (remaining > 0) {
            	int n = SocketIn.read(chunk, 0, Math.min(chunk.length, remaining));
            	if (n < 0) {
            		break;
            	}
            	responseBuf.write(chunk, 0, n);
            	remaining -= n;
            }
            byte[] byteResponse = responseBuf.toByteArray();
                                                			
            Log.d("CtPrint SDK", String.format("byteResponse:%s(%d)",new String(byteResponse,"UTF-8"),iBufSize));
            return new JSONObject(new String(byteResponse,"UTF-8"));
	       }catch (IOException e){
	    	throw e;
	       }catch (JSONException e){
       	   throw e;
	       }  
	}
	
	/**
	 * Sends one command as {"Mode":1,"Cmd":n} and waits for its reply; any status other than ACK
	 * throws, which stops the whole transfer in printPage.
	 */
	private void SendCommand(Socket server ,byte[] byteCMD) throws IOException,Exception {
		try{
			
			// The two command bytes form a little-endian number, so {3,0} becomes 3 and {1,0}
			// becomes 1.
			int iCMD = (byteCMD[0]&0xFF)+((byteCMD[1]&0xFF)<<8);
			DataOutputStream SocketOut = new DataOutputStream(server.getOutputStream());
        	DataInputStream SocketIn = new DataInputStream(server.getInputStream());
			JSONObject jsonobjIn = new JSONObject();				
        	JSONObject jsonobjOut = new JSONObject();
					
			Log.d("CtPrint SDK", String.format("[%s]:%d","SendCommand",iCMD));
			jsonobjOut.put("Mode",1);					
			jsonobjOut.put("Cmd",iCMD);
			SocketOut.write(jsonobjOut.toString().getBytes(), 0, jsonobjOut.toString().length());	
			jsonobjIn = RevJson(server);			
			Log.d("CtPrint SDK", String.format("status:%s",jsonobjIn.getString("status")));	
			
			String sACK ="ACK";				

			if(!jsonobjIn.getString("status").equals(sACK)){
				Log.d("CtPrint SDK", "REV Fail");
				throw new Exception("Printer REV fail");
			}else{
				return;
			}				
		}catch (JSONException e){
			throw e;
		}catch (IOException e){
			throw e;
		}		
	}
	
	/**
	 * Announces a block with {"Mode":2,"Len":iSize} and waits for ACK. It then writes iSize raw
	 * bytes of bData starting at ptrIndex and waits for a second ACK. Both acknowledgements must
	 * arrive before the caller sends the next command.
	 */
	private void SendData(Socket server ,int iSize,byte[] bData,int ptrIndex) throws IOException,Exception {
		try{
			
			
			DataOutputStream SocketOut = new DataOutputStream(server.getOutputStream());
        	DataInputStream SocketIn = new DataInputStream(server.getInputStream());
			JSONObject jsonobjIn = new JSONObject();				
        	JSONObject jsonobjOut = new JSONObject();
					
			jsonobjOut.put("Mode",2);					
			jsonobjOut.put("Len",iSize);
			SocketOut.write(jsonobjOut.toString().getBytes(), 0, jsonobjOut.toString().length());
			
			jsonobjIn = RevJson(server);			
			Log.d("CtPrint SDK", String.format("status:%s",jsonobjIn.getString("status")));	
			
			String sACK ="ACK";				

			if(!jsonobjIn.getString("status").equals(sACK)){
				Log.d("CtPrint SDK", "REV Fail");
				throw new Exception("Printer REV fail");
			}
			Log.d("CtPrint SDK", String.format("bData[%x]--%d(%d)",bData[0],iSize,ptrIndex));
			SocketOut.write(bData, ptrIndex, iSize);	
			

			jsonobjIn = RevJson(server);
			Log.d("CtPrint SDK", String.format("status:%s",jsonobjIn.getString("status")));	
			if(!jsonobjIn.getString("status").equals(sACK)){
				Log.d("CtPrint SDK", "REV Fail");
				throw new Exception("Printer REV fail");
			}
			Log.d("CtPrint SDK", String.format("FIN"));	
			return;
			
		}catch (JSONException e){
			throw e;
		}catch (IOException e){
			throw e;
		}		
	}	
	
	/**
	 * Polls for the service every 500 ms with no limit; an interrupt is only printed and polling
	 * continues.
	 */
	private void initialize() {
		while(getAPIService() != 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * initial page size for printing
	 * @param width size of the page width
	 * @param height  size of the page height
	 */
	
	private void initPage(int width,int height) {		
		
		lock.lock();
		// Width is rounded up to a multiple of 32 and height to a multiple of 8 so the converters
		// pack whole bytes; for example 300x100 becomes 320x104.
		if ((width % 32) != 0) {
			width = ((width / 32) + 1) * 32;
		}
		this.width = width;
		if ((height % 8) != 0) {
			height = ((height / 8) + 1) * 8;
		}
		this.height = height;

		// The page starts all white, so only areas drawn darker than the threshold become dots.
		content = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		content.eraseColor(0xFFFFFFFF);
		// A new bitmap and canvas replace the old ones, so anything drawn before this call is
		// discarded.
		page = new Canvas(content);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		mAlign = 0;
		lock.unlock();
	}
	
	/**
	 * initial page size for printing, page width is 384
	 * @param pageHeight size of the page height
	 */
	public void initPage(int pageHeight) {
		// Public pages are always 384 dots wide, which is the width the wifi converter's 54-byte
		// rows assume.
		initPage(384, pageHeight);
	}	
	
    /**
     * draw bitmap
	 * @param bitmap  image for printing
	 * @param x x value of image's left edge
	 * @param y  y value of image's top edge
     */
	public void drawImage(Bitmap bitmap, int x, int y) {
		// initPage must run first; until then page is null and this call throws.
		lock.lock();
		page.drawBitmap(bitmap, x, y, paint);
		lock.unlock();
	}

	/**
	 * retrieve image pixels array(RGB) from bitmap
	 * @param bitmap
	 */
	private void DrawableBitmapContainer(Bitmap bitmap) {
		if (bitmap == null)
			return;
		getwidth = bitmap.getWidth();
		getheight = bitmap.getHeight();
		bmp_pixels = new int[getwidth * getheight];
		bitmap.getPixels(bmp_pixels, 0, getwidth, 0, 0, getwidth, getheight);
	}

	/**
	 * get pixel's RGB value
	 * 
	 * @param xArray
	 * @param yArray
	 * @return value of RGB
	 */
	private int getPixel(int xArray, int yArray) {
		// Row-major index: with getwidth 384, the point (5, 2) maps to 5 + 2*384 = 773.
		return bmp_pixels[xArray + (yArray * getwidth)];
	}

	/**
	 * retrieve pixels array from Bitmap, then update buffer for default device
	  
	 */
	private void getMonoArray_DEFAULT() {
		Log.d("CtPrint SDK", String.format("%s", "getMonoArray_DEFAULT"));
		DrawableBitmapContainer(content);

		int buffer_index;
		
		int x, y, bit;
		
		buffer_index = 0;

		// One byte per column of each 8-row band, so a 384x200 page needs 384*200/8 = 9600 bytes.
		ptr_buffer = (width * height) / 8;
		
		ptrdata = new byte[ptr_buffer];

		// Bytes are ordered band by band, and column by column within a band; bit b of a byte is
		// the pixel in row y+b of that column.
		for (y = 0; y < height; y += 8) {
			for (x = 0; x < width; x++) {
				for (bit = 0; bit < 8; bit++) {
					// Pixels are signed ints, so the comparison is on packed values. For an opaque
					// pixel it marks a dot when the RGB value is below 0x888888: 0xFF808080 prints
					// and 0xFF999999 stays blank. Because the whole value is compared, red
					// dominates, so 0xFF7FFFFF also prints.
					if (getPixel(x, y + bit) < 0xFF000000
							|| getPixel(x, y + bit) < 0xFF888888) { /*
																 * 0xFFFFFFFF:
																 * white
																 * 0xFF000000:
																 * darkest black
																 */
						ptrdata[buffer_index] |= (1 << bit);
					}
				}
				if (buffer_index == ptr_buffer) {
					return;
				}
				buffer_index++;
			}
		}
	}

	/**
	 * retrieve pixels array from Bitmap, then update buffer for wifi device
	  */
	private void getMonoArray_WIFI() {
		Log.d("CtPrint SDK", String.format("%s", "getMonoArray_WIFI"));
		DrawableBitmapContainer(content);

		int buffer_index;
		int x, y;

		// Each row takes 54 bytes (432 dots) and writing starts at byte 3. A 384-dot row therefore
		// fills bytes 3 to 50 and leaves 3 blank bytes on each side.
		buffer_index = 3;

		// For example, a 200-row page gives 432*200/8 = 10800 bytes.
		ptr_buffer = (432 * height) / 8;
		
		ptrdata = new byte[ptr_buffer];

		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				// Uses the same darkness test as the built-in layout, but bytes run along a row,
				// with the leftmost dot of each group of 8 in bit 7.
				if (getPixel(x, y) < 0xFF000000
						|| getPixel(x, y) < 0xFF888888) { /*
															 * 0xFFFFFFFF:
															 * white
															 * 0xFF000000:
															 * darkest black
															 */
					ptrdata[buffer_index] |= (1 << (7 - (x % 8)));
				}
				if (x % 8 == 7) {
					buffer_index++;
				}
				if (buffer_index >= ptr_buffer)
					return;

			}
			// After a 384-dot row the index stands at 51; skipping 6 bytes lands on 57 = 54 + 3,
			// the first data byte of the next row.
			buffer_index += 6;
			if (buffer_index >= ptr_buffer)
				return;

		}

	}

	/**
	 * The byte layout must match the destination, so the same selector picks both the converter
	 * here and the transport in printPage.
	 */
	private void getMonoArray() {
		if (gInterface == 0) { // builtin printer
			getMonoArray_DEFAULT();
		} else { // wifi printer
			getMonoArray_WIFI();
		}
	}
	
	/**
	 * Holds the lock while converting and sending. In the wifi case it also waits for the sender
	 * thread, so it returns only after the transfer ends; transfer errors are logged, not thrown.
	 */
	public void printPage() {
		lock.lock();
		getMonoArray();
		if (gInterface == 0) { // builtin printer
			try {
				// The built-in printer receives the whole buffer in one call; a RemoteException is
				// only logged.
				mService.printLineEx(ptrdata);				
			} catch (RemoteException e) {				
				e.printStackTrace();
				Log.d("CtPrint SDK", e.toString());
			}
		} else { // wifi printer
			
			Thread tCradle = new Thread(new Runnable(){
				                	   public void run(){
										try {	
																				
											int iTotal;//total transfer times
											int iLen;//length of the last packet
											// 108000 bytes is exactly 2000 of the wifi converter's
											// 54-byte rows, so packets split on row boundaries.
											int iBLen=108000;//packet size
       										byte[] byteCMD = new byte[1];
											
											// Ceiling division: 250000 bytes gives iTotal 3 and
											// iLen 250000 - 2*108000 = 34000, while an exact
											// multiple gives a full-size last packet.
											if(ptr_buffer%iBLen!=0)
												iTotal=(ptr_buffer/iBLen)+1;
												else
												iTotal=(ptr_buffer/iBLen);

											if(ptr_buffer%iBLen!=0){
												iLen=ptr_buffer%iBLen;
											}else{
												iLen =iBLen;						
											}

											
											byteCMD[0]=0x00;

											Log.d("CtPrint SDK", String.format("Total:%d\n",iTotal));
											// Raises the read timeout for the transfer; it is set
											// back to 1000 ms after the last packet.
											cradleConn.setSoTimeout(5000);
											// With more than one packet, a cut-paper command first
											// goes out with data byte 0. byteCMD is then set to
											// gCutpaper for the second cut-paper command, sent
											// just before the last packet.
											if(iTotal>1 ) {
												SendCommand(cradleConn, PrintCUTPAPERCMD);
												byteCMD[0]=0;
												SendData(cradleConn,1,byteCMD,0);
												byteCMD[0]=gCutpaper;
											}											

											int iLoop;
											// Each full packet is framed by a start command, its
											// data and a print command. The loop leaves iLoop at
											// iTotal-1, which is the last packet's index.
											for(iLoop=0;iLoop<iTotal-1;iLoop++){                              

												SendCommand(cradleConn, PrintStartCMD);   
												SendData(cradleConn,iBLen,ptrdata,iLoop*iBLen);
												SendCommand(cradleConn, PrintCMD); 
											}	
											if(iTotal>1 ) {
												SendCommand(cradleConn, PrintCUTPAPERCMD);
												SendData(cradleConn,1,byteCMD,0);
											}
											SendCommand(cradleConn, PrintStartCMD);
											// The last packet starts at (iTotal-1)*108000 and
											// carries iLen bytes.
											SendData(cradleConn,iLen,ptrdata,iLoop*iBLen);//last packet sent
											SendCommand(cradleConn, PrintCMD); 

											cradleConn.setSoTimeout(1000);

										} catch (IOException e) {
											e.printStackTrace();
											Log.d("CtPrint SDK", e.toString());
										}catch (Exception e) {
											e.printStackTrace();
											Log.d("CtPrint SDK", e.toString());
										}        	    	
				                   }
					    });
					    
					    // Joining makes the network transfer synchronous for the caller despite
					    // running on its own thread.
					    tCradle.start();	    
					    try{
					    	tCradle.join();
					    }catch (InterruptedException e) {
					    	Log.d("CtPrint SDK", String.format("%s","connect fail(InterruptedException)"));					    	
					    	e.printStackTrace();
					    }catch (Exception e) {
					    	Log.d("CtPrint SDK", String.format("%s","connect fail(Exception)"));
					    	e.printStackTrace();
					    }
	
		}
		lock.unlock();

	}

    /**
     * look up printer service
     * @return  0 if found and -1 if not
     */
	private int getAPIService() {
		Log.d("CtPrint SDK", "getPrinterAPIService");
		Class<?> classServiceManager = null;
		Method methodGetService = null;
		IBinder serviceBinder = null;
		try {
			classServiceManager = Class.forName("android.os.ServiceManager");
			Object objServiceManager = new Object();
			methodGetService = classServiceManager.getMethod("getService",
					String.class);
			serviceBinder = (IBinder) methodGetService.invoke(
					objServiceManager,
					"android.binder.printer");

		} catch (Exception e) {
			Log.d("CtPrint SDK", e.toString());
			serviceBinder = null;
		}

		if (serviceBinder != null) {
			// The proxy stored here is what printPage uses for the built-in printer.
			mService = IPrinterAPI.Stub.asInterface(serviceBinder);
			Log.d("CtPrint SDK", "Find Printer binder");
			return 0;
		}

		Log.d("CtPrint SDK", "Service is null.");
		return -1;
	}



	
}
