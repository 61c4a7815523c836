package com.valrefen.upp.card;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.OfflineApprovalRule;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.upp.UppContext;

import java.util.ArrayList;

/**
 * Converts host response data into chip tags for the reader.
 */
public final class UppLocalChipTagConverter {

  private static final String APPROVAL_8A = "00";
  private static final String DECLINE_8A = "05";

  private UppLocalChipTagConverter() {
  }

  /**
   * Method that will convert the HostResponseData payloads into chip tags that
   * the reader will also need for completion. These chip tags will be added
   * with all of the other incoming chip tags.
   *
   * @param uppContext the {@link UppContext} to consult for payment settings
   * @param hostResponseData the response data to convert
   * @return constructed chip tag data to be sent back to the reader
   */
  public static ArrayList<ChipTag> parseHostResponseDataTags(final UppContext uppContext, final HostResponseData hostResponseData) {
    // When the host supplied chip data, this method adds tags to that same list instead of a copy.
    ArrayList<ChipTag> chipData;

    if (hostResponseData.getChipData() != null) {
      chipData = hostResponseData.getChipData();
    } else {
      // if we don't have any chip tags coming into here, create a new object to work with
      chipData = new ArrayList<>();
    }

    final AuthorizationStatus authStatus = hostResponseData.getStatus();
    // The non-host branch always adds tag 4100 as "0".
    if (!authStatus.isFromHost()) {
      // not a host response: tag 4100 is sent as "0"
      chipData.add(ChipTag.createAscii(4100, "0"));

      if (authStatus == AuthorizationStatus.OFFLINE_APPROVAL) {
        OfflineApprovalRule rule = hostResponseData.getOfflineApprovalRule();
        // A missing rule is treated as NONE.
        if (rule == null)
          rule = OfflineApprovalRule.NONE;

        if (!rule.requiresChipApproval()) {
          // approval not required from chip
          chipData.add(ChipTag.createAscii(4113, "00"));
          // non-RBA devices also get 8A set to approval
          if (!uppContext.isRbaDevice()) {
            // The 8A tag is added here only for non-RBA devices. Because it is now present, the
            // default 8A further down is skipped.
            chipData.add(ChipTag.createAscii(138, "00"));
          }
        }
      }
    } else {
      if (authStatus == AuthorizationStatus.ONLINE_DECLINE_INVALID_PIN) {
        if (uppContext.shouldRepromptForInvalidPin()) {
          uppContext.getLogger().d("Re-prompt due to invalid online pin!");
          chipData.add(ChipTag.createAscii(4113, "55"));
          // The failure count goes up only when a re-prompt is actually sent.
          uppContext.incrementFailedPinEntries();
        } else {
          uppContext.getLogger().d("No re-prompt because we failed more than 3 online pin entries!");
        }
      }
    }

    // if result code (8A) is still not set by now, set it to the proper value
    final ChipTag check8a = getChipTag(chipData, 138);
    // An 8A tag that exists but is empty is treated as unset. In that case a second 8A is appended
    // rather than replacing the empty one.
    if (check8a == null || check8a.getValue().length <= 0) {
      if (authStatus.isApproved()) {
        chipData.add(ChipTag.createAscii(138, APPROVAL_8A));
      } else {
        chipData.add(ChipTag.createAscii(138, DECLINE_8A));
      }
    }

    return chipData;
  }


  /**
   * Returns the first tag with the given id, or null if there is none.
   */
  private static ChipTag getChipTag(final ArrayList<ChipTag> chipTags, final int id) {
    for (final ChipTag tag : chipTags) {
      if (tag.getId() == id) {
        return tag;
      }
    }
    return null;
  }
}
