// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import android.content.Context;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * The client settings, kept in the core's configuration store (section "Client"). An instance is
 * a copy: setters change only the copy until save().
 */
public class StudentConfiguration {

    public static final int kFixedRoom = 0;
    public static final int kRoomList = 1;
    public static final int kManualRoom = 2;

    private static final String SECTION = "Client";

    private final Core mCore;

    private int mRoomMode = kManualRoom;
    private String mRoom = "";
    private String mMultipleRoom = "";
    private int mDefaultPort = 6100;
    private String mMulticastAddress = "239.1.1.1";
    private String mPassword = "";
    private boolean mAutoStart = false;
    private boolean mUseGateway = false;
    private String mGatewayAddress = "";
    private String mGatewayKey = "";
    private String mSecurityKey = "";

    /**
     * A copy of the stored values (the app always passes true).
     */
    public StudentConfiguration(Context context, boolean load) throws CoreMissingException {
        Session.checkCore();
        mCore = Core.getInstance();
        mRoomMode = readInt("RoomMode", mRoomMode);
        mRoom = mCore.getConfigString(SECTION, "Room", mRoom);
        mMultipleRoom = mCore.getConfigString(SECTION, "MultipleRoom", mMultipleRoom);
        mDefaultPort = readInt("DefaultPort", mDefaultPort);
        mMulticastAddress = mCore.getConfigString(SECTION, "MulticastAddress", mMulticastAddress);
        mPassword = mCore.getConfigString(SECTION, "Password", mPassword);
        mAutoStart = Boolean.parseBoolean(mCore.getConfigString(SECTION, "AutoStart", String.valueOf(mAutoStart)));
        mUseGateway = Boolean.parseBoolean(mCore.getConfigString(SECTION, "UseGateway", String.valueOf(mUseGateway)));
        mGatewayAddress = mCore.getConfigString(SECTION, "GatewayAddress", mGatewayAddress);
        mGatewayKey = mCore.getConfigString(SECTION, "GatewayKey", mGatewayKey);
        mSecurityKey = mCore.getConfigString(SECTION, "SecurityKey", mSecurityKey);
    }

    /**
     * The stored configuration.
     */
    public static StudentConfiguration getInstance(Context context) throws CoreMissingException {
        return new StudentConfiguration(context, true);
    }

    private int readInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(mCore.getConfigString(SECTION, name, String.valueOf(defaultValue)));
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void save() throws CoreMissingException {
        Session.checkCore();
        mCore.setConfigInt(SECTION, "RoomMode", mRoomMode);
        mCore.setConfigString(SECTION, "Room", mRoom);
        mCore.setConfigString(SECTION, "MultipleRoom", mMultipleRoom);
        mCore.setConfigInt(SECTION, "DefaultPort", mDefaultPort);
        mCore.setConfigString(SECTION, "MulticastAddress", mMulticastAddress);
        mCore.setConfigString(SECTION, "Password", mPassword);
        mCore.setConfigBool(SECTION, "AutoStart", mAutoStart);
        mCore.setConfigBool(SECTION, "UseGateway", mUseGateway);
        mCore.setConfigString(SECTION, "GatewayAddress", mGatewayAddress);
        mCore.setConfigString(SECTION, "GatewayKey", mGatewayKey);
        mCore.setConfigString(SECTION, "SecurityKey", mSecurityKey);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StudentConfiguration))
            return false;
        StudentConfiguration other = (StudentConfiguration) o;
        return mRoomMode == other.mRoomMode && mRoom.equals(other.mRoom) && mMultipleRoom.equals(other.mMultipleRoom)
                && mDefaultPort == other.mDefaultPort && mMulticastAddress.equals(other.mMulticastAddress)
                && mPassword.equals(other.mPassword) && mAutoStart == other.mAutoStart && mUseGateway == other.mUseGateway
                && mGatewayAddress.equals(other.mGatewayAddress) && mGatewayKey.equals(other.mGatewayKey)
                && mSecurityKey.equals(other.mSecurityKey);
    }

    @Override
    public int hashCode() {
        return mRoomMode * 31 + mRoom.hashCode();
    }

    public int getRoomMode() {
        return mRoomMode;
    }

    public void setRoomMode(int mode) {
        mRoomMode = mode;
    }

    public String getRoom() {
        return mRoom;
    }

    public void setRoom(String room) {
        mRoom = room;
    }

    public String getMultipleRoom() {
        return mMultipleRoom;
    }

    public void setMultipleRoom(String rooms) {
        mMultipleRoom = rooms;
    }

    public int getDefaultPort() {
        return mDefaultPort;
    }

    public void setDefaultPort(int port) {
        mDefaultPort = port;
    }

    public String getMulticastAddress() {
        return mMulticastAddress;
    }

    public void setMulticastAddress(String address) {
        mMulticastAddress = address;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean getAutoStart() {
        return mAutoStart;
    }

    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
    }

    public boolean usesGateway() {
        return mUseGateway;
    }

    public void setUseGateway(boolean useGateway) {
        mUseGateway = useGateway;
    }

    public String getGatewayAddress() {
        return mGatewayAddress;
    }

    public void setGatewayAddress(String address) {
        mGatewayAddress = address;
    }

    public String getGatewayKey() {
        return mGatewayKey;
    }

    public void setGatewayKey(String key) {
        mGatewayKey = key;
    }

    public String getSecurityKey() {
        return mSecurityKey;
    }

    public void setSecurityKey(String key) {
        mSecurityKey = key;
    }
}
