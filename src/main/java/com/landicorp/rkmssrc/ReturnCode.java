/*
 * Holds the byte result codes for this package. DataTransfer returns EM_RETURN_SUCCESS,
 * EM_RETURN_ERROR and EM_DEV_ErrorParam to callers and passes EM_RETURN_NAK from recvNack to
 * sendMessage; it uses no other constant here. Results are told apart by byte value alone, and
 * only two values are shared by more than one constant: 0x00 and 0x15.
 */
package com.landicorp.rkmssrc;

public class ReturnCode {

/**< Without error >*/
public static final byte EM_RETURN_SUCCESS = (byte)0x00;
 /**<exchange data error.>*/
 public static final byte EM_RETURN_ERROR = (byte)0x01;
 /**<NAK received.>*/
public static final byte EM_RETURN_NAK = (byte)0x15;

/**
 * Same value 0x00 as EM_RETURN_SUCCESS, so a successful result matches both names.
 */
public static final byte EM_DEV_SUCCESS = (byte)0x00;

/**
 * EM_DEV_ codes lie between 0x02 and 0x24 except EM_DEV_ErrorParam at 0x8b;
 * EM_DEV_RecvRkmsCrtError shares 0x15 with EM_RETURN_NAK, and no other EM_DEV_ value repeats one
 * in this class.
 */
public static final byte EM_DEV_CmdNotSupport = (byte)0x02;
public static final byte EM_DEV_ErrorGeneratNonce = (byte)0x04;
public static final byte EM_DEV_VerifySignError = (byte)0x05;
public static final byte EM_DEV_CalHashError = (byte)0x07;
public static final byte EM_DEV_GenerateSignErr = (byte)0x0a;
public static final byte EM_DEV_GetRkmsPubKeyErr	 = (byte)0x0b;
public static final byte EM_DEV_GetIPAndPortError = (byte)0x0c;
	/**< Error: Get device certificate failed*/
public static final byte EM_DEV_GetDevCrtError = (byte)0x12;
	/**< Error: Receive RKMS certification failed*/
public static final byte EM_DEV_RecvRkmsCrtError = (byte)0x15;
	/**< Error: Verify RKMS certification failed*/
public static final byte EM_DEV_VerRkmsCrtError = (byte)0x16;
	/**< Error: Get SK failed*/
public static final byte EM_DEV_GetSkError = (byte)0x20;
	/**<GetTokenError.>*/
public static final byte EM_DEV_GetTkError=(byte)0x21;
/**< Error: RKMS returned error code in response data*/
public static final byte EM_DEV_RecvRkmsRetErr  = (byte)0x22;
	/**< Error: Complete injection failed*/
public static final byte EM_DEV_CompleteInjectErr = (byte)0x23;
	/**<Receive Msg Error>*/
public static final byte EM_DEV_RecvMsgErr = (byte)0x24;
/**< error: Bad key name*/
public static final byte EM_DEV_BadKeyName = (byte)0x1a;
/**
 * Returned by sendMessage, and so by SentRecvMSG, when the message is null or its length is 0.
 */
public static final byte EM_DEV_ErrorParam  = (byte)0x8b;
public static final byte EM_General_NotHaveRF = (byte)0x82;

/**
 * The EM_General_ codes fill 0x80 through 0x84 with no gaps, just below EM_DEV_ErrorParam at 0x8b.
 */
public static final byte EM_General_TLVTagErr  	= (byte)0x81;
/**< Error of structing TLV*/
public static final byte EM_General_TLVLenghthErr  = (byte)0x80;
	/**< Error: Byte to Hex transform failed;*/
public static final byte EM_General_Bin2HexErr  = (byte)0x83;
	/**< Error: Hex to Byte transform failed;*/
public static final byte EM_General_Hex2BinErr = (byte)0x84;

/**
 * EM_RKMS_ values are all distinct and overlap no other group: they fill 0x30 to 0x37, 0x41 to
 * 0x4a, 0x50 to 0x55 and 0x58 to 0x74, but are listed out of numeric order, so a new code must be
 * checked against the whole list.
 */
public static final byte EM_RKMS_CreateSocketErr = (byte)0x42;
public static final byte EM_RKMS_DGLenIsZero = (byte)0x43;
public static final byte EM_RKMS_GetANVauleIsN = (byte)0x49;
public static final byte EM_RKMS_NotGetCmdTag = (byte)0x47;
public static final byte EM_RKMS_RecvDataTimeOut = (byte)0x46;
public static final byte EM_RKMS_SendPEDIErr = (byte)0x45;
public static final byte EM_RKMS_SetSocketTimeoutErr = (byte)0x44;
public static final byte EM_RKMS_InitSocketErr = (byte)0x41;
public static final byte EM_RKMS_SignedDataIsNone = (byte)0x37;
public static final byte EM_RKMS_PadMethodIsNone = (byte)0x36;
public static final byte EM_RKMS_KeyNumIsNone = (byte)0x33;
public static final byte EM_RKMS_SignCertIsNone = (byte)0x31;
public static final byte EM_RKMS_EncCertIsNone = (byte)0x30;
public static final byte EM_RKMS_TR34BlobIsNone = (byte)0x34;
public static final byte EM_RKMS_TR31BlockIsNone = (byte)0x35;
public static final byte EM_RKMS_RandomNumIsNone = (byte)0x32;
public static final byte EM_RKMS_SendPEDKErr = (byte)0x48;
public static final byte EM_RKMS_HardwareFail = (byte)0x55;
public static final byte EM_RKMS_FiledOutOfRange = (byte)0x50;
public static final byte EM_RKMS_InvalidChar = (byte)0x51;
public static final byte EM_RKMS_ValueOutOfRange = (byte)0x52;
/**
 * 0x4a closes the 0x41 to 0x4a run, although it is listed after codes in the 0x50 range.
 */
public static final byte EM_RKMS_SendPEDVErr = (byte)0x4a;
public static final byte EM_RKMS_TokenMissing = (byte)0x53;
public static final byte EM_RKMS_MFKMissing = (byte)0x54;
public static final byte EM_RKMS_CommunicationErr = (byte)0x58;
public static final byte EM_RKMS_FunNotSupport = (byte)0x59;
public static final byte EM_RKMS_InvalidToken = (byte)0x5a;
public static final byte EM_RKMS_InvalidKeyBlock = (byte)0x5b;
public static final byte EM_RKMS_FunNotFound = (byte)0x5c;
public static final byte EM_RKMS_InvalidPubKeyData = (byte)0x5d;
public static final byte EM_RKMS_InvalidPriKeyData = (byte)0x5e;
public static final byte EM_RKMS_InvalidCertData = (byte)0x5f;
public static final byte EM_RKMS_InvalidCertRequest = (byte)0x60;
public static final byte EM_RKMS_NoCertsInPKCS7  = (byte)0x61;
public static final byte EM_RKMS_NoNamesMatchSpecName = (byte)0x62;
public static final byte EM_RKMS_IncorrectKeyType  = (byte)0x63;
public static final byte EM_RKMS_InvalidDevice = (byte)0x64;
public static final byte EM_RKMS_DevNotIdentified = (byte)0x65;
public static final byte EM_RKMS_RegKeyNotInRegSlot = (byte)0x66;
public static final byte EM_RKMS_CannotLoadKey = (byte)0x67;
public static final byte EM_RKMS_CertsAlgoMismatch = (byte)0x68;
/**
 * 0x69 to 0x6d appear here in descending order, with 0x69 last.
 */
public static final byte EM_RKMS_CertsTreeIsNotChain = (byte)0x6d;
public static final byte EM_RKMS_VerNotSupported  = (byte)0x6c;
public static final byte EM_RKMS_GenerateNonceErr = (byte)0x6b;
public static final byte EM_RKMS_HashAlgoMissing = (byte)0x6a;
public static final byte EM_RKMS_DGNotSupportAlgo = (byte)0x69;
public static final byte EM_RKMS_ValidateDevNameErr = (byte)0x6e;
public static final byte EM_RKMS_MissDevEncCert = (byte)0x70;
public static final byte EM_RKMS_NoSupCmdInProtoVer = (byte)0x6f;
public static final byte EM_RKMS_CreateKBSErr = (byte)0x71;
public static final byte EM_RKMS_ProccessSKErr = (byte)0x73;
public static final byte EM_RKMS_InternalErr  = (byte)0x72;
/**
 * 0x74 is the highest EM_RKMS_ value; 0x56 and 0x57 are the only unused values between 0x50 and
 * 0x74.
 */
public static final byte  EM_RKMS_DevIsLocked = (byte)0x74;
}
