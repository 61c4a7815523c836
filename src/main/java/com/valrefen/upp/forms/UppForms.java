/*
 * Lists the forms as constants, each paired with a FormButtonType, and derives each form's file
 * name and host path from the constant's name. The button type is the kind of value
 * UppFormsResponseHelper.parseResponse takes to choose how to read a FORM_ENTRY reply: STANDARD,
 * RADIO and CHECKBOX each get their own parser, while NONE ends in a failed response.
 */
package com.valrefen.upp.forms;

import com.valrefen.poilib.FormButtonType;

public enum UppForms {
    AD1(FormButtonType.NONE),
    AD2(FormButtonType.NONE),
    AD3(FormButtonType.NONE),
    AD4(FormButtonType.NONE),
    AD5(FormButtonType.NONE),
    AD6(FormButtonType.NONE),
    AD7(FormButtonType.NONE),
    AD8(FormButtonType.NONE),
    AD9(FormButtonType.NONE),
    AD10(FormButtonType.NONE),
    AD11(FormButtonType.NONE),
    AD12(FormButtonType.NONE),
    AD13(FormButtonType.NONE),
    ALPHA(FormButtonType.NONE),
    ALPHALND(FormButtonType.NONE),
    ALPHANEW(FormButtonType.NONE),
    AMTV(FormButtonType.NONE),
    APPDAPP(FormButtonType.NONE),
    BOOT(FormButtonType.NONE),
    BTMSG(FormButtonType.NONE),
    BTMSGCAN(FormButtonType.NONE),
    BTOPTIONS(FormButtonType.NONE),
    BTPAIRPIN(FormButtonType.NONE),
    /**
     * Forms marked STANDARD have their reply read as a single pressed-button byte by the standard
     * parser.
     */
    CASHB(FormButtonType.STANDARD),
    CASHBA(FormButtonType.STANDARD),
    CASHBO(FormButtonType.STANDARD),
    CASHBV(FormButtonType.STANDARD),
    CCOD(FormButtonType.NONE),
    CELSWIPE(FormButtonType.STANDARD),
    CESWIPE(FormButtonType.NONE),
    /**
     * CHECKBOX is the only constant here whose reply is read by the checkbox parser.
     */
    CHECKBOX(FormButtonType.CHECKBOX),
    CLESS(FormButtonType.STANDARD),
    CLSWIPE(FormButtonType.STANDARD),
    COD(FormButtonType.NONE),
    CPLSWIPE(FormButtonType.STANDARD),
    CPSWIPE(FormButtonType.NONE),
    CSWIPE(FormButtonType.NONE),
    EACCOUNT(FormButtonType.NONE),
    ECONFIRM(FormButtonType.NONE),
    ELANG(FormButtonType.NONE),
    ELSWIPE(FormButtonType.STANDARD),
    EMV_TEST(FormButtonType.STANDARD),
    ESWIPE(FormButtonType.NONE),
    INPUT(FormButtonType.NONE),
    LANG(FormButtonType.NONE),
    LISTBOX(FormButtonType.STANDARD),
    LNDISP(FormButtonType.NONE),
    LSWIPE(FormButtonType.STANDARD),
    MENU(FormButtonType.STANDARD),
    MENUCMD(FormButtonType.STANDARD),
    MGRPWD(FormButtonType.NONE),
    MSG(FormButtonType.NONE),
    MSGTHICK(FormButtonType.NONE),
    OFFLINE(FormButtonType.NONE),
    OFFLINEVID(FormButtonType.NONE),
    PAY1(FormButtonType.NONE),
    PIN(FormButtonType.NONE),
    PLSWIPE(FormButtonType.STANDARD),
    PPERLIST(FormButtonType.NONE),
    PPERVIEW(FormButtonType.NONE),
    PPOFFLINE(FormButtonType.NONE),
    PPWAIT(FormButtonType.NONE),
    PRESIGN(FormButtonType.STANDARD),
    PSWIPE(FormButtonType.NONE),
    /**
     * RADIO is the only constant here whose reply is read by the radio parser.
     */
    RADIO(FormButtonType.RADIO),
    SIGN(FormButtonType.STANDARD),
    SIGNLND(FormButtonType.STANDARD),
    SMCINSERT(FormButtonType.STANDARD),
    SMCMSG(FormButtonType.NONE),
    SMCUPDATE(FormButtonType.STANDARD),
    SURSWIPE(FormButtonType.NONE),
    SWIPE(FormButtonType.NONE),
    TC(FormButtonType.STANDARD),
    TCSIGN(FormButtonType.STANDARD),
    VIDEO(FormButtonType.NONE);

    private final FormButtonType formButtonType;

    UppForms(FormButtonType formButtonType) {
        this.formButtonType = formButtonType;
    }

    /**
     * Built from name(), so renaming a constant changes the file it points to; for example,
     * MSGTHICK gives "MSGTHICK.K3Z", the same literal FormsRequestHelper passes for its message
     * prompts.
     */
    public String getFileName() {
        return name() + ".K3Z";
    }

    /**
     * Uses the same "/HOST/" prefix that FormsRequestHelper.createViewFormFileRequest adds; for
     * example, SIGN gives "/HOST/SIGN.K3Z".
     */
    public String getFullPath() {
        return "/HOST/" + getFileName();
    }

    public FormButtonType getFormButtonType() {
        return formButtonType;
    }
}
