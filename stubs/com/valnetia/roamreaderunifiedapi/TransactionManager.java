package com.valnetia.roamreaderunifiedapi;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): TransactionManager, with the members the project calls.
public interface TransactionManager {
}
