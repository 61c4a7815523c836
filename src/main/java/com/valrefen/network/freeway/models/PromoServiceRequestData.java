package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Data required for a Promo Service request.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Root(name = "promoService", strict = false)
public class PromoServiceRequestData implements IServiceRequest {

    /**
     * This reads the required "run" attribute; a builder that never sets run leaves it false.
     */
    @Override
    public boolean shouldRun() {
        return run;
    }

    /**
     * If the service should run.
     */
    @Attribute(name = "run")
    private boolean run;

    /**
     * Decimal value of options.
     */
    @Element(name = "options", required = false)
    private Integer options;

    /**
     * Promo Action.
     */
    @Element(name = "action", required = false)
    private PromoServiceAction action;

    /**
     * Scenario Code.
     */
    @Element(name = "scenarioCode", required = false)
    private String scenarioCode;

    /**
     * Force Code.
     */
    @Element(name = "forceCode", required = false)
    private String forceCode;

    /**
     * Force Message.
     */
    @Element(name = "forceMessage", required = false)
    private String forceMessage;

    /**
     * Returns the decimal value of options.
     * @return the decimal value of options.
     */
    public Integer options() {
        // options is the Integer form of the options element and is null when that element is
        // absent.
        return options;
    }

    /**
     * Returns the action.
     * @return the action.
     */
    public PromoServiceAction action() {
        // action stays null when the element is absent; a present element with unknown text is
        // read as BLANK instead.
        return action;
    }

    /**
     * Returns the scenarioCode.
     * @return the scenarioCode.
     */
    public String scenarioCode() {
        return scenarioCode;
    }

    /**
     * Returns the force code.
     * @return the force code.
     */
    public String forceCode() {
        return forceCode;
    }

    /**
     * Returns the force message.
     * @return the force message.
     */
    public String forceMessage() {
        return forceMessage;
    }
}
