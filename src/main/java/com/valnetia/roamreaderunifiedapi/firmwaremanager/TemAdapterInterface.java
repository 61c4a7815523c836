/*
 * Contract for a firmware-manager adapter: one setup call and one command call, each answering
 * with a parameter map.
 */
package com.valnetia.roamreaderunifiedapi.firmwaremanager;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;

public interface TemAdapterInterface {

    EnumMap<Parameter, Object> initialize();

    EnumMap<Parameter, Object> execute(Command command);

}
