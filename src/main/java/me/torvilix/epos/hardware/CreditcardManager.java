/*
 * Routes card payments and end-of-day terminal commands to a payment-terminal service chosen by
 * currency and configured vendor. The constructor loads card medias (ServiceType above zero) with
 * matching display labels that end in Cancel. getCS picks or lazily creates the service, caches it
 * in currentCS and attaches a media. post sends the command mapped from eodFunctionID, while
 * buildChooseCardDialog lets the user pick which card's service gets it. postSales records
 * current_media, which postVoid, postRefund and updatePAL then reuse, so a sale must come first
 * for them to reach the same terminal.
 */
package me.torvilix.epos.hardware;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.adyen.CreditCardService4Adyen;
import me.torvilix.epos.hardware.axept.CreditCardService4Axept;
import me.torvilix.epos.hardware.axept.CreditCardService4Crypto;
import me.torvilix.epos.hardware.clover.CreditCardService4Clover;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.valrefen.CreditcardService4ValreFen;
import me.torvilix.epos.hardware.igspain.CreditCardService4IGSP;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.ingenico.CreditCardServiceIP;
import me.torvilix.epos.hardware.ingenico.CreditCardServiceSerial;
import me.torvilix.epos.hardware.newcastles.CreditCardService4NewCastles;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.pax.CreditCardService4PAX;
import me.torvilix.epos.hardware.pccw.CreditCardService4PCCW;
import me.torvilix.epos.ui.SizeLabel;

public class CreditcardManager {

	/**
	 * Filled lazily by getCM; the constructor is public as well, so other instances can exist.
	 */
	public static CreditcardManager instance;
	/**
	 * Serial terminal service for a media on port "4" or with TotalsMediaID 26; hasHoldOrder and
	 * updateMessage look only at this and cs2.
	 */
	public ICreditCardService cs1;
	/**
	 * Serial terminal service for every other media in the fallback branch of getCS.
	 */
	public ICreditCardService cs2;
	
	public ICreditCardService japCS;

	/**
	 * Service last chosen by getCS; vendor branches keep it until resetCurrentCS nulls it, so the
	 * first vendor service created stays in use.
	 */
	public ICreditCardService currentCS;

	

	/**
	 * Medias with ServiceType above zero; index i here lines up with index i in names.
	 */
	private final List<Media> cards = new ArrayList<>();

	/**
	 * Display labels for the chooser dialog, one per card plus a trailing Cancel, so this list is
	 * one longer than cards.
	 */
	private final List<Spanned> names = new ArrayList<>();

	private Media current_media;

	/**
	 * Set by post and read by getFunction, including when the chooser dialog sends a command
	 * later.
	 */
	public long eodFunctionID = 0;

	
	
	/**
	 * Last loaded media whose CardSchemeLink is set and not "0", whether or not it counts as a
	 * card; post prefers it when several cards exist.
	 */
	private Media default_media = null;

	/**
	 * Never reassigned, so the newer Ingenico IP and serial services are always the ones built.
	 */
	private boolean NEW_INGENICO = true;

	public static CreditcardManager getCM() {
		if (instance == null) {
			instance = new CreditcardManager();
		}
		return instance;
	}

	public Media getCurrentMedia() {
		return current_media;
	}

	public CreditcardManager() {
			loadAllCardMedias();
	}

	/**
	 * Rebuilds cards and names from the cached ePOSApplication.cards, and rereads every Media row
	 * from the database if none qualify. Any exception is printed and leaves whatever the lists
	 * held at that point.
	 */
	public void loadAllCardMedias() {
		try {
			cards.clear();
			names.clear();
			
			
			
			List<Media> ml = ePOSApplication.cards;

			for (int i = 0; i < ml.size(); i++) {
				Media m = ml.get(i);
				if(m.CardSchemeLink!=null && !m.CardSchemeLink.equalsIgnoreCase("0")) {
					// Each match overwrites the previous one, so with several matches the last one
					// wins.
					default_media = m;
				}
				
				if (m.ServiceType > 0) {
					cards.add(m);
					names.add(getBiggerHtml(m.Name));
				}
			}	
			names.add(getBiggerHtml("Cancel"));
			// fall back to all medias from the database when no card media is cached
			if(cards.size()==0) {
				// Drops the lone Cancel added above; cards is still empty here, so the indexes
				// line up again after the loop. If the query returns null, names stays empty.
				names.clear();
				List<Media> tmpl = DAO.getInstance().getDao(Media.class).queryForAll();
				if (tmpl != null) {
							
							
							for (int i = 0; i < tmpl.size(); i++) {
								Media m = tmpl.get(i);
								
								if(m.CardSchemeLink!=null && !m.CardSchemeLink.equalsIgnoreCase("0")) {
									default_media = m;
								}
								
								if (m.ServiceType > 0) {
									cards.add(m);
									names.add(getBiggerHtml(m.Name));
								}
							}
							
							names.add(getBiggerHtml("Cancel"));
						}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the text in size tags that the SizeLabel tag handler, given 130, renders as larger
	 * dialog items.
	 */
	private Spanned getBiggerHtml(String str) {
		return Html.fromHtml("<size>" + str + "<size>", null,
				new SizeLabel(130));
	}

	/**
	 * With one card, that card's service runs the command. With several, an existing currentCS is
	 * reused; otherwise the default media's (or the first card's) service is built and its media
	 * then cleared, so the next getCS call can attach another. NCS setups always use the first
	 * card, and outside NCS zero cards means nothing is sent.
	 */
	public void post(long functionID, Activity _context) {
		eodFunctionID = functionID;
		if(NCSUtils.isNCS())  {
			getCS(cards.get(0)).postXZ(getFunction().second,_context);
		}else {
			if (cards.size() > 1) {
				if(currentCS!=null) {
					getCS(null).postXZ(getFunction().second,_context);
				}else {
					if(default_media!=null) {
						getCS(default_media).postXZ(getFunction().second,_context);	
					}else {
						getCS(cards.get(0)).postXZ(getFunction().second,_context);	
					}
					currentCS.setMedia(null);
				}
			} else if (cards.size() == 1) {
				getCS(cards.get(0)).postXZ(getFunction().second,_context);
			}
		}
	}

	/**
	 * Uses the first loaded card's service.
	 */
	public void forceCheck() {
		getCS(cards.get(0)).forceCheck();
	}

	/**
	 * Non-dismissing, non-cancelable list; choosing a card sends the current function's command to
	 * that card's service. Example: eodFunctionID 2042 gives the title "X For Card Machine" and
	 * sends "XBAL".
	 */
	public void buildChooseCardDialog(final Activity _context) {
		new MaterialDialog.Builder(_context).title(getFunction().first + " For Card Machine")
				.theme(Theme.LIGHT).autoDismiss(false)
				.items(names)
				.itemsCallback(new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog,
							View itemView, int position, CharSequence text) {
						dialog.dismiss();
						// the last item is "Cancel"
						if (position != names.size() - 1) {
							getCS(cards.get(position)).postXZ(getFunction().second,_context);
						}
					}
				}).cancelable(false).build().show();
	}

	// maps the current EOD function id to a dialog title and a terminal command
	private Pair<String, String> getFunction() {
		// Unknown ids fall through to an empty title and an empty command.
		if(eodFunctionID == 2044 ||eodFunctionID == 115 ) {
			return new Pair<>("REPRINT","LASTTICKET");
		}else if(eodFunctionID == 2408) {
			return new Pair<>("RECHECK","CHECKTICKET");
		}else if(eodFunctionID == 20204) {
			return new Pair<>("TX","TX");
		}else if(eodFunctionID == 2399) {
			return new Pair<>("ZEOD","EOD");
		}else if(eodFunctionID == 2042) {
			return new Pair<>("X","XBAL");
		}else if(eodFunctionID == 2043) {
			return new Pair<>("Z","ZBAL");
		}else if(eodFunctionID == 2409) {
			return new Pair<>("TO","TO");
		}
		return new Pair<>("","");
	}

	/**
	 * Checks only the two serial services, cs1 first and then cs2.
	 */
	public boolean hasHoldOrder(long orderID) {
		if(this.cs1!=null) {
			if(hasHoldOrder(cs1,orderID)) {
				return true;
			}
		}
		if(this.cs2!=null) {
			if(hasHoldOrder(cs2,orderID)) {
				return true;
			}
		}
		return false;
	}

	
	private boolean hasHoldOrder(ICreditCardService cs,long orderID) {
		if(cs == null || cs.getCurrentOrder() == null) return false;
		// The null check comes first because id is a boxed Long that is unboxed in the comparison.
		return cs.getCurrentOrder().id != null && cs.getCurrentOrder().id == orderID;
	}

	/**
	 * Only with parking enabled, this repaints each serial service's buttons from its last
	 * non-empty message and total.
	 */
	public void updateMessage() {
		if(ePOSApplication.ENABLE_PARK) {
			if(this.cs1!=null && this.cs1.getLastMsg()!=null && this.cs1.getLastMsg().length()>0) {
				this.cs1.updateBtns(cs1.getLastMsg(), cs1.getLastTotal());
			}
			if(this.cs2!=null && this.cs2.getLastMsg()!=null && this.cs2.getLastMsg().length()>0) {
				this.cs2.updateBtns(cs2.getLastMsg(), cs2.getLastTotal());
			}						
		}
	}

	/**
	 * Remembering the media lets later void, refund and PAL calls reach the same terminal.
	 */
	public void postSales(Media m, double payAmount, Activity act) {
		current_media = m;
		
		getCS(m).postSale(payAmount,act);
	}

	public void postVoid(OrderTender orderTender) {
		getCS(current_media).postVoid(orderTender);
		
	}

	public void postRefund(OrderTender orderTender) {
		getCS(current_media).postRefund(orderTender);
		
	}

	/**
	 * The cast only succeeds when the FCC vendor branch produced currentCS.
	 */
	public void updatePAL() {		
		((CreditcardService4ValreFen)getCS(current_media)).updatePAL();
	}
	
	public void disconnect( ) {		
		currentCS.disconnect();	
	}
	
	
	/**
	 * Asks every card's service for its state; in the serial branch each call switches currentCS,
	 * so it ends on the last card's service.
	 */
	public void postState() {		
		for(int i=0;i<cards.size();i++) {
			Media media = cards.get(i);	
			getCS(media).postState();
		}
		
	}
	
	
	public void setBGMode() {
		currentCS.setBGMode(true);
	}
	
	public void resetCurrentCS() {
		currentCS = null;
	}

	/**
	 * A JPY currency wins over any vendor; otherwise CARD_VENDOR picks a singleton that is created
	 * and initialised on first use. With no vendor match, the media's port or TotalsMediaID picks
	 * cs1 or cs2. With a null media, currentCS is left as it was and may be null.
	 */
	public ICreditCardService getCS(Media m) {
		if("JPY".equalsIgnoreCase(ePOSApplication.currency.getCode())){
			if(currentCS==null) {
				currentCS = new CreditCardService4JAP(ePOSApplication.context);
				currentCS.init(m);
			}
		}else if("IGIP".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {				
				if(this.NEW_INGENICO) {
					currentCS = CreditCardServiceIP.getInstance();
				}else {
					currentCS = CreditCardService4IP.getInstance();
				}
				
				currentCS.init(m);
			}
		}else if("IGSP".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				currentCS = CreditCardService4IGSP.getInstance();
				currentCS.init(m);
			}
		}else if("ADYEN".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				currentCS = CreditCardService4Adyen.getInstance();
				currentCS.init(m);
			}
		}else if("AXEPT".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				currentCS = CreditCardService4Axept.getInstance();
				currentCS.init(m);
			}
		}else if("TPV".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				currentCS = CreditCardService4TPV.getInstance();
				currentCS.init(m);
			}
		}else if("PAX".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) { 
				currentCS = CreditCardService4PAX.getInstance();
				currentCS.init(m);
			

			}
		}else if("FCC".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				try {
					// A creation failure is only logged, which leaves currentCS null for the
					// caller.
					currentCS = CreditcardService4ValreFen.Companion.getMyInstance();
					currentCS.init(m);	
				}catch(Exception e) {
					Log.e("CARD", "FCC FAILED "+e.getMessage());
				}				
			}else {
				// Unlike the other vendors, FCC swaps each new media onto an existing service.
				if(m!=null) currentCS.setMedia(m);
			}
		}else if("PCCW".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				try {
				
				currentCS = CreditCardService4PCCW.getInstance();
				currentCS.init(m);
				}catch(Exception e) {
					Log.e("CARD", "error "+e);
				}
			}
		}else if("CRYPTO".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				try {
				
				currentCS = CreditCardService4Crypto.getInstance();			
				currentCS.init(m);
				}catch(Exception e) {
					Log.e("CARD", "error "+e);
				}
			}
		}else if("NCS".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				try {
				
				currentCS = CreditCardService4NewCastles.getInstance();	
				// This service gets only setMedia here, not init.
				currentCS.setMedia(m);
				}catch(Exception e) {
					
				}
			}
		}else if("CLOVER".equalsIgnoreCase(ePOSApplication.CARD_VENDOR) ){
			if(currentCS==null) {
				

				if(ePOSApplication.CLOVER_FLEX) {
					
					currentCS = CreditCardService4CloverNative.getInstance();
				}else {
					currentCS = CreditCardService4Clover.getInstance();
				}
				currentCS.init(m);
			}
		}else if(m!=null) {
			// The two serial services are kept apart, and on each call currentCS is pointed at
			// whichever one this media needs.
			if("4".equalsIgnoreCase(m.getPort()) || m.TotalsMediaID == 26){
				if(cs1==null) {
					cs1 = new CreditCardServiceSerial();
					cs1.init(m);
				}
				currentCS = cs1;
			}else {
				if(cs2==null) {
					if(this.NEW_INGENICO) {
						cs2 = new CreditCardServiceSerial();
					}else {
						cs2 = new CreditCardService4SerialNew(ePOSApplication.context);
					}
					
					cs2.init(m);
				}
				currentCS = cs2;
			}						
		}
		
		resetMedia(m);
		return currentCS;
	}

	/**
	 * Attaches m only when the service has no media yet, so a media set earlier is kept; a null m
	 * never clears it.
	 */
	private void resetMedia(Media m) {
		if(currentCS!=null && currentCS.getMedia()==null) {
			if(m!=null)
				currentCS.setMedia(m);
		}
	}

	
}
