/*
 * Lists the named config settings, each as a fixed block and index, along with the numeric codes
 * of their blocks. ConfigRequestHelper groups these constants by blockID and sorts each group by
 * index. InputConfigId.get returns the matching constant for a block and index pair, or builds a
 * new InputConfigId when none is listed. getKey renders the pair as a decimal block, an underscore
 * and a decimal index, the form InputConfigId.get(String) parses back. Because of that sorting,
 * declaration order inside a block group has no effect on lookups.
 */
package com.valrefen.upp.config;

/**
 * Represents a known configurable ID with a specific block & index.
 */
public enum KnownConfigId implements ConfigId {
    /////////
    // CASHBACK block
    /////////
    MAX_CASHBACK                (BlockId.CASHBACK,      1),
    /**
     * Soft keys take indices 4 to 7; CASHBACK indices 2, 3 and 8 have no constant, so
     * InputConfigId.get(2, 3) builds a new InputConfigId instead of returning one of these.
     */
    CASHBACK_SOFT_KEY_1         (BlockId.CASHBACK,      4),
    CASHBACK_SOFT_KEY_2         (BlockId.CASHBACK,      5),
    CASHBACK_SOFT_KEY_3         (BlockId.CASHBACK,      6),
    CASHBACK_SOFT_KEY_4         (BlockId.CASHBACK,      7),
    INCREMENT_VALUE             (BlockId.CASHBACK,      9),
    /**
     * The key of this entry is 2_13, since CASHBACK's block value is 0x02.
     */
    HIDE_CENTS                  (BlockId.CASHBACK,     13),

    /////////
    // MSR block
    /////////
    ASSUMED_PAYMENT_TRACK       (BlockId.MSR,           4),
    ENABLE_MSR_BEEP             (BlockId.MSR,           9),
    /**
     * ENABLE_MSR_LIGHTS is 3_17; adding an index above the block's other entries needs no other
     * change, as ConfigRequestHelper sorts each block's list itself.
     */
    ENABLE_MSR_LIGHTS           (BlockId.MSR,          17),
    /////////
    // PIN block
    /////////
    PIN_TOTAL_ENTRY_TIMEOUT     (BlockId.PIN,           1),
    /**
     * PIN is block 0x06, so these keys run 6_2, 6_3 and on; indices 5, 6, 9 and 10 are absent from
     * the listed PIN entries.
     */
    PIN_FIRST_KEY_ENTRY_TIMEOUT (BlockId.PIN,           2),
    PIN_INTER_KEY_ENTRY_TIMEOUT (BlockId.PIN,           3),
    PIN_ALLOW_ZERO_LENGTH_PIN   (BlockId.PIN,           4),
    PIN_ENCRYPTION_METHOD       (BlockId.PIN,           7),
    PIN_ENCRYPTION_KEY_INDEX    (BlockId.PIN,           8),
    PIN_MIN_LENGTH              (BlockId.PIN,          11),
    PIN_MAX_LENGTH              (BlockId.PIN,          12),
    /////////
    // MAIN_FLOW block
    /////////
    INPUT_RESULT_TIMEOUT        (BlockId.MAIN_FLOW,     1),
    /**
     * Keys in this group run from 7_1 to 7_64, with the block value printed in decimal by getKey.
     */
    DEFAULT_LANGUAGE            (BlockId.MAIN_FLOW,     2),
    LANGUAGE_COUNT              (BlockId.MAIN_FLOW,     3),
    CLEAR_LINE_ITEMS_ON_RESET   (BlockId.MAIN_FLOW,     7),
    BEEP_VOLUME                 (BlockId.MAIN_FLOW,    14),
    ON_DEMAND_MODE              (BlockId.MAIN_FLOW,    15),
    CLESS_APPROVAL_DECLINE_MESSAGE(BlockId.MAIN_FLOW,  22),
    AFTER_APPROVAL_DECLINE_DISPLAY (BlockId.MAIN_FLOW, 23),
    MANUAL_ENTRY_MIN_CARD_DIGITS(BlockId.MAIN_FLOW,    26),
    MANUAL_ENTRY_MAX_CARD_DIGITS(BlockId.MAIN_FLOW,    27),
    CANCEL_FOR_ON_DEMAND(BlockId.MAIN_FLOW,            28),
    DISPLAY_ENTER_CARD                             (BlockId.MAIN_FLOW,            29),
    TERMINAL_COUNTRY                               (BlockId.MAIN_FLOW,            44),
    AUTO_REBOOT                                    (BlockId.MAIN_FLOW,            45),
    DAILY_REBOOT_TIME                              (BlockId.MAIN_FLOW,            46),
    /**
     * The highest index of any constant here: MAIN_FLOW block 0x07 gives the key 7_64.
     */
    UTF8_ENCODING_ENABLED                          (BlockId.MAIN_FLOW,            64),
    /////////
    // CLESS block    Contactless information
    /////////
    CONTACTLESS_MODE                               (BlockId.CLESS,                 1),
    BEEP_ON_CONTACTLESS_READS                      (BlockId.CLESS,                 3),
    CLESS_BAD_READ_TIMEOUT                         (BlockId.CLESS,                 8),
    CLESS_READ_DELAY                               (BlockId.CLESS,                10),
    CLESS_DEF_SUSPEND_STEP_LIST                    (BlockId.CLESS,                12),
    /**
     * These four use CLESS indices 18 to 21, while the same-suffixed EMV entries below use 16 to
     * 19; since each constant carries its own block, CLESS_TRANS_TYPE_DEBIT_VOID_SALE is 8_18 and
     * TRANS_TYPE_DEBIT_VOID_SALE is 19_16.
     */
    CLESS_TRANS_TYPE_DEBIT_VOID_SALE               (BlockId.CLESS,                18),
    CLESS_TRANS_TYPE_DEBIT_VOID_REFUND             (BlockId.CLESS,                19),
    CLESS_TRANS_TYPE_CREDIT_VOID_SALE              (BlockId.CLESS,                20),
    CLESS_TRANS_TYPE_CREDIT_VOID_REFUND            (BlockId.CLESS,                21),

    /////////
    // EMV block
    /////////
    EMV_ENABLED                                    (BlockId.EMV,                   1),
    /**
     * EMV's block value 0x13 is 19 in decimal, so this entry's key is 19_2, and
     * ConfigReadResponseMessage matches it only when a reply's block field parses to 19.
     */
    AUTO_SELECT_LANG_FLAG                          (BlockId.EMV,                   2),
    AUTO_SELECT_APP1_FLAG                          (BlockId.EMV,                   3),
    ASYNC_TRX_STATUS_FLAG                          (BlockId.EMV,                   4),
    TEST_MODE_FLAG                                 (BlockId.EMV,                   5),
    INTERAC_ENABLED_FLAG                           (BlockId.EMV,                   7),
    DOMESTIC_VISA_DEBIT_APP_SELECTION_FLAG         (BlockId.EMV,                   8),
    ALLOW_CVM_MODIFICATION                         (BlockId.EMV,                   9),
    CONTACT_CONFIG_FILENAME                        (BlockId.EMV,                  10),
    CLESS_CONFIG_FILENAME                          (BlockId.EMV,                  11),
    TX_RESPONSE_MESSAGE                            (BlockId.EMV,                  12),
    AUTH_RESPONSE_TIMEOUT                          (BlockId.EMV,                  13),
    TRANS_TYPE_DEBIT_VOID_SALE                     (BlockId.EMV,                  16),
    TRANS_TYPE_DEBIT_VOID_REFUND                   (BlockId.EMV,                  17),
    TRANS_TYPE_CREDIT_VOID_SALE                    (BlockId.EMV,                  18),
    TRANS_TYPE_CREDIT_VOID_REFUND                  (BlockId.EMV,                  19),
    ENABLE_EXTERNAL_AID_SELECTION                  (BlockId.EMV,                  20),
    OPTIMIZED_QUICK_CHIP                           (BlockId.EMV,                  21),
    /////////
    // COMPATIBILITY block
    /////////
    STATUS_OFFLINE_RESPONSE                        (BlockId.COMPATIBILITY,         2),
    COMPRESS_LINE_DISPLAY                          (BlockId.COMPATIBILITY,         6),
    /**
     * Key 13_14, since block 0x0D is 13.
     */
    ADD_SOURCE_TO_CARD_READ_23_MSG                 (BlockId.COMPATIBILITY,         14),
    /////////
    // ADVERTISING block
    /////////
    OFFLINE_ADVERTISING                            (BlockId.ADVERTISING,           1),
    OFFLINE_VIDEO_DISPLAY                          (BlockId.ADVERTISING,           7),
    /**
     * ADVERTISING is 0x0A, so the keys in this group are 10_1, 10_7 and 10_8.
     */
    OFFLINE_VIDEO_FORM_NAME                        (BlockId.ADVERTISING,           8),
    /////////
    // CARDS block
    /////////
    CARD_1                                         (BlockId.CARDS,                 1),
    /**
     * CARD_n sits at index n of block 0x0B, so CARD_16 has key 11_16.
     */
    CARD_2                                         (BlockId.CARDS,                 2),
    CARD_3                                         (BlockId.CARDS,                 3),
    CARD_4                                         (BlockId.CARDS,                 4),
    CARD_5                                         (BlockId.CARDS,                 5),
    CARD_6                                         (BlockId.CARDS,                 6),
    CARD_7                                         (BlockId.CARDS,                 7),
    CARD_8                                         (BlockId.CARDS,                 8),
    CARD_9                                         (BlockId.CARDS,                 9),
    CARD_10                                        (BlockId.CARDS,                10),
    CARD_11                                        (BlockId.CARDS,                11),
    CARD_12                                        (BlockId.CARDS,                12),
    CARD_13                                        (BlockId.CARDS,                13),
    CARD_14                                        (BlockId.CARDS,                14),
    CARD_15                                        (BlockId.CARDS,                15),
    CARD_16                                        (BlockId.CARDS,                16),
    /////////
    // SECURITY block
    /////////
    ENCRYPTION_METHOD                              (BlockId.SECURITY,              1),
    KEY_INDEX                                      (BlockId.SECURITY,              2),
    CLEAR_LEADING                                  (BlockId.SECURITY,              3),
    CLEAR_TRAILING                                 (BlockId.SECURITY,              4),
    MASKING_CHAR                                   (BlockId.SECURITY,             12),
    MANUAL_PAN_EXP_DATE_CVV_MASKING                (BlockId.SECURITY,             39),
    /**
     * Declared after index 39 but sorted by ConfigRequestHelper, so in configMap the SECURITY list
     * runs 1, 2, 3, 4, 12, 31, 32, 34, 39, 44, 46.
     */
    SECURE_EMV_CONFIG                              (BlockId.SECURITY,             31),
    SIGNATURE_PUBLICK_KEY                          (BlockId.SECURITY,             32),
    SSL_PROTOCOL_VERSION_ID                        (BlockId.SECURITY,             34),
    /**
     * SECURITY's block value 0x5B is the largest, 91, giving the key 91_44; it still fits the
     * one-to-four-digit pattern of InputConfigId.get(String).
     */
    MANAGER_PASSWORD                               (BlockId.SECURITY,             44),
    DISCOVERY_ENABLED_FOR_NON_TLS_SERVER           (BlockId.SECURITY,             46),
    /////////
    // USER_VARIABLE block
    /////////
    VAR01_MAX_BAD_CARD_READS                       (BlockId.USER_VARIABLE,         1),
    VAR02_DISPLAY_ENTER_CARD_MODE                  (BlockId.USER_VARIABLE,         2),
    VAR03                                          (BlockId.USER_VARIABLE,         3),
    VAR04                                          (BlockId.USER_VARIABLE,         4),
    VAR05                                          (BlockId.USER_VARIABLE,         5),
    /**
     * VARnn sits at index nn of block 0x0E, so this entry is 14_6 and VAR25 is 14_25; constants
     * with and without a descriptive suffix are looked up the same way.
     */
    VAR06_EMV_DEBIT_AID_LIST                       (BlockId.USER_VARIABLE,         6),
    VAR07                                          (BlockId.USER_VARIABLE,         7),
    VAR08_INTERAC_HOST_SUPPORT_CLASS               (BlockId.USER_VARIABLE,         8),
    VAR09_AID_AUTO_SELECTION_LIST                  (BlockId.USER_VARIABLE,         9),
    VAR10                                          (BlockId.USER_VARIABLE,        10),
    VAR11                                          (BlockId.USER_VARIABLE,        11),
    VAR12                                          (BlockId.USER_VARIABLE,        12),
    VAR13_MULTI_SENSORY_CHIME_CONFIGS              (BlockId.USER_VARIABLE,        13),
    VAR14                                          (BlockId.USER_VARIABLE,        14),
    VAR15                                          (BlockId.USER_VARIABLE,        15),
    VAR16                                          (BlockId.USER_VARIABLE,        16),
    VAR17                                          (BlockId.USER_VARIABLE,        17),
    VAR18                                          (BlockId.USER_VARIABLE,        18),
    VAR19                                          (BlockId.USER_VARIABLE,        19),
    VAR20                                          (BlockId.USER_VARIABLE,        20),
    VAR21                                          (BlockId.USER_VARIABLE,        21),
    VAR22                                          (BlockId.USER_VARIABLE,        22),
    VAR23                                          (BlockId.USER_VARIABLE,        23),
    VAR24                                          (BlockId.USER_VARIABLE,        24),
    VAR25                                          (BlockId.USER_VARIABLE,        25),
    /////////
    // EMV_AID block, one entry per AID configuration
    /////////
    EMV_AID_1                                      (BlockId.EMV_AID,               1),
    /**
     * This group covers indices 1 to 32 of block 0x15 (21), one constant per index with no gaps, a
     * count equal to UPP_EMV_AID_COUNT.
     */
    EMV_AID_2                                      (BlockId.EMV_AID,               2),
    EMV_AID_3                                      (BlockId.EMV_AID,               3),
    EMV_AID_4                                      (BlockId.EMV_AID,               4),
    EMV_AID_5                                      (BlockId.EMV_AID,               5),
    EMV_AID_6                                      (BlockId.EMV_AID,               6),
    EMV_AID_7                                      (BlockId.EMV_AID,               7),
    EMV_AID_8                                      (BlockId.EMV_AID,               8),
    EMV_AID_9                                      (BlockId.EMV_AID,               9),
    EMV_AID_10                                     (BlockId.EMV_AID,              10),
    EMV_AID_11                                     (BlockId.EMV_AID,              11),
    EMV_AID_12                                     (BlockId.EMV_AID,              12),
    EMV_AID_13                                     (BlockId.EMV_AID,              13),
    EMV_AID_14                                     (BlockId.EMV_AID,              14),
    EMV_AID_15                                     (BlockId.EMV_AID,              15),
    EMV_AID_16                                     (BlockId.EMV_AID,              16),
    EMV_AID_17                                     (BlockId.EMV_AID,              17),
    EMV_AID_18                                     (BlockId.EMV_AID,              18),
    EMV_AID_19                                     (BlockId.EMV_AID,              19),
    EMV_AID_20                                     (BlockId.EMV_AID,              20),
    EMV_AID_w1                                     (BlockId.EMV_AID,              21),
    EMV_AID_22                                     (BlockId.EMV_AID,              22),
    EMV_AID_23                                     (BlockId.EMV_AID,              23),
    EMV_AID_24                                     (BlockId.EMV_AID,              24),
    EMV_AID_25                                     (BlockId.EMV_AID,              25),
    EMV_AID_26                                     (BlockId.EMV_AID,              26),
    EMV_AID_27                                     (BlockId.EMV_AID,              27),
    EMV_AID_28                                     (BlockId.EMV_AID,              28),
    EMV_AID_29                                     (BlockId.EMV_AID,              29),
    EMV_AID_30                                     (BlockId.EMV_AID,              30),
    EMV_AID_31                                     (BlockId.EMV_AID,              31),
    EMV_AID_32                                     (BlockId.EMV_AID,              32),
    /////////
    // BARCODE block
    /////////
    BARCODE_DEVICE_TYPE                            (BlockId.BARCODE,               1),
    SCAN_MODE                                      (BlockId.BARCODE,               3),
    IMAGE_MODE                                     (BlockId.BARCODE,               4),
    ILLUMINATION_MODE                              (BlockId.BARCODE,               5),
    LIGHTING_MODE                                  (BlockId.BARCODE,               6),
    /**
     * The semicolon ends the constant list; BARCODE is 0x0F, so this last entry is 15_8, and
     * indices 2 and 7 have no constant.
     */
    ENABLED_SYMBOLOGIES                            (BlockId.BARCODE,               8);

    public static final int RBA_EMV_AID_COUNT = 16;
    /**
     * Equals the number of EMV_AID constants declared above, at indices 1 through 32.
     */
    public static final int UPP_EMV_AID_COUNT = 32;

    /**
     * Package-private so that ConfigRequestHelper can group by blockID and InputConfigId.get can
     * compare index directly; block copies blockID.value so getBlock returns a stored number.
     */
    final BlockId blockID;
    final short block;
    final short index;

    /**
     * Lets each constant pass a plain int literal; the cast narrows it to short, which keeps its
     * value for any index up to 32767, and all indices listed here are at most 64.
     */
    KnownConfigId(BlockId block, int index) {
        this(block, (short) index);
    }

    /**
     * Stores the BlockId for grouping and copies its numeric value for getBlock and getKey.
     */
    KnownConfigId(BlockId block, short index) {
        this.blockID = block;
        this.block = block.value;
        this.index = index;
    }

    @Override
    public short getBlock() {
        // Returns the block's numeric value, for example 0x15 (21) for every EMV_AID entry.
        return this.block;
    }

    @Override
    public short getIndex() {
        return this.index;
    }

    /**
     * Builds a decimal block, an underscore and a decimal index: EMV_AID_3 gives 21_3 and
     * MANAGER_PASSWORD gives 91_44; InputConfigId.get(String) accepts this form and, through
     * configMap, returns the same constant.
     */
    public String getKey() {
        return (int) block + "_" + (int) index;
    }

    /**
     * Numeric block codes. ConfigRequestHelper keys blockMap by each value widened to int, so if
     * two BlockIds shared a value, only one of them would be reachable from InputConfigId.get.
     */
    public enum BlockId {
        CASHBACK(0x02),
        MSR(0x03),
        PIN(0x06),
        MAIN_FLOW(0x07),
        CLESS(0x08),
        ADVERTISING(0x0A),
        CARDS(0x0B),
        COMPATIBILITY(0x0D),
        USER_VARIABLE(0x0E),
        BARCODE(0x0F),
        EMV(0x13),
        EMV_AID(0x15),
        /**
         * SECURITY, at 0x5B or 91, is the largest block value; all others lie between 2 and 21.
         */
        SECURITY(0x5B);

        /**
         * Kept as a short like getBlock's return type; blockMap casts it to int so that lookups by
         * an Integer block from InputConfigId.get find it, since a boxed Short would not equal an
         * Integer.
         */
        public final short value;

        /**
         * The int parameter lets constants be written as hex literals without casts; the value is
         * narrowed to short here.
         */
        BlockId(int block) {
            this.value = (short) block;
        }
    }
}
