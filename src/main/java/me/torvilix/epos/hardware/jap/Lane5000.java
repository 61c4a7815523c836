/*
 * Drives a card terminal over a serial line. A worker loop takes job strings from an input queue,
 * opens /dev/ttyS3 at 115200 baud and writes the command bytes for that job. It then reads and
 * parses response frames until the card service's proceed flag is cleared. Parsed tagged results
 * become status strings on the output queue, fields on the shared card service, receipt print jobs
 * for the hardware manager, and alerts. readFully polls the stream and reports a countdown to the
 * card service. The card service's atomic flags and string fields are the state shared with the
 * rest of the app, and the loop resets them at the start of each job.
 */
package me.torvilix.epos.hardware.jap;

import android.util.Log;

import android_serialport_api.SerialPort;

import com.ingenicojp.pos.EventType;
import com.ingenicojp.pos.ResultCode;
import com.ingenicojp.pos.Tag;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.PiDisplayManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditCardService4JAP;
import me.torvilix.epos.hardware.HtmlPrint;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.handler.ReceiptParser;
import me.torvilix.epos.hardware.ingenico.handler.ReceiptParser4Lane5000;

public class Lane5000 {

	private static Lane5000 instance;
	CreditCardService4JAP cardService;
	/**
	 * Counts 100 ms polls in readFully, so 1800 polls give about 180 seconds; the countdown it
	 * reports is (timeoutCount - n) / 10, which is 180 at n = 0 and 179 at n = 10, so it is in
	 * seconds.
	 */
	private int timeoutCount = 1800;

	public Lane5000(CreditCardService4JAP cardService){
		this.cardService = cardService;
	}

	/**
	 * Only the card service passed on the first call is kept; later arguments are ignored.
	 */
	public static Lane5000 getInstance(CreditCardService4JAP cardService) {
		if (instance == null) {
			instance = new Lane5000(cardService);
		}
		return instance;
	}

	String port = "";

	/**
	 * Blocks indefinitely and handles one job per pass, so it is meant to own its thread.
	 * isCardWorking is false while the loop waits on the queue and true while a job runs.
	 */
	public void laneComm(final BlockingQueue<String> queue, final BlockingQueue<String> outQueue) {
		SerialPort mSerialPort = null;

		try {
			while (true)
				try {
					cardService.isCardWorking.set(false);
					String job = queue.take();
					cardService.isCardWorking.set(true);
					cardService.globalCardProcceed.set(true);
					port = "/dev/ttyS3";
					Log.e("JAPCARD", "got job " + job + " port " + port);
					// A new port is opened for each job and closed in the finally block below.
					mSerialPort = new SerialPort(new File(port), 115200, 0);
					OutputStream outputStream = mSerialPort.getOutputStream();
					InputStream inputStream = mSerialPort.getInputStream();

					// Cleared so that codes and names left from the previous job cannot satisfy
					// this job's success checks.
					cardService.slipNumber = cardService.authCode = cardService.cardCompany = cardService.resultCode =
							cardService.extResultCode = cardService.requireSignature = "";
					if ("CANCEL".equalsIgnoreCase(job))
						outputStream.write(CmdUtils.getCancel());
					else if (job.startsWith("LASTTICKET")) {
						outputStream.write(CmdUtils.getTicket());
					} else if ("XBAL".equalsIgnoreCase(job) || "ZBAL".equalsIgnoreCase(job) || "EOD".equalsIgnoreCase(job) || "REPORT".equalsIgnoreCase(job)) {
						// Only ZBAL passes true; XBAL, EOD and REPORT all send the same command
						// with false.
						outputStream.write(CmdUtils.getXZ("ZBAL".equalsIgnoreCase(job)));
					} else {
						// Any other job is an amount, truncated toward zero: "12.9" sends 12 and
						// "-5" sends a refund of 5. A non-numeric job throws here, the catch below
						// logs it, and finally closes the port.
						int amt = (int) Float.parseFloat(job);
						boolean isRefund = false;
						if (amt < 0) {
							amt = amt * -1;
							isRefund = true;
						}
						byte[] ts;
						if (isRefund) {
							// Refunds reference the slip number stored on the card service before
							// the job was queued.
							ts = CmdUtils.getRefundByte(amt, cardService.refundSlipNumber + "");
						} else
							ts = CmdUtils.getSalesByte(amt);
						JapUtils.debugByte("send", ts);
						outputStream.write(ts);
					}

					// Ends only when the flag is cleared: by an error result, by an exception
					// below, or from outside this class.
					while (cardService.globalCardProcceed.get()) {
						// any failure while reading or handling a response ends the current job
						try {
							long start = System.currentTimeMillis();
							byte[] buffer = readFully(inputStream);
							long after = System.currentTimeMillis() - start;
							List<TagResult> tr = ResultParser.parse(buffer);
							for (int i = 0; i < tr.size(); i++) {

								TagResult r = tr.get(i);
								if (r.eventType == EventType.NOTIFICATION) {
									// a failing notification is skipped
									try {
										for (int x = 0; x < r.datas.size(); x++) {
											TagData d = r.datas.get(x);
											if (d.tag == Tag.NotificationType) {
												// Notification codes are mapped to enum names, with
												// underscores turned into spaces for display.
												String rr = ResultParser.getNotificationType(d.getInt()).name();
												if (rr != null)
													outQueue.put(rr.replaceAll("_", " "));
											}
										}
									} catch (Exception e) {
									}
								} else if (r.eventType == EventType.PRINT) {
									for (int x = 0; x < r.datas.size(); x++) {
										TagData d = r.datas.get(x);

										if (d.tag == Tag.RequireSignature) {
											try {
												int requireSignature = d.data[0];
												if (requireSignature == 1) {
													cardService.showAlerter("REQUIRE SIGNATURE");
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else if (d.tag == Tag.PrintData) {
											byte[] printData = d.data;
											// Drops the last two payload bytes and restores a
											// closing ">" if it is missing. XML text is parsed as
											// a card receipt, and anything else is printed as
											// HTML.
											byte[] textBytes = Arrays.copyOfRange(printData, 0, printData.length - 2);
											String data = new String(textBytes);
											if(!data.endsWith(">"))
												data += ">";
											if(data.startsWith("<?xml")) {
												CreditCardReceipt card = ReceiptParser4Lane5000.parse(data);
												HardwareManager.getHM(ePOSApplication.context).addJob(card);
											}else{
												HardwareManager.getHM(ePOSApplication.context).addJob(new HtmlPrint(data));
											}
										}
									}

								} else if (r.eventType == EventType.AUTHORIZE_REFUND) {
									for (int x = 0; x < r.datas.size(); x++) {
										TagData d = r.datas.get(x);
										Tag t = d.tag;
										// A refund with extended code 0 only sends CLOSE and keeps
										// reading. A non-zero code sends EXIT, stops the loop and
										// shows the code's name.
										if (t == Tag.ResultCodeExtended) {
											if (d.getInt() == 0) {
												outQueue.put("CLOSE");
											} else {
												String statusDescription = ResultParser.getResultCodeExtended(d.getInt()).name();
												outQueue.put("EXIT");
												cardService.globalCardProcceed.set(false);
												if (statusDescription != null)
													cardService.showAlerter(statusDescription);
											}

										} else if (t == Tag.ApprovalCode) {
											cardService.authCode = d.getString();
										} else if (t == Tag.SlipNumber) {
											cardService.slipNumber = d.getString();
										} else if (t == Tag.CardCompanyName) {
											cardService.cardCompany = d.getString();
											if(cardService.cardCompany!=null && cardService.cardCompany.length()<=2)
												cardService.cardCompany = "Card Payment";
											// Once the card company is known, the current order is
											// pushed to the customer display marked "VIP".
											Order order = ePOSApplication.getCurrentOrder();
											order.vipID = "VIP";
											PiDisplayManager.getInstance().addJob(order);
										}
									}
								} else if (r.eventType == EventType.AUTHORIZE_SALES) {
									for (int x = 0; x < r.datas.size(); x++) {
										TagData d = r.datas.get(x);
										Tag t = d.tag;
										// A sale needs both ResultCode and ResultCodeExtended.
										// Whichever of the two arrives second sees the other's
										// stored value and emits CLOSE then DONE, which works
										// because both fields were reset to "" at job start.
										if (t == Tag.ResultCode) {
											if (d.getInt() == ResultCode.RES_SUCCESS.getValue()) {
												cardService.resultCode = "" + d.getInt();
												if ("0".equalsIgnoreCase(cardService.extResultCode)) {
													outQueue.put("CLOSE");
													outQueue.put("DONE");
												}
											} else {
												outQueue.put("EXIT");
												cardService.globalCardProcceed.set(false);
												cardService.showAlerter("CANCEL");
											}
										} else if (t == Tag.ResultCodeExtended) {
											if (d.getInt() == 0) {
												cardService.extResultCode = "0";
												if ("0".equalsIgnoreCase(cardService.resultCode)) {
													outQueue.put("CLOSE");
													outQueue.put("DONE");
												}
											} else {
												String statusDescription = ResultParser.getResultCodeExtended(d.getInt()).name();
												outQueue.put("EXIT");
												cardService.globalCardProcceed.set(false);
												cardService.showAlerter(statusDescription);
											}
										} else if (t == Tag.ApprovalCode) {
											cardService.authCode = d.getString();
										} else if (t == Tag.SlipNumber) {
											cardService.slipNumber = d.getString();
										} else if (t == Tag.CardCompanyName) {
											cardService.cardCompany = d.getString();
											// Names of two characters or fewer are replaced with a
											// generic label.
											if(cardService.cardCompany.length()<=2)
												cardService.cardCompany = "Card Payment";
											try {
												String cardCompany = cardService.cardCompany;
												// For Mastercard, a fresh order marked "MASTER" is
												// sent to the display, not the current order.
												if (cardCompany != null && cardCompany.toUpperCase().contains("MASTER")) {
													Order order = new Order();
													order.vipID = "MASTER";
													PiDisplayManager.getInstance().addJob(order);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								} else if (r.eventType == EventType.REPRINT_TRANSACTION) {
									for (int x = 0; x < r.datas.size(); x++) {
										// Reprint results are only logged.
										r.datas.get(x).debug();
									}
								} else if (r.eventType == EventType.GET_REPORT) {
									for (int x = 0; x < r.datas.size(); x++) {
										TagData d = r.datas.get(x);
										if (d.tag == Tag.PrintData) {
											String data = d.getString();
											// Report data goes through the generic ReceiptParser,
											// not the Lane5000 variant used for print events.
											CreditCardReceipt card = ReceiptParser.parse(data);
											HardwareManager.getHM(ePOSApplication.context).addJob(card);
										}
										d.debug();
									}
								}
							}
						} catch (Exception e) {
							Thread.currentThread().getStackTrace()[2].getMethodName();
							// Any read or parse failure ends this job's read loop; control then
							// reaches finally, which closes the port.
							cardService.globalCardProcceed.set(false);
						}

					}
				} catch (Exception err) {
					Log.e("JAPCARD", "middle " + err.getStackTrace()[0].getMethodName() + " " + err.getMessage());
				} finally {
					Log.e("JAPCARD", "finally I need close it");
					// Runs whether the job finished or failed, so the next job always opens the
					// port fresh.
					cardService.isCardWorking.set(false);
					if (mSerialPort != null)
						try {
							mSerialPort.close();
						} catch (Exception e) {
							Log.e("TESTCARD", "close port " + e.getMessage());
						}
				}
		} catch (Exception e) {
			Log.e("JAPCARD", "the old side loop " + e.getMessage());
		}
	}


	/**
	 * Accepts a frame only if it starts with 0x01 and the two-byte field at offsets 7–8 equals the
	 * PRINT event value. On a match it hands the frame to processTicket; otherwise it puts FAILED
	 * on the given queue. A buffer shorter than 9 bytes throws.
	 */
	private boolean handlePrintResponse(byte[] buffer, BlockingQueue<String> queue) {
		JapUtils.debugByte("print", buffer);
		if(buffer[0]!=0x01){
			try {
				queue.put("FAILED");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		int len = JapUtils.byteToInt(Arrays.copyOfRange(buffer, 7, 9));
		if(len== EventType.PRINT.getValue()){
			processTicket(buffer);
			return true;
		}else {
			try {
				queue.put("FAILED");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}

	}

	private void processTicket(byte[] frame) {
		try {
			// The receipt text is taken from offset 17 up to two bytes before the end; parse or
			// print failures are swallowed.
			byte[] textBytes = Arrays.copyOfRange(frame, 17, frame.length-2);
			String data = new String(textBytes);
			CreditCardReceipt card = ReceiptParser4Lane5000.parse(data);
			HardwareManager.getHM(ePOSApplication.context).addJob(card);
		} catch (Exception e) {

		}
	}


	/**
	 * Works in two phases: it waits for the first byte, then drains what follows.
	 */
	public byte[] readFully(InputStream inputStream)
			throws Exception
	{
		byte[] rs = new byte[0];
		long start = System.currentTimeMillis();
		try {
			int n = 0;
			// Every 10 polls (one second) it updates the countdown. When the timeout is reached it
			// puts NOCOMM on the card service's queue and throws, but the catch below swallows
			// that, so the caller gets an empty array rather than an exception.
			while (inputStream.available() == 0) {
				Thread.sleep(100);
				if(n%10==0)
					cardService.updateTimeout((timeoutCount - n)/10);
				n++;
				if(n >= timeoutCount) {
					cardService.outQueues.put("NOCOMM");
					throw new Exception();
				}
				// If the job is stopped, it reports NOCOMM and falls through to drain whatever is
				// available, possibly nothing.
				if(!cardService.globalCardProcceed.get()){
					cardService.outQueues.put("NOCOMM");
					break;
				}
			}
			start = System.currentTimeMillis();
			// Three drain rounds, each followed by a 100 ms pause, so bytes that arrive within
			// those pauses join one buffer. Bytes arriving later are left for the next call.
			for(int i = 0; i < 3; i++) {
				while (true) {
					int len = inputStream.available();
					if (len == 0) {
						break;
					}
					byte[] determinedArray = new byte[len];
					inputStream.read(determinedArray);
					rs = JapUtils.byteMerger(rs, determinedArray);
					Thread.sleep(2);
				}
				Thread.sleep(100);
			}
			start = System.currentTimeMillis();
			return rs;
		} catch (Exception e) {

		}
		return rs;
	}

}
