/*
 * Merchant entry tagged VasType.GOOGLE that holds location, terminal, merchant, language, category
 * and filter strings. The single factory passes each argument straight to the private constructor
 * with no defaults, validation or null checks, so callers must supply every value. Unlike the
 * APPLE variant, the filter here is chosen by the caller. Each getter returns its stored string
 * unchanged.
 */
package com.valrefen.poilib.vas;

@SuppressWarnings("unused")
public class GoogleVasMerchant extends VasMerchant {

    private final String location;
    private final String terminal;
    private final String merchant;
    private final String language;
    private final String category;
    private final String filter;

    public static GoogleVasMerchant create(String id, String location, String terminal, String merchant,
                                           String language, String category, String filter) {
        return new GoogleVasMerchant(id, location, terminal, merchant, language, category, filter);
    }

    private GoogleVasMerchant(String id, String location, String terminal, String merchant,
                              String language, String category, String filter) {
        super(id, VasType.GOOGLE);

        this.location = location;
        this.terminal = terminal;
        this.merchant = merchant;
        this.language = language;
        this.category = category;
        this.filter = filter;
    }

    public String getLocation() {
        return location;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getLanguage() {
        return language;
    }

    public String getCategory() {
        return category;
    }

    public String getFilter() {
        return filter;
    }
}
