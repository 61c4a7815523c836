/*
 * Turns raw card-reader replies, given as byte arrays or hex strings, into EnumMaps keyed by
 * Parameter or into single primitive results, with one public static method per reader command.
 * EMV replies are routed by command and lead status byte to private helpers that walk a
 * caller-supplied list of fixed or length-prefixed fields, a BER-TLV stream, magnetic track
 * records or an AID list. Many map-building paths finish in deriveCardFields, which fills PAN,
 * expiry, holder name and similar entries from decoded track data without overwriting what is
 * already there. The class keeps no mutable state, and many failures are logged and reported as
 * ResponseCode.Error in the returned map rather than thrown.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Track1Data;
import com.valnetia.roamreaderunifiedapi.data.Track2Data;
import com.valnetia.roamreaderunifiedapi.data.Track2EquivalentData;
import com.valnetia.roamreaderunifiedapi.data.VasData;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only field is a constant, so nothing is carried between calls and
 * the parsers can be used in any order.
 */
public class LandiResponseParser {
    /**
     * Log tag used by most parsers here; parseDeviceStatistics, parseTrackData and the field and
     * TLV walkers pass their own tags instead.
     */
    private static final String logTag = "LandiResponseParser";

    /**
     * The reply string is stored unchanged as ComputedMac once it has at least 8 characters. Null
     * or anything shorter, such as the 6-character "1A2B3C", gives ResponseCode.Error with
     * InvalidCommandResponse instead.
     */
    public static EnumMap<Parameter, Object> parseComputeMacResponse(String responseData) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        if (responseData == null || responseData.length() < 8) {
            //Invalid response from reader
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            return response;
        } else {
            response.put(Parameter.ComputedMac, responseData);
        }
        return response;
    }

    /**
     * Only a lead byte of 0x00 counts as a verified MAC. Null, an empty array or any other first
     * byte returns false, and bytes after the first are ignored.
     */
    public static boolean parseVerifyMacResponse(byte[] data) {
        if (data == null || data.length <= 0)
            return false;
        else
            return (data[0] == 0x00);
    }

    /**
     * Slices a fixed-width layout, choosing a short or a wide form by total length. Short form:
     * serial 0-15, boot 16-63, control 64-111, one user file 112-159, EMV kernel 160-169, key
     * 170-179, PED 180-189. The wide form widens the three 48-byte slots to 64 and appends a font
     * file, four more file slots, a product serial and a Bluetooth MAC. ReaderVersionInfo is added
     * only when every slice succeeds.
     */
    public static EnumMap<Parameter, Object> parseReaderVersion(byte[] data, DeviceType deviceType) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        List<String> userFiles = new ArrayList<String>();
        List<String> parmFiles = new ArrayList<String>();
        int startIndex = 0;

        try {
            // 190 is exactly the size of the short form (16 + 3 × 48 + 3 × 10), so any longer
            // reply is read with the wide layout.
            boolean isFutureVersion = data.length > 190;

            // Put before any slicing, so the whole reply text survives even when a later slice
            // throws and the catch drops ReaderVersionInfo.
            response.put(Parameter.ReaderVersion, new String(data, "UTF-8"));

            ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(
                    ByteUtils.byteArray2StringFromIndexWithLength(data, startIndex, 16).trim()
            );

            int maxLength = isFutureVersion ? 64 : 48;

            // Each offset argument advances startIndex in place, so every slice starts where the
            // previous one ended. Boot starts at 16, control at 16 + maxLength (64 short, 80
            // wide), and the first user file one maxLength further on.
            builder = builder.bootFileVersion(
                    ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex = startIndex + 16), maxLength));
            builder = builder.controlFileVersion(
                    ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex += maxLength), maxLength));

            userFiles.add(ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex += maxLength), maxLength));

            // Wide-form trace: kernel at 208, key at 218, PED at 228, each 10 bytes wide. Only the
            // serial prefix and the kernel version are trimmed.
            builder = builder.emvKernelVersion(
                    ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex += maxLength), 10).trim());
            builder = builder.keyVersion(
                    ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex += 10), 10));
            builder = builder.pedVersion(
                    ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex += 10), 10));

            if (isFutureVersion) {
                // The font file takes the 64 bytes from 238. On MOBYTAP readers its non-ASCII
                // characters are replaced, and other models keep the raw text.
                String fontFileVersion = ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex += 10), 64);
                builder = builder.fontFileVersion(deviceType == DeviceType.MOBYTAP ? StringUtils.replaceNonASCIICharacters(fontFileVersion) : fontFileVersion);

                // Moves past the font slot to 302, so the four extra 64-byte slots start at 302,
                // 366, 430 and 494.
                startIndex += 64;

                // The classification reads charAt(21), so a slot whose text is shorter than 22
                // characters throws. The catch then drops ReaderVersionInfo entirely, while
                // ReaderVersion stays.
                for (int i = 0; i < 4; i++) {
                    String version = ByteUtils.byteArray2StringFromIndexWithLength(data, startIndex, maxLength);

                    if (deviceType == DeviceType.MOBYTAP) {
                        version = StringUtils.replaceNonASCIICharacters(version);
                        int diff = maxLength - version.length();
                        version += new String(new char[diff]).replace("", " ");
                    }

                    startIndex += maxLength;

                    //check if the char at index 21 is a 'p'/'P', which marks a parameter file
                    char dChar = version.charAt(21);

                    if (dChar == 'P' || dChar == 'p') {
                        parmFiles.add(version);
                    } else {
                        // any other version is a user file version
                        userFiles.add(version);
                    }
                }

                // After the four slots the cursor is at 558. The product serial occupies 558-589
                // and the Bluetooth MAC the 19 bytes from 590, both with non-ASCII characters
                // replaced, and the cursor is not advanced past them.
                builder = builder.productSerialNumber(
                        StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex), 32))
                ).bluetoothMacAddress(
                        StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, (startIndex + 32), 19))
                );
            }

            // In the short form the user list holds only the slot read at 112, and the parameter
            // list stays empty.
            builder = builder.userFileVersions(userFiles).parameterFileVersions(parmFiles);
            response.put(Parameter.ReaderVersionInfo, builder.build());
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return response;
    }

    /**
     * The reply is ASCII JSON whose top-level values are objects. Only the first key the iterator
     * yields is read, and its "name" member is hex-decoded into text with trailing spaces
     * stripped. A JSON error sets ResponseCode.Error, but FirmwareVersion and Command are still
     * put with whatever was decoded before the failure. Any other exception, such as a failed hex
     * decode, skips both puts and leaves only the error code.
     */
    public static EnumMap<Parameter, Object> parseFirmwareVersion(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            String firmwareVersion = "";
            try {
                JSONObject jsonMainNode = new JSONObject(ByteUtils.byteArray2ASCIIString(data));
                Iterator<String> iterator = jsonMainNode.keys();

                // The break at the end of the body ends the loop after one key, so later keys are
                // never read.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getJSONObject throws JSONException when the first value is not an object,
                    // and that lands in the inner catch.
                    JSONObject jsonObject = jsonMainNode.getJSONObject(key);
                    firmwareVersion = jsonObject.optString("name", "");

                    if (!firmwareVersion.isEmpty()) {
                        firmwareVersion = HexUtils.convertHexToString(firmwareVersion);
                        // The pattern removes only trailing spaces; leading spaces and other
                        // trailing whitespace stay.
                        firmwareVersion = firmwareVersion.replaceAll(" +$", "");
                    }
                    break;
                }
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
            }
            response.put(Parameter.FirmwareVersion, StringUtils.replaceNonASCIICharacters(firmwareVersion));
            response.put(Parameter.Command, Command.GetFirmwareVersion);
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return response;
    }

    /**
     * Byte 0 says whether more log data remains, with any non-zero value meaning yes, and the rest
     * is log text decoded with the platform default charset. Nothing is caught, so the caller must
     * pass at least one byte: an empty array throws ArrayIndexOutOfBoundsException. A one-byte
     * reply gives empty text.
     */
    public static Map<String, Object> parseDeviceLogsResponse(final byte[] data) {
        final Map<String, Object> result = new HashMap<>();
        // Keys here are plain strings, unlike the Parameter-keyed maps the other parsers return.
        result.put("logRemainingIndicatorKey", data[0] != 0);
        result.put("logKey", new String(Arrays.copyOfRange(data, 1, data.length)));

        return result;
    }

    /**
     * Any first byte other than 0x00 or 0xFF, as well as a null or empty array, leaves the status
     * Unknown.
     */
    public static CardInsertionStatus parseCardInsertionStatusResponse(byte[] data) {
        CardInsertionStatus response = CardInsertionStatus.Unknown;

        if (null != data && data.length > 0) {
            //0 = fully removed, -1 = fully inserted
            if (data[0] == 0x00)
                response = CardInsertionStatus.FullyRemoved;
            else if (data[0] == (byte) 0xFF)
                response = CardInsertionStatus.FullyInserted;
        }
        return response;
    }

    /**
     * Only 0xFF means a card is in the field. Every other first byte, and a null or empty array,
     * gives false.
     */
    public static boolean parseCardPresenceInRFFieldStatusResponse(byte[] data) {
        boolean response = false;
        if (null != data && data.length > 0) {
            //0 = not present, -1 = present
            if (data[0] == (byte) 0xFF)
                response = true;
            else
                response = false;
        }
        return response;
    }

    /**
     * Walks records made of a 3-byte tag, a 1-byte length and that many value bytes, and stores
     * only the four tags it knows. Encrypted EMV data is stored as hex, and the KSN and expiry as
     * UTF-8 text. The manually entered PAN is stored together with a RedactedCardNumber entry.
     * FormatID is set before anything is read, so it is present even on error.
     */
    public static EnumMap<Parameter, Object> parseKeyedCardDataReturned(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            response.put(Parameter.FormatID, "77");
            // maxlength is the last start index at which a full 4-byte header still fits; for
            // example, a 10-byte reply gives 6. Below 4 bytes it is negative, and the reply is
            // rejected as empty.
            int maxlength = data.length - 3 - 1;

            if (maxlength >= 0) {
                int i = 0;
                byte[] tagbarr, lenForTag;
                // Both buffers are reused across records. Only bytes 1-3 of tagbarr and byte 3 of
                // lenForTag are ever written, so their leading zero bytes stay and BigInteger
                // reads the values as positive.
                tagbarr = new byte[4];
                lenForTag = new byte[4];

                while (i <= maxlength) {
                    int tagname;

                    System.arraycopy(data, i, tagbarr, 1, 3);
                    i = i + 3;
                    // With the zero high byte, tag bytes DF 82 01 become 0x00DF8201, the positive
                    // int 14647809. The same trick makes a length byte of 0xC8 read as 200 rather
                    // than -56.
                    BigInteger tagValueInt = new BigInteger(tagbarr);

                    tagname = tagValueInt.intValue();

                    System.arraycopy(data, i, lenForTag, 3, 1);
                    i = i + 1;

                    BigInteger dataLenForTag = new BigInteger(lenForTag);
                    int dataLenForTag_datatype = dataLenForTag.intValue();
                    byte[] dataarr = new byte[dataLenForTag_datatype];

                    // A length running past the end makes arraycopy throw. The catch adds
                    // ResponseCode.Error but keeps the records already stored.
                    System.arraycopy(data, i, dataarr, 0, dataLenForTag_datatype);
                    i = i + dataLenForTag_datatype;

                    // Unknown tags fall through every branch and are skipped; the cursor has
                    // already moved past their value.
                    if (Parameter.RoamEncryptedEMVdata.getTag() == tagname) {
                        response.put(Parameter.RoamEncryptedEMVdata, ByteUtils.byteArray2HexString(dataarr));
                    } else if (Parameter.KSN.getTag() == tagname) {
                        response.put(Parameter.KSN, new String(dataarr, "UTF-8"));
                    } else if (Parameter.ManuallyEnteredPAN.getTag() == tagname) {
                        String pan = new String(dataarr, "UTF-8").replaceAll("", "");
                        response.put(Parameter.ManuallyEnteredPAN, pan);
                        response.put(Parameter.RedactedCardNumber, new String(dataarr, "UTF-8").replaceAll("", "*"));
                    } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == tagname) {
                        response.put(Parameter.ManuallyEnteredExpiryDate, new String(dataarr, "UTF-8"));
                    }
                }
                // The map is handed to BaseTrackData.addPackEncryptedTrackData only when encrypted
                // EMV data was found.
                if (response.containsKey(Parameter.RoamEncryptedEMVdata)) {
                    BaseTrackData.addPackEncryptedTrackData(response);
                }
            } else {
                LogUtils.write(logTag, "empty response");
                response.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);

        }

        return response;
    }

    /**
     * Reads the first byte as an ASCII control code: 0x0D (carriage return) is Enter, 27 (escape)
     * is Cancel and 127 (delete) is Clear. Anything else is reported as "Unknown Key". There is no
     * guard, so an empty array throws.
     */
    public static EnumMap<Parameter, Object> parseKeyPressedCaptured(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        String result = "Unknown Key";
        if (data[0] == 0x0D) {
            result = "Enter Key";
        } else if (data[0] == 27) {
            result = "Cancel Key";
        } else if (data[0] == 127) {
            result = "Clear Key";
        }
        response.put(Parameter.CaptureKeyPress, result);

        return response;
    }

    /**
     * Needs more than 448 bytes, that is, more than seven 64-byte slots. Seven version slots at 0,
     * 64 … 384 are read, followed by four certificate slots at 448, 512, 576 and 640 with
     * non-ASCII characters replaced, making a full layout of 704 bytes. A reply of 448 bytes or
     * less returns CertificateFilesVersionInfoNotAvailable. An exception while slicing is only
     * logged, so the map comes back with neither the info nor an error code.
     */
    public static EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        CertificateFilesVersionInfo.Builder builder = new CertificateFilesVersionInfo.Builder();

        try {
            boolean isFuture = data.length > 448;

            if (!isFuture) {
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
                return response;
            } else {
                builder = builder.flrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 0, 64))
                        .fsrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 64, 64))
                        .alrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 128, 64))
                        .asrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 192, 64))
                        .brcVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 256, 64))
                        .ercVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 320, 64))
                        .tarcVersion(ByteUtils.byteArray2StringFromIndexWithLength(data, 384, 64));

                if (isFuture) {
                    builder = builder.imsRootCa(
                            StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, 448, 64))
                    ).rkmsSigningCertificate(
                            StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, 512, 64))
                    ).rkmsEncryptionCertificate(
                            StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, 576, 64))
                    ).customerCertificate(
                            StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, 640, 64))
                    );
                }
                response.put(Parameter.CertificateFilesVersionInfo, builder.build());
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return response;
    }

    /**
     * Byte 0 is a status, bytes 2-42 hold a 41-byte KSN field, byte 46 is the first length byte of
     * the encrypted track, and the rest follows from byte 47. Status 0x02 yields the first 20 KSN
     * characters and the track as hex. Status 0x01 yields the whole KSN field with non-ASCII
     * characters replaced, and any other status leaves the map empty. The KSN copy runs before the
     * status test, so any reply under 43 bytes throws and comes back empty, because the catch adds
     * no error code.
     */
    public static EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            byte[] ksnByte = new byte[41];
            System.arraycopy(data, 2, ksnByte, 0, 41);

            if (data[0] == 0x02) {
                String strKSN = new String(ksnByte, "UTF-8");
                response.put(Parameter.KSN, strKSN.substring(0, 20));

                int index = 47;
                // The byte is read signed: 0x81 becomes -127, yet & 0x80 still detects the high
                // bit and & 0x7f gives 1, meaning one further length byte at 47 with the track
                // starting at 48. A short-form byte such as 0x30 is itself the length: 48 bytes
                // from 47.
                int dataLenSize = data[46]; // raw data byte
                int dataLength;
                if ((dataLenSize & 0x80) > 0) {
                    // still more bytes for length
                    int moreLenBytesToFollow = dataLenSize & 0x7f;
                    byte[] dataLenBytes = new byte[moreLenBytesToFollow];
                    System.arraycopy(data, index, dataLenBytes, 0, moreLenBytesToFollow);
                    dataLength = HexUtils.byteArrayToInt(dataLenBytes);
                    index = index + moreLenBytesToFollow;
                } else {
                    // dataLenSize is the length byte
                    dataLength = dataLenSize;
                }

                byte[] encryptedTrack = new byte[dataLength];
                System.arraycopy(data, index, encryptedTrack, 0, dataLength);
                response.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrack));
            } else {
                if (data[0] == 0x01) {
                    String strKSN = new String(ksnByte, "UTF-8");
                    response.put(Parameter.KSN, StringUtils.replaceNonASCIICharacters(strKSN));
                }
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return response;
    }

    /**
     * The command decides which lead status bytes are recognised, and the lead byte decides the
     * field list and the encoding. A lead byte 0x9N is the TLV-encoded form of status 0x0N and
     * goes through parseTlvResponse instead of the field list. The exception is the two start and
     * selection commands, where 0x01 is a plain AID list and 0x91 a TLV-template AID list. Helper
     * results are merged with putAll, so their ResponseCode or ErrorCode entries reach the caller.
     */
    public static EnumMap<Parameter, Object> parseEMVCommandResponse(Command command, List<Parameter> amountFields, List<Parameter> tlvFields, List<Parameter> contactlessFields, List<Parameter> contactlessFields2, List<Parameter> contactlessFields3, byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            ResponseType type = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;

            if (data != null && data.length > 0) {
                switch (command) {
                    case EMVStartTransaction:
                        // The mask is needed because bytes are signed: 0x90 is stored as -112, so
                        // only (data[0] & 0xFF) compares equal to 0x90.
                        if (data[0] == 0x00 || (data[0] & 0xFF) == 0x90) {
                            type = ResponseType.CONTACT_AMOUNT_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(amountFields, data, false, (data[0] & 0xFF) == 0x90));
                        } else if (data[0] == 0x01) {
                            type = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(data));
                        } else if ((data[0] & 0xFF) == 0x91) {
                            type = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseCompactApplicationIdentifiers(data));
                        } else if (data[0] == 0x02) {
                            type = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            response.put(Parameter.FormatID, "77");
                            // false selects the run of parseTrackData records rather than TLV
                            // decoding.
                            response.putAll(parseMagneticCardResponse(data, false));
                        } else if (data[0] == 0x03 || (data[0] & 0xFF) == 0x93) {
                            type = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            cardType = CardType.ContactlessEMV;
                            response.put(Parameter.FormatID, "77");
                            // Contactless replies set isVariableLength, so every listed field is
                            // read with a two-byte length prefix.
                            response.putAll(parseResponseFields(contactlessFields, data, true, (data[0] & 0xFF) == 0x93));
                        } else if (data[0] == 0x04 || (data[0] & 0xFF) == 0x94) {
                            type = ResponseType.CONTACTLESS_ONLINE_DOL;
                            cardType = CardType.ContactlessEMV;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(contactlessFields3, data, true, (data[0] & 0xFF) == 0x94));
                        } else if ((data[0] & 0xFF) == 0x95) {
                            type = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseMagneticCardResponse(data, true));
                        } else if (data[0] == 0x06 || (data[0] & 0xFF) == 0x96) {
                            type = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(tlvFields, data, false, (data[0] & 0xFF) == 0x96));
                        } else if (data[0] == 0x07 || data[0] == (byte) 0x97) {
                            type = ResponseType.APPLE_VAS_RESPONSE;
                            cardType = CardType.ContactlessEMV;
                            response.put(Parameter.FormatID, "77");
                            // Only the result code in byte 1 is decoded. A one-byte reply still
                            // yields APPLE_VAS_RESPONSE, just without a VasTransactionResult.
                            if (data.length > 1)
                                response.put(Parameter.VasTransactionResult, VasResponseCode.getEnum(data[1]));
                        } else {
                            // Any other lead byte is searched for the swiped-data marker. When it
                            // is found, the card type becomes MagneticStripe and SwipedDataWKPAN
                            // is added, but ResponseType stays UNKNOWN.
                            int indexTrack = findStartIndex(data);
                            if (-1 != indexTrack) {
                                cardType = CardType.MagneticStripe;
                                response.put(Parameter.FormatID, "77");
                                response.putAll(parseSwipedDataWkpan(data));
                            }
                        }
                        // Put for every reply to this command, so an unrecognised lead byte still
                        // reports UNKNOWN with the ContactEMV default.
                        response.put(Parameter.ResponseType, type);
                        response.put(Parameter.CardType, cardType);
                        break;
                    // A subset of the start-transaction branches; contactless, VAS and fallback
                    // swipe replies are not recognised here.
                    case EMVFinalApplicationSelection:
                        if (data[0] == 0x00 || (data[0] & 0xFF) == 0x90) {
                            type = ResponseType.CONTACT_AMOUNT_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(amountFields, data, false, (data[0] & 0xFF) == 0x90));
                        } else if (data[0] == 0x01) {
                            type = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(data));
                        } else if ((data[0] & 0xFF) == 0x91) {
                            type = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseCompactApplicationIdentifiers(data));
                        } else if (data[0] == 0x02) {
                            type = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseMagneticCardResponse(data, false));
                        } else if (data[0] == 0x06 || (data[0] & 0xFF) == 0x96) {
                            type = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(tlvFields, data, false, (data[0] & 0xFF) == 0x96));
                        }
                        response.put(Parameter.ResponseType, type);
                        response.put(Parameter.CardType, cardType);
                        break;
                    // Both commands share this branch. 0x01/0x91 is an online-request DOL read
                    // with contactlessFields2, while 0x00/0x90 and 0x02/0x92 both give
                    // CONTACT_RESPONSE_DOL from tlvFields. The card type stays ContactEMV in every
                    // case.
                    case EMVTransactionData:
                    case EMVResumeTransaction:
                        if (data[0] == 0x01 || (data[0] & 0xFF) == 0x91) {
                            type = ResponseType.CONTACT_ONLINE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(contactlessFields2, data, false, (data[0] & 0xFF) == 0x91));
                        } else if (data[0] == 0x00 || (data[0] & 0xFF) == 0x90) {
                            type = ResponseType.CONTACT_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(tlvFields, data, false, (data[0] & 0xFF) == 0x90));
                        } else if (data[0] == 0x02 || (data[0] & 0xFF) == 0x92) {
                            type = ResponseType.CONTACT_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(tlvFields, data, false, (data[0] & 0xFF) == 0x92));
                        }
                        response.put(Parameter.ResponseType, type);
                        response.put(Parameter.CardType, cardType);
                        break;
                    // Only here does status 0x01/0x91 mean a contactless card, read with the
                    // variable-length contactlessFields list.
                    case EMVCompleteTransaction:
                        if (data[0] == 0x01 || (data[0] & 0xFF) == 0x91) {
                            cardType = CardType.ContactlessEMV;
                            type = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(contactlessFields, data, true, (data[0] & 0xFF) == 0x91));
                        } else if (data[0] == 0x00 || (data[0] & 0xFF) == 0x90) {
                            type = ResponseType.CONTACT_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseFields(tlvFields, data, false, (data[0] & 0xFF) == 0x90));
                        }
                        response.put(Parameter.ResponseType, type);
                        response.put(Parameter.CardType, cardType);
                        break;
                    // Other commands return an empty map, with no ResponseType or CardType.
                    default:
                        break;
                }
            } else {
                // A null or empty reply is flagged before any command is checked, so this applies
                // to every command.
                LogUtils.write(logTag, "empty response");
                response.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception ex) {
            // Entries merged before the exception stay in the map next to the error code.
            LogUtils.write(logTag, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return response;
    }

    /**
     * The hex reply is passed through whole as the encrypted ISO PIN block once it has 16
     * characters (8 bytes). Shorter replies give InvalidCommandResponse. There is no null check,
     * so a null reply throws.
     */
    public static EnumMap<Parameter, Object> parseMasterSessionPINKeypadControlResponse(String responseData) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        if (responseData.length() < 16) {
            //Invalid response from reader
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            response.put(Parameter.EncryptedIsoPinBlock, responseData);
        }

        return response;
    }

    /**
     * An empty reply returns -1; otherwise every byte is handed to HexUtils.byteArrayToInt. There
     * is no null check.
     */
    public static int parseCustomMenuSelectionResponse(byte[] data) {
        if (data.length == 0) {
            return -1;
        }
        return HexUtils.byteArrayToInt(data);
    }

    /**
     * Splits a hex string: characters 0-15 are the PIN block, 16-35 the 20-character KSN, and
     * anything after is MAC data. A 44-character reply gives an 8-character MAC, and exactly 36
     * characters gives no MACData entry. Fewer than 36 is an invalid response.
     */
    public static EnumMap<Parameter, Object> parseTDESBlockPINKeypadControlResponse(String responseData) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        int responseLength = responseData.length();

        if (responseLength < 36) {
            //Invalid response from reader
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            response.put(Parameter.EncryptedIsoPinBlock, responseData.substring(0, 16));
            response.put(Parameter.KSN, responseData.substring(16, 36));

            if (responseLength > 36) {
                String macStr = responseData.substring(36);
                response.put(Parameter.MACData, macStr);
            }
        }

        return response;
    }

    /**
     * Reads up to four tracks, each a status byte, a two-byte length and that many character
     * codes. Adding a base gives ASCII: track 1 codes are offsets from 0x20, so 0x05 becomes 0x25
     * ('%'), and track 2 and 3 codes are offsets from 0x30, so 0x0B becomes 0x3B (';'). The fourth
     * block is copied raw into VirtualTrackData. Reading stops at the first track with a non-zero
     * status or at the end of the reply.
     */
    public static EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        byte[] trackStatus = new byte[1];
        int index;

        try {
            int length = data.length;

            System.arraycopy(data, 0, trackStatus, 0, 1);
            // Track1Status is recorded even when the first status byte is bad, so callers see the
            // failing code next to TRACK_READ_ERROR.
            putTrackStatus(response, trackStatus, 1);
            if (trackStatus[0] == 0x0) {
                // 16 * 16 is 256, making bytes 1 and 2 a big-endian length: 0x00 0x4F gives 79
                // characters starting at byte 3.
                int trackLength = data[1] * (16 * 16) + data[2];
                index = 3;
                byte[] track1Data = new byte[trackLength];

                for (int i = 0; i < trackLength; i++) {
                    track1Data[i] = (byte) (data[index++] + 0x20);
                }
                response.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(track1Data));

                // After the loop, index points at the status byte of the next track, which is
                // stored as Track2Status.
                if (index < length) {
                    System.arraycopy(data, index, trackStatus, 0, 1);
                    putTrackStatus(response, trackStatus, 2);
                }

                if (index < length && trackStatus[0] == 0x0) {
                    // index still sits on the status byte, so the two pre-increments read the two
                    // length bytes after it. The following index++ then moves to the first
                    // character.
                    trackLength = data[++index] * (16 * 16) + data[++index];
                    byte[] track2Data = new byte[trackLength];

                    index++;

                    for (int i = 0; i < trackLength; i++) {
                        track2Data[i] = (byte) (data[index++] + 0x30);
                    }

                    response.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(track2Data));

                    // Track 3's status byte is read but not stored, because putTrackStatus records
                    // only tracks 1 and 2.
                    if (index < length) {
                        System.arraycopy(data, index, trackStatus, 0, 1);
                    }
                    if (index < length && trackStatus[0] == 0x0) {
                        trackLength = data[++index] * (16 * 16) + data[++index];
                        byte[] track3Data = new byte[trackLength];

                        index += 1;
                        for (int i = 0; i < trackLength; i++) {
                            track3Data[i] = (byte) (data[index++] + 0x30);
                        }

                        response.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(track3Data));

                        if (index < length) {
                            System.arraycopy(data, index, trackStatus, 0, 1);
                        }
                        if (index < length && trackStatus[0] == 0x0) {
                            // Both length bytes are masked to unsigned, so 0x01 0x2C gives 300.
                            // The data starts just after the second length byte.
                            trackLength = (data[++index] & 0xFF) * (16 * 16) + (data[++index] & 0xFF);
                            byte[] track4Data = new byte[trackLength];

                            System.arraycopy(data, index + 1, track4Data, 0, trackLength);
                            response.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(track4Data));
                        }
                    }
                }

            } else {
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            // FormatID, the card type and the derived card fields are set on the error path as
            // well as on success.
            response.put(Parameter.FormatID, "97");
            response.put(Parameter.CardType, CardType.MagneticStripe);
            //populate fields belong to cards
            deriveCardFields(response);

        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return response;
    }

    /**
     * Eighteen 4-byte counters lie back to back at offsets 0 to 68, so a full reply is 72 bytes.
     * The stat buffer is reused, and each copy overwrites all four bytes before conversion. In a
     * shorter reply the first out-of-range copy throws: counters already stored stay, and
     * ResponseCode.Error with InvalidCommandResponse is added.
     */
    public static EnumMap<Parameter, Object> parseDeviceStatistics(byte[] data) {
        EnumMap<Parameter, Object> statistics = new EnumMap<Parameter, Object>(Parameter.class);
        byte[] stat = new byte[4];
        try {

            System.arraycopy(data, 0, stat, 0, 4);
            statistics.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 4, stat, 0, 4);
            statistics.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 8, stat, 0, 4);
            statistics.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 12, stat, 0, 4);
            statistics.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 16, stat, 0, 4);
            statistics.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 20, stat, 0, 4);
            statistics.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 24, stat, 0, 4);
            statistics.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 28, stat, 0, 4);
            statistics.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 32, stat, 0, 4);
            statistics.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 36, stat, 0, 4);
            statistics.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 40, stat, 0, 4);
            statistics.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 44, stat, 0, 4);
            statistics.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 48, stat, 0, 4);
            statistics.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 52, stat, 0, 4);
            statistics.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 56, stat, 0, 4);
            statistics.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 60, stat, 0, 4);
            statistics.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 64, stat, 0, 4);
            statistics.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(stat));

            System.arraycopy(data, 68, stat, 0, 4);
            statistics.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(stat));

        } catch (Exception ex) {
            LogUtils.write("parseDeviceStatistics", ex);
            statistics.put(Parameter.ResponseCode, ResponseCode.Error);
            statistics.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return statistics;
    }

    /**
     * All decoding is left to the KeyMappingInfo constructor; nothing here checks or catches.
     */
    public static EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        response.put(Parameter.KeyMappingInfo, new KeyMappingInfo(data));

        return response;
    }

    /**
     * Lead byte 0x00 means a card answer: byte 6 is its unsigned length and the answer starts at
     * byte 7, so 0x02 at byte 6 yields the bytes at 7 and 8. Any other lead byte carries a 41-byte
     * KSN field at bytes 2-42, of which the first 20 characters are kept. With lead 0x02 an
     * encrypted track follows, its length at byte 46 in the same short or long form as in
     * parseEncryptedDataStatusCommandResponse. Exceptions are logged without an error code.
     */
    public static EnumMap<Parameter, Object> parseAPDUExchangeCommandResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            if (data[0] == 0x00) {
                byte[] pData = new byte[data[6] & 0xFF];
                System.arraycopy(data, 7, pData, 0, data[6] & 0xFF);
                response.put(Parameter.APDUAnswer, ByteUtils.byteArray2HexString(pData));
            } else {
                byte[] ksnByte = new byte[41];
                System.arraycopy(data, 2, ksnByte, 0, 41);
                String strKSN = new String(ksnByte, "UTF-8");
                response.put(Parameter.KSN, strKSN.substring(0, 20));

                if (data[0] == 0x02) {
                    int index = 47;
                    int dataLenSize = data[46]; // raw data byte
                    int dataLength;

                    if ((dataLenSize & 0x80) > 0) {
                        // still more bytes for length
                        int moreLenBytesToFollow = dataLenSize & 0x7f;
                        byte[] dataLenBytes = new byte[moreLenBytesToFollow];
                        System.arraycopy(data, 47, dataLenBytes, 0, moreLenBytesToFollow);
                        dataLength = HexUtils.byteArrayToInt(dataLenBytes);
                        index = index + moreLenBytesToFollow;
                    } else {
                        // dataLenSize is the length byte
                        dataLength = dataLenSize;
                    }

                    byte[] encryptedTrack = new byte[dataLength];
                    System.arraycopy(data, index, encryptedTrack, 0, dataLength);
                    response.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrack));
                }
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }
        return response;
    }

    /**
     * Needs at least 8 bytes and reads the result code from byte 5. Codes 1-4 map to
     * invalid-request, key-not-found, key-in-use and file-system errors, while 0 or any other
     * value adds no error. RawResponse holds the whole reply as hex whenever the length check
     * passes. Null or shorter replies give an empty map.
     */
    public static EnumMap<Parameter, Object> parseSelectAndDeletePublicKeyResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        if (data != null && data.length >= 8) {
            byte statusCode = data[5];

            switch (statusCode) {
                case 1:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
                    break;
                case 2:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyNotFound);
                    break;
                case 3:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyCurrentlyInUse);
                    break;
                case 4:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
                    break;
            }
            response.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
        }

        return response;
    }

    /**
     * Same framing as the select-and-delete reply. Here codes 1-5 mean an invalid request, a
     * missing parent certificate, failed validation, a missing primary key and a missing
     * encryption key id.
     */
    public static EnumMap<Parameter, Object> parseLoadRsaOaepCertificateResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        if (data != null && data.length >= 8) {
            byte statusCode = data[5];

            switch (statusCode) {
                case 1:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
                    break;
                case 2:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepParentCertificateNotFound);
                    break;
                case 3:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepValidationFailed);
                    break;
                case 4:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepPrimaryKeyNotFound);
                    break;
                case 5:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepEncyryptionKeyIdNotFound);
                    break;
            }

            response.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
        }

        return response;
    }

    /**
     * Same framing again; here code 2 means a key with the same name exists and code 3 a failed
     * signature check.
     */
    public static EnumMap<Parameter, Object> parseUpdateRsaOaepPublicKeyResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        if (data != null && data.length >= 8) {
            byte statusCode = data[5];

            switch (statusCode) {
                case 1:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
                    break;
                case 2:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyWithSameNameExists);
                    break;
                case 3:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepSignatureCheckFailed);
                    break;
                case 4:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
                    break;
            }

            response.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
        }

        return response;
    }

    /**
     * Byte 0 is the text length and the text follows from byte 1. The byte is read signed, so
     * lengths from 0x80 up turn negative and make the array allocation throw; nothing is caught.
     */
    public static EnumMap<Parameter, Object> parseVASDataForParameter(byte[] data, Parameter parameter) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        response.put(parameter, extractUtf8String(data, 1, data[0]));
        return response;
    }

    /**
     * Everything after a fixed header is the serial number; the header is 13 bytes, or 15 for
     * RP750x. A 29-byte reply from another model leaves 16 serial bytes, which are trimmed and
     * cleaned of non-ASCII characters. TerminalCapabilities holds the full reply as hex even when
     * no serial part follows, but Command is put only when one does.
     */
    public static EnumMap<Parameter, Object> parseReaderCapabilities(DeviceType deviceType, byte[] responseData) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            int nHeaderLength = 13;
            int length = 0;

            if (deviceType == DeviceType.RP750x) {
                nHeaderLength = 15;
            }
            length = responseData.length - nHeaderLength;

            response.put(Parameter.TerminalCapabilities, ByteUtils.byteArray2HexString(responseData));

            if (length > 0) {
                byte deviceSrNo[] = new byte[length];
                System.arraycopy(responseData, nHeaderLength, deviceSrNo, 0, length);
                deviceSrNo = ByteUtils.trim(deviceSrNo);
                response.put(Parameter.Command, Command.ReadCapabilities);
                response.put(Parameter.InterfaceDeviceSerialNumber, StringUtils.replaceNonASCIICharacters(new String(deviceSrNo, "UTF-8")));
            } else {
                LogUtils.writeError("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }
        return response;
    }

    /**
     * Byte 0 is the VAS result code and byte 1 the status. Replies under two bytes return an empty
     * map, as do statuses other than 0x00, 0x02 and 0x14.
     */
    public static EnumMap<Parameter, Object> parseVasData(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

        if (data.length >= 2) {
            byte byteNeverStored = data[1];

            switch (byteNeverStored) {
                case 0x00:
                    try {
                        // Store the result
                        byte byteResCode = data[0];
                        response.put(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(byteResCode));

                        // From byte 2 come three length-prefixed fields: app name, app ID and app
                        // data. With a name length of 4 at byte 2, the name is bytes 3-6, the ID
                        // length sits at byte 7 and the ID starts at 8; the data length follows
                        // the ID. The name becomes text, and the ID and data become hex.
                        int nAppNameLen = data[2];
                        int index = 3;
                        byte[] btAppName = new byte[nAppNameLen];
                        System.arraycopy(data, index, btAppName, 0, nAppNameLen);
                        index += nAppNameLen;

                        int nAppIDLen = data[index];
                        byte[] btAppID = new byte[nAppIDLen];
                        index++;
                        System.arraycopy(data, index, btAppID, 0, nAppIDLen);
                        index += nAppIDLen;

                        int nAppDataLen = data[index];
                        byte[] btAppData = new byte[nAppDataLen];
                        index++;
                        // Bytes after the app data are ignored. Truncated data or a negative
                        // length throws and gives ResponseCode.Error, with the result code already
                        // stored.
                        System.arraycopy(data, index, btAppData, 0, nAppDataLen);

                        VasData vasData = new VasData(StringUtils.replaceNonASCIICharacters(new String(btAppName, "UTF-8")),
                                ByteUtils.byteArray2HexString(btAppID), ByteUtils.byteArray2HexString(btAppData));
                        response.put(Parameter.VasData, vasData);
                    } catch (Exception ex) {
                        LogUtils.write(logTag, ex);
                        response.put(Parameter.ResponseCode, ResponseCode.Error);
                    }
                    break;

                case 0x02:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                    break;

                case 0x14:
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
                    break;
            }
        }
        return response;
    }

    // TLV encoded responses are parsed as TLV, others field by field
    private static EnumMap<Parameter, Object> parseResponseFields(List<Parameter> fields, byte[] input, boolean isVariableLength, boolean isTlv) {
        // On the TLV path the field list and isVariableLength are ignored, because the tags come
        // from the data itself.
        if (isTlv) {
            return parseTlvResponse(input);
        }
        return parseParameterFields(fields, input, isVariableLength);
    }

    /**
     * Reads input from byte 1 in the order of the given list. Each field has either a two-byte
     * big-endian length in front or its fixed maximum length with no prefix. Alphabetic formats
     * are stored as trimmed text with non-ASCII characters replaced, and everything else as hex.
     * Accepted non-proprietary values are also appended in TLV form to the EMVTLVData string,
     * which is put even when parsing fails.
     */
    private static EnumMap<Parameter, Object> parseParameterFields(List<Parameter> amountFields, byte[] input, boolean isVariableLength) {
        EnumMap<Parameter, Object> fields = new EnumMap<Parameter, Object>(Parameter.class);

        int nLen = 0;
        String strLen = null;

        int currIndex = 1; // discard lead byte

        String fieldValue;
        String hexValue;

        StringBuilder primitiveTlvsString = new StringBuilder();

        try {
            // A null or empty list is flagged here. For null, the loop then throws,
            // containsRequiredParameters returns false, and InvalidCommandResponse is added as
            // well.
            if (amountFields == null || amountFields.size() == 0) {
                fields.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            for (Parameter field : amountFields) {
                LogUtils.write("LandiReader", "parsing param " + field.toString());

                // A length prefix is read when the caller says every field is variable, when the
                // field is proprietary, or when it is variable-length binary.
                if (isVariableLength || field.isProprietary() || (field.isVariableLength() && field.getTagValueFormat() == ValueFormat.BINARY)) {
                    // & binds tighter than |, so only the second byte is masked: 0x00 0x10 gives
                    // 16.
                    nLen = (input[currIndex] << 8) | input[currIndex + 1] & 0xFF;
                    currIndex += 2;
                    // A length outside the field's range is only logged; the bytes are still
                    // consumed with that length.
                    if (nLen == 0 || (nLen >= field.getMinLength() && nLen <= field.getMaxLength()))
                        LogUtils.write("LandiReader", "param variableLength:: " + nLen);
                    else {
                        LogUtils.write("LandiReader", "param length is inconsistent");
                    }
                } else {
                    nLen = field.getMaxLength();
                    LogUtils.write("LandiReader", "param isFixedLength:: " + nLen);
                }

                // A zero length stores the field with an empty value and consumes nothing.
                if (nLen > 0) {
                    byte[] fieldValueBytes = new byte[nLen];
                    System.arraycopy(input, currIndex, fieldValueBytes, 0, nLen);
                    if (field.getTagValueFormat() == ValueFormat.ALPHABETIC || field.getTagValueFormat() == ValueFormat.ALPHANUMERIC || field.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        // When trim returns null the text is left blank, while the hex still
                        // covers the untrimmed bytes.
                        byte[] trimByte = ByteUtils.trim(fieldValueBytes);
                        if (trimByte != null) {
                            fieldValue = StringUtils.replaceNonASCIICharacters(new String(trimByte, "UTF-8"));
                            hexValue = ByteUtils.byteArray2HexString(trimByte);
                        } else {
                            fieldValue = "";
                            hexValue = ByteUtils.byteArray2HexString(fieldValueBytes);
                        }
                    } else {
                        hexValue = ByteUtils.byteArray2HexString(fieldValueBytes);
                        fieldValue = hexValue;
                    }

                    // values may hold card data, so only the tag is logged
                    LogUtils.write("LandiReader", "tag-" + field.toString());
                    // A value rejected by isAcceptableValue is not stored, but its bytes are still
                    // skipped below, so the following fields stay aligned.
                    if (isAcceptableValue(field, hexValue))
                        fields.put(field, fieldValue);

                    currIndex += nLen;

                    // Proprietary fields reach the map but are kept out of the EMVTLVData text.
                    if (!field.isProprietary() && isAcceptableValue(field, hexValue)) {
                        if (nLen > 255) {
                            strLen = String.format("", field.getTagString(), (hexValue.length() / 2), hexValue);
                        } else
                            strLen = String.format("", field.getTagString(), (hexValue.length() / 2), hexValue);

                        primitiveTlvsString.append(strLen);
                    }
                } else {
                    fields.put(field, "");
                }

            }

            LogUtils.write("LandiReader", "input length" + input.length + " currIndex " + currIndex);
        } catch (Exception e) {
            // Running off the end is tolerated when the list names both KSN and EncryptedTrack and
            // every other listed field was already read. Only otherwise are the error codes added.
            if (!containsRequiredParameters(amountFields, fields)) {
                LogUtils.write(logTag, e);
                fields.put(Parameter.ResponseCode, ResponseCode.Error);
                fields.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }
        // EMVTLVData and the derived card fields are added on every path, error or not.
        fields.put(Parameter.EMVTLVData, primitiveTlvsString.toString());
        deriveCardFields(fields);
        return fields;
    }

    /**
     * PANSequenceNumber is the only parameter whose hex value is checked against a pattern; every
     * other parameter is accepted.
     */
    private static boolean isAcceptableValue(Parameter tag, String hexValue) {
        switch (tag) {
            case PANSequenceNumber:
                return !hexValue.matches("");
            default:
                return true;
        }
    }

    /**
     * Walks BER-TLV items from byte 1 to the end. A tag is one byte unless its low five bits are
     * all set, in which case further bytes follow while their bit 8 is set. A length is in short
     * form up to 0x7F, or 0x81 or 0x82 followed by one or two length bytes. Every accepted item is
     * stored under the Parameter found for its tag and appended to the EMVTLVData text.
     */
    private static EnumMap<Parameter, Object> parseTlvResponse(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        int startIndex = 1;
        StringBuilder primitiveTlvsString;
        int valueLen;
        byte[] valueData;
        StringBuilder strTlvFields = new StringBuilder();

        try {
            while (startIndex < data.length) {
                byte tag[];
                int index = startIndex + 1;
                // For example, with 9F 02 the first byte masks to 0x1F and 0x02 has bit 8 clear,
                // so the tag is the two bytes "9F02". A lone 0x57 masks to 0x17, so it is a
                // one-byte tag.
                if ((data[startIndex] & 0x1F) == 0x1F) {
                    // tlv tag extra bytes, continued while bit 8 is set
                    int moreTagBytes;
                    do {
                        moreTagBytes = data[index] & 0x80;
                        index++;
                    } while (moreTagBytes > 0);
                }
                // index now points at the first length byte, so the difference is the tag width.
                int tagLen = index - startIndex;

                byte[] tagData = new byte[tagLen];
                System.arraycopy(data, startIndex, tagData, 0, tagLen);
                String strTag = ByteUtils.byteArray2HexString(tagData);

                Parameter tlvParam = Parameter.getEnum(strTag);

                int tlvLengthSize = data[index]; // one length byte

                // Masking matters because 0x81 read signed is -127. With 0x81 C8 the value is 200
                // bytes and starts two bytes after the length byte. With 0x82 it starts three
                // bytes after.
                if ((tlvLengthSize & 0xFF) <= 0x7F) {
                    // only one byte for length
                    valueLen = data[index++] & 0xFF;
                } else if (((tlvLengthSize & 0xFF) == 0x81)) {
                    // length in the following byte
                    valueLen = data[++index] & 0xFF;
                    // Steps past the single length byte so that index lands on the first value
                    // byte.
                    index++;
                } else if ((((tlvLengthSize & 0xFF) == 0x82))) {
                    // length in the following two bytes
                    tag = new byte[2];
                    System.arraycopy(data, index + 1, tag, 0, 2);
                    valueLen = HexUtils.byteArrayToInt(tag);
                    index = index + 3;
                } else {
                    // Any other length form, such as 0x80 or 0x83, is taken as an empty value, and
                    // the walk continues at the next byte.
                    valueLen = 0;
                }

                valueData = new byte[valueLen];
                // A value claiming more bytes than remain makes the copy throw. That ends the walk
                // with InvalidCommandResponse, while earlier items stay.
                System.arraycopy(data, index, valueData, 0, valueLen);
                startIndex = index + valueLen;

                String hexValue;
                String textValue;

                // Handling string values
                if (tlvParam.getTagValueFormat() == ValueFormat.ALPHABETIC
                        || tlvParam.getTagValueFormat() == ValueFormat.ALPHANUMERIC
                        || tlvParam.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                    // Alphabetic values are trimmed and cleaned as in parseParameterFields. A null
                    // trim result leaves blank text but keeps the untrimmed hex.
                    byte[] trimByte = ByteUtils.trim(valueData);

                    if (trimByte != null) {
                        textValue = StringUtils.replaceNonASCIICharacters(new String(trimByte, "UTF-8"));
                        hexValue = ByteUtils.byteArray2HexString(trimByte);
                    } else {
                        textValue = "";
                        hexValue = ByteUtils.byteArray2HexString(valueData);
                    }
                } else {
                    textValue = hexValue = ByteUtils.byteArray2HexString(valueData);
                }
                // values may hold card data, so only the tag is logged
                LogUtils.write("LandiReader", "tag-" + tlvParam.toString());
                // Acceptance is checked both for storing and for the EMVTLVData text, so an item
                // lands in both or in neither.
                if (isAcceptableValue(tlvParam, hexValue))
                    response.put(tlvParam, textValue);

                if (isAcceptableValue(tlvParam, hexValue)) {
                    if (valueLen > 255) {
                        primitiveTlvsString = new StringBuilder(String.format("", tlvParam.getTagString(), (hexValue.length() / 2), hexValue));
                    } else
                        primitiveTlvsString = new StringBuilder(String.format("", tlvParam.getTagString(), (hexValue.length() / 2), hexValue));

                    strTlvFields.append(primitiveTlvsString.toString());
                }
            }
        } catch (Exception ex) {
            // The walk stops at the first exception, and the items already read are kept.
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }

        response.put(Parameter.EMVTLVData, strTlvFields.toString());
        deriveCardFields(response);
        return response;
    }

    // swiped data in the EMV start transaction response
    private static EnumMap<Parameter, Object> parseSwipedDataWkpan(byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        int startIndex = findStartIndex(data);

        if (1 == startIndex)
            return response;

        int len;
        // The length byte lies three bytes past the index findStartIndex reports. When its bit 8
        // is set, its low seven bits count the length bytes that follow, as in the other long-form
        // lengths here.
        startIndex += 3;

        byte[] value;
        int index = startIndex + 1;
        len = data[startIndex];

        if ((len & 0x80) > 0) {
            int moreLenBytesToFollow = len & 0x7f;
            value = new byte[moreLenBytesToFollow];
            System.arraycopy(data, index, value, 0, moreLenBytesToFollow);
            len = HexUtils.byteArrayToInt(value);
            index += moreLenBytesToFollow;
        }

        value = new byte[len];
        System.arraycopy(data, index, value, 0, len);
        response.put(Parameter.SwipedDataWKPAN, ByteUtils.byteArray2HexString(value));

        return response;
    }

    /**
     * Reads one track record at startIndex: a track number byte, two status bytes, a two-byte
     * unsigned big-endian length and the data. It returns where the next record starts, or an
     * index of at least data.length to make the caller's loop stop. For example, 02 00 00 00 28 at
     * startIndex 1 stores 40 bytes as Track2Data and returns 46.
     */
    public static int parseTrackData(byte[] data, int startIndex, EnumMap<Parameter, Object> output) {
        // index starts as data.length, the value returned when a record cannot be used.
        int index = data.length;

        try {
            byte trackByte = data[startIndex];
            startIndex++;

            byte[] trackStatus = new byte[2];
            System.arraycopy(data, startIndex, trackStatus, 0, 2);

            boolean trackStsOK = (0x00 == trackStatus[0] && 0x00 == trackStatus[1]);
            startIndex += 2;
            int trackLength = (data[startIndex++] & 0xFF) * (16 * 16) + (data[startIndex++] & 0xFF);

            // Status is recorded before the data checks, so a failed track 1 or 2 still reports
            // its status.
            putTrackStatus(output, trackStatus, trackByte);

            // The bounds check turns a record claiming more bytes than remain into a failed one
            // instead of copying past the end.
            if (trackStsOK && (trackLength > 0) && trackLength + startIndex <= data.length) {
                byte[] trackData = new byte[trackLength];
                System.arraycopy(data, startIndex, trackData, 0, trackLength);

                // Track numbers 1-6 map to Track1-3, VirtualTrack and VirtualTrack5-6 data. An
                // unknown number with a good status moves the cursor to the end, so adding the
                // length below returns at least data.length and stops the caller.
                switch (trackByte) {
                    case 1:
                        output.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    case 2:
                        output.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    case 3:
                        output.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    case 4:
                        output.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackData));
                        break;
                    case 5:
                        output.put(Parameter.VirtualTrack5Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    case 6:
                        output.put(Parameter.VirtualTrack6Data, ByteUtils.byteArray2HexString(trackData));
                        break;
                    default:
                        // unknown track, stop parsing
                        startIndex = data.length;
                        break;
                }

                startIndex += trackLength;

            } else if (trackByte >= 1 && trackByte <= 4) {
                // Track is present with status value non-zero
                startIndex += trackLength;
            } else {
                // Numbers outside 1-4 with a bad status, zero length or overrun stop parsing here.
                // Tracks 1-4 in that state are skipped by their declared length, so later tracks
                // can still be read.
                return index;
            }
            index = startIndex;
        } catch (Exception ex) {
            LogUtils.write("Parse track data", ex);
            // Any exception likewise returns data.length.
            index = data.length;
        }

        return index;
    }

    /**
     * Only tracks 1 and 2 have status entries, and other numbers are ignored. The status bytes are
     * stored as hex.
     */
    private static void putTrackStatus(EnumMap<Parameter, Object> output, byte[] trackStatus, int trackByte) {
        String trackStatusString = ByteUtils.byteArray2HexString(trackStatus);

        switch (trackByte) {
            case 1:
                output.put(Parameter.Track1Status, trackStatusString);
                break;
            case 2:
                output.put(Parameter.Track2Status, trackStatusString);
                break;
        }
    }

    /**
     * TLV replies go through parseTlvResponse. Plain replies are a run of parseTrackData records
     * from byte 1, optionally followed by a KSN and an encrypted track located after a marker
     * sequence. Both paths end with CardType MagneticStripe, derived card fields, no EMVTLVData,
     * and encrypted EMV data moved to EncryptedTrack.
     */
    private static EnumMap<Parameter, Object> parseMagneticCardResponse(byte[] data, boolean isTlv) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);

        if (isTlv) {
            // TLV encoded track data
            response = parseTlvResponse(data);
            // TLV swipes carry no status bytes, so any track found there is given the status
            // "0000".
            if (response.containsKey(Parameter.SwipedDataTrack1)) {
                response.put(Parameter.Track1Status, "0000");
            }

            if (response.containsKey(Parameter.SwipedDataTrack2)) {
                response.put(Parameter.Track2Status, "0000");
            }
        } else {
            // This is mag stripe
            int startIndex = 1;
            int index = -1;

            try {
                // Each parseTrackData call returns a later index or one at or past data.length, so
                // the loop always ends.
                while (startIndex < data.length) {
                    startIndex = parseTrackData(data, startIndex, response);
                }

                index = indexOfSequence(data, new byte[]{});

                if (-1 != index) {
                    // Counting from the marker, the KSN length byte is three bytes on, followed by
                    // the KSN. ksnLen + 3 bytes after the KSN comes the encrypted track length, in
                    // short or long form.
                    index = index + 3;
                    int ksnLen = data[index];
                    index++;
                    byte[] KSN = new byte[ksnLen];
                    System.arraycopy(data, index, KSN, 0, ksnLen);
                    String strKSN = new String(KSN, "UTF-8");
                    // A KSN under 20 characters makes substring throw. The catch keeps the tracks
                    // already read and adds ResponseCode.Error.
                    response.put(Parameter.KSN, strKSN.substring(0, 20));
                    index += ksnLen + 3;
                    int dataLength = data[index];
                    index++;
                    if ((dataLength & 0x80) > 0) {
                        // still more bytes for length
                        int moreLenBytesToFollow = dataLength & 0x7f;
                        byte[] dataLenBytes = new byte[moreLenBytesToFollow];
                        System.arraycopy(data, index, dataLenBytes, 0, moreLenBytesToFollow);

                        dataLength = HexUtils.byteArrayToInt(dataLenBytes);
                        index += moreLenBytesToFollow;
                    }
                    byte[] emv_data = new byte[dataLength];
                    System.arraycopy(data, index, emv_data, 0, dataLength);
                    response.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(emv_data));
                }
            } catch (Exception ex) {
                LogUtils.write(logTag, ex);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        }
        response.put(Parameter.CardType, CardType.MagneticStripe);

        //populate fields belong to cards
        deriveCardFields(response);

        // Mag-stripe results never carry EMVTLVData, even when the TLV path built one.
        if (response.containsKey(Parameter.EMVTLVData)) {
            response.remove(Parameter.EMVTLVData);
        }
        // Moving the value under EncryptedTrack makes TLV swipes report the encrypted block under
        // the same key as the plain path.
        if (response.containsKey(Parameter.RoamEncryptedEMVdata)) {
            response.put(Parameter.EncryptedTrack, response.get(Parameter.RoamEncryptedEMVdata));
            response.remove(Parameter.RoamEncryptedEMVdata);
        }
        return response;
    }

    /**
     * Byte 1 is the entry count. Each entry is a length-prefixed AID kept as hex, a
     * length-prefixed UTF-8 label, and one version byte read unsigned. Counts and lengths are read
     * as signed bytes, so a count of 0x80 or more gives no entries. Any exception, such as a
     * truncated entry, is logged and ends the walk, returning the entries parsed so far.
     */
    private static List<ApplicationIdentifier> parseApplicationIdentifiers(byte[] data) {
        int aid_list_element_len;
        int index = 1;

        List<ApplicationIdentifier> applicationIdentifiers = new ArrayList<>();

        try {
            int aid_list_len = data[index++];

            for (int i = 0; i < aid_list_len; i++) {
                aid_list_element_len = data[index++];
                byte[] aidValBuffer = new byte[aid_list_element_len];
                System.arraycopy(data, index, aidValBuffer, 0, aid_list_element_len);
                String aid = ByteUtils.byteArray2HexString(aidValBuffer);
                index += aid_list_element_len;

                aid_list_element_len = data[index++];
                byte[] label = new byte[aid_list_element_len];
                System.arraycopy(data, index, label, 0, aid_list_element_len);
                String appLabel = new String(label, "UTF-8");
                index += aid_list_element_len;

                String appVer = String.format("", data[index++] & 0xFF);
                applicationIdentifiers.add(new ApplicationIdentifier(aid, appVer, appLabel));
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
        }

        return applicationIdentifiers;
    }

    // AID list given as TLV templates (tag 61)
    private static List<ApplicationIdentifier> parseCompactApplicationIdentifiers(byte[] data) {
        // Each template is 61, its length, then 9F06 AID, 50 label and 87 version items in that
        // order. For example, 61 14 9F 06 07 <7 AID bytes> 50 05 <5 label bytes> 87 01 01 gives
        // one entry whose version is the hex of 01, and the next template starts 20 bytes after
        // the length byte. A template not starting with 61, or with its label or version tag out
        // of place, makes the whole result null, dropping entries already parsed.
        List<ApplicationIdentifier> applicationIdentifiers = new ArrayList<>();
        String aid, label, ver;

        int startIndex = 1;
        int valueLength = 0;
        try {
            while (startIndex < data.length) {
                // template tag - 61
                if ((data[startIndex] & 0xFF) != 0x61) {
                    // invalid starting data
                    return null;
                }

                // The template length is read unsigned and counts from just after itself, so
                // startIndex moves past 61 and the length byte before the items are read.
                int templateLength = (data[startIndex + 1] & 0xFF);
                startIndex += 2;
                int index = startIndex;

                // AID tag - 9F06
                if ((data[index] & 0xFF) == 0x9F || (data[index + 1] & 0xFF) == 0x06) {
                    // Skips the two AID tag bytes to reach its length byte.
                    index += 2;
                    //aid
                    valueLength = data[index++] & 0xFF;
                    byte[] val = new byte[valueLength];
                    System.arraycopy(data, index, val, 0, valueLength);
                    aid = ByteUtils.byteArray2HexString(val);
                    index += valueLength;
                } else {
                    // Invalid AID string
                    return null;
                }

                // App label tag - 50
                if ((data[index++] & 0xFF) == 0x50) {
                    //app label.
                    valueLength = data[index++] & 0xFF;
                    byte[] val = new byte[valueLength];
                    System.arraycopy(data, index, val, 0, valueLength);
                    label = new String(val, "UTF-8");
                    index += valueLength;
                } else {
                    // Invalid App label string
                    return null;
                }

                // Version tag - 87
                if ((data[index++] & 0xFF) == 0x87) {
                    //Version
                    valueLength = data[index++] & 0xFF;
                    byte[] val = new byte[valueLength];
                    System.arraycopy(data, index, val, 0, valueLength);
                    // The version is the last item read. index is not advanced after it, because
                    // the next template is located from templateLength instead.
                    ver = ByteUtils.byteArray2HexString(val);
                } else {
                    // Invalid Version string
                    return null;
                }

                applicationIdentifiers.add(new ApplicationIdentifier(aid, ver, label));

                // next template
                startIndex += templateLength;
            }
        } catch (Exception ex) {
            // A truncated template throws, and the entries already collected are returned.
            LogUtils.write(logTag, ex);
        }

        return applicationIdentifiers;
    }

    /**
     * Brute-force search returning the first offset where the whole sequence matches, or -1. end
     * keeps i + j inside data: for 10 data bytes and a 3-byte sequence, start offsets 0 to 7 are
     * tried, and a sequence longer than data tries none.
     */
    private static int indexOfSequence(byte[] data, byte[] sequence) {
        final int end = data.length - sequence.length + 1;
        boolean found = true;

        for (int i = 0; i < end; i++) {
            for (int j = 0; j < sequence.length; j++) {
                if (data[i + j] != sequence[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
            // found is reset after each failed start so the next offset is tested afresh.
            found = true;
        }
        return -1;
    }

    /**
     * Sources are tried in a fixed order: track 2 (or swiped track 2), then track 1 (or swiped
     * track 1), then track 2 equivalent data. putMissingCardFields never overwrites, so the first
     * source that provides a field wins. The virtual track 5 and 6 hex strings are handled last
     * and do overwrite.
     */
    private static void deriveCardFields(EnumMap<Parameter, Object> output) {
        // fill in missing card fields from the available track data
        Track1Data t1Data = null;
        Track2Data t2Data = null;
        Track2EquivalentData equivalentData = null;
        String data;

        // Decoded Track1Data takes precedence over the swiped track 1 value; with neither, parse
        // receives null.
        if ((output.get(Parameter.Track1Data) != null)) {
            data = output.get(Parameter.Track1Data).toString();
        } else {
            data = output.get(Parameter.SwipedDataTrack1) != null ? output.get(Parameter.SwipedDataTrack1).toString() : null;
        }

        t1Data = Track1Data.parse(data);

        if (output.get(Parameter.Track2Data) != null) {
            data = output.get(Parameter.Track2Data).toString();
        } else {
            data = output.get(Parameter.SwipedDataTrack2) != null ? output.get(Parameter.SwipedDataTrack2).toString() : null;
        }

        t2Data = Track2Data.parse(data);
        data = output.get(Parameter.Track2EquivalentData) != null ? output.get(Parameter.Track2EquivalentData).toString() : null;

        equivalentData = Track2EquivalentData.parse(data);

        String iccTrack5Data = null;
        String iccTrack6Data = null;

        if (output.containsKey(Parameter.VirtualTrack5Data))
            iccTrack5Data = output.get(Parameter.VirtualTrack5Data).toString();

        if (output.containsKey(Parameter.VirtualTrack6Data))
            iccTrack6Data = output.get(Parameter.VirtualTrack6Data).toString();

        if (t2Data != null) {
            putMissingCardFields(t2Data, output);
        }

        if (t1Data != null) {
            putMissingCardFields(t1Data, output);
        }

        if (equivalentData != null) {
            putMissingCardFields(equivalentData, output);
        }

        if (iccTrack5Data != null) {
            // Track 5 is used only when no non-empty PAN exists. Its first 12 hex characters (6
            // bytes) become the PAN, the next 6 (3 bytes) the service code, and anything after the
            // holder name. Shorter strings fill only the parts they fully cover.
            if (!output.containsKey(Parameter.PAN) || TextUtils.isEmpty((String) output.get(Parameter.PAN))) {
                if (iccTrack5Data.length() >= 12) {
                    output.put(Parameter.PAN, HexUtils.convertHexToString(iccTrack5Data.substring(0, 12)));
                }

                if (iccTrack5Data.length() >= 18) {
                    output.put(Parameter.ServiceCode, HexUtils.convertHexToString(iccTrack5Data.substring(12, 18)));
                }

                if (iccTrack5Data.length() > 18) {
                    output.put(Parameter.CardHolderName, HexUtils.convertHexToString(iccTrack5Data.substring(18)));
                }
            }
        }

        // Track 6 overwrites whatever is present. Characters 0-11 give the first six digits, 12-19
        // the last four, 20-27 the expiry, 28-33 the service code, and the rest the holder name; a
        // 40-character string leaves 6 characters, three bytes, for the name.
        if (iccTrack6Data != null) {
            if (iccTrack6Data.length() >= 12) {
                output.put(Parameter.First6PANDigits, HexUtils.convertHexToString(iccTrack6Data.substring(0, 12)));
            }
            if (iccTrack6Data.length() >= 20) {
                output.put(Parameter.Last4PANDigits, HexUtils.convertHexToString(iccTrack6Data.substring(12, 20)));
            }
            if (iccTrack6Data.length() >= 28) {
                output.put(Parameter.CardExpDate, HexUtils.convertHexToString(iccTrack6Data.substring(20, 28)));
            }
            if (iccTrack6Data.length() >= 34) {
                output.put(Parameter.ServiceCode, HexUtils.convertHexToString(iccTrack6Data.substring(28, 34)));
            }
            if (iccTrack6Data.length() > 34) {
                output.put(Parameter.CardHolderName, HexUtils.convertHexToString(iccTrack6Data.substring(34)));
            }
        }

    }

    /**
     * Fills each of five card fields from the parsed track only when the map has no entry for it
     * and the track value is non-empty. A key already present is kept, even when its value is
     * empty.
     */
    private static void putMissingCardFields(BaseTrackData trackData, EnumMap<Parameter, Object> output) {
        if (!output.containsKey(Parameter.Last4PANDigits) && !TextUtils.isEmpty(trackData.getCardLast4Digits())) {
            output.put(Parameter.Last4PANDigits, trackData.getCardLast4Digits());
        }

        if (!output.containsKey(Parameter.PAN) && !TextUtils.isEmpty(trackData.getCardNumber())) {
            output.put(Parameter.PAN, trackData.getCardNumber());
        }

        if (!output.containsKey(Parameter.RedactedCardNumber) && !TextUtils.isEmpty(trackData.getRedactedCardNumber())) {
            output.put(Parameter.RedactedCardNumber, trackData.getRedactedCardNumber());
        }

        if (!output.containsKey(Parameter.CardHolderName) && !TextUtils.isEmpty(trackData.getCardHolderName())) {
            output.put(Parameter.CardHolderName, trackData.getCardHolderName());
        }

        if (!output.containsKey(Parameter.CardExpDate) && !TextUtils.isEmpty(trackData.getExpirationDate())) {
            output.put(Parameter.CardExpDate, trackData.getExpirationDate());
        }
    }

    /**
     * True only when the list names both KSN and EncryptedTrack and the response holds every other
     * listed parameter. For [PAN, KSN, EncryptedTrack] with only PAN parsed it returns true; a
     * list without EncryptedTrack always returns false.
     */
    private static boolean containsRequiredParameters(List<Parameter> params, EnumMap<Parameter, Object> response) {
        boolean hasRequired = false;

        if (params != null && params.contains(Parameter.KSN) && params.contains(Parameter.EncryptedTrack)) {
            hasRequired = true;

            for (Parameter param : params) {
                if ((Parameter.KSN != param)
                        && (Parameter.EncryptedTrack != param) && !response.containsKey(param)) {
                    hasRequired = false;
                    break;
                }
            }
        }

        return hasRequired;
    }

    /**
     * Position of the swiped-data marker in the reply as found by indexOfSequence, or -1 when it
     * is absent.
     */
    private static int findStartIndex(byte[] data) {
        return indexOfSequence(data, new byte[]{});
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch is not expected to run.
     * There is no bounds check: the copy throws if length bytes are not available from index.
     */
    private static String extractUtf8String(byte[] data, int index, int length) {
        String value;
        byte[] rawData = new byte[length];
        System.arraycopy(data, index, rawData, 0, length);

        try {
            value = new String(rawData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            value = "";
        }

        return value;
    }
}
