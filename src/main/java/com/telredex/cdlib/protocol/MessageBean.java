package com.telredex.cdlib.protocol;

/**
 * One request waiting for its answer: the request, when it was sent, how long it may wait, and the answer once it came
 * (set by the connection's thread, read by the waiting one).
 */
public class MessageBean {
    private ReqBean reqBean;
    private volatile RespBean respBean;
    private long timeout;
    private long startTime;

    public ReqBean getReqBean() {
        return reqBean;
    }

    public void setReqBean(ReqBean reqBean) {
        this.reqBean = reqBean;
    }

    public RespBean getRespBean() {
        return respBean;
    }

    public void setRespBean(RespBean respBean) {
        this.respBean = respBean;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
