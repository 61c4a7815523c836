package com.valrefen.poilib.properties;

import java.util.List;

/**
 * Describes a device's identity, its connection and its driver metadata. Only
 * getExtraDeviceDataClass, getSerialNumber2 and getAdditionalConfigurations are documented as
 * possibly returning null, so callers should null-check those three. getExtraDeviceDataClass names
 * the runtime type of getExtraDeviceData, which lets callers cast the Object it returns.
 */
public interface PoiDeviceProperties {

	/**
	 * A rendering or serialization of additional device data specific to a single kind of device.
	 * 
	 * @return An object rendering of device data specific to a single kind of device.
	 */
	public Object getExtraDeviceData();
	
	/**
	 * Class of the return value for getExtraDeviceData.
	 * 
	 * @return The Class object of the data returned by getExtraDeviceData(). This method may return null.
	 */
	public Class getExtraDeviceDataClass();
	
	/**
	 * Returns the name of this device.
	 * 
	 * @return The name of this device.
	 */
	public String getName();
	
	/**
	 * Returns the connection type of this device.
	 * 
	 * @return The connection type of this device.
	 */
	public PoiDeviceConnectionType getConnectionType();
	
	/**
	 * Returns the driver label for this device.
	 * 
	 * @return The driver label for this device.
	 */
	public String getDriver();
	
	/**
	 * Returns the version of the driver for this device.
	 * 
	 * @return The version of the driver for this device.
	 */
	public String getDriverVersion();
	
	/**
	 * Returns the product name of this device.
	 * 
	 * @return The product name of this device.
	 */
	public String getProductName();
	
	/**
	 * Returns the serial number of this device.
	 * 
	 * @return The serial number of this device.
	 */
	public String getSerialNumber();
	
	/**
	 * Returns the second serial number of this device. May return null.
	 * 
	 * @return The second serial number of this device.
	 */
	public String getSerialNumber2();
	
	/**
	 * Returns the manufacturer name of this device.
	 * 
	 * @return The manufacturer name of this device.
	 */
	public String getManufacturerName();
	
	/**
	 * Returns the firmware version of this device.
	 * 
	 * @return The firmware version of this device.
	 */
	public String getFirmwareVersion();

	/**
   * Returns the name of the connected device at the specified label.
   *
   * @param label The label of the connected device to retrieve a name for.
   * @return The name of the connected device at the specified label.
   */
  public String getDefaultLabel(int label);
	
	/**
	 * Returns a list of custom configuration properties and values for this device type. May return null.
	 * 
	 * @return A list of custom configuration properties and values for this device type.
	 */
	public List<Configuration> getAdditionalConfigurations();
	
}
