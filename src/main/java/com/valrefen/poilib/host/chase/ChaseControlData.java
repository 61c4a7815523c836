package com.valrefen.poilib.host.chase;

import com.valrefen.poilib.host.ControlData;
import com.valrefen.poilib.util.StringUtil;

public class ChaseControlData extends ControlData
{
    private static final int KP_FIELD_KEY_INDEX = 1;
    private static final int KP_FIELD_PNS_MID_TID = 2;
    private static final int TP_FIELD_KEY_INDEX = 1;
    private static final int TP_FIELD_HOST_TRANS_REF_NUM = 2;
    private static final int TP_FIELD_TRACE_NUMBER = 3;
    private static final int TP_FIELD_NEW_KEYS_NEEDED = 4;
    private static final int TQ_FIELD_KEY_INDEX = 1;
    private static final int TQ_FIELD_DEVICE_SERIAL_NUMBER = 2;

    private static String getField(String[] fields, int fieldIndex)
    {
        // Missing or empty fields come back as an empty string, never null, so callers' null
        // checks on these values never fire for parsed data.
        return getField(fields, fieldIndex, "");
    }

    /**
     * Gets a field from the array of fields, or the default value if the field does not exist
     * or is empty.
     * @param fields The array of fields.
     * @param fieldIndex The index to get.
     * @param defaultValue The value returned when the field is missing or empty.
     * @return The field or a default value.
     */
    private static String getField(String[] fields, int fieldIndex, String defaultValue)
    {
        return (fields.length > fieldIndex && fields[fieldIndex].length() > 0)
                ? fields[fieldIndex] : defaultValue;
    }

    public static ChaseControlData parse(String hostControlData)
    {
        ChaseControlData cd = new ChaseControlData();

        if (StringUtil.isNullOrEmpty(hostControlData))
        {
            return cd;
        }

        // Splitting drops trailing empty fields, so "CPCH:TP,5,," yields two fields and the later
        // ones fall to their defaults.
        String[] fields = hostControlData.split(",");

        // The first field is the message tag; any tag other than KP or TP leaves every field at
        // its default.
        switch (fields[0])
        {
            case "CPCH:KP":
                cd.keyIndex = getField(fields, KP_FIELD_KEY_INDEX);
                cd.pnsMidTid = getField(fields, KP_FIELD_PNS_MID_TID);
                break;

            case "CPCH:TP":
                cd.keyIndex = getField(fields, TP_FIELD_KEY_INDEX);
                cd.hostTransRefNum = getField(fields, TP_FIELD_HOST_TRANS_REF_NUM);
                // A missing trace number becomes eight zeros so the response MAC block keeps its
                // fixed eight-character slot.
                cd.traceNumber = getField(fields, TP_FIELD_TRACE_NUMBER, "00000000");

                // Only the exact value "1" sets the flag; any other value or a missing field
                // leaves it false.
                if (fields.length > TP_FIELD_NEW_KEYS_NEEDED && fields[TP_FIELD_NEW_KEYS_NEEDED].equals("1"))
                {
                    cd.newKeysNeeded = true;
                }
                break;
        }

        return cd;
    }

    public static String createKeyReqControlData(String serialNum)
    {
        // The key index slot is left empty because no key index exists before the key exchange.
        return String.format("CPCH:KQ,,%s", serialNum);
    }

    public static String createTransReqControlData(String keyIndex, String serialNum)
    {
        return String.format("CPCH:TQ,%s,%s", keyIndex, serialNum);
    }
}
