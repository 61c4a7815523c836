package com.valrefen.upp.flow;

import com.valrefen.poilib.ConfigReadRequest;
import com.valrefen.poilib.ConfigReadResult;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.config.ConfigId;
import com.valrefen.upp.config.ConfigReadResponseMessage;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.InputConfigId;

import java.util.ArrayList;
import java.util.List;

/**
 * Read the keys on the device and return the values.
 *
 */
public class ConfigReadState extends AbstractUppDeviceState {
	/** The configuration key strings passed into this state that have not been read yet. */
	private List<String> configKeys = null;
	/**
	 * Set to READING once the first read request is sent; any later POS request is then ignored
	 * until this state hands off.
	 */
	private Status status;

	/**
	 * Sized to the number of requested keys, so every key gets exactly one success or failure
	 * entry.
	 */
	private ConfigReadResult.ConfigReadEntry[] entries;

	/** The config read messages still to be sent to the device. */
	private List<UppMessage> configReadRequest = new ArrayList<>();

	/** Next free index in {@link #entries}. */
	private int entryId = 0;

	private enum Status {
		INACTIVE,
		READING,
	}

	/** Whether our next state after this one is a Online or Offline state */
	private final boolean deviceOnline;

	/**
	 * Construct a {@link ConfigReadState UppDeviceState} for config reading.
	 *
	 * @param context The UppContext this state runs in
	 * @param connectedMidTransaction Whether to return to the online state when done
	 */
	ConfigReadState(final UppContext context, boolean connectedMidTransaction) {
		super(context);
		deviceOnline = connectedMidTransaction;
		status = Status.INACTIVE;
	}

	@Override
	protected void handlePosMessage(final PosRequestMessage posRequestMessage)
			throws PoiLibFailureException {
		// Only one read can run at a time: a second READ_CONFIG or a CANCEL arriving while READING
		// is reported and dropped.
		if (status != Status.INACTIVE) {
			setEvent(new InformationalPoiEvent("Pos request ignored because in middle of op: " + status.name()));
			return;
		}
		switch (posRequestMessage.getType()) {
			case READ_CONFIG:
				ConfigReadRequest data = (ConfigReadRequest) posRequestMessage.getData();
				// Replaces any queued messages. An empty key list may yield no messages, and
				// readNextConfigs would then fail on remove(0).
				configReadRequest = prepConfigReadMessages(data.getKeys());
				readNextConfigs();
				status = Status.READING;
				break;
			case CANCEL:
				setNextState(handleNextState());
				break;
			default:
				super.handlePosMessage(posRequestMessage);
		}
	}

	private void readNextConfigs() throws PoiLibFailureException {
		// Requests go out one at a time in list order; the next one is sent only after a
		// CONFIG_READ response arrives.
		UppMessage nextRequest = configReadRequest.remove(0);
		context.writeMessage(nextRequest);
	}

	@Override
	protected void handleDeviceMessage(final UppMessage message)
			throws PoiLibFailureException {
		switch (status) {
			case READING:
				if (message.getId() != UppMessageId.CONFIG_READ) {
					throw new PoiLibFailureException(
							"Got unexpected message while waiting for config read!",
							3130);
				}
				// Must run before the size check so the keys this response answered are removed
				// from configKeys before leftover keys get failure entries.
				getConfigReadResult(message);
				if (configReadRequest.size() > 0) {
					readNextConfigs();
				} else {
					//add a failure entry for any keys we couldnt find.
					for (String key : configKeys) {
						// Any key never answered by a response gets a failure entry, which fills
						// the remaining slots of entries.
						entries[entryId++] = ConfigReadResult.ConfigReadEntry.FailureEntry(key);
					}
					configKeys = null;
					ConfigReadResult result = new ConfigReadResult(entries);
					setEvent(new RequestCompletePoiEvent(
							RequestCompletePoiEvent.ResultType.READ_CONFIG_COMPLETE,
							result));
					setNextState(handleNextState());
				}
				return;
			case INACTIVE:
				context.getLogger().w("Got unexpected device message in ConfigReadState!");
				return;
			default:
				return;
		}
	}

	@Override
	protected DeviceState<UppMessage> getErrorState() {
		// An error returns to the same online or offline state a normal finish would, so the
		// device is not left in this state.
		return handleNextState();
	}

	private DeviceState<UppMessage> handleNextState() {
		if (deviceOnline) {
			return new OnlineDeviceState(context);
		}
		return new OfflineDeviceState(context);
	}

	/**
	 * Convert our keys as strings into {@link ConfigId} objects
	 * so we can create config read messages. Save all of those for later
	 * @param keys The keys which need to be read
	 */
	private List<UppMessage> prepConfigReadMessages(List<String> keys) {
		// Holds the caller's list itself, not a copy, and getConfigReadResult removes found keys
		// from it. The list must therefore be mutable, and the caller sees it shrink.
		configKeys = keys;
		entries = new ConfigReadResult.ConfigReadEntry[configKeys.size()];
		final ConfigId[] configIds = new ConfigId[keys.size()];
		for (int i = 0; i < keys.size(); ++i) {
			configIds[i] = InputConfigId.get(keys.get(i));
		}
		return ConfigRequestHelper.createConfigReadMessages(configIds);
	}

	private void getConfigReadResult(UppMessage message) {
		ConfigReadResponseMessage responseMessage = new ConfigReadResponseMessage(message);
		List<String> keysFound = new ArrayList<>();
		for (String key : configKeys) {
			// A key counts as found only when the response holds a non-null value for it. Keys not
			// carried by this message stay for later responses.
			String value = responseMessage.getValue(InputConfigId.get(key));
			if (value != null) {
				entries[entryId++] = ConfigReadResult.ConfigReadEntry.SuccessEntry(key, value);
				keysFound.add(key);
			}
		}
		// Removing after the loop avoids changing configKeys while iterating over it. A key found
		// here is not looked up again, so it gets only one entry.
		configKeys.removeAll(keysFound);
	}
}
