/*
 * Empty model for an eodReply element. strict = false lets any reply content be parsed and
 * ignored.
 */
package com.valrefen.network.freeway.models;

import lombok.NoArgsConstructor;

import org.simpleframework.xml.Root;

@Root(name = "eodReply", strict = false)
@NoArgsConstructor
public class EodReplyData {
}
