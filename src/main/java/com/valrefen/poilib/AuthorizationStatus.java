package com.valrefen.poilib;

/**
 * The Authorization Status describes the possible transaction statuses resulting from the various exchanges during a full Freeway transaction.
 * This type indicates whether the Local Handler chose to Approve or Decline a transaction.
 */
public enum AuthorizationStatus {
	LOCAL_DECLINE,
	LOCAL_APPROVAL,
	ONLINE_DECLINE,
    ONLINE_DECLINE_INVALID_PIN,
    ONLINE_DECLINE_TRY_CONTACT,
    ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED,
	ONLINE_APPROVAL,
	OFFLINE_DECLINE,
	OFFLINE_APPROVAL,
	ONLINE_REFERRAL;

	/**
	 * Offline results depend only on whether the decision starts with 'A'. Online, a decision
	 * starting with 'F' counts as an offline decline. Reason codes 201, 209, 216 and 217 refine
	 * other declines. decision must be non-empty and reasonCode non-null on that path.
	 */
	public static AuthorizationStatus determineStatus(boolean offline, String decision, String reasonCode) {
		if (offline) {
			if (decision.charAt(0) == 'A') {
				return AuthorizationStatus.OFFLINE_APPROVAL;
			} else {
				return AuthorizationStatus.OFFLINE_DECLINE;
			}
		}
		else {
			if (decision.charAt(0) == 'F') {
				return AuthorizationStatus.OFFLINE_DECLINE;
			} else if (decision.charAt(0) == 'A') {
				return AuthorizationStatus.ONLINE_APPROVAL;
			} else {
				if (reasonCode.equals("201")) {
					return AuthorizationStatus.ONLINE_REFERRAL;
				}
                else if (reasonCode.equals("209")) {
                    return AuthorizationStatus.ONLINE_DECLINE_INVALID_PIN;
                }
                else if (reasonCode.equals("216")) {
                    return AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT;
                }
                else if (reasonCode.equals("217")) {
                    return AuthorizationStatus.ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED;
                }

				return AuthorizationStatus.ONLINE_DECLINE;
			}
		}
	}

    /**
     * Convenience method to query whether the response has been approved by any handler.
     * @return
     * Returns true when the response data indicates an approval has occurred.
     * Returns false otherwise.
     */
    public boolean isApproved() {
        // The default branches mean any new constant counts as false until it is added to these
        // switches.
        switch (this) {
            case LOCAL_APPROVAL:
            case ONLINE_APPROVAL:
            case OFFLINE_APPROVAL:
                return true;
            case LOCAL_DECLINE:
            case ONLINE_DECLINE:
            case ONLINE_DECLINE_INVALID_PIN:
            case ONLINE_DECLINE_TRY_CONTACT:
            case ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED:
            case ONLINE_REFERRAL:
            case OFFLINE_DECLINE:
            default:
                return false;
        }
    }

    /**
     * Convenience method to query whether the response has been processed by Freeway.
     * @return
     * Returns true when the response was Approved or Declined by Freeway.
     * Returns false when the response was processed offline or not submitted online.
     */
    public boolean isFromHost() {
        switch (this) {
            case ONLINE_APPROVAL:
            case ONLINE_DECLINE:
            case ONLINE_DECLINE_INVALID_PIN:
            case ONLINE_DECLINE_TRY_CONTACT:
            case ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED:
            case ONLINE_REFERRAL:
                return true;
            case LOCAL_APPROVAL:
            case LOCAL_DECLINE:
            case OFFLINE_APPROVAL:
            case OFFLINE_DECLINE:
            default:
                return false;
        }
    }

    /**
     * Convenience method to query whether the response has been processed during a COMM FAIL condition.
     * @return
     * Returns true when the response was Approved or Declined during a COMM FAIL condition.
     * Returns false when the response was not processed during a COMM FAIL condition.
     */
    public boolean isFromCommFail() {
        switch (this) {
            case OFFLINE_APPROVAL:
            case OFFLINE_DECLINE:
                return true;
            case LOCAL_APPROVAL:
            case LOCAL_DECLINE:
            case ONLINE_APPROVAL:
            case ONLINE_DECLINE:
            case ONLINE_DECLINE_INVALID_PIN:
            case ONLINE_DECLINE_TRY_CONTACT:
            case ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED:
            case ONLINE_REFERRAL:
            default:
                return false;
        }
    }

    /**
     * Convenience method to query whether the response requires a referral.
     * @return
     * Returns true when the response was Referred during an authorization.
     * Returns false when the response was not Referred.
     */
    public boolean requiresReferral() {
        switch (this) {
            case ONLINE_REFERRAL:
                return true;
            case LOCAL_APPROVAL:
            case LOCAL_DECLINE:
            case ONLINE_APPROVAL:
            case ONLINE_DECLINE:
            case ONLINE_DECLINE_INVALID_PIN:
            case ONLINE_DECLINE_TRY_CONTACT:
            case ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED:
            case OFFLINE_APPROVAL:
            case OFFLINE_DECLINE:
            default:
                return false;
        }
    }
}
