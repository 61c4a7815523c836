/*
 * Builds a static lookup table of currency instances when the class loads, then finds a Currency
 * either by its text code or by its numeric code. Each instance is created once and shared by
 * every caller that looks it up, so changing its public fields affects all users.
 */
package me.torvilix.epos.currency;

import java.util.HashMap;

public class CurrencyUtils {
	/**
	 * Keyed by each instance's code field. A later put with the same code replaces the earlier
	 * entry.
	 */
	public static HashMap<String, Currency> currencyHashMap = new HashMap<>();
	static {
		GBP gbp = new GBP();
		currencyHashMap.put(gbp.code, gbp);
		EUR eur = new EUR();
		currencyHashMap.put(eur.code, eur);
		USD usd = new USD();
		currencyHashMap.put(usd.code, usd);
		RON ron = new RON();
		currencyHashMap.put(ron.code, ron);
		SGD sgd = new SGD();
		currencyHashMap.put(sgd.code, sgd);
		RUB rub = new RUB();
		currencyHashMap.put(rub.code, rub);
		HKD hkd = new HKD();
		currencyHashMap.put(hkd.code, hkd);
		HKD1 hkd1 = new HKD1();
		currencyHashMap.put(hkd1.code, hkd1);
		HKD0 hkd0 = new HKD0();
		currencyHashMap.put(hkd0.code, hkd0);

		STANDARD standard = new STANDARD();
		currencyHashMap.put(standard.code, standard);
		HUF huf = new HUF();
		currencyHashMap.put(huf.code, huf);
		AED aed = new AED();
		currencyHashMap.put(aed.code, aed);
		CAD cad = new CAD();
		currencyHashMap.put(cad.code, cad);
		JPY jpy = new JPY();
		currencyHashMap.put(jpy.code, jpy);
		CHF chf = new CHF();
		currencyHashMap.put(chf.code, chf);
		MXN mxn = new MXN();
		currencyHashMap.put(mxn.code, mxn);
		AUD aud = new AUD();
		currencyHashMap.put(aud.code, aud);
		NZD nzd = new NZD();
		currencyHashMap.put(nzd.code, nzd);
	}

	public static Currency getCurrencyFromISO(String iso) {
		for(Currency c : currencyHashMap.values()) {
			// Matches the numeric code exactly or with one extra leading zero, so 0826 finds 826,
			// but 36 does not find 036. A null iso throws on the first candidate that fails the
			// first test. HKD, HKD0 and HKD1 all share 344, so HashMap iteration order decides
			// which one comes back.
			if(c.getISO().equalsIgnoreCase(iso) || iso.equalsIgnoreCase("0"+c.getISO())) {
				return c;
			}
		}
		return new UNKNOWN();
	}

	public static Currency getCurrency(String code) {
		// Case-sensitive exact lookup that returns null for any code not registered above.
		return currencyHashMap.get(code);
	}

}
