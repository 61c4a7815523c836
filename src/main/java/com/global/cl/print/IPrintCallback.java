/*
 * Callback that receives status and completion maps from Print's print jobs; Print ignores the
 * maps it returns.
 */
package com.global.cl.print;

import java.util.Map;

public interface IPrintCallback {
    Map<PrintKey, Object> onPrintComplete(Map<PrintKey, Object> values);
    Map<PrintKey, Object> onPrintStatusChanged(Map<PrintKey, Object> values);
}
