package com.pax.dal;

/**
 * Stand-in for the PAX NeptuneLite DAL printer interface (vendor SDK, not served by any registry):
 * the calls that AxeptPrinter makes.
 */
public interface IPrinter {
    /** 0 ready, 1 busy, 2 out of paper, 8 too hot, 9 voltage too low; -4 is reported when idle. */
    int getStatus() throws Exception;

    int start() throws Exception;
}
