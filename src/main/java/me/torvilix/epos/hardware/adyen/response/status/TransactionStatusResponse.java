/*
 * Status answer holding the MessageReference it refers to, the Response result and, under
 * RepeatedMessageResponse, the repeated payment response.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class TransactionStatusResponse {

    @JSONField(name = "MessageReference")
    public MessageReference messageReference;

    @JSONField(name = "Response")
    public Response response;

    @JSONField(name = "RepeatedMessageResponse")
    public RepeatedMessageResponse repeatedMessageResponse;

}
