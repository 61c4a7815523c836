/*
 * Watches a cash-drawer state file in sysfs on a background thread and posts a DrawerCloseEvent
 * once it reports closed. addJob queues the current order's freshly set timestamp and raises
 * quitNow, which ends any poll in progress. The thread then takes the next job, waits three
 * seconds, discards further queued jobs and polls once a second for up to 120 reads. The thread
 * starts only on a non-emulator, non-handheld device where the file exists.
 */
package me.torvilix.epos.hardware;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.ePOSApplication;

import org.greenrobot.eventbus.EventBus;

public class DrawerManager {

	private static DrawerManager instance;

	private static String dwrs_path = "/sys/class/aml_cashbox/dwrs";
	
	/**
	 * Capacity 1000; put in addJob blocks if it fills.
	 */
	BlockingQueue<Long> jobs = new ArrayBlockingQueue<>(1000);
	
	private AtomicBoolean quitNow = new AtomicBoolean();
	
	ByteBuffer buffer = ByteBuffer.allocate(10);
	
	RandomAccessFile file = null;

	public static DrawerManager getInstance() {
		if (instance == null) {
			instance = new DrawerManager();
		}

		return instance;
	}

	public DrawerManager() {
		if (ePOSApplication.isAndroidEmulator())
			{
			return;}
		
		if(ePOSApplication.IS_HAND_HELD) return;
		File dwrsFile = new File(dwrs_path);
		if (!dwrsFile.exists()) {
			return;
		}

		new Thread(new Runnable(){			
			@Override
			public void run() {
				while(true) {
					try {
						// Blocks until addJob queues a value; that timestamp, not an order id,
						// goes into the event.
						Long o = jobs.take();						
						Thread.sleep(3000);						
						if(jobs.size()>0) jobs.clear();
						quitNow.set(false);						
						int pauseCtn = 0;
						// poll the cash drawer state once a second, up to 120 times
						while(!quitNow.get()) {
							try {
								// Reopened on each pass so every read sees the file's current
								// state.
								file = new RandomAccessFile(dwrs_path, "r");
								// '1' means the drawer is closed
								if (file.read() == 49) {
									EventBus.getDefault().post(new DrawerCloseEvent(o));
									break;
								}else if(++pauseCtn>=120) {
									break;
								}
								Thread.sleep(1000);
							}catch(Exception e) {
								if(file!=null) {
									file.close();
								}
								if(++pauseCtn>=120) {
									break;
								}
								Thread.sleep(1000);
							}finally {
								if(file!=null) {
									file.close();
								}
							}
						}						
					}catch(Exception e) {
						try {
							if(file!=null) file.close();
						}catch(IOException e1) {
							e1.printStackTrace();
						}
					}finally {
						try {
							if(file!=null) file.close();
						}catch(IOException e1) {
							e1.printStackTrace();
						}					
					}
				}
				
			}}
		).start();
		
	}

	/**
	 * The orderId argument is not used, and any exception is swallowed.
	 */
	public void addJob(Long orderId) {
		try {
			if(ePOSApplication.isAndroidEmulator()) return;
			Long ts = ePOSApplication.getCurrentOrder().ts = System.currentTimeMillis();
			jobs.put(ts);
			quitNow.set(true);
		}catch(Exception e) {
			
		}
	}
	
	

}
