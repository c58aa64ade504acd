/*
 * A mutable holder that pairs a Bluetooth device name with its address.
 * BluetoothDeviceListArrayAdapter reads it to fill the two lines of each row.
 */
package com.belrofen.bankmill;

public class BluetoothDeviceListItem {

    private String deviceName;
    private String deviceAddress;

    public BluetoothDeviceListItem(String name,String address) {
        super();
        deviceName = name;
        deviceAddress = address;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
