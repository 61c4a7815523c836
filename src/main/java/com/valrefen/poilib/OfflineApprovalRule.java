package com.valrefen.poilib;

/**
 * The rule used to provide this offline approval is indicative of the libraries support for
 * different messaging flags and procedures. Currently, the only accepted value is UK or null.
 */

public enum OfflineApprovalRule
{
    NONE, UK;

    /**
     * Returns a boxed Boolean, but it is never null: only UK requires chip approval.
     */
    public Boolean requiresChipApproval()
    {
      switch (this) {
        case UK:
          return true;
        default:
          return false;
      }
    }

    /**
     * The comparison ignores case, so "uk" gives UK; an unmatched value or null returns null, not
     * NONE.
     */
    public static OfflineApprovalRule getEnum(final String value)
    {
        for (OfflineApprovalRule rule : OfflineApprovalRule.values())
        {
            if(rule.name().equalsIgnoreCase(value))
            {
                return rule;
            }
        }

        return null;
    }

}
