/*
 * Callback that doCommonActions invokes with the house after each add or remove passes its size
 * check.
 */
package com.jalvirel.network.channel;

public interface IChannelHouseListener {
	void onChannelListUpdated(ChannelHouse channelHouse);
}
